/*
 * Runs a MapReduce pass over lines made of a URL, a tab, and space-separated tokens with four
 * slash-separated fields. For each token it keeps the first field unless that field is a stop
 * word, or is a single character other than 干, 操 or 日. Each map task reads the stop-word file
 * named in the configuration once, in setup, into a set that map then checks for every token.
 * Lines left with no words are dropped, and the reducer adds no logic, so the remaining lines pass
 * through keyed by URL.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.antispam.weixin.hourly.BCConvert;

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

public class RemoveStopWords extends Configured implements Tool {

    private static class RemoveStopWordsMapper extends Mapper<Object, Text, Text, Text> {
	
		/**
		 * Filled only in setup and read only in map; entries are stored in the form
		 * BCConvert.bj2qj returns.
		 */
		HashSet<String> stopWordsSet = new HashSet<String>();
		
		protected void setup(Context context) throws IOException,InterruptedException {
		    // The value is the bare file name that run sets, so the file is opened relative to the
		    // task's working directory and must exist there under that name; a missing file fails
		    // setup with an exception.
		    String urlFile = context.getConfiguration().get("stopWordsFile");
		    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile), "UTF-8"));
		    String line = new String();
		    while((line = br.readLine()) != null) {
		        line = line.trim();
		        if(line.length() == 0) continue;
		        stopWordsSet.add(BCConvert.bj2qj(line));
		    }
		    System.err.println(stopWordsSet.size());
		}
		
		@Override
		public void map(Object key, Text value, Context context) 
		throws IOException, InterruptedException {
			
			String s = value.toString().trim();
			String[] segs = s.split("\t");
			// Lines without exactly one tab are skipped; a line such as "url<TAB>" trims to a
			// single field and is dropped here.
			if(segs.length != 2) return;
			
			String url = segs[0];
			String[] words = segs[1].split(" ");
			StringBuilder sb = new StringBuilder();
			for (String word : words) {
				String[] segs2 = word.split("/");
				// 不是停用词且不是单个字（干、操、日除外）
				if (segs2.length == 4 && !stopWordsSet.contains(segs2[0])&& (segs2[0].length() != 1 || ("干".equals(segs2[0]) || "操".equals(segs2[0]) || "日".equals(segs2[0])))) {
					sb.append(segs2[0] + " ");
				}
			}
			if(sb.length() > 0) 
			    context.write(new Text(url), new Text(sb.toString().trim()));
		}
	}
	
	/**
	 * No reduce method is overridden, so the inherited Reducer writes every value unchanged under
	 * its key, and a URL that appears on several lines gives several output lines.
	 */
	public static class RemoveStopWordsReducer extends Reducer<Text, Text, Text, Text> {

	}

	public int run(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("args Number Wrong!");
			return -1;
		}
		String urlFile = args[0];
		int index = urlFile.lastIndexOf("/");
		urlFile = urlFile.substring(index + 1);
		
		Configuration conf = getConf();
		conf.set("stopWordsFile", urlFile);

		Job job = new Job(conf, "remove stop words");
		job.setJarByClass(getClass());

		job.setMapperClass(RemoveStopWordsMapper.class);
		job.setReducerClass(RemoveStopWordsReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new RemoveStopWords();
		System.exit(ToolRunner.run(tool, args));
	}
}
