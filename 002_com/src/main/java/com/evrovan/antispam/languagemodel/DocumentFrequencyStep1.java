/*
 * Counts, for each word, in how many input documents it appears, separately for documents whose
 * main domain is listed in the URL label file and for all other documents. Each mapper loads the
 * label file in setup and adds up counts for every record it sees in one in-memory map. It writes
 * them all in cleanup as "porn nonPorn" text, and the reducer adds these pairs up per word. run
 * hands the tasks only the file name of its one argument, through the "urlFile" setting.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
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
 * 统计每个词在黄网和非黄网中的文档频率的map-reduce程序
 */
public class DocumentFrequencyStep1 extends Configured implements Tool{

	public static class DFS1Mapper extends Mapper<Object,Text,Text,Text>{
		/**
		 * Main domain to label from the label file. map only tests whether a domain is present, so
		 * the label value itself does not pick the counter.
		 */
		HashMap<String, Integer>urlLabelMap = new HashMap<String, Integer>();
		/**
		 * Word to counts over all records of this map task; it is written only once, in cleanup.
		 */
		HashMap<String, PornNonPornCount>dfMap  = new HashMap<String, PornNonPornCount>();
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			String urlFile = context.getConfiguration().get("urlFile");
			// The bare name is opened relative to the task's working directory, so the file must
			// be there under exactly that name.
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile),"UTF-8"));
			String line = new String();
			while((line = br.readLine()) != null){
				String[] split = line.split("\t");
				// Lines without exactly two tab-separated fields are skipped; a non-numeric label
				// still throws and fails the task.
				if(split.length != 2){
					continue;
				}
				urlLabelMap.put(URLUtils.getMainDomain(split[0]), Integer.parseInt(split[1]));
			}
		}
		
		/**
		 * Takes a set, so a word repeated inside one document adds only one to its counter.
		 */
		public void put2Map(HashSet<String>wordsSet,HashMap<String, PornNonPornCount>map,boolean porn){
			for(String word:wordsSet){
				PornNonPornCount pair = new PornNonPornCount();
				if(map.containsKey(word)){
					pair =  map.get(word);
				}
				if(porn){
					pair.porn += 1;
				}else{
					pair.nonPorn +=1;
				}
				map.put(word, pair);
			}
		}
		@Override
		public void map(Object key,Text value,Context context) throws IOException, InterruptedException{
			String[] split = value.toString().split("\t");
			HashSet<String> wordsSet = new HashSet<String>();
			if(split.length != 2){
				return ;
			}
			String[] words = split[1].split(" ");
			for(String word:words){
				wordsSet.add(word);
			}
			// Reached when the word field is only spaces, because split drops trailing empty
			// strings and returns an empty array.
			if(wordsSet.size() == 0){
				return ;
			}
			String domain = URLUtils.getMainDomain(split[0]);
			if(urlLabelMap.containsKey(domain)){
				put2Map(wordsSet, dfMap,true);
			}else{
				put2Map(wordsSet, dfMap,false);
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			for(String key:dfMap.keySet()){
				context.write(new Text(key), new Text(dfMap.get(key).porn+" "+dfMap.get(key).nonPorn));
			}
		}
		
	}

	public static class DFS1Reducer extends Reducer<Text,Text,Text,Text >{
		
		@Override
		public void reduce(Text key,Iterable<Text> values,Context context) throws IOException, InterruptedException{
			//统计词document-frequency
			int pornCount = 0;
			int nonPornCount = 0;
			for(Text value:values){
				String[] split = value.toString().split(" ");
				if(split.length != 2){
					continue;
				}
				// Sums the partial counts from every mapper, e.g. "3 1" and "2 0" give "5 1".
				// Values without two parts are skipped, and non-numeric parts throw.
				pornCount += Integer.valueOf(split[0]);
				nonPornCount += Integer.valueOf(split[1]);
			}
			context.write(key, new Text(pornCount +" "+nonPornCount));
		}
	}

	//向hadoop集群提交document-frequency map-reduce程序
	public int run(String[] args) throws Exception {
		if(args.length != 1){
			System.err.println("args Number Wrong!");
			return -1;
		}
		String urlFile = args[0];
		// Keeps only the text after the last '/', e.g. "/data/labels.txt" becomes "labels.txt".
		// With no '/' the index is -1 and the whole string stays.
		int index = urlFile.lastIndexOf("/");
		urlFile = urlFile.substring(index+1);
		Configuration conf = getConf();
		conf.set("urlFile", urlFile);
		Job job = new Job(conf, "DF step1");
		job.setJarByClass(getClass());
		
		job.setMapperClass(DFS1Mapper.class);
		job.setReducerClass(DFS1Reducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new DocumentFrequencyStep1();
		System.exit(ToolRunner.run(tool, args));
	}

}
