/*
 * Defines a MapReduce job that reads pages through OffsumPageInputFormatV3 and writes the
 * key/value pairs that BlankPage.judgeBlankPage builds for the pages it accepts. Each mapper
 * converts its record to a Page on a worker thread and waits at most five seconds, so a stuck
 * conversion costs one record rather than the task. Pages that time out, fail or have no HTML are
 * dropped, and counters track these cases. The reducer passes every pair through unchanged.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.site.video.bean.BlankPage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configured;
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

public class DigBlankPage extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new DigBlankPage(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err
					.println("./DigBlankPage -files <configure> <input> <output> <#task>");
		}

		// The last argument is the reducer count and the one before it the output path; every
		// earlier argument is an input list.
		int numTasks = Integer.parseInt(args[args.length - 1]);
		/**
		 * setup job
		 */
		Job job = Job.getInstance(getConf(), "DigBlankPage");
		job.setJarByClass(this.getClass());

		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);

		ArrayList<Path> inputs = new ArrayList<Path>();
		for (int i = 0; i < args.length - 2; ++i) {
			// Each input argument may hold several comma-separated paths. Blank entries are
			// skipped, so "a,,b" gives the paths a and b.
			String[] inputPathes = args[i].split(",");
			for (String path : inputPathes) {
				if (path.trim().isEmpty()) {
					continue;
				}
				inputs.add(new Path(path));
			}
		}
		Path output = new Path(args[args.length - 2]);
		// A zero-length array lets toArray allocate a new array of the right size and type.
		Path input[] = new Path[0];
		input = inputs.toArray(input);

		/**
		 * setup input/output files
		 */
		job.setInputFormatClass(OffsumPageInputFormatV3.class);
		OffsumPageInputFormatV3.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}

	public static class DumpMapper
			extends
			Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static int numReducers;
		/**
		 * These Text objects are reused for each output pair instead of being allocated anew;
		 * Hadoop serializes the pair during write, so later changes do not affect pairs already
		 * written.
		 */
		static Text keyText = new Text();

		static Text valueText = new Text();
		/**
		 * The page is held in a static field so the callable can reach it. Only one conversion
		 * is waited for at a time.
		 */
		static OffsumPageWritableV3 offsumPage;
		private ExecutorService executor;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);

			// One worker thread runs the page conversion. After a timeout it is left behind and a
			// new one takes over; the last is stopped in cleanup.
			executor = Executors.newSingleThreadExecutor();
		}

		protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV3 value, Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("DigBlankPage",
					"dump offsum pages");
			Counter counter2 = context.getCounter("DigBlankPage",
					"jsoup parse timeout");
			Counter CompanyCounter = context.getCounter("DigBlankPage",
					"company count");
			Counter CompanyWithURL = context.getCounter("DigBlankPage",
					"company with url count");

			Counter test1 = context.getCounter("DigBlankPage", "test1");
			Counter test2 = context.getCounter("DigBlankPage", "test2");
			Counter test3 = context.getCounter("DigBlankPage", "test3");
			Counter test4 = context.getCounter("DigBlankPage", "test4");

			counter.increment(1);
			if (value == null) {

				return;
			}
			offsumPage = value;
			try {
				// conversion runs on the executor so it can be abandoned after a timeout
				FutureTask<Page> future = new FutureTask<Page>(
						new Callable<Page>() {
							public Page call() throws Exception {
								return offsumPage.toPage();
							}
						});
				executor.execute(future);

				Page page = null;

				try {
					// Blocks for up to five seconds. Each failure path below leaves page null, so
					// the record is dropped at the null check.
					page = future.get(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {

					future.cancel(true);
					test1.increment(1);

				} catch (ExecutionException e) {

					e.printStackTrace();

					future.cancel(true);
					test2.increment(2);
				} catch (TimeoutException e) {
					String error = context.getConfiguration().get("error_url");
					context.getConfiguration().set("error_url", error);

					counter2.increment(1);
					future.cancel(true);
					// Replacing the executor means later records never queue behind a conversion
					// that ignores the interrupt sent by shutdownNow.
					executor.shutdownNow();
					executor = Executors.newSingleThreadExecutor();

				} finally {
					// Cancelling a future that has finished has no effect, so calling this on
					// every path only stops a conversion that is still running.
					future.cancel(true);
				}
				if (page == null) {
					return;
				}
				String url = page.getUrl();
				String html = page.getHtml();
				StringBuffer sbKey = new StringBuffer();
				StringBuffer sbValue = new StringBuffer();
				test4.increment(1);
				if (html != null) {
					// This counts every page with HTML, whatever judgeBlankPage then decides.
					CompanyCounter.increment(1);
					// judgeBlankPage fills sbKey and sbValue, and the pair is written only when it
					// returns true.
					if (BlankPage.judgeBlankPage(page, sbKey, sbValue)) {

						keyText.set(sbKey.toString());
						valueText.set(sbValue.toString());
						context.write(keyText, valueText);
					}

				}
			} catch (Exception e) {
				// Any other exception from judging or writing is printed and counted, and the
				// record is skipped so the task goes on.
				e.printStackTrace();
				test3.increment(1);

			}
		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {

			// Stops the current worker; executors replaced after a timeout were already shut down
			// at that point.
			executor.shutdownNow();
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		protected void setup(Context context) throws IOException,
				InterruptedException {

			super.setup(context);
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for (Text value : values) {
				context.write(key, value);
			}

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {

			super.cleanup(context);
		}
	}
}
