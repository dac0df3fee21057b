/*
 * Runs a Hadoop job that extracts main-block features from stored web pages and writes them keyed
 * by page URL. run reads the output path, reducer count and input paths, attaches DumpMapper with
 * OffsumPageInputFormatV3 to every input, and waits for the job to finish. Each mapper task builds
 * one MainBlockFeaExtractor in setup, converts each record to a Page, extracts features from its
 * HTML and emits the URL with the feature text. DumpReducer writes every value back unchanged, so
 * the job only regroups and sorts the output by URL across the reducers.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.MainBlockFeaExtractor;
import com.evrovan.antispam.mainBlock.bean.MainBlockFea;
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

public class MainBlockFeaDig extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockFeaDig(), args);
		System.exit(res);
	}

	/**
	 * Expects at least three arguments: output path, number of reduce tasks, then one or more
	 * input paths. For example "out 10 in1 in2" gives output out, ten reducers and two inputs.
	 * With fewer arguments it prints the usage and exits the JVM with status 1, and a non-numeric
	 * task count makes parseInt throw.
	 */
	@Override
	public int run(String[] args) throws Exception {
		// ======check args======
		if (args.length < 3) {
			System.err.println("./MainBlockFeaExtractor <result> <#task> <input>...");
			System.exit(1);
		}
		// ====== intial ======
		int i = 0;
		String output = args[i++];
		int task_num = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = new Job(conf, "MainBlockFeaExtractor");
		job.setJarByClass(MainBlockFeaDig.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		// set job var
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(task_num);
		// add inputs
		while (i < args.length) {
			// MultipleInputs gives each input path its own input format and mapper, so no job-wide
			// mapper class is set.
			MultipleInputs.addInputPath(job, new Path(args[i++]), OffsumPageInputFormatV3.class, DumpMapper.class);
		}
		// set output file
		Path outpath = new Path(output);
		FileOutputFormat.setOutputPath(job, outpath);
		// Blocks until the job ends and prints progress meanwhile; the returned 0 or 2 becomes the
		// process exit status through main.
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " + output);
		return success ? 0 : 2;
	}

	/**
	 * Turns each page record into a URL and feature-string pair. Records that are null, that yield
	 * no Page, or that give no feature block produce no output.
	 */
	public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static int numReducers;
		static Text keyt = new Text();
		static Text valuet = new Text();
		private Page page = null;
		MainBlockFeaExtractor extractor;

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			super.setup(context);
			extractor = new MainBlockFeaExtractor();
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> inputSplitClass = inputSplit.getClass();
			FileSplit fileSplit = null;

			// MultipleInputs wraps each split in TaggedInputSplit, a non-public Hadoop class, so
			// its getInputSplit is reached by reflection to find the underlying file. A plain
			// FileSplit skips this branch and leaves fileSplit null. Any reflection failure is
			// only printed, and the path is then not logged.
			if (!inputSplitClass.equals(FileSplit.class)) {
				if (inputSplitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
					try {
						Method getInputSplitMethod = inputSplitClass.getDeclaredMethod("getInputSplit");
						getInputSplitMethod.setAccessible(true);
						fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);
					} catch (SecurityException e) {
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
			}
			if (fileSplit != null) {
				System.out.println("read " + fileSplit.getPath().toString());
			}

		}

		@Override
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
			Counter counter5 = context.getCounter("WebPageFrameWork", "Error!");
			Counter counter6 = context.getCounter("WebPageFrameWork", "get html page ");
			Counter counter7 = context.getCounter("WebPageFrameWork", "get mainblock page ");

			// Null values return before the dump counter is incremented, so that counter counts
			// only non-null records.
			if (value == null)
				return;
			counter.increment(1);
			try {
				page = value.toPage();
				if (page == null)
					return;
				String html = page.getHtml();
				// The 5 MB bound (5 * 1024 * 1024 = 5,242,880 characters) only gates this counter.
				// The extractor below is called for every page whatever its HTML length, and html
				// may still be null when it is called.
				if (html != null && html.length() < 5 * 1024 * 1024) {
					counter6.increment(1);
				}
				MainBlockFea block = extractor.extractor(html);
				if (block != null) {
					counter7.increment(1);
					keyt.set(page.getUrl());
					valuet.set(block.toString());
					context.write(keyt, valuet);
				}
			} catch (Exception e) {
				// An exception from conversion, extraction or writing is counted under Error! and
				// printed. The record is then skipped and the task keeps running.
				counter5.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	/**
	 * Identity reducer: it writes every value under its key, so its only effect is to partition
	 * and sort by URL into the configured number of output files.
	 */
	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			for (Text value : values)
				context.write(key, value);
		}

		@Override
		protected void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

}
