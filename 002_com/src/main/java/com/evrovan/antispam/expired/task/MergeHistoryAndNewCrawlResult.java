/*
 * Merges a history list of expired URLs with fresh crawl results and writes the URLs that still
 * count as expired. HistoryMapper tags each history URL with "his:", NewMapper tags each new URL
 * with "new:" plus its expiry count, OpDocIdPartitioner routes keys by document id, and
 * MergeReducer combines the tags per URL into a final decision. Every written URL carries the same
 * value: the integer passed as the last command-line argument, which reaches the reducers through
 * the "tag" configuration key.
 */
package com.evrovan.antispam.expired.task;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeHistoryAndNewCrawlResult extends Configured implements Tool {
	public static class OpDocIdPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			try {
				byte[] docid;
				String url = key.toString();
				if(url.startsWith("http")) {
					docid = DocId256.url2docId(url);
				}else {
					docid = DocId256.docidToBytes(key.toString());
				}
				return DocId256.getDocIdCycleByNumber(docid, numPartitions - 1) + 1;
			} catch (Exception e) {
				return 0;
			}
		}
	}

	public static class HistoryMapper extends 
	Mapper<Object, Text, Text, Text> {
		@Override
		protected void map(Object key, Text value, Context context)
		throws IOException, InterruptedException {
			String line = value.toString().trim();
			// Only the first whitespace-separated field is used, and lines whose first field does
			// not start with http are skipped.
			String[] fields = line.split("\\s+");
			String url = fields[0];
			if(!url.startsWith("http")) {
				return;
			}
			
			Counter ct = context.getCounter("My Counters", "history doc");
			ct.increment(1);
			
			context.write(new Text(url), new Text("his:"));
		}
	}
	
	public static class NewMapper extends 
	Mapper<Object, Text, Text, Text> {
		@Override
		protected void map(Object key, Text value, Context context)
		throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] fields = line.split("\\s+");
			String url = fields[0];
			if(!url.startsWith("http")) {
				return ;
			}
			
			// A line needs a second field holding the expiry count. That field must parse as an
			// integer, or the exception fails the map task. A positive count means expired; zero
			// or a negative count means not expired.
			if(fields.length < 2) {
				return;
			}
			
			int tag = Integer.parseInt(fields[1]);
			if(tag > 0) {
				Counter ct = context.getCounter("My Counters", "new expired doc");
				ct.increment(1);
			}else {
				Counter ct = context.getCounter("My Counters", "new noExpired doc");
				ct.increment(1);
			}
			
			context.write(new Text(url), new Text("new:"+tag));
		}
	}

	public static class MergeReducer extends 
	Reducer<Text, Text, Text, Text> {
		/**
		 * Value written for every URL that is kept; it stays 64 when the job did not set "tag".
		 */
		private int tag = 64;
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			Configuration conf = context.getConfiguration();
			tag = conf.getInt("tag", 64);
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			boolean newExpired = false;
			boolean newNoExpired = false;
			boolean historyExpired = false;
			
			// Values with neither prefix are ignored. Several new results for one URL can set both
			// newExpired and newNoExpired.
			for(Text value : values) {
				String valueStr = value.toString();
				if(valueStr.startsWith("his:")) {
					historyExpired = true;
					continue;
				}
				
				if(valueStr.startsWith("new:")) {
					int tag = Integer.parseInt(valueStr.substring(4));
					if(tag > 0) {
						newExpired = true;
						continue;
					}
					
					newNoExpired = true;
				}
			}
			
			Counter ct = null;
			// A history URL is dropped if any new result says it is not expired, even when another
			// says it is; otherwise it is written. A URL that is not in the history is written
			// only if a new result says expired. For example, {"his:", "new:0"} is dropped,
			// {"his:", "new:3"} and {"his:"} are written, and {"new:0"} is not.
			if(historyExpired) {
				if(newNoExpired) {
					ct = context.getCounter("My Counters", "url becomes noExpired");
					ct.increment(1);
				}else if(newExpired) {
					ct = context.getCounter("My Counters", "url after newCrawled remains expired");
					ct.increment(1);
					context.write(key, new Text(String.valueOf(tag)));
				}else {
					ct = context.getCounter("My Counters", "history url remains expired");
					ct.increment(1);
					context.write(key, new Text(String.valueOf(tag)));
				}
			}else {
				if(newExpired) {
					ct = context.getCounter("My Counters", "newurl is expired");
					ct.increment(1);
					context.write(key, new Text(String.valueOf(tag)));
				}
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new MergeHistoryAndNewCrawlResult(), args));
	}

	
	@Override
	public int run(String[] args) throws Exception {
		if(args.length < 5) {
			System.err.println("hadoop jar xxs.jar <history.dir> <new.dir> <output> <#taskNum> <tag>");
			return 1;
		}
		
		String historyDir = args[0];
		String newDir = args[1];
		String output = args[2];
		int taskNum = Integer.parseInt(args[3]);
		int tag = Integer.parseInt(args[4]);
		
		Path outPath = new Path(output);
		
		Configuration conf = getConf();
		// Set on conf before the Job is created from it, so MergeReducer.setup can read it.
		conf.setInt("tag", tag);
		
		Job job = new Job(conf, "merge expired url");
		job.setJarByClass(MergeHistoryAndNewCrawlResult.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(MergeReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// Setting the partitioner replaces the default hash partitioning, so keys are spread
		// across the taskNum reducers by document id.
		job.setPartitionerClass(OpDocIdPartitioner.class);
		
		job.setNumReduceTasks(taskNum);
		
		// Each input directory gets its own mapper and input format through MultipleInputs, so no
		// job-wide mapper or input format is set.
		MultipleInputs.addInputPath(job, new Path(historyDir), TextInputFormat.class, HistoryMapper.class);
		MultipleInputs.addInputPath(job, new Path(newDir), TextInputFormat.class, NewMapper.class);
		FileOutputFormat.setOutputPath(job, outPath);
		
		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}
}
