/*
 * Computes a set difference with a MapReduce join: it outputs each key that occurs in the full-set
 * inputs but never in the minus input. AllMap tags the first tab field of each nonempty full-set
 * line as from_full. MinusMap tags the second tab field of each nonempty minus line as from_minus.
 * UrlSelectPartitioner sends equal keys to the same reducer. Reduce writes a surviving key with
 * the fixed value INCLUSIVE and DISALLOWED, separated by a tab. run expects, in order, the output
 * directory, the reducer count, the minus path and one or more full-set paths.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MinusJoin2 extends Configured implements Tool  {
	public static class AllMap extends Mapper<LongWritable, Text, Text, Text> {
		@Override
		public void map(LongWritable key, Text value, org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			Text flag = new Text();
			String line = value.toString().trim();
			String prefix = "";
			if(line.length() > 0)
			{
				// Trimming comes first, so surrounding whitespace is dropped. A line with no tab
				// has only one field, so the whole trimmed line becomes the key.
				prefix = line.split("\t")[0];
				flag.set("from_full");
				context.write(new Text(prefix), flag);
			}
		}
	}
	public static class MinusMap extends Mapper<LongWritable, Text, Text, Text> {
		@Override
		public void map(LongWritable key, Text value, org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			Text flag = new Text();
			String line = value.toString().trim();
			String prefix = "";	
			if(line.length() > 0)
			{
				// Takes the second tab-separated field, so every nonempty minus line needs at
				// least one tab. Without one, index 1 is out of range and the map task throws.
				prefix = line.split("\t")[1];
				flag.set("from_minus");
				context.write(new Text(prefix), flag);
			}
		}
	}
	/**
	 * Picks the partition from a docid computed from the key text alone. Equal keys from both
	 * mappers therefore always meet in the same reduce call, which the join in Reduce depends on.
	 */
	public static class UrlSelectPartitioner extends Partitioner<Text, Object> {
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			byte[] docid = DocId256.url2docId(strKey);
			return DocId256.getDocIdCycleByNumber(docid, numPartitions);
		}
	}
	public static class Reduce extends Reducer<Text, Text, Text, Text> {
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			
			boolean full = false;
			boolean blacklist = false;
			// Only whether each tag appears matters. Repeats from several full inputs, or
			// duplicate minus lines, set the same flag, so each key is written at most once.
			for (Text val : values) {
				String flag = val.toString().trim();
				//表示from_full有数据
				if(flag.equals("from_full"))
				{
					full = true;
				}
				//表示from_minus有数据
				if(flag.equals("from_minus"))
				{				
					blacklist = true;
				}
			}
			//只有是全集里有单在blacklist里没有的，才能输出
			//没有任何采样
			if(full && !blacklist)
			{
				context.write(new Text(key), new Text("INCLUSIVE\tDISALLOWED"));
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new MinusJoin2(), args);
		System.exit(ret);
		
	}
	
	public int run(String[] args) throws Exception {
		// Four arguments is the least that leaves one full-set path after the output directory,
		// reducer count and minus path. With fewer, it prints the usage line and returns 1.
		if (args.length < 4) {
			System.out.println("<output> <reduce> <minus> <all1> <all2>...");
			return 1;
		}
		int i = 0;
	
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);
		String minusFile = args[i++];
		Configuration conf = getConf();
		Job job = new Job(conf, "MinusJoin2");

		job.setJarByClass(MinusJoin2.class);
		//不启用combiner
		job.setReducerClass(Reduce.class);
		job.setPartitionerClass(UrlSelectPartitioner.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);
	
		MultipleInputs.addInputPath(job, new Path(minusFile),
				TextInputFormat.class, MinusMap.class);
		// i is 3 here, so every remaining argument becomes another full-set input read by AllMap.
		for (; i < args.length; ++i) {
			MultipleInputs.addInputPath(job, new Path(args[i]),
					TextInputFormat.class, AllMap.class);
		}

		FileOutputFormat.setOutputPath(job, new Path(outputDir));
		
		boolean flag = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// Returns 0 on success and 2 on job failure, which keeps it distinct from the 1 returned
		// for bad arguments.
		if (flag && job.isSuccessful()) {
			return 0;
		} else {
			return 2;
		}
	}

	

}
