/*
 * Rewrites each URL line of four-field slash tokens as the URL followed by the first fields found
 * in the vocabulary file. The vocabulary set is built once per map task in setup and only read by
 * map. Unlike RemoveURLsNULL, every line with exactly one tab is written even when no word
 * survives, so each such input URL keeps an output record. The empty reducer copies the records
 * through unchanged.
 */
package com.evrovan.antispam.languagemodel;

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

public class URLWordsPredict extends Configured implements Tool {

	public static class URLWordsPredictMapper extends Mapper<Object, Text, Text, Text> {
	    HashSet<String> wordsSet = new HashSet<String>();
		
		protected void setup(Context context) throws IOException,InterruptedException {
			String vocFile = context.getConfiguration().get("vocFile");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(vocFile), "UTF-8"));
			String line = new String();
			while((line = br.readLine()) != null) {
			    line = line.trim();
			    // Blank lines are not skipped, so a file containing empty lines adds the empty
			    // string to the set.
			    wordsSet.add(line);
			}
		}
		
		@Override
		public void map(Object key, Text value, Context context) 
		throws IOException, InterruptedException {
			
			String s = value.toString().trim();
			String[] segs = s.split("\t");
			if(segs.length != 2) return;
			
			String url = segs[0];
			String[] words = segs[1].split(" ");
			StringBuilder sb = new StringBuilder();
			for (String word : words) {
				String[] segs2 = word.split("/");
				// Example: "word/x/y/z" contributes word only if word is in the set; "word/x" is
				// ignored whatever the vocabulary holds.
				if (segs2.length == 4 && wordsSet.contains(segs2[0])) {
					sb.append(segs2[0] + " ");
				}
			}
			
			// A line whose tokens all miss the set is written with an empty value, so the URL
			// still appears in the output.
			context.write(new Text(url), new Text(sb.toString().trim()));
		}
	}
	
	/**
	 * With no reduce override, the inherited Reducer copies values through unchanged.
	 */
	public static class URLWordsPredictReducer extends Reducer<Text, Text, Text, Text>{
		
	}

	public int run(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("args Number Wrong!");
			return -1;
		}
		
		String vocFile = args[0];
		int index = vocFile.lastIndexOf("/");
		vocFile = vocFile.substring(index + 1);
		
		Configuration conf = getConf();
		conf.set("vocFile", vocFile );
		
		Job job = new Job(conf, "LM URLWordsPredict");
		job.setJarByClass(getClass());

		job.setMapperClass(URLWordsPredictMapper.class);
		job.setReducerClass(URLWordsPredictReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new URLWordsPredict();
		System.exit(ToolRunner.run(tool, args));
	}
}
