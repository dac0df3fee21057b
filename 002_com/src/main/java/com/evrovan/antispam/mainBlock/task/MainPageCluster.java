/*
 * Averages four numeric columns of tab-separated lines grouped by their first field. ClusterMapper
 * keys each line that has at least six fields by its first field and passes the whole line on.
 * ClusterReducer sums fields five to eight for each key and writes the line count followed by the
 * four averages.
 */
package com.evrovan.antispam.mainBlock.task;

import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainPageCluster  extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new MainPageCluster(),
		            args);
		System.exit(status);
	}
	@Override
	public int run(String[] args) throws Exception {
		
		// Arguments are the output directory, the reducer count and one or more input paths; with
		// fewer than three it prints usage and returns 1.
		if(args.length < 3){
			System.out.println("MainPagePrefix <output> <reduce> <input> ...");
			return 1;
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);
		Vector<Path> inpath = new Vector<Path>();
		// Every argument after the second becomes an input path, in the order given.
		for(;i < args.length; i++){
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		// The Vector is copied into an array because FileInputFormat.setInputPaths takes Path
		// varargs.
		Path[] inputPaths = new Path[inpath.size()];
		for(i = 0; i < inputPaths.length; i++){
			inputPaths[i] = inpath.elementAt(i);
		}
		Job job = Job.getInstance(conf, "MainPagePrefix");
		job.setJarByClass(MainPageCluster.class);
		job.setMapperClass(ClusterMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ClusterReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);
		FileInputFormat.setInputPaths(job, inputPaths);
	
		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}
	
	 public static class ClusterMapper extends
	    Mapper<LongWritable, Text, Text, Text> {
		 
		 private Text keyText = new Text();
		 private Text valueText = new Text();
		 
		 @Override
		 protected void setup(Context context) throws IOException, InterruptedException {
	  
		 }
	        
	        @Override
	        protected void map(LongWritable key, Text value, Context context)
	                throws IOException, InterruptedException {
	        	
	        	// Text's backing array can be longer than its content, so only getLength bytes are
	        	// decoded, using the platform default charset.
	        	String line = new String(value.getBytes(), 0, value.getLength());
	        	try{
	        	String[] splits = line.split("\t");
	        	// The six-field minimum means fields five and six exist on every line the reducer
	        	// receives.
	        	if(splits.length >= 6){
	        		String cluster = splits[0];
	        		keyText.set(cluster);
			         valueText.set(line);
			         context.write(keyText, valueText);
	        	}
	        	}catch(Exception e){
	        		// A failure while splitting or writing is reported by printing the line to
	        		// stderr, and the task goes on with the next record.
	        		System.err.println(line);
	        	}
	        	
	        }
	        
	        @Override
	        protected void cleanup(Context context) throws IOException, InterruptedException {
	  
	        }
	    }
	 public static class ClusterReducer extends Reducer<Text, Text, Text, Text>{
		 
		  private Text valueText = new Text();
	        @Override
	        protected void setup(Context context) throws IOException, InterruptedException {
	     
	            super.setup(context);
	        }

	        // averages columns 5 to 8 over all lines of a cluster
	        @Override
	        protected void reduce(Text key, Iterable<Text> values, Context context)
	                        throws IOException, InterruptedException {
	        	
	        	String line = null;
	        	// Columns 7 and 8 are averaged only over the lines that have them.
	        	float v1 = 0, v2 = 0, v3 = 0, v4 = 0;
	        	int n = 0, n3 = 0, n4 = 0;
	        	StringBuffer sb = new StringBuffer();
	        	for (Text value : values){
	        		line = value.toString();
	        		String[] splits = line.split("\t");
	        		// i counts fields from 1, so i = 5 reads splits[4].
	        		int i = 5;
	        		if(splits.length >= i)
	        			v1 += Float.parseFloat(splits[i-1]);
	        		i++;
	        		if(splits.length >= i)
	        			v2 += Float.parseFloat(splits[i-1]);
	        		i++;
	        		if(splits.length >= i) {
	        			v3 += Float.parseFloat(splits[i-1]);
	        			n3++;
	        		}
	        		i++;
	        		if(splits.length >= i) {
	        			v4 += Float.parseFloat(splits[i-1]);
	        			n4++;
	        		}
	        		n++;
	        	}
	        	
	           // n is at least 1 because reduce runs only for keys that have values. Example:
	           // three lines where only two carry field seven, with values 2 and 4, give v3 = 6 /
	           // 2 = 3, while v1 and v2 divide by 3.
	           v1 /= n;
	           v2 /= n;
	           v3 = n3 > 0 ? v3 / n3 : 0;
	           v4 = n4 > 0 ? v4 / n4 : 0;
	           // Output key is the cluster; the value holds the line count and the four averages,
	           // tab-separated.
	           sb.append(n).append("\t").append(v1).append("\t").append(v2).append("\t").append(v3).append("\t").append(v4);
	           valueText.set(sb.toString());
	           context.write(key, valueText);
	        }

	        @Override
	        protected void cleanup(Context context)
	                        throws IOException, InterruptedException {
	
	                super.cleanup(context);
	        }

	 }

}
