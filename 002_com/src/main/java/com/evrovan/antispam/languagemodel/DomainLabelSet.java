/*
 * Counts how many input lines have a main domain listed in the URL label file and how many have
 * some other domain. Each mapper tallies both numbers across its whole split and writes them once
 * in cleanup under the keys "porn" and "normal". Each reducer adds the values for each key into
 * its own totals and writes both totals in its cleanup.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 统计访问黄网和非黄网的日志记录数
 */
public class DomainLabelSet extends Configured implements Tool{
	
	public static class DomainLabelSetMapper extends Mapper<Object,Text,Text,Text>{
		HashSet<String> urlFilter = new HashSet<String>();
		HashSet<String> domainLabel = new HashSet<String>(); 
		
		/**
		 * Per-task tallies that grow across all map calls and are emitted only in cleanup.
		 */
		int pornCount = 0;
		int normalCount = 0;
		
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			String urlFile = context.getConfiguration().get("urlFile");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile),"UTF-8"));
			String line = new String();
			while((line = br.readLine()) != null){
				String[] split = line.split("\t");
				if(split.length != 2){
					continue;
				}
				urlFilter.add(URLUtils.getMainDomain(split[0]));
			}
		}
		@Override
		public void map(Object key,Text value,Context context) throws IOException, InterruptedException{
			String str = value.toString().trim();
			String domain = URLUtils.getMainDomain(str);
			// Lines for which no main domain is found are counted in neither total.
			if(domain == null){
				return ;
			}
			if(urlFilter.contains(domain)){
				pornCount += 1;
			}else{
				normalCount += 1;
			}
		}
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException{
			// Both keys are written even when a count is zero.
			context.write(new Text("porn"), new Text(pornCount+""));
			context.write(new Text("normal"), new Text(normalCount+""));
		}
	}
	public static class DomainLabelSetReducer extends Reducer<Text,Text,Text,Text>{
		HashSet<String> set = new HashSet<String>();
		
		/**
		 * Totals over every key this reduce task receives, kept across reduce calls.
		 */
		int pornCount = 0;
		int normalCount = 0;
		
		@Override
		public void reduce(Text key,Iterable<Text> values,Context context) throws IOException, InterruptedException{
			int count = 0;
			for(Text value:values){
				count += Integer.valueOf(value.toString());
			}
			// Any key other than "porn" is added to the normal total.
			if(key.toString().equals("porn")){
				pornCount += count;
			}else{
				normalCount += count;
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException{
			// With more than one reduce task, each task writes both lines, so a task that received
			// only one of the keys writes 0 for the other.
			context.write(new Text("porn"), new Text(pornCount+""));
			context.write(new Text("normal"), new Text(normalCount+""));
		}
	}

	//将统计访问黄网和非黄网的日志记录的MR程序提交到hadoop集群
	public int run(String[] args) throws Exception {
		if(args.length != 1){
			System.err.println("args Number Wrong!");
			return -1;
		}
		String urlFile = args[0];
		int index = urlFile.lastIndexOf("/");
		// Only the file name after the last '/' is passed to the tasks, which open it from their
		// working directory.
		urlFile = urlFile.substring(index+1);
		Configuration conf = getConf();
		conf.set("urlFile", urlFile);
		Job job = new Job(conf, "domain set");
		job.setJarByClass(getClass());
		
		job.setMapperClass(DomainLabelSetMapper.class);
		job.setReducerClass(DomainLabelSetReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new DomainLabelSet();
		System.exit(ToolRunner.run(tool, args));
	}
}
