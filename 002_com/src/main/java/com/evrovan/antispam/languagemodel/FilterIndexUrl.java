/*
 * Picks training URLs from index records whose main domain is listed in the URL label file,
 * limiting how many URLs each domain contributes. Each mapper keeps a uniform random sample of at
 * most 50 URLs per domain over its whole split and writes them as domain and URL pairs in cleanup.
 * The reducer then samples again per domain, keeping at most 200 URLs for domains labelled 1 and
 * 400 for any other label. It writes each kept URL as the output key.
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
 * 从索引的正排中筛选训练数据的MR程序
 */
public class FilterIndexUrl extends Configured implements Tool{
	
	//map程序，从索引正排中筛选出训练集
	public static class TokenizerMapper extends Mapper<Object, Text, Text, Text>{
		
		HashSet<String> urlFilter = new HashSet<String>();
		
		int sample_num = 50;
		int max_int = Integer.MAX_VALUE;
		Random random = new Random();
		
		/**
		 * Domain to its current sample. Together with domainUrlsCount it forms a reservoir sample
		 * that lasts for the whole map task.
		 */
		HashMap<String, ArrayList<String>> domainUrls = new HashMap<String,ArrayList<String>>();
		/**
		 * Number of URLs seen so far for each domain; this count sets the odds of replacement.
		 */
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
			// Only the first space-separated token of a record is used, as the URL.
			String[] segs = value.toString().split(" ");
			String url = segs[0];
			String domain = URLUtils.getMainDomain(url);

			//如果当前URL对应的domain不在训练集中，此URL不参加此次训练
			if(domain == null || !urlFilter.contains(domain)){
				return ;
			}
			if(domainUrls.containsKey(domain)){
				ArrayList<String> urls = domainUrls.get(domain);
				int count = domainUrlsCount.get(domain);
				// Once a domain's count reaches Integer.MAX_VALUE, further URLs are ignored, so
				// count++ cannot overflow.
				if(count == max_int) return;

				count++;
				if(urls.size() < sample_num){
					urls.add(url);
				}else{
					// Reservoir step: the count-th URL replaces a random slot with probability
					// sample_num/count, e.g. the 51st URL is kept with odds 50/51. This gives
					// every URL seen the same chance to stay.
					int index = random.nextInt(count);
					if(index < sample_num){
						urls.set(index, url);
					}
				}
				domainUrlsCount.put(domain, count);
				domainUrls.put(domain, urls);
			}else{
				// The first URL of a domain starts its sample with a count of 1.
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

	//reduce程序，对每一个domain对应的链接进行负载均衡
	public static class IntSumReducer extends Reducer<Text,Text,Text,Text>{
		
		int cnt = 0;
		/**
		 * Per-domain limits after merging all mappers' samples: 400 for domains whose label is not
		 * 1, and 200 for label 1.
		 */
		int NonPorn_sample_num =  400;
		int porn_sample_num = 200;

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
			// cnt is a field shared across reduce calls, so it is reset for each domain.
			cnt = 0;
			ArrayList<String> urls_arr = new ArrayList<String>();
			String domain = key.toString();

			// domain list中不包含该domain，直接返回
			if( !urlLabelMap.containsKey(domain)) return;

			//负载均衡：对每一个domain下的url数量进行限制，从而平衡正反例比例
			if(urlLabelMap.get(domain) == 1){
				//负载均衡:在porn中随机选取porn_sample_num个,cnt 记录当前的已经读到的url的量
				for(Text value:values){
					String url = value.toString();

					if(cnt == max_int) return;
					if(cnt < porn_sample_num){
						urls_arr.add(url);
						cnt++;
					}else{
						cnt++;
						// Same reservoir rule as the mapper. cnt is incremented first, so the
						// 201st URL lands in a random slot when nextInt(201) is below 200.
						int index = random.nextInt(cnt);
						if(index < porn_sample_num){
							urls_arr.set(index, url);
						}
					}
				}
			}else{
				for(Text value:values){
					String url = value.toString();
					if(cnt == max_int) return;
					if(cnt < NonPorn_sample_num){
						urls_arr.add(url);
						cnt++;
					}else{
						cnt++;
						int index = random.nextInt(cnt);
						if(index < NonPorn_sample_num){
							urls_arr.set(index, url);
						}
					}
				}
			}
			for(int i=0;i<urls_arr.size();i++){
				// Each kept URL is written as the output key with a null value, so no domain or
				// label is written.
				context.write(new Text(urls_arr.get(i)), null);
			}
		}
	}

	//向hadoop集群提交mr程序
	public int run(String[] args) throws Exception {
		if(args.length != 1){
			System.err.println("args Number Wrong!");
			return -1;
		}
		String urlFile = args[0];
		int index = urlFile.lastIndexOf("/");
		// Tasks get only the file name, which they open from their working directory.
		urlFile = urlFile.substring(index+1);
		Configuration conf = getConf();
		conf.set("urlFile", urlFile);
		Job job = new Job(conf, "filter URL");
		job.setJarByClass(getClass());
		
		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new FilterIndexUrl();
		System.exit(ToolRunner.run(tool, args));
	}
}
