/*
 * Joins source records with a domain blacklist in one Hadoop job. ParseMapper reads the first
 * input, takes a source URL from the tab field at index 31 of each record and keys the whole line
 * by that URL's domain; BlickListMapper keys each "DISALLOWED" line of the second input by its
 * first field. ParseReducer meets both under one domain and, when any blacklist entry is present,
 * writes each distinct source line with a BLACKLIST_DOMAIN_HIT suffix naming that domain.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Src_Blacklist_Hit extends Configured implements Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

		}

		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {

			String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
			String srcDomain = "";
			String srcUrl = "";

			String[] items = line.split("\t");
			if (items.length > 31) {
				String[] s = items[31].split(":");
				if (s.length >= 3)
					srcUrl = s[1] + ":" + s[2];

				if (srcUrl.startsWith("http://")) {

					// If getDomain throws, srcDomain stays empty and the line is still written, so
					// all such lines group under the empty key.
					try {
						srcDomain = UtilTools.getDomain(srcUrl);
					} catch (Exception e) {
						System.err.println(srcUrl);
						e.printStackTrace();

					}
					context.write(new Text(srcDomain), new Text("INPUT#" + line));
				}
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	private static class BlickListMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

		}

		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {

			String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");

			// Any line containing DISALLOWED anywhere qualifies; its first tab field must equal
			// getDomain's output exactly for the join to match.
			if (line.contains("DISALLOWED"))
				context.write(new Text(line.split("\t")[0]), new Text("BLACKLIST"));
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

			// Distinct lines of the whole group are held in memory until the flag is known, since
			// blacklist and input values arrive in no fixed order; the set also drops duplicate
			// lines.
			HashSet<String> result = new HashSet<String>();
			boolean hit_flag = false;

			for (Text t : values) {

				// keep the whole original line, which may itself contain '#'
				if (t.toString().startsWith("INPUT"))
					result.add(t.toString().split("#", 2)[1]);

				if (t.toString().startsWith("BLACKLIST"))
					hit_flag = true;

			}

			if (hit_flag) {
				for (String resultString : result) {
					// The suffixed line is the key and the value is empty; line order within a
					// domain is unspecified because result is a HashSet.
					context.write(new Text(resultString + "\tBLACKLIST_DOMAIN_HIT:" + key), new Text());
				}
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {

		}
	}

	@Override
	public int run(String[] args) throws Exception {
		// All but the last two arguments are input paths, but only the first two are bound to
		// mappers: the first as source records and the second as the blacklist.
		if (args.length < 4) {
			System.out.println("./Src_Blacklist_Hit <input0> <input1> <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}

		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < args.length - 2; i++)
			inputPaths[i] = new Path(args[i]);

		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		Job job = new Job(conf);

		
		MultipleInputs.addInputPath(job, inputPaths[0], TextInputFormat.class, ParseMapper.class);
		MultipleInputs.addInputPath(job, inputPaths[1], TextInputFormat.class, BlickListMapper.class);
		job.setJobName("Src_Blacklist_Hit_20151221");
		
		job.setJarByClass(Src_Blacklist_Hit.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numReduceTasks);

		job.setOutputFormatClass(GBKOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);

		return (success ? 0 : 2);
	}

	public static void main(String[] args) throws Exception {

		int ret = ToolRunner.run(new Src_Blacklist_Hit(), args);

		System.exit(ret);
	}

}
