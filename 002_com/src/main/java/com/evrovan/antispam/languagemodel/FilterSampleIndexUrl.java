/*
 * Draws a small random URL sample per main domain from index records, taking more URLs from
 * domains listed in the URL label file than from other domains. Each mapper keeps up to 10 URLs
 * per listed domain and 5 per other domain across its split, and emits them in cleanup. The
 * reducer merges these per domain, keeps up to 400 for listed domains and 5 for the rest, and
 * writes each kept URL as an output key. Both phases use the same reservoir rule, so every URL
 * that reaches a phase has an equal chance of being kept.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 从索引正排中筛选训练样本的MR程序
 */
public class FilterSampleIndexUrl extends Configured implements Tool {
	
	public static class FilterSampleIndexUrlMapper extends Mapper<Object, Text, Text, Text>{
		
		HashSet<String> urlFilter = new HashSet<String>();
		
		/**
		 * Per-domain sample limits in a map task: 10 for listed domains, 5 for others.
		 */
		int porn_sample_num =  10;
		int normal_sample_num = 5;

		int max_int = Integer.MAX_VALUE;
		Random random = new Random();
		
		HashMap<String, ArrayList<String>> domainUrls = new HashMap<String,ArrayList<String>>();
		HashMap<String, Integer> domainUrlsCount = new HashMap<String,Integer>();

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
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String[] segs = value.toString().split(" ");
			String url = segs[0];
			String domain = URLUtils.getMainDomain(url);
			if(domain == null){
				return ;
			}
			// The limit depends only on whether the domain is listed, so it stays the same for
			// every record of a domain.
			int sample_num = normal_sample_num;
			if(urlFilter.contains(domain)){
				sample_num = porn_sample_num;
			}
			if(domainUrls.containsKey(domain)){
				ArrayList<String> urls = domainUrls.get(domain);
				int count = domainUrlsCount.get(domain);
				// Stops updating a domain whose count has reached Integer.MAX_VALUE, so count++
				// cannot overflow.
				if(count == max_int) return;
				
				count++;
				if(urls.size() < sample_num){
					urls.add(url);
				}else{
					// The count-th URL replaces a random slot with probability sample_num/count,
					// e.g. for a listed domain the 11th URL is kept with odds 10/11.
					int index = random.nextInt(count);
					if(index < sample_num){
						urls.set(index, url);
					}
				}
				domainUrlsCount.put(domain, count);
				domainUrls.put(domain, urls);
			}else{
				ArrayList<String> urls = new ArrayList<String>();
				urls.add(url);
				domainUrls.put(domain, urls);
				domainUrlsCount.put(domain, 1);
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			for(String domain:domainUrls.keySet()){
				ArrayList<String> list = domainUrls.get(domain);
				for(String url:list){
					context.write(new Text(domain), new Text(url));
				}
			}
		}
	}

	public static class FilterSampleIndexUrlReducer extends Reducer<Text,Text,Text,Text>{
		
		int cnt = 0;
		/**
		 * Limits after merging mappers: a listed domain, which gets up to 10 URLs from each
		 * mapper, keeps at most 400, and other domains keep 5.
		 */
		int normal_sample_num =  5;
		int porn_sample_num = 400;

		int max_int = Integer.MAX_VALUE;
		Random random = new Random();
		
		HashMap<String, Integer> urlLabelMap = new HashMap<String, Integer>();
		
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
				urlLabelMap.put(URLUtils.getMainDomain(split[0]), Integer.parseInt(split[1]));
			}
		}
		@Override
		public void reduce(Text key,Iterable<Text> values,Context context) throws IOException, InterruptedException{
			// cnt is a field, so it is reset for each domain.
			cnt = 0;
			ArrayList<String> urls_arr = new ArrayList<String>();
			String domain = key.toString();
			int sample_num = normal_sample_num;
			// Only presence in the label file matters here; the parsed label value is not
			// consulted.
			if(urlLabelMap.containsKey(domain)){
				sample_num = porn_sample_num;
			}
			for(Text value:values){
				String url = value.toString();
				if(cnt == max_int) return;
				if(cnt < sample_num){
					urls_arr.add(url);
					cnt++;
				}else{
					cnt++;
					// Same reservoir step as in the mapper, with cnt incremented before drawing,
					// e.g. the 6th URL of an unlisted domain is kept with odds 5/6.
					int index = random.nextInt(cnt);
					if(index < sample_num){
						urls_arr.set(index, url);
					}
				}
			}
			for(int i=0;i<urls_arr.size();i++){
				// Only the URL is written, as the key with a null value.
				context.write(new Text(urls_arr.get(i)), null);
			}
		}
	}

	//将此MR程序提交到hadoop集群
	public int run(String[] args) throws Exception {
		if(args.length != 1){
			System.err.println("args Number Wrong!");
			return -1;
		}
		String urlFile = args[0];
		int index = urlFile.lastIndexOf("/");
		urlFile = urlFile.substring(index+1);
		Configuration conf = getConf();
		conf.set("urlFile", urlFile);
		Job job = new Job(conf, "filter URL");
		job.setJarByClass(getClass());
		
		job.setMapperClass(FilterSampleIndexUrlMapper.class);
		job.setReducerClass(FilterSampleIndexUrlReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new FilterSampleIndexUrl();
		System.exit(ToolRunner.run(tool, args));
	}
}
