/*
 * Runs one MapReduce job. The mapper keeps each trimmed line's first tab field when it begins with
 * "http". The partitioner picks a reducer from that url's DocId256 docid, and the reducer writes
 * each grouped url once. Equal urls share a key, so the shuffle brings all copies into one reduce
 * call, and that is what removes duplicates. Keys are Text and values NullWritable, so each output
 * line holds the url alone.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Turns url lists into the sender's seed files: one url a line, each url once, spread over the
 * reducers by docid cycle like the other selector jobs. Lines whose first field is not an http url
 * are dropped.
 *
 * Arguments: output dir, reduce count, then the input dirs or files.
 */
public class UrlToSender extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new UrlToSender(), args));
	}

	public static class SeedMapper extends Mapper<LongWritable, Text, Text, NullWritable> {
		/**
		 * One Text is reused for every record; set() overwrites its contents before each write.
		 */
		private final Text url = new Text();

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			int tab = line.indexOf('\t');
			String u = tab < 0 ? line : line.substring(0, tab);
			if (u.startsWith("http")) {
				url.set(u);
				context.write(url, NullWritable.get());
			}
		}
	}

	public static class DocIdPartitioner extends Partitioner<Text, NullWritable> {
		@Override
		public int getPartition(Text url, NullWritable value, int numPartitions) {
			// The partition depends only on the url, so every copy of a url reaches the same
			// reducer, which the dedup in SeedReducer relies on.
			return DocId256.getDocIdCycleByNumber(DocId256.url2docId(url.toString()), numPartitions);
		}
	}

	public static class SeedReducer extends Reducer<Text, NullWritable, Text, NullWritable> {
		@Override
		protected void reduce(Text url, Iterable<NullWritable> values, Context context) throws IOException, InterruptedException {
			context.write(url, NullWritable.get());
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("<output> <reduce> <input> ...");
			return 1;
		}
		Job job = Job.getInstance(getConf(), "UrlToSender");
		job.setJarByClass(UrlToSender.class);
		job.setMapperClass(SeedMapper.class);
		job.setPartitionerClass(DocIdPartitioner.class);
		job.setReducerClass(SeedReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		// A non-number in args[1] makes parseInt throw instead of returning the usage code 1.
		job.setNumReduceTasks(Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++) {
			FileInputFormat.addInputPath(job, new Path(args[i]));
		}
		FileOutputFormat.setOutputPath(job, new Path(args[0]));
		// Exit code 2 is a job that ran and failed, kept apart from 1 for too few arguments.
		return job.waitForCompletion(true) ? 0 : 2;
	}
}
