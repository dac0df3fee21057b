/*
 * Counts, for every distinct input line, how often it occurs in click, view and index logs, and
 * writes the three totals next to the line. The mapper decides the log kind once per split from
 * the file path and emits the whole line as the key, with a Value holding 1 in the matching field.
 * Combine and Reduce both sum Values field by field. Combine keeps the Value type so it can run
 * any number of times, while Reduce turns the totals into tab-separated text.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class User_to_Plain implements Tool {
	
	private Configuration conf;
	
	public static class Combine extends Reducer<Text, Value, Text, Value> {
		protected void reduce(Text key, Iterable<Value> values, Context context)
				throws IOException, InterruptedException {
			Value v = new Value();
			for (Value value : values) {
				v.click += value.click;
				v.view += value.view;
				v.index += value.index;
			}
			context.write(key, v);
		}
	}
	
	public static class Map extends Mapper<LongWritable, Text, Text, Value> {
		
		// 0 = clicks, 1 = views, 2 = index, -1 = unknown source
		int type = -1;
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// The double cast compiles against the generic InputSplit; it holds here because run
			// sets TextInputFormat, a FileInputFormat.
			FileSplit split = (FileSplit) (Object) context.getInputSplit();
			String path = split.getPath().toUri().getPath();
			// The first matching substring wins, so a path containing several of these names
			// counts as clicks before views, and views before index.
			if (path.contains("log_clicks")) {
				type = 0;
			} else if (path.contains("log_views")) {
				type = 1;
			} else if (path.contains("log_index")) {
				type = 2;
			} else {
				type = -1;
			}
		}

		@Override
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			Value v = new Value();
			if (type == 0) {
				v.click += 1;
			} 
			else if (type == 1) {
				v.view += 1;
			}
			else if (type == 2) {
				v.index += 1;
			}
			
			// The key is the entire line. A split of unknown kind still emits an all-zero Value,
			// so its lines appear with counts 0, 0 and 0.
			context.write(value, v);
		}
	}
	
	public static class Reduce extends Reducer<Text, Value, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<Value> values, 
				Context context) throws IOException, InterruptedException {
			Value v = new Value();
			for (Value value : values) {
				v.click += value.click;
				v.view += value.view;
				v.index += value.index;
			}
			StringBuilder sb = new StringBuilder();
			// Output line shape: the key, then the click, view and index totals separated by tabs.
			// For example, totals 3, 0 and 1 become "3", tab, "0", tab, "1".
			sb.append(v.click);
			sb.append("\t");
			sb.append(v.view);
			sb.append("\t");
			sb.append(v.index);
			
			context.write(key, new Text(sb.toString()));
		}
	}
	
	/**
	 * Fields are written and read in the same order, click, view, index, each as an 8-byte long,
	 * giving 24 bytes per value.
	 */
	static class Value implements Writable {
		long click = 0;
		long view = 0;
		long index = 0;

		public void write(DataOutput out) throws IOException {
			out.writeLong(click);
			out.writeLong(view);
			out.writeLong(index);
		}

		public void readFields(DataInput in) throws IOException {
			click = in.readLong();
			view = in.readLong();
			index = in.readLong();
		}
	}
	
	
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new User_to_Plain(), args));
	}

	@Override
	public void setConf(Configuration conf) {
		// ToolRunner passes its configuration here before calling run, which builds the job from
		// it.
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return conf;
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(conf, "User to Plain");
		job.setJarByClass(User_to_Plain.class);
		
		// Index inputs are directories named with a zero-padded three-digit sequence from 001 to
		// 288; for example, i = 7 becomes "007".
		for (int i = 1; i <= 288; i++) {
			String seq = Integer.toString(i);
			while (seq.length() < 3) {
				seq = "0" + seq;
			}
			FileInputFormat.addInputPath(job, new Path("/user/datauser/log_index/"+seq));
		}
		
		// Click and view inputs are day-numbered directories in two ranges, and every day in both
		// ranges is added for each log kind.
		for (int i = 20110701; i <= 20110731; i++) {
			FileInputFormat.addInputPath(job, new Path("/user/datauser/log_clicks/"+i));
		}
		for (int i = 20110801; i <= 20110831; i++) {
			FileInputFormat.addInputPath(job, new Path("/user/datauser/log_clicks/"+i));
		}
		
		for (int i = 20110701; i <= 20110731; i++) {
			FileInputFormat.addInputPath(job, new Path("/user/datauser/log_views/"+i));
		}
		for (int i = 20110801; i <= 20110831; i++) {
			FileInputFormat.addInputPath(job, new Path("/user/datauser/log_views/"+i));
		}
		
		FileOutputFormat.setOutputPath(job, new Path("/user/datauser/user_plain"));
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Value.class);
		
		job.setMapperClass(Map.class);
		job.setCombinerClass(Combine.class);
		job.setReducerClass(Reduce.class);
		
		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// 1024 reduce tasks, each writing its own part file under the output path.
		job.setNumReduceTasks(1024);
		
		// Returns -1 on failure, which main passes to System.exit through ToolRunner.
		return job.waitForCompletion(true) ? 0 : -1;
	}
}
