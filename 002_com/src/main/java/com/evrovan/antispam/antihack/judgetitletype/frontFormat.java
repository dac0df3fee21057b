/*
 * Tags each input line with a fixed label chosen by which configured directory its file sits in,
 * and passes the tags through an identity reducer. Mapper setup reads up to six directory strings
 * from a local file named "dir", in file order. map then tests each line's parent directory
 * against those six slots, each tied to one label.
 */
package com.evrovan.antispam.antihack.judgetitletype;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class frontFormat extends Configured implements Tool {
	public static class UrlMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * Slot i holds the value from the i-th INPUT line, and the slot fixes which label map
		 * emits, so reordering lines in dir changes the labels.
		 */
		static String[] inputStrings = new String[6];

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			try {
				if(new File("dir").exists()) {
					System.out.println("yes");
				}else {
					System.out.println("no");
				}
				
				InputStreamReader isr = new InputStreamReader(new FileInputStream("dir"), "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String tempString = null;
				int i = 0;
				while ((tempString = br.readLine()) != null) {
					// A line starting with INPUT supplies its trimmed second tab field. A seventh
					// such line, or one without a tab, throws, and the catch ends loading with
					// earlier slots kept.
					if (tempString.startsWith("INPUT")) {
						System.out.println(tempString.split("\t")[1].trim());
						inputStrings[i++] = tempString.split("\t")[1].trim();
					}
				}
				br.close();
				isr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String st = new String(value.getBytes(), 0, value.getLength(),
					"utf-8").trim();
			if (st != null) {
				String[] items = st.split("\t");
				FileSplit fileSplit = (FileSplit) context.getInputSplit();
				// Matching is by substring of the parent directory path, so one line can match
				// several slots and be written once per match.
				String dirname = fileSplit.getPath().getParent().toString();

				if (inputStrings[0] != null && dirname.contains(inputStrings[0])) {
					context.write(new Text(items[0]), new Text(
							"JudgeTitleType"));
				}
				if (inputStrings[1] != null && dirname.contains(inputStrings[1])) {
					context.write(new Text(items[0]), new Text(
							"Vector Prefix"));

				}
				if (inputStrings[2] != null && dirname.contains(inputStrings[2])) {
					context.write(new Text(items[0]), new Text(
							"Vector SecondPrefix"));
				}
				// Host lines use the whole trimmed line as key; the other slots use the first tab
				// field.
				if (inputStrings[3] != null && dirname.contains(inputStrings[3])) {
					context.write(new Text(st), new Text("Host"));
				}
				if (inputStrings[4] != null && dirname.contains(inputStrings[4])) {
					context.write(new Text(items[0]), new Text(
							"Sex Ad Home Page"));
				}
				if (inputStrings[5] != null && dirname.contains(inputStrings[5])) {
					context.write(new Text(items[0]), new Text(
							"Sex Ad Inner Page"));
				}

			}
		}

	}

	// identity reducer: passes map output through unchanged
	public static class Reduce extends Reducer<Text, Text, Text, Text> {
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new frontFormat(), args);
		System.exit(ret);
	}

	@SuppressWarnings("deprecation")
	public int run(String[] args) throws Exception {
		// Arguments are the input paths, then the output path, then the reduce task count. There
		// is no count check, so fewer than two arguments throw here.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; ++i) {
			inputPaths[i] = new Path(args[i]);
		}
		Path output = new Path(args[args.length - 2]);
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("frontFormat");
		job.setJarByClass(frontFormat.class);
		job.setMapperClass(UrlMapper.class);
		job.setReducerClass(Reduce.class);
		job.setNumReduceTasks(numReduceTasks);
		// The map output key and value types default to these Text classes.
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, output);

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 1;
	}
}
