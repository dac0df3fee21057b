/*
 * Deduplicates lines across all inputs in one MapReduce job and drops those whose first tab field
 * appears in a local white.lst. Each mapper decodes a line as GB18030 and emits it as the key, so
 * the shuffle groups identical lines. Each reducer first fills its whitelist in setup, then writes
 * every surviving distinct line once.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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

public class Uniq extends Configured implements Tool {
     
	public static class Map extends
	Mapper<Object, Text, Text, Text> {
		
	@Override
	public void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		
		// Text(String) stores UTF-8, so GB18030 input comes out UTF-8 encoded.
		String st = new String(value.getBytes(), 0, value.getLength(),"gb18030");
		context.write(new Text(st), new Text(""));
	}
	}

	public static class Reduce extends
	Reducer<Text, Text, Text,Text> {	
		HashSet<String> WhiteList = new HashSet<String>();
	 
		
	@Override
    protected void setup(Context context) throws IOException,
                InterruptedException 
		{
			{
				// This is a relative path resolved against the task's working directory; a missing
				// file makes setup throw and fails the task.
				InputStreamReader isr = new InputStreamReader(new FileInputStream("white.lst"), "utf-8");
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				while((line = br.readLine()) != null){
					String word = line.trim();
					WhiteList.add(word);
				}
				System.out.println("Loading white.lst OK!"+"\t"+WhiteList.size());
				br.close();
				isr.close();
			}
		}
		
	@Override	
	public void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		   
		// reduce runs once per distinct line, which collapses duplicates. Only the part before the
		// first tab is matched, so "a\tb" is dropped when "a" is listed. Output lines end with a
		// tab, since the empty value is still written.
		if(!WhiteList.contains(key.toString().split("\t")[0])) {
				context.write(key, new Text(""));
		}
		
	}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new Uniq(), args);
		System.exit(ret);

	}

	@SuppressWarnings("deprecation")
	@Override
	public int run(String[] args) throws Exception {
				
		// Arguments are inputs..., output, reducers. For example, "in1 in2 out 10" gives 10
		// reducers, output out, and inputs in2, in1; the inputs are collected in reverse, which
		// does not change the result.
		int numReduceTasks = Integer.parseInt(args[args.length-1]);

		Path output = new Path(args[args.length-2]);
		
		ArrayList<Path> inputList = new ArrayList<Path>();
		for(int i=args.length-3; i>=0; i--) {
			inputList.add(new Path(args[i]));
		}
		Path[] inputArray = new Path[inputList.size()];
		for(int i=0; i<inputList.size(); i++) {
			inputArray[i] = inputList.get(i);
		}
	
		Configuration conf = getConf();
		Job job = new Job(conf);
		
		job.setJobName("Uniq");
		job.setJarByClass(Uniq.class);
        job.setNumReduceTasks(numReduceTasks);
        
        job.setMapperClass(Map.class);		
        job.setReducerClass(Reduce.class);
        
        FileInputFormat.setInputPaths(job, inputArray);
        FileOutputFormat.setOutputPath(job, output);
        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

       
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 1;
	}
}
