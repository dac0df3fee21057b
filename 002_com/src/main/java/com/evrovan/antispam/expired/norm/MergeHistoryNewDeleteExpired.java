/*
 * Builds a list of expired URLs by merging three URL sources: a history list, a new list carrying
 * a numeric delete flag, and a delete list. Each source has its own mapper that tags the URL.
 * DocIdPartitioner routes each URL to a reducer by doc id, and MergeReducer decides per URL. A URL
 * is written when the new list flags it, or when it is missing from the new list, present in
 * history and not named in the delete list. Every written line carries the tag integer given as
 * the sixth argument.
 */
package com.evrovan.antispam.expired.norm;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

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

public class MergeHistoryNewDeleteExpired extends Configured implements Tool {
	public static class HistoryMapper	extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = value.toString().trim();
			String fields[] = line.split("\\s+");
			String url = fields[0];
			// A line is skipped only when both parts hold: an http line is taken whatever its
			// field count. The one in DeleteMapper checks the prefix alone.
			if (!url.startsWith("http") && fields.length != 2)
				return;
			
			String tag = "history";
			Counter ct = context.getCounter("My Counters", tag);
			ct.increment(1);
			//key: url	value: history
			context.write(new Text(url), new Text(tag));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
		}
	}
	/**
	 * fields[1] must be an integer; a non-numeric value throws NumberFormatException and fails the
	 * map task instead of skipping the line.
	 */
	public static class NewMapper	extends Mapper<Object, Text, Text, Text> {
		
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = value.toString().trim();
			String fields[] = line.split("\\s+");
			String url = fields[0];
			if (!url.startsWith("http") || fields.length < 2)
				return;
			
			//delete flag
			int flag = Integer.parseInt(fields[1]);
			
			String tag = "new";
			Counter ct = context.getCounter("My Counters", tag);
			ct.increment(1);
			//key: url	value: new flag
			context.write(new Text(url), new Text(tag + "\t" + flag));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
		}
	}
	/**
	 * Only the http prefix is checked, so lines with any number of fields are taken; the reducer
	 * uses the tag alone.
	 */
	public static class DeleteMapper	extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = value.toString().trim();
			String fields[] = line.split("\\s+");
			String url = fields[0];
			if (!url.startsWith("http"))
				return;
			
			String tag = "delete";
			Counter ct = context.getCounter("My Counters", tag);
			ct.increment(1);
			//key: url	value: delete
			context.write(new Text(url), new Text(tag));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
		}
	}
	
	public static class MergeReducer	extends Reducer<Text, Text, Text, Text> {
		/**
		 * The default 0x40 equals the getInt fallback of 64 in setup, so an unset "tag" key gives
		 * 64 either way; run always sets the key from args[5].
		 */
		private int tag = 0x40;
		
		protected void cleanup(Context context)	throws IOException, InterruptedException {
		}
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			Configuration conf = context.getConfiguration();
			tag = conf.getInt("tag", 64);
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Flags are set across all values, so duplicates from one source change nothing; with
			// several new values, newFlag comes from the last one that holds a tab.
			boolean isHistory = false;
			boolean isNew = false;
			int newFlag = 0;
			boolean isDelete = false;
			String valueStr = "";
			for (Text value : values) {
				valueStr = value.toString();
				if (valueStr.startsWith("history")) {
					isHistory = true;
				}
				else if (valueStr.startsWith("new")) {
					isNew = true;
					//delete flag
					int pos = valueStr.lastIndexOf("\t");
					// lastIndexOf gives -1 when there is no tab, and then newFlag stays 0, which
					// counts as not expired; from "new\t1", pos is 3 and the flag is 1.
					if (pos > 0)
						newFlag = Integer.parseInt(valueStr.substring(pos + 1));
				}
				else if (valueStr.startsWith("delete")) {
					isDelete = true;
				}
			}
			
			Counter ct = null;
			// A URL in the new list is decided by its flag alone, ignoring history and delete, and
			// a flag of zero or less writes nothing. For example, flag 1 plus history counts as
			// intersection expired and is written with value "64" under the default tag.
			if (isNew) {
				//expired url; delete flag is set
				if (newFlag > 0) {
					if (isHistory) {
						ct = context.getCounter("My Counters", "intersection expired doc num");
						ct.increment(1);
					}
					else {
						ct = context.getCounter("My Counters", "new expired doc num");
						ct.increment(1);
					}
					context.write(key, new Text(tag + ""));
				}
			}
			else if (isHistory) {
				// History URLs missing from the new list count as expired unless the delete list
				// names them; a URL seen only in the delete list writes nothing and hits no
				// counter.
				if (isDelete == false) {
					ct = context.getCounter("My Counters", "history expired doc num");
					ct.increment(1);
					context.write(key, new Text(tag + ""));
				}
				else {
					ct = context.getCounter("My Counters", "not expired doc num");
					ct.increment(1);
				}
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			System.exit(ToolRunner.run(new MergeHistoryNewDeleteExpired(), args));
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * All values of one URL must reach the same reducer so the three tags meet in one reduce call,
	 * and the partition depends only on the key. Keys that do not start with http are read as doc
	 * id strings. Any exception, such as a key that cannot be converted, sends that key to
	 * partition 0.
	 */
	public static class DocIdPartitioner extends Partitioner<Text, Object> {
        @Override
        public int getPartition(Text key, Object val, int numPartitions) {
            try {
            	String url = key.toString();
            	byte[] docid;
            	if (url.startsWith("http"))
            		docid = DocId256.url2docId(url);
            	else
            		docid = DocId256.docidToBytes(key.toString());
                return DocId256.getDocIdCycleByNumber(docid, numPartitions);

            } catch (Exception e) {
                return 0;
            }
        }
    }

	@Override
	public int run(String[] args) throws Exception {
		// Fewer than six arguments prints usage and returns 1; taskNum and tag must both parse as
		// integers, or run throws.
		if (args.length < 6) {
			System.err.println("hadoop jar xxs.jar <history.expired> <new.expired> <delete.expired> <output> <#taskNum> <tag>");
			return 1;
		}
		
		String oldIndex = args[0];
		String newIndex = args[1];
		String deleteDir = args[2];
		String output = args[3];
		int taskNum = Integer.parseInt(args[4]);
		int tag = Integer.parseInt(args[5]);
		
		Path outPath = new Path(output);
		
		Configuration conf = getConf();
		// Set on conf before the Job is built from it, so the reducers' setup can read it.
		conf.setInt("tag", tag);
		
		Job job = new Job(conf, "merge history expired doc");
		job.setJarByClass(MergeHistoryNewDeleteExpired.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setPartitionerClass(DocIdPartitioner.class);
		
		job.setReducerClass(MergeReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(taskNum);
		
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		// The order of the arguments sets their meaning: args[0] is history, args[1] the flagged
		// new list, and args[2] the delete list.
		MultipleInputs.addInputPath(job, new Path(oldIndex), TextInputFormat.class, HistoryMapper.class);
		MultipleInputs.addInputPath(job, new Path(newIndex), TextInputFormat.class, NewMapper.class);
		MultipleInputs.addInputPath(job, new Path(deleteDir), TextInputFormat.class, DeleteMapper.class);
		FileOutputFormat.setOutputPath(job, outPath);
		
		boolean succeed = job.waitForCompletion(true);
		return (succeed ? 0 : 2);
	}
}
