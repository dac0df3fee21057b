/*
 * Runs a Hadoop MapReduce job that, for each rule, reports which users hit a URL containing that
 * rule's text. The mapper reads tab-separated lines and emits (rule, user) only when the URL field
 * contains the rule as a substring. The reducer then counts distinct users per rule, capped at
 * 100000, and writes the average hits per user, the user count and the user list.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.util.SimpleScanner;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ComputeRulesInfo extends Configured implements Tool{
	public static void main(String[] args) throws Exception{
		int status = ToolRunner.run(new ComputeRulesInfo(), args);
		System.exit(status);
	}
	public int run(String[] args) throws Exception{
		// Takes at least one input path, then the output path, then the reducer count, so fewer
		// than three arguments exits with code 1.
		if(args.length < 3){
			System.err.println("./computer_urls_user <infile>+ <outfile> <taskNum>");
			System.exit(1);
		}
		int len = args.length;
		// Every argument except the last two is an input path; for example, "a b out 4" reads a
		// and b, writes to out and uses 4 reducers.
		Path[] inputs = new Path[len - 2];
		for(int i = 0; i < len - 2; i++){
			inputs[i] = new Path(args[i]);
		}
		Path output = new Path(args[len - 2]);
		int taskNum = Integer.parseInt(args[len - 1]);
		Job job = Job.getInstance(getConf(), "computer urls user");
		
		job.setJarByClass(ComputeRulesInfo.class);
		
		job.setMapperClass(UrlMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(UrlReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(taskNum);
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);
		// Returns 0 on job success and 2 on failure.
		return succeed ? 0 : 2;
	}
	public static class UrlMapper
	extends Mapper<LongWritable, Text, Text, Text>{
		private String offsplit = "	"; // tab
		private Text keyText  = new Text();
		private Text valueText = new Text();

		protected void map(LongWritable key,
				Text value,
				Context context)
						throws IOException, InterruptedException{
			try{
				String userId = "";
				String rule = "";
				String url = "";
				// Reads fields in this order: rule, user ID, an ignored third field, then the URL.
				SimpleScanner scanner = new SimpleScanner(value.toString());
				rule = scanner.next(offsplit);
				userId = scanner.next(offsplit);
				scanner.next(offsplit);
				url = scanner.next(offsplit);
				// This is a plain substring test, so rule "ab" matches URL "x.com/cab".
				if(url.contains(rule)){
					keyText.set(rule);
					valueText.set(userId);
					context.write(keyText, valueText);
				}
			}catch(Exception e){
				Counter failedCounter = context.getCounter("My Counters", "Failed line Number");
				failedCounter.increment(1);
			}
		}
	}
	public static class UrlReducer
	extends Reducer<Text, Text, Text, Text>{  
		private Text valueText = new Text();  
		protected void reduce(Text key,  
				Iterable<Text> values,  
				Context context)  
						throws IOException, InterruptedException{ 
			HashSet<String> uv_set = new HashSet<String>();
			HashMap<String, Integer> pv_map = new HashMap<String, Integer>();
			for(Text value : values){
				String user = value.toString();
				// The check runs before the add, so at most 100000 distinct users are kept, and
				// every value after the cap is skipped, including repeats of users already seen.
				if(uv_set.size() >= 100000)	break;
				uv_set.add(user);
				if(pv_map.containsKey(user)){
					pv_map.put(user, pv_map.get(user) + 1);
				}else{
					pv_map.put(user, 1);
				}
			}
			StringBuilder sBuilder = new StringBuilder();

			float total = 0;
			// The keys here are users; summing their counts gives the number of values processed.
			// For values a, b, a this gives total 3 over 2 users.
			for(String rule : pv_map.keySet()){
				total += pv_map.get(rule);
			}
			// A reduce call always has at least one value, so the set is never empty here. The
			// output is "average\tcount|user|user...", for example "1.5\t2|a|b"; user order
			// follows HashSet iteration and is unspecified.
			sBuilder.append(total / uv_set.size() + "\t");
			sBuilder.append(uv_set.size());
			for(String user : uv_set){
				sBuilder.append("|" + user);
			}
			valueText.set(sBuilder.toString());
			uv_set.clear();
			context.write(key, valueText);  
		}              
	}
}
