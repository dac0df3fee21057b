/*
 * Samples URLs with reservoir sampling. The mapper emits the first tab-separated column of each
 * line as both key and value. Each reduce task keeps one reservoir of up to "thread" values
 * (default 1000) across all keys it receives, and writes the reservoir only in cleanup. Every
 * reducer samples on its own, so the job outputs at most numTasks times that size. Repeated URLs
 * share a key, but each occurrence is a separate value and counts on its own.
 */
package com.evrovan.antispam.blacklist.online;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Random;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ReservoirSampling  extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new ReservoirSampling(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Exactly three arguments are required; otherwise the process exits with status 1 and run
		// never returns.
		if (args.length != 3) {
			System.err.println("./ReservoirSampling <input1,input2...> <output> <#task> ");
			System.exit(1);
		}
		
		int numTasks = Integer.parseInt(args[args.length-1]);
		
		Job job = Job.getInstance(getConf(),"ReservoirSampling");
		job.setJarByClass(ReservoirSampling.class);
		
		job.setMapperClass(ParserMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParserReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(numTasks);

		ArrayList<Path> inputs = new ArrayList<Path>();
		// All arguments except the last two are input lists; with exactly three, that is args[0]
		// alone, split on commas, with blank entries skipped.
		for (int i = 0; i < args.length - 2; i++) {
			String[] inputPathes = args[i].split(",");
			for (String path : inputPathes) {
				if (!path.trim().isEmpty()) {
					inputs.add(new Path(path));
				}
			}
		}

		Path output = new Path(args[args.length - 2]);
		Path[] input = new Path[inputs.size()];
		inputs.toArray(input);
		
		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);

		System.err.println("OutputPath : " + output);
		return (succeed) ? 0 : 2;
	}
	
	public static class ParserMapper extends Mapper<LongWritable, Text, Text, Text> {
		
		@Override
		protected void map(LongWritable key, Text value, Context context)
			throws IOException, InterruptedException {	
			// The line is decoded as UTF-8 from the valid byte range only.
			String line = new String(value.getBytes(), 0, value.getLength(), Charset.forName("UTF-8"));
			// An empty line still gives one column, so an empty URL is emitted.
			String[] columns = line.trim().split("\t");
			String url = columns[0].trim();

			try {
				context.write(new Text(url),new Text(url));
			}catch(Exception e) {
				context.getCounter("Exception", "MISMATCH_DOMAIN_URL").increment(1);
				System.err.println(url);
			}
		}
	}
	
	public static class ParserReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			// Cleanup runs after every reduce call, so the reservoir holds the final sample; each
			// URL is written with an empty value.
			System.err.println("Length:" + length + "\tArrayLength:" + candidate.size());
			for(String url : candidate) {
				context.write(new Text(url), new Text());
			}
			super.cleanup(context);
		}

		/**
		 * count spans all keys seen by this reduce task, not just one key.
		 */
		private int count = 0;
		private int length = 0;
		/**
		 * candidate is created in setup with the configured capacity.
		 */
		private ArrayList<String> candidate;
		
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// The reservoir size is read from the "thread" configuration key.
			length = context.getConfiguration().getInt("thread", 1000);
			candidate = new ArrayList<String>(length);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {			
			for (Text value : values) {
				count ++;
				// fill the reservoir first, then replace entries with probability length/count
				if(count <= length) {
					candidate.add(value.toString());
					// Logs one line per value while the reservoir is still filling.
					System.err.println("Length:" + length + "\tArrayLength:" + candidate.size() + "\tCount:" + count);
				} else {
					// For example, with length 1000 and count 4000, the index falls below 1000
					// with probability 1/4 and then replaces the value in that slot.
					int index = new Random().nextInt(count);
					if(index<length) {
						candidate.set(index, value.toString());
					}
				}
			}
		}
	}
	
}
