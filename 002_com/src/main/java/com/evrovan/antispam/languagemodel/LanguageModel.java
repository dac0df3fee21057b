/*
 * Scores each document by comparing its log-probability under a porn word model and a normal word
 * model, both read from one model file. The mapper loads per-word values in setup and sums their
 * logs over the words of each document. It adds the log of a fixed prior and writes one normalized
 * score per URL. The reducer passes every pair through unchanged, and run hands the tasks only the
 * file name of its single argument through the "modelFile" setting.
 */
package com.evrovan.antispam.languagemodel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 统计黄网与非黄网的语言模型
 */
public class LanguageModel extends Configured implements Tool{

	public static class LMMapper extends Mapper<Object,Text,Text,Text>{
		public Map<String, Double> pornWordPro = new HashMap<String, Double>();//加载指定词在该类别中出现的概率
		public Map<String, Double> normalWordPro = new HashMap<String, Double>();//加载指定词在该类别中出现的概率
		double defaultCount = 1.0;
		/**
		 * Prior of the porn class; the normal class uses 1 minus this value, which is 0.99.
		 */
		double pornPagesPro = 0.01; //文档属于该分类的先验概率
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			String modelFile = context.getConfiguration().get("modelFile");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(modelFile),"UTF-8"));
			String str = new String();
			while((str = br.readLine()) != null){
				String[] split = str.split("\t");
				if(split.length != 2){
					continue;
				}
				String word = split[0];
				String[] counts = split[1].split(" ");
				if(counts.length != 2){
					continue;
				}
				// Each model line is "word<TAB>pornValue normalValue". Both values are later
				// passed to Math.log, so they are treated as probabilities.
				pornWordPro.put(word, Double.parseDouble(counts[0]));
				normalWordPro.put(word, Double.parseDouble(counts[1]));
			}
		}
		
		/**
		 * Adds the natural log of each word's value, counting a repeated word each time and
		 * ignoring words absent from the model. Double.MIN_VALUE is returned as a marker when the
		 * sum is exactly 0, which happens when no word is in the model or every matched value is
		 * 1.
		 */
		public double docProbability(Map<String, Double> wordPro,String content){
			double pro = 0;
			if(content == null){
				return Double.MIN_VALUE;
			}
			String[] words = content.split(" ");
			for(String word:words){
				if(wordPro.containsKey(word)){
					pro += Math.log(wordPro.get(word).doubleValue());
				}
			}
			if(pro == 0.0){
				return Double.MIN_VALUE;
			}else{
				return pro;
			}
		}
		
		@Override
		public void map(Object key,Text value,Context context) throws IOException, InterruptedException{
			String str = value.toString().trim();
			int tabIndex = str.indexOf("\t");
			if(tabIndex < 0){
				return;
			}
			String url = str.substring(0, tabIndex);
			String content = str.substring(tabIndex+1);
			if(content == null || content.length() == 0){	
				return;
			}
			//docProbability返回Double.MIN_VALUE表示内容中没有模型里的词
			double pornDocPro = docProbability(pornWordPro,content);
			if(pornDocPro == Double.MIN_VALUE){
				return;
			}
			// ln(0.01) is about -4.605, while ln(0.99) is about -0.010, so the prior weighs
			// against the porn class.
			double pornPro = Math.log(pornPagesPro) + pornDocPro;
			double normalDocPro = docProbability(normalWordPro, content);
			if(normalDocPro == Double.MIN_VALUE){
				return ;
			}
			double normalPro = Math.log(1-pornPagesPro) + normalDocPro;
			// Positive when the porn score is higher, and dividing by the absolute sum scales the
			// gap. For example, pornPro -10 and normalPro -12 give 2/22, about 0.091.
			double result = (pornPro-normalPro)/Math.abs(normalPro+pornPro);
			
			context.write(new Text(url), new Text(result+""));
		}
	}

	public static class LMReducer extends Reducer<Text,Text,Text,Text>{
		@Override
		public void reduce(Text key,Iterable<Text> values,Context context) throws IOException, InterruptedException{
			for(Text value:values){
				context.write(key, value);
			}
		}
	}

	//将统计语言学模型的MR程序提交到hadoop集群
	public int run(String[] args) throws Exception {
		if(args.length != 1){
			System.err.println("args Number Wrong!");
			return -1;
		}
		String modelFile = args[0];
		int index = modelFile.lastIndexOf("/");
		modelFile = modelFile.substring(index+1);
		Configuration conf = getConf();
		conf.set("modelFile", modelFile);
		Job job = new Job(conf, "Language Model");
		job.setJarByClass(getClass());
		
		job.setMapperClass(LMMapper.class);
		job.setReducerClass(LMReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new LanguageModel();
		System.exit(ToolRunner.run(tool, args));
	}

}
