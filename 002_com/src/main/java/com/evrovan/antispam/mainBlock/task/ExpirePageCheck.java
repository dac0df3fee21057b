/*
 * Runs a Hadoop job that scans stored web pages for expiry content and lists the URLs of pages
 * where the extractor found items. run builds the job from the command line and feeds every input
 * path through OffsumPageInputFormatV3 into DumpMapper. The mapper turns each record into a Page,
 * checks its HTML with an ExpireExtractor built in setup, and emits the URL with the item count
 * and contents. DumpReducer keeps one value per URL, and GBKOutputFormat writes the result.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.ExpireExtractor;
import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExpirePageCheck extends Configured implements Tool {

	/**
	 * ToolRunner moves generic Hadoop options, such as -D dict=..., into the configuration before
	 * run sees the remaining arguments.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new ExpirePageCheck(), args);
		System.exit(res);
	}

	/**
	 * Arguments are the output directory, the reducer count, then one or more input paths; returns
	 * 0 when the job succeeds and 2 when it fails.
	 */
	public int run(String[] args) throws Exception {
		// With fewer than three arguments the JVM exits here with status 1 instead of returning a
		// code to main.
		if (args.length < 3) {
			System.err.println("./ExpirePageCheck <result> <#task> <input>");
			System.exit(1);
		}
		int i = 0;
		String outputDir = args[i++];
		// A non-numeric count throws NumberFormatException; a count of 0 makes the job map-only,
		// so DumpReducer's one-line-per-URL step never runs.
		int reducers = Integer.parseInt(args[i++]);
		Configuration conf = getConf();

		Job job = new Job(conf, "ExpirePageCheck");
		job.setJarByClass(ExpirePageCheck.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reducers);
		job.setOutputFormatClass(GBKOutputFormat.class);

		// Every argument after the first two becomes an input; MultipleInputs wraps their splits
		// in TaggedInputSplit, which the mapper's setup unwraps.
		while (i < args.length) {
			MultipleInputs.addInputPath(job, new Path(args[i++]),
					OffsumPageInputFormatV3.class, DumpMapper.class);
		}

		Path outDir = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outDir);
		boolean finished = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return finished ? 0 : 2;
	}

	/**
	 * main mappers
	 */
	public static class DumpMapper
			extends
				Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static int numReducers = 0;
		/**
		 * Reused for every emitted pair to avoid allocating per record; context.write serializes
		 * the pair during the call, so refilling them for the next record does not change output
		 * already written.
		 */
		static Text keyText = new Text();
		static Text valueText = new Text();
		private Page page = null;

		private ExpireExtractor extractor;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// The dictionary path comes from the "dict" property and defaults to expire.dict; map
			// relies on this extractor, so setup must have run first.
			String dict = context.getConfiguration().get("dict", "expire.dict");
			extractor = new ExpireExtractor(dict);

			InputSplit split = context.getInputSplit();
			Class<? extends InputSplit> splitClass = split.getClass();
			FileSplit fileSplit = null;
			// Under MultipleInputs the split is a TaggedInputSplit, a non-public class, so its
			// getInputSplit method is reached by reflection to get the underlying FileSplit.
			if (!splitClass.equals(FileSplit.class)
					&& splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// begin reflection hackery...
				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod.invoke(split);
				} catch (SecurityException e) {
					// A reflection failure only prints a stack trace; fileSplit stays null and the
					// file name is not logged.
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
			if (fileSplit != null) {
				// Logs to the task's stdout which file this mapper reads.
				System.out.println("read " + fileSplit.getPath().toString());
			}
		}

		@Override
		protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV3 value, Context context)
				throws IOException, InterruptedException {
			// context info
			Counter dumpCounter = context.getCounter("WebPageFrameWork",
					"dump offsum pages");
			Counter judgeCounter = context.getCounter("WebPageFrameWork",
					"judge spam pages");
			Counter errorCounter = context.getCounter("WebPageFrameWork",
					"Error!");
			Counter htmlCounter = context
					.getCounter("WebPageFrameWork", "get html page ");

			// A null record returns before any counter moves, so the dump counter counts only
			// non-null records.
			if (null == value)
				return;
			dumpCounter.increment(1);

			try {
				page = value.toPage();
				if (null == page)
					return;
				String html = page.getHtml();
				if (null == html)
					return;
				htmlCounter.increment(1);

				// 处理网页
				ExpireResult result = extractor.checkExpire(html);
				// Pages with no extracted items produce no output.
				if (result.getItems().size() > 0) {
					keyText.set(page.getUrl());
					judgeCounter.increment(1);

					// The value is the item count followed by each item's content, tab-separated;
					// items "a" and "b" give "2\ta\tb".
					StringBuffer sb = new StringBuffer();
					sb.append(result.getItems().size());
					for (int i = 0; i < result.getItems().size(); i++) {
						sb.append("\t").append(result.getItems().get(i).getContent());
					}
					valueText.set(sb.toString());

					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				// The exception is counted under "Error!" and swallowed, so one bad page yields no
				// output instead of failing the task.
				errorCounter.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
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
			// Incremented once per distinct key reaching this reducer, that is once per URL.
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			
			// Only the first value is written before returning, so a URL emitted by several inputs
			// ends up as one line; which value survives depends on shuffle order.
			for (Text value : values) {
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
