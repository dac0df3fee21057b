/*
 * Compares a base set of lines with today's set in one MapReduce job. The first input path goes to
 * BaseMapper and each later path before the output argument goes to TodayMapper; both emit the
 * trimmed UTF-8 line as the key, tagged "base" or "today". DiffReducer sees all tags for one line
 * together. It writes lines found only today to the "add" named output and lines found only in the
 * base to "delete"; lines found on both sides are dropped.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class lowqualityBaseDiff extends Configured implements Tool {

	private static class BaseMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {}
		
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			// Trimming makes "a " and "a" the same key; a blank line becomes the empty key and is
			// compared like any other.
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8").trim();
			
			// The map.count counters record how many lines each side read, which can be set
			// against the reduce.count add and delete counters.
			context.getCounter("map.count", "base.count").increment(1);
			context.write(new Text(line), new Text("base"));			
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
	
	private static class TodayMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			
		}
		
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8").trim();

			context.getCounter("map.count", "today.count").increment(1);
			context.write(new Text(line), new Text("today"));
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
	
	private static class DiffReducer extends Reducer<Text, Text, Text, Text> {
		private MultipleOutputs<Text, Text> mos;
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			mos = new MultipleOutputs<Text, Text>(context);
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			boolean base_rule = false;
			boolean today_rule = false;
			
			for (Text t : values) {
				// These are flags, not counts, so duplicate lines on one side still give one
				// output record.
				if (t.toString().contains("base")) base_rule = true;
				if (t.toString().contains("today")) today_rule= true;
			}
			
			// 只在今天出现的为新增, 只在基准中出现的为删除
			
			if(!base_rule && today_rule) {
				context.getCounter("reduce.count", "add.count").increment(1);
				// The last argument is the base output path, so records land in files such as
				// add-r-00000 under the output directory.
				mos.write("add", key, new Text(), "add");
			}
				
			if (base_rule && !today_rule) {
				context.getCounter("reduce.count", "delete.count").increment(1);
				mos.write("delete", key, new Text(), "delete");
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Closing flushes and closes the named-output writers; without it their files may stay
			// incomplete.
			mos.close();
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		int ret = ToolRunner.run(new lowqualityBaseDiff(), args);
		System.exit(ret);
	}
	
    public int run(String[] args) throws Exception {

        // Exits the JVM with status 1 instead of returning, so a caller of run never sees the
        // usage failure as a return code.
        if (args.length < 4) {
            System.out.println("./lowqualityBaseDiff <input_base> <input_today> <output> <reducetasks>");
            System.out.println(Arrays.toString(args));
            System.exit(1);
           
        }
        
    	Path[] inputPaths = new Path[args.length-2];
        for(int i=0; i<args.length-2; i++) {
        	inputPaths[i] = new Path(args[i]);
        }
        String to = args[args.length-2];
		int numReduceTasks = Integer.parseInt(args[args.length-1]);
                
		Configuration conf = getConf();
        Job job = new Job(conf);
		
        // For "base t1 t2 out 20", this loop runs once and gives base to BaseMapper; the next loop
        // gives t1 and t2 to TodayMapper.
        for(int i=0; i<1; i++) { 
        	MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class , BaseMapper.class);
        }
        for(int i=1; i<args.length-2; i++) { 
        	MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class , TodayMapper.class);
        }

        job.setJobName("lowqualityBaseDiff");
        job.setJarByClass(lowqualityBaseDiff.class);
        
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(DiffReducer.class);
        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);
        
        FileOutputFormat.setOutputPath(job, new Path(to));
        MultipleOutputs.addNamedOutput(job, "add", TextOutputFormat.class, Text.class, Text.class);
        MultipleOutputs.addNamedOutput(job, "delete", TextOutputFormat.class, Text.class, Text.class);
        // The reducer writes only to named outputs, and LazyOutputFormat creates default part
        // files only when something is written to them, so no empty part files appear.
        LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
        
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
