/*
 * Computes, for each hour, the sum of the crawler nodes' average receive speeds. The mapper reads
 * the hour and the node id from fixed positions in the input file name. From each line that
 * mentions both "checkStatus" and "Robot", it takes the number inside column 19 and emits it as
 * "node\tspeed" under the hour. The reducer averages each node's speeds separately, then adds
 * those per-node averages together.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSpiderRxSpeedStat extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, StringBuffer> node2speed = new HashMap<String, StringBuffer>();
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				if (node2speed.containsKey(segs[0])) {
					// Speeds are buffered as tab-joined text per node and parsed again in the loop
					// below.
					node2speed.get(segs[0]).append("\t" + segs[1]);
				} else {
					StringBuffer sb = new StringBuffer();
					sb.append(segs[1]);
					node2speed.put(segs[0], sb);
				}
			}

			Collection<StringBuffer> c = node2speed.values();
			Integer rxspeed = 0;
			for (StringBuffer b : c) {
				String[] ns = b.toString().split("\t");
				int all = 0;
				for(String s : ns){
					all += new Integer(s);
				}
				// This is integer division: if node A has 10 and 25 and node B has 30, A averages
				// 17 and the hour's result is 17 + 30 = 47.
				all = all / ns.length;
				rxspeed += all;
			}
			
			context.write(key, new Text(rxspeed.toString()));

		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String path = ((FileSplit) context.getInputSplit()).getPath()
					.getName();
			String[] segs2 = path.split("/");
			String filename = segs2[segs2.length - 1];
			// The offsets are fixed: the hour is characters 31–32 and the node id is characters
			// 40–42, so a file name shorter than 43 characters throws and fails the task.
			String hour = filename.substring(31, 33);
			String spider_num = filename.substring(40, 43);

			String line = value.toString();
			if (line.indexOf("checkStatus") < 0
					|| line.indexOf("Robot") < 0) {
				return;
			}

			String[] segs = line.split(",");
			if (segs.length < 20) {
				return;
			}
			String rxspeed = segs[19];
			int b, e;
			b = rxspeed.indexOf("(");
			e = rxspeed.indexOf("/");
			if (b < 0 || e < 0) {
				return;
			} else {
				String r = rxspeed.substring(b + 1, e);
				// Each extracted speed is also printed to the task's standard output.
				System.out.println(r);
				context.write(
						new Text(hour),
						new Text(spider_num + "\t" + r));
			}
		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "rxspeedstat");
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
		Tool tool = new MrSpiderRxSpeedStat();
		System.exit(ToolRunner.run(tool, args));
	}

}
