/*
 * Hadoop job that draws a random sample of URLs weighted by page views. Each mapper keeps a
 * reservoir of up to 300000 URLs while reading "URL", url, pv records and writes the reservoir out
 * in cleanup. A single reducer instance then merges what it receives into a reservoir of up to
 * 1000000 URLs across all its reduce calls and writes that reservoir in its own cleanup. The
 * samples are unseeded, so runs differ.
 */
package com.evrovan.web.selector.template_dig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSamplePvUrl extends Configured implements Tool {

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		/**
		 * Reservoir that persists across map calls and is emitted only in cleanup.
		 */
		ArrayList<String> urls = new ArrayList<String>();
		Random random = new Random();
		int sample_num = 300000;
		int cnt = 0;
		int max_int = Integer.MAX_VALUE;

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String[] segs = value.toString().split("	");
			if (segs.length != 4)
				return;
			if (!segs[0].equals("URL"))
				return;
			String url = segs[1];
			if (!url.startsWith("http://"))
				return;
			// A non-numeric view count throws and fails the task.
			int pv = new Integer(segs[2]);
			// reservoir sampling, each page view counts once
			for (int i = 0; i < pv && cnt != max_int; i++) {
				if (cnt < sample_num) {
					urls.add(url);
					cnt++;
				} else {

					cnt++;
					int index = random.nextInt(cnt);
					if (index < sample_num) {
						urls.set(index, url);

					}
				}

			}
		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			System.out.println("cleanup: " + cnt);
			for (int i = 0; i < urls.size(); i++) {
				context.write(new Text(urls.get(i)), new Text(""));
			}
		}
	}

	public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {

		ArrayList<String> urls = new ArrayList<String>();
		int sample_num = 1000000;
		Random random = new Random();

		int cnt = 0;

		/**
		 * Each incoming value, one per sampled copy from a mapper, is a separate draw, so URLs
		 * sampled many times stay weighted. cnt and urls are shared across reduce calls.
		 */
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String url = key.toString();

			for (Text val : values) {
				if (cnt < sample_num) {
					urls.add(url);
					cnt++;
				} else {
					cnt++;
					int index = random.nextInt(cnt);
					if (index < sample_num) {
						urls.set(index, url);
					}
				}

			}

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			System.out.println("cleanup: " + cnt);
			for (int i = 0; i < urls.size(); i++) {
				context.write(new Text(urls.get(i)), null);
			}

		}
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "SamplePvUrls");

		job.setJarByClass(this.getClass());
		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrSamplePvUrl();
		System.exit(ToolRunner.run(tool, args));
	}

}
