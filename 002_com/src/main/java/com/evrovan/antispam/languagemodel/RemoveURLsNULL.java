/*
 * Cuts each line of a URL, a tab and space-separated words down to the words listed in a
 * vocabulary file, and drops the line when none of its words remain. Each map task loads the
 * vocabulary in setup, and map then compares whole tokens against it without splitting on slashes.
 * Input here is therefore expected in the plain-word form that RemoveStopWords writes. The empty
 * reducer passes every kept line through unchanged.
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

public class RemoveURLsNULL extends Configured implements Tool {

	private static class RemoveURLsNULLMapper extends Mapper<Object, Text, Text, Text> {
		
		/**
		 * Blank lines are skipped on load, so this set never holds an empty string, and repeated
		 * lines collapse into one entry.
		 */
		HashSet<String> vocSet = new HashSet<String>();

		protected void setup(Context context) throws IOException, InterruptedException {
			String vocFile = context.getConfiguration().get("vocFile");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(vocFile), "UTF-8"));
			String line = new String();
			while((line = br.readLine()) != null) {
			    line = line.trim();
			    if(line.length() == 0) continue;
				vocSet.add(line);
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
				// Matching is exact and case-sensitive, and a word repeated on the line is kept
				// each time it occurs.
				if (vocSet.contains(word)) {
					sb.append(word + " ");
				}
			}
			
			// Requiring a non-empty builder drops lines whose words all fall outside the
			// vocabulary.
			if(sb.length() > 0)
			    context.write(new Text(url), new Text(sb.toString().trim()));
		}
	}
	
	public static class RemoveURLsNULLReducer extends Reducer<Text, Text, Text, Text>{}

	public int run(String[] args) throws Exception {

		if (args.length != 1) {
			System.err.println("args Number Wrong!");
			return -1;
		}
		
		String vocFile = args[0];
		int index = vocFile.lastIndexOf("/");
		// Only the part after the last slash is kept; a path with no slash gives index -1 and is
		// kept whole, and the mapper opens that name from its working directory.
		vocFile = vocFile.substring(index + 1);
		
		Configuration conf = getConf();
		conf.set("vocFile", vocFile);

		Job job = new Job(conf, "LM RemoveURLsNULL");
		job.setJarByClass(getClass());

		job.setMapperClass(RemoveURLsNULLMapper.class);
		job.setReducerClass(RemoveURLsNULLReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
        
        public static void main(String[] args) throws Exception {
            Tool tool = new RemoveURLsNULL();
            System.exit(ToolRunner.run(tool, args));
        }
}
