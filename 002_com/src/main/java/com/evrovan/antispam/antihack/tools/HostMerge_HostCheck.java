/*
 * Hadoop job that scans the Meta.TN_WEBKITDB HBase table and, for each home-page URL listed in a
 * local "nohit" file, checks the page title against words from "badtitlewords.txt". The driver
 * sets up the scan and the reducers. Each mapper loads both lists in setup, then reads the URL and
 * HTML from a row, parses the title with Jsoup and emits the site tagged INCLUSIVE or EXCLUSIVE.
 * The reducer writes one value per site.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HostMerge_HostCheck extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new HostMerge_HostCheck(), args);
		System.exit(status);
	}

	public int run(String[] args) throws Exception {
		if (args.length < 2) {
			System.err
					.println("./HostMerge_HostCheck  <output> <#task>");
			System.exit(1);
		}

		// Arguments are read from the end, so extra leading ones are ignored: the second-to-last
		// is the output directory and the last is the reducer count.
		String outputDir = args[args.length - 2];
		int reduceCount = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName(getClass().getName());
		job.setJarByClass(getClass());

		Scan scan = new Scan();
		// Only the newest version of the attribute and body families is read, with at most 100
		// columns per result and 100 rows cached per round trip.
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);

		String process_url = conf.get("processUrl", null);
		// When processUrl is set in the configuration, the start and stop row are both the docid
		// of that URL, confining the scan to that key.
		if (process_url != null) {
			byte[] docid = DocId256.url2docId(process_url);
			byte[] begin = docid.clone();
			byte[] end = docid.clone();
			scan.setStartRow(begin);
			scan.setStopRow(end);
		}

		TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(),
				scan, MapperClass.class, Text.class, Text.class, job);

		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);

		Path output = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		System.err.println("Output Path: " + outputDir);
		// The exit status is 0 on success and 2 when the job fails.
		return succeed ? 0 : 2;
	}


	public static class MapperClass extends TableMapper<Text, Text> {
		/**
		 * Static sets, filled in setup from files in the working directory and shared by every
		 * mapper instance in the JVM; nohit is read as GBK.
		 */
		public static HashSet<String> input_set = new HashSet<String>();
		public static HashSet<String> bad_words_set = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// load files from the task's working directory
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"nohit"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				input_set.add(word);
			}
			System.out.println("Loading nohit OK!\t" + input_set.size());

			isr = new InputStreamReader(new FileInputStream("badtitlewords.txt"),
					"utf-8");
			br = new BufferedReader(isr);
			line = null;
			// Each line is trimmed, so a blank line adds "", which every title contains, and that
			// turns every result into INCLUSIVE.
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_set.add(word);
			}
			br.close();
			isr.close();
			System.out.println("Loading badtitlewords.txt OK!\t"+ bad_words_set.size());
		}

		@SuppressWarnings("deprecation")
		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context)
				throws IOException, InterruptedException {
			final Counter offsum_counter = context.getCounter("HostMerge",
					"dump offsum pages");
			final Counter error_counter = context.getCounter("HostMerge",
					"Error");
			final Counter html_counter = context.getCounter("HostMerge",
					"get html page ");

			String url = HbaseUtil.getUrl(value);
			if (url == null || !url.startsWith("http"))
				return;
			// Only home pages pass: the URL must equal its site plus '/', and that same form is
			// looked up in the nohit set.
			if (!url.equals(UtilTools.getSite(url) + "/"))
				return;

			if (!input_set.contains(url))
				return;

			offsum_counter.increment(1L); // check count of valid pages

			String site = UtilTools.getSite(url);
			String html = HbaseUtil.getHtml(value);
			if (html == null || html.length() == 0) // is null
				return;
			html_counter.increment(1L); // check count of valid pages

			try {
				Document document = Jsoup.parse(html);

				// get title
				String title = document.title();

				// A bad word found in the title tags the site INCLUSIVE and stops the check; with
				// no match the site is tagged EXCLUSIVE. Each output line reads site, tab, tag,
				// tab, DISALLOWED.
				for (String bad_word : bad_words_set)
					if (title.contains(bad_word)) {
						context.write(new Text(site + "/"), new Text("INCLUSIVE\tDISALLOWED"));
						return;
					}
				
				context.write(new Text(site + "/"), new Text("EXCLUSIVE\tDISALLOWED"));
			} catch (Exception e) {
				// A parse failure is counted and logged, and the row emits nothing.
				error_counter.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			return;
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

		/**
		 * Filled from the same nohit file in setup.
		 */
		public static HashSet<String> input_set = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// load file from the task's working directory
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"nohit"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				input_set.add(word);
			}
			br.close();
			isr.close();
			System.out.println("Loading nohit OK!\t" + input_set.size());
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			Counter domain_counter = context.getCounter("DigPornSite",
					"parse domain count ");
			Counter host_counter = context.getCounter("DigPornSite",
					"parse domain count ");

			if (key.toString().startsWith("http"))
				host_counter.increment(1L);
			else
				domain_counter.increment(1L);

			// only the first value per key is written
			for (Text value : values) {
				// If the same site comes from several rows, only its first tag survives, in
				// whatever order the values arrive.
				context.write(key, value);
				return;
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}
}
