/*
 * Finds crawled pages that reference any domain from a given list. For each such page it writes
 * the page's domain, the number of matching references and the last matching url. Input comes
 * through OriginPageInputFormatV3. The mapper loads the domain list in setup, decompresses each
 * page body and parses it with Jsoup on a background thread under a two second limit. It then
 * checks the domains of anchor href, script src and img src attributes. The reducer passes every
 * value through, so output lines are grouped by page domain.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebPageFrameWork extends Configured implements Tool {

	static Pattern host_pattern = Pattern
			.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

	/**
	 * The Text holders and originPage are static and so are shared by every mapper instance in the
	 * JVM; target and executor belong to each instance.
	 */
	public static class DumpMapper extends Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();
		static OriginPageWritable originPage;
		private HashSet<String> target = new HashSet<String>();
		ExecutorService executor = null;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// A single worker thread per task runs every Jsoup parse, so parses run one after
			// another rather than in parallel.
			executor = Executors.newSingleThreadExecutor();
			InputStreamReader isr;
			
			// The target setting is read as a path on the task's local filesystem and decoded as
			// GBK; each non-blank line is added as is, with no trimming.
			isr = new InputStreamReader(new FileInputStream(
					context.getConfiguration().get("target")), Charset
					.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0) {
					target.add(line);
				}
			}
			br.close();
			isr.close();

		}

		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("WebPageFrameWork",
					"dump offsum pages");
			Counter counter1 = context.getCounter("WebPageFrameWork",
					"judge spam pages");
			Counter counter2 = context.getCounter("WebPageFrameWork",
					"jsoup parse timeout");
			Counter counter5 = context.getCounter("WebPageFrameWork",
					"Error!");
			Counter counter6 = context.getCounter("WebPageFrameWork",
					"get html page ");
			final String htmlPage;
			// A null record is skipped before any counter moves.
			if (value == null)
				return;
			originPage = value;
			counter.increment(1);
			Document doc = null;
			try {
				// Counts pages whose decompressed body is non-null; a null body is still submitted
				// to the parser.
				htmlPage = originPage.toOriginalPage()
						.getDecompressedBody();
				if (htmlPage != null)
					counter6.increment(1);
				FutureTask<Document> future = new FutureTask<Document>(
						new Callable<Document>() {
							public Document call() throws Exception {
								return Jsoup.parse(htmlPage);
							}
						});
				executor.execute(future);
				try {
					// doc stays null in every failure branch below, so such pages produce no
					// output.
					doc = future.get(2, TimeUnit.SECONDS); // 阻塞等待执行结果
				} catch (InterruptedException e) {
					future.cancel(true); // 中断执行此任务的线程
				} catch (ExecutionException e) {
					future.cancel(true); // 执行不成功，中断此线程
				} catch (TimeoutException e) {
					// On a timeout the page url is appended, tab-separated, to the error_url
					// setting of this task's configuration, and the parse is cancelled.
					String url = value.url.toString();
					String error = context.getConfiguration().get("error_url");
					error += "\t" + url;
					context.getConfiguration().set("error_url", error);
					counter2.increment(1);
					future.cancel(true);
				}
				// Each matching attribute adds one to count and overwrites spamurl, so spamurl
				// ends as the last match in the order anchors, scripts, images; for example, two
				// matching links and one matching image give count 3 together with the image src.
				if (doc != null) {
					int count = 0;
					String spamurl = "";
					Elements el = doc.getElementsByTag("a");
					String domain;
					for (Element e : el) {
						domain = WebUtils.domainOf(e.attr("href"));
						if (target.contains(domain)) {
							count++;
							spamurl = e.attr("href");
						}
					}
					el = doc.getElementsByTag("script");
					for (Element e : el) {
						domain = WebUtils.domainOf(e.attr("src"));
						if (target.contains(domain)) {
							count++;
							spamurl = e.attr("src");
						}
					}
					el = doc.getElementsByTag("img");
					for (Element e : el) {
						domain = WebUtils.domainOf(e.attr("src"));
						if (target.contains(domain)) {
							count++;
							spamurl = e.attr("src");
						}
					}
					// The key is the domain of the page url and the value is the count, a tab,
					// then the last matching url; pages with no match write nothing.
					if (count > 0) {
						keyText.set(WebUtils.domainOf(originPage.url.toString()));
						valueText.set(String.valueOf(count) + "\t" + spamurl);
						counter1.increment(1);
						context.write(keyText, valueText);
					}
				}
			} catch (IOException e) {
				// Read or decompression failures and any other exception are counted as Error!;
				// only the general case prints a stack trace, and neither writes output.
				counter5.increment(1);
			} catch (Exception e) {
				counter5.increment(1);
				e.printStackTrace();
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			// the parser thread is reused across records and stopped only here
			executor.shutdownNow();
			super.cleanup(context);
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
			// Grows once per distinct domain.
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			// All values are kept, so a domain with several matching pages yields one line per
			// page.
			for (Text value : values) {
				context.write(key, value);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new WebPageFrameWork(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Arguments are read from the end: the last is the reducer count, the one before it the
		// output path, the third from last the domain list file, and all earlier ones are input
		// paths. For example, in1 in2 list.txt out 8 reads in1 and in2. ToolRunner removes generic
		// options such as -files before run sees the arguments, and with exactly three arguments
		// no input path is set.
		if (args.length < 3) {
			System.err
					.println("./WebPageFrameWork  <urls> -files <configure> <result> <#task>");
			System.exit(1);
		}
		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);

		Vector<Path> inpath = new Vector<Path>();
		for (int i = 0; i < args.length - 3; i++) {
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}

		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = inpath.elementAt(i);
		}
		String target = args[args.length - 3];
		conf.set("target", target);

		Path output = new Path(args[args.length - 2]);
		int numTasks = Integer.parseInt(args[args.length - 1]);
		Job job = new Job(conf, "WebPageFrameWork");
		job.setJarByClass(WebPageFrameWork.class);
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
		// error_url starts empty in the driver configuration and is printed after the job ends.
		conf.set("error_url", "");
		boolean succeed = job.waitForCompletion(true);
		System.out.println(conf.get("error_url"));
		return succeed ? 0 : 2;
	}
}
