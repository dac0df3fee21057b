/*
 * Turns URL lists under "add" and "delete" directories into docid records in one MapReduce job.
 * Each mapper takes the first tab field of a UTF-8 line as the URL and computes its DocId string.
 * For http and https URLs it emits "2:(6,6)\t1" when the parent path contains "add" and
 * "2:(6,6)\t0" when it contains "delete". The reducer passes every record through, grouped by
 * docid.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Url2DocidDiff extends Configured implements Tool {

	// url2docid
	public static class Map extends
	Mapper<Object, Text, Text, Text> {

		@Override
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
				String st = new String(value.getBytes(), 0, value.getLength(),
						"utf-8").trim();

				FileSplit fileSplit = (FileSplit)context.getInputSplit();
				String filename = fileSplit.getPath().getName();
				// The file name is printed once per input line rather than once per split, so task
				// stderr grows with the input.
				System.err.println(filename);
				String dirname = fileSplit.getPath().getParent().toString();

				if(st != null) {
					String items[] = st.split("\t");
					String url = items[0];
					DocId docid = new DocId(url);
					String docid_str = docid.getDocId();

					if(!url.startsWith("http://") && !url.startsWith("https://")) 
						;
					else {
						// 新增 / 删除
						if(dirname.contains("add")) {
							context.write(new Text(docid_str), new Text("2:(6,6)\t1"));
						}
						if(dirname.contains("delete")) {
							context.write(new Text(docid_str), new Text("2:(6,6)\t0"));
						}
											
					}
				}

		}
	}

	 public static class Reduce extends 
     Reducer<Text, Text, Text, Text> {
		 
		 	@Override
	     public void reduce(Text key, Iterable<Text> values, Context context)
	     		throws IOException, InterruptedException 
	     {
		 		
	         for(Text value : values) {
	        	 context.write(key, value);
	         }
		 	}
	 }
	 
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new Url2DocidDiff(), args);
        System.exit(ret);
        
       
	}

	  public int run(String[] args) throws Exception {
		  	// Arguments are inputs..., output, reducers; with fewer than two arguments the array
		  	// size is negative and construction throws.
		  	Path[] inputPaths = new Path[args.length-2];
			for(int i=0; i<inputPaths.length; i++) {
				inputPaths[i] = new Path(args[i]);
			}
			Path output = new Path(args[args.length-2]);
			int numReduceTasks = Integer.parseInt(args[args.length-1]);

	        // A fresh Configuration is used instead of getConf(), so options that ToolRunner
	        // parsed from the command line do not reach this job.
	        Configuration conf = new Configuration();
	        Job job = new Job(conf);
	        // This job shares its name with Url2Docid, so the two look alike in job listings.
	        job.setJobName("Url2Docid");
	        job.setJarByClass(Url2DocidDiff.class);
	        
	        job.setMapperClass(Map.class);
	    	job.setReducerClass(Reduce.class);
	    	
	    	job.setNumReduceTasks(numReduceTasks);
	    	
	    	job.setOutputKeyClass(Text.class);
	    	job.setOutputValueClass(Text.class);

	    	FileInputFormat.setInputPaths(job, inputPaths);
	    	FileOutputFormat.setOutputPath(job, output);

	    	boolean success = job.waitForCompletion(true);
	    	return success ? 0 : 1;
	    }

}
