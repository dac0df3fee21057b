/*
 * Runs a scan of the web page table that flags pages embedding iframes from listed junk domains.
 * run builds the job from the last two arguments. Each mapper loads the domain list in setup,
 * parses each row's html with jsoup and counts iframes whose src domain is listed. Hits go to the
 * named output "home" or "inner", depending on whether the url is a home page. Mappers never write
 * to the regular map output, so the reducers get no input and DumpReducer does nothing;
 * LazyOutputFormat avoids creating empty default part files.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.antispam.util.UtilTools;
import com.evrovan.antispam.util.WebUtils;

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
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HbaseJunkJsAnalysis extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new HbaseJunkJsAnalysis(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Only the last two arguments are read; anything before them is ignored.
		if (args.length < 2) {
			System.err.println("./HbaseJunkJsAnalysis <output> <#task>");
			System.exit(1);
		}
		String outputDir = args[args.length - 2];
		// ON becomes the number of reduce tasks.
		int ON = Integer.parseInt(args[args.length - 1]);
		Configuration conf = this.getConf();
		// Set up job.
		Job job = new Job(conf);
		job.setJobName(this.getClass().getName());
		job.setJarByClass(this.getClass());
		// Set up Scan.
		Scan scan = new Scan();
		// Reads one version per cell from the attribute and body families only; batch and caching
		// of 100 bound the columns per Result and the rows per fetch.
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);
		// For data test: set processUrl to scan only that page's row.
		String process_url = conf.get("processUrl", null);

		if (process_url != null) {
			byte[] docid = DocId256.url2docId(process_url);
			byte[] begin = docid.clone();
			byte[] end = docid.clone();
			scan.setStartRow(begin);
			scan.setStopRow(end);
		}

		TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan, MapperClass.class, Text.class,
				Text.class, job);

		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(ON);
		Path output = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, output);
		// These two named outputs are the only places the mapper writes, both through
		// GBKOutputFormat under the job output path.
		MultipleOutputs.addNamedOutput(job, "inner", GBKOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(job, "home", GBKOutputFormat.class, Text.class, Text.class);
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

		boolean succeed = job.waitForCompletion(true);
		System.err.println("Output Path: " + outputDir);

		return succeed ? 0 : 2;
	}

	public static class MapperClass extends TableMapper<Text, Text> {
		/**
		 * Static, so mapper instances in one JVM share a single set; repeated loads collapse into
		 * the same entries.
		 */
		public static HashSet<String> junkDomain = new HashSet<String>();

		private MultipleOutputs<Text, Text> mos;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			mos = new MultipleOutputs(context);
			// Opened by bare name from the task's working directory; a missing file makes setup
			// throw and fails the task.
			InputStreamReader isr = new InputStreamReader(new FileInputStream("junkDomainScript.domain"), "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				// The comment test uses the raw line while the stored word is trimmed, so a line
				// with spaces before # is kept.
				if (line.startsWith("#"))
					continue;
				junkDomain.add(word);

			}
			String tempString;
			tempString = null;
			System.err.println("Loading junkDomainScript.domain OK!" + "\t" + junkDomain.size());
			br.close();
			isr.close();

		}

		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException,
				InterruptedException {
			Counter offsum_counter = context.getCounter("JUNKJS", "dump offsum pages");
			Counter error_counter = context.getCounter("JUNKJS", "Error");
			Counter html_counter = context.getCounter("JUNKJS", "get html page ");
			
			// offsum counts rows whose url starts with http; html counts those that also have
			// non-empty html. Other rows are dropped silently.
			String url = HbaseUtil.getUrl(value);
			boolean homepage = WebUtils.isHomePage(url);
			int sex_ad_num = 0;
			StringBuilder sb = new StringBuilder();

			if (url == null || !url.startsWith("http"))
				return;
			offsum_counter.increment(1);
			UtilTools.getSite(url);
			String html = HbaseUtil.getHtml(value);
			if (html == null || html.length() == 0)
				return;
			html_counter.increment(1);
			try {
				Document document = Jsoup.parse(html);
				if (document == null || url == null)
					return;

				Elements iframe_tags = document.getElementsByTag("iframe");
				for (Element e : iframe_tags) {
					String srcUrl = e.attr("src");
					String webkit_style = e.attr("webkit_style");
					String srcDomain = "";
					try {
						srcDomain = UtilTools.getDomain(srcUrl);
					} catch (Exception e2) {

					}
					// Comparing with equals over the set matches exactly as contains would. break
					// counts each iframe at most once, so sex_ad_num is the number of iframes from
					// listed domains. Example: two iframes from a listed domain and one from an
					// unlisted one give key "url\t2" and a value holding two "src domain style\t"
					// entries.
					for (String badDomain : junkDomain) {
						if (badDomain.equals(srcDomain)) {
							sex_ad_num++;
							sb.append(srcUrl + " " + badDomain + " " + webkit_style + "\t");
							break;
						}
					}
				}
				// Pages with no hits write nothing; the rest go to "home" when WebUtils judges the
				// url a home page, otherwise to "inner".
				if (sex_ad_num > 0 && homepage)
					mos.write("home", new Text(url + "\t" + sex_ad_num), new Text(sb.toString()));
				if (sex_ad_num > 0 && !homepage)
					mos.write("inner", new Text(url + "\t" + sex_ad_num), new Text(sb.toString()));

			} catch (Exception exception) {
				// A parse or write failure is counted and only this row is skipped.
				error_counter.increment(1);
				exception.printStackTrace();
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Closing MultipleOutputs closes the writers of both named outputs; without it their
			// files may be left incomplete.
			mos.close();
		}
	}

	/**
	 * Gets no input, because mappers write only through MultipleOutputs.
	 */
	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
				InterruptedException {

		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}

	}

}
