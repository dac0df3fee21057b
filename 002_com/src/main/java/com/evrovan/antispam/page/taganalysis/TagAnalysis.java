/*
 * A Hadoop MapReduce job that reads stored web pages and reports tag-based spam signals for each
 * site home page. run turns the arguments into input paths, an output path and a reducer count,
 * then configures and waits on the job. In each task, DumpMapper.setup loads five line lists from
 * local files into static sets, and map parses each page with Jsoup under a two-second limit. map
 * then runs the iframe, image, anchor and script checks and emits one tab-separated summary.
 * DumpReducer passes each pair through unchanged.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class TagAnalysis extends Configured implements Tool {
	static Pattern host_pattern = Pattern
			.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new TagAnalysis(), args);
		System.exit(status);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int run(String[] args) throws Exception {
		// At least three arguments are needed: one or more inputs, then the output, then the
		// reducer count.
		if (args.length < 3) {
			System.err.println("./TagAnalysis <urls> -files <configure> <result> <#task>");
			System.exit(1);
		}
		Configuration conf = this.getConf();
		FileSystem hdfs = FileSystem.get(conf);
		Vector<Path> inpath = new Vector<Path>();
		// Every argument except the last two is an input path; for "a b out 10" the inputs are a
		// and b, the output is out, and there are 10 reduce tasks.
		for (int i = 0; i < args.length - 2; i++) {
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		// The Vector is copied into an array because setInputPaths takes an array of paths.
		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = inpath.elementAt(i);
		}
		Path output = new Path(args[args.length - 2]);
		// A non-numeric last argument throws NumberFormatException before any job is built.
		int numTasks = Integer.parseInt(args[args.length - 1]);
		Job job = new Job(conf, "TagAnalysis_webkit_antispam");
		job.setJarByClass(TagAnalysis.class);
		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);
		job.setInputFormatClass(OriginPageInputFormatV3.class);
		OriginPageInputFormatV3.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, output);
		// error_url starts empty in the driver's configuration and is printed once the job
		// finishes.
		conf.set("error_url", "");
		boolean succeed = job.waitForCompletion(true);
		System.out.println(conf.get("error_url"));
		// Exit status 0 means success and 2 means the job failed; the usage check exits with 1.
		return succeed ? 0 : 2;
	}

	// write into file and judge antispam not in the combiner & reducer now
	public static class DumpMapper extends
			Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		/**
		 * These fields are static, so every mapper instance in the same JVM shares them, and
		 * repeated setup calls add to the same sets.
		 */
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();
		static OriginPageWritable originPage;
		String url = null;
		/**
		 * Each set holds the raw lines of one file, and duplicate lines collapse into a single
		 * entry.
		 */
		static Set<String> domain_whitelist = new HashSet<String>();
		static Set<String> junk_in_ImgScript = new HashSet<String>();
		static Set<String> junk_in_IframeScript = new HashSet<String>();
		static Set<String> junk_in_DomainScript = new HashSet<String>();
		static Set<String> junkDomain_refer = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// init the domain_whitelist
			File file = new File("domain.whitelist");
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					domain_whitelist.add(tempString);
				}
				reader.close();
			} catch (IOException e) {
			}
			// init the junk_in_ImgScript
			File file1 = new File("junkImgScript.url");
			try {
				reader = new BufferedReader(new FileReader(file1));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					junk_in_ImgScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {
			}
			// init the junk_in_IframeScript
			File file2 = new File("junkIframeScript.url");
			try {
				reader = new BufferedReader(new FileReader(file2));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					junk_in_IframeScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {
			}
			// init the junk_in_DomainScript
			File file3 = new File("junkDomainScript.url");
			try {
				reader = new BufferedReader(new FileReader(file3));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					junk_in_DomainScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {
			}
			// init the junkDomain_refer
			File file4 = new File("junkDomainScript.domain");
			try {
				reader = new BufferedReader(new FileReader(file4));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					junkDomain_refer.add(tempString);
				}
				reader.close();
			} catch (IOException e) {
			}
		}

		@Override
		protected void map(ImmutableBytesWritable key,
				OriginPageWritable value, Context context)
				throws IOException, InterruptedException {
			// get reporter counter
			Counter counter = context.getCounter("TagAnalysis", "dump offsum pages");
			Counter ccounter = context.getCounter("TagAnalysis","judge spam pages");
			Counter parse_reporter = context.getCounter("TagAnalysis","jsoup parse timeout");
			Counter error_time = context.getCounter("TagAnalysis", "Error!");
			Counter get_page = context.getCounter("TagAnalysis", "get html page ");
			// A null record returns before the counters move, so it is not counted as a dumped
			// page.
			if (value == null)
				return;
			originPage = value;
			counter.increment(1L);
			Document doc = null;
			try {
				// A new single-thread executor is created for every record and shut down once the
				// parse result has been awaited, interrupting any parse still running.
				ExecutorService executor = Executors.newSingleThreadExecutor();
				// The body may be null; only non-null bodies count toward "get html page".
				final String htmlPage = originPage.toOriginalPage().getDecompressedBody();
				if(htmlPage!=null)
				{
					get_page.increment(1L);
				}
				// The lowercased URL goes into the field and becomes Jsoup's base URI for
				// resolving relative links.
				url = originPage.url.toString().toLowerCase();
				// parse in a separate thread so a slow page can be abandoned after a timeout
   			FutureTask<Document> future = new FutureTask<Document>(new Callable<Document>() 
   			{
   				public Document call() throws Exception {
   			   return Jsoup.parse(htmlPage, url);
   			     }
   			});
				executor.execute(future);
				try {
					doc = future.get(2, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					future.cancel(true);
				} catch (ExecutionException e) {
					future.cancel(true);
				} catch (TimeoutException e) {
					String url = value.url.toString();
					String error = context.getConfiguration().get("error_url");
					error = error + "\t" + url;
					context.getConfiguration().set("error_url", error);
					parse_reporter.increment(1L);
					future.cancel(true);
				} finally {
					// shutdownNow interrupts a parse that is still running, so its thread does not
					// outlive this record.
					executor.shutdownNow();
				}
				// This local url keeps its original case and shadows the lowercased field, so the
				// home-page test below is case-sensitive.
				String url = value.url.toString();
				System.err.println("Start:" + url);
				System.err.flush();
				UrlInfo ui = new UrlInfo(url);
				String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
				String domain_case1 = "http://" + domain + "/";
				String domain_case2 = "http://www." + domain + "/";
				if (!(url.equals(domain_case1) || url.equals(domain_case2))) {
					return;
				}
				// doc is null here when the parse timed out or failed, and such pages produce no
				// output.
				if (doc == null || url == null) {
					return;
				}
				System.err.println("Enter:" + url);
				System.err.flush();
				// The parser receives the five sets loaded in setup, as whitelist and junk
				// references.
				HtmlParser hp = new HtmlParser(domain_whitelist,junk_in_ImgScript, junk_in_IframeScript, junk_in_DomainScript, junkDomain_refer);
				hp.process(doc, url);
				IFRAME_UNIT iu = hp.GetOutIframe(url);
				IMG_UNIT img_u = hp.GetImg_v2(url,10);
				// empty units stand in for missing results, as in HbaseTagAnalysis
				if(img_u==null){
					img_u=new IMG_UNIT();
				}
				if(iu==null){
					iu=new IFRAME_UNIT();
				}
				String script_str = hp.GetOutScript(url);
				String a_spam = hp.GetOutA(url);
				iframe_antispam iframe_a = new iframe_antispam(url, iu);
				String iframe_toReturn = iframe_a.process();
				img_antispam img_a = new img_antispam(url, img_u);
				String img_toReturn = img_a.process();
				// The key is "URL:<url>", then the iframe result, the image result,
				// IFRAME_SRC_SPAM, IMG_SRC_SPAM and ANCHOR_SPAM, then the script result, separated
				// by tabs. Because the whole summary is the key, identical summaries are grouped
				// together in the reducer.
				StringBuilder toWrite_sb = new StringBuilder("URL:");
				toWrite_sb.append(url); toWrite_sb.append('\t');
				toWrite_sb.append(iframe_toReturn); toWrite_sb.append('\t');
				toWrite_sb.append(img_toReturn); toWrite_sb.append('\t');
				toWrite_sb.append("IFRAME_SRC_SPAM:"); toWrite_sb.append(iu.spam); toWrite_sb.append('\t');
				toWrite_sb.append("IMG_SRC_SPAM:");  toWrite_sb.append(img_u.spam); toWrite_sb.append('\t');
				toWrite_sb.append("ANCHOR_SPAM:");  toWrite_sb.append(a_spam); toWrite_sb.append('\t');
				toWrite_sb.append(script_str);
				Text toWriteKey = new Text(toWrite_sb.toString());
				StringBuilder sb_value = new StringBuilder();
				// The value carries the iframe and image details, each produced by its own
				// print_noSpamSrc.
				sb_value.append("DetailInfo:"); sb_value.append(iu.print_noSpamSrc());
				sb_value.append('\t'); sb_value.append(img_u.print_noSpamSrc());
				Text toWriteValue = new Text(sb_value.toString());
				context.write(toWriteKey, toWriteValue);
			} catch (IOException ie) {

			} catch (Exception e) {
				// Any other exception is counted under "Error!" and its stack trace printed.
				// IOExceptions, caught just above, are dropped without a count.
				error_time.increment(1L);
				e.printStackTrace();
			}
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// The counter increases once for each distinct key, not once for each value.
			Counter counter = context.getCounter("WebPageFrameWork","parse domain count ");
			counter.increment(1L);
			// Every value is written under its key, so duplicate pairs survive into the output.
			for (Text value : values) {
				context.write(key,value);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}
}
