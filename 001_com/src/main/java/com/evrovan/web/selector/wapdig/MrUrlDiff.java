/*
 * Runs a MapReduce job that compares two sets of URL lines. Lines from files whose path ends in
 * "urls" are tagged "la", and all others are tagged "crawl". The reducer sees every tag for one
 * identical line, counts lines present in both sets, and writes the lines that only the crawl
 * input holds. Lines found only in the "la" input produce no output and no counter.
 */
package com.evrovan.web.selector.wapdig;

import java.io.IOException;
import java.util.Iterator;
import java.util.Random;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrUrlDiff extends Configured implements Tool {

	public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {

		String separator = "\t";
		Random random = new Random();

		public void reduce(Text key, Iterable<Text> values,
				Context context)
				throws IOException, InterruptedException {

			boolean is_crawl = false;
			boolean is_la = false;

			for (Text val : values) {
				// Tags are only tested for presence, so duplicates of a line within one input
				// change nothing.
				if (val.toString().equals("la")) // 主搜
					is_la = true;
				if (val.toString().equals("crawl"))
					is_crawl = true;
			}

			if (is_crawl && is_la) {
				context.getCounter("Monitor", "comm").increment(1);
			}
			// A null value makes the default text output write just the line itself.
			if (is_crawl && !is_la) {
				context.getCounter("Monitor", "not in la").increment(1);

				//输出主搜中没有出现的url
				context.write(key, null);
			}
		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		protected void setup(Context context) throws IOException, InterruptedException {
		}

		public void map(Object key, Text value, Context context
		) throws IOException, InterruptedException {

			FileSplit split = (FileSplit) context.getInputSplit();
			// The split's path decides the source, so each input file belongs wholly to one set;
			// the whole line value, not a parsed field, is the join key.
			String file_name = split.getPath().toString();

			if (file_name.endsWith("urls")) // 主搜
			{
				context.getCounter("Monitor", "la url").increment(1);
				context.write(value, new Text("la"));
			} else // 抓取
			{
				context.getCounter("Monitor", "crawl url").increment(1);
				context.write(value, new Text("crawl"));
			}
		}
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "Urldiff");
		job.setJarByClass(getClass());

		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrUrlDiff();
		System.exit(ToolRunner.run(tool, args));
	}
}
