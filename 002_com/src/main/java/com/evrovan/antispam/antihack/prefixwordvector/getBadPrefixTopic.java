package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getBadPrefixTopic extends Configured implements Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * This set is static, so in a reused JVM entries from earlier setups remain.
		 */
		public static HashSet<String> domain_whitelist = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			String line = null;
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"domain_whitelist"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				domain_whitelist.add(word);
			}
			System.out.println("Loading domain_whitelist OK!");

			br.close();
			isr.close();
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = new String(value.getBytes(), 0, value.getLength(),
					"gb18030");
			String[] items = line.split("\t");
			String prefix = items[0];
			// Only the first topic field, items[1], is examined; a record with no tab throws here.
			String[] topics = new String[1];
			topics[0] = items[1];
			boolean white = false;
			// Whitelist entries match as substrings anywhere in the prefix, not just as the exact
			// domain.
			for (String s : domain_whitelist) {
				if (prefix.contains(s)) {
					white = true;//在白名单中为true
					break;
				}
			}
			// The topic must mention either keyword, its third colon-separated field must parse to
			// at least 5, and the prefix must not be whitelisted. Fewer than three fields or a
			// non-number throws.
			if ((topics[0].contains("色情")
					|| topics[0].contains("博彩"))
					&& Integer.parseInt(topics[0].split(":")[2]) >= 5
					&& !white) {
				context.write(new Text(prefix), new Text());
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new getBadPrefixTopic(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		if (args.length < 3) {
			System.out
					.println("./getBadPrefixTopic <input1> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		// All arguments except the last two are inputs; then come the output directory and the
		// reducer count.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++)
			inputPaths[i] = new Path(args[i]);

		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		// The name given here is replaced by setJobName on the next line.
		Job job = new Job(conf, getClass().getName());
		job.setJobName("getBadPrefixTopic");
		job.setJarByClass(getBadPrefixTopic.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		// Unlike getBadPrefix, this job sets no output compression.
		job.setOutputFormatClass(GBKOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}

}
