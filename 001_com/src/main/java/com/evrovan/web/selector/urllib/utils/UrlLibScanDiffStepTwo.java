/*
 * Joins two text inputs by docid and keeps the docids whose PR is at least 5 and whose fetch time
 * is not after a fixed cutoff. The mapper turns lines that match the PR/UR/BR pattern into Result
 * values with a fetchtime of 0. It turns five-field tab-separated lines into Results that carry
 * only a fetch time. The reducer merges both kinds per key and writes the four numbers
 * tab-separated. Input and output paths are fixed in run, and FileOutputFormat refuses an existing
 * output directory, so a rerun needs that directory removed first.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibScanDiffStepTwo implements Tool{
	private Configuration conf;
	public static class Map extends Mapper<LongWritable, Text, Text, Result>{
		/**
		 * One Result instance is reused for every map call, which works because context.write
		 * serializes the value immediately.
		 */
		Result result = new Result();
		/**
		 * For example, "abc\tx PR:7;UR:3;BR:0.5;" gives docid abc, pr 7, ur 3 and br 0.5.
		 * matches() requires the whole line to end right after the BR field's semicolon, and at
		 * least one character must come between the tab and "PR:".
		 */
		Pattern p1 = Pattern.compile("([^\\t]+)\\t.+?PR:(\\d+);UR:(\\d+);BR:([^;]+);");
		
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String v = value.toString();
			Matcher m1 = p1.matcher(v);
			if(m1.matches()){
				String docid = m1.group(1);
				result.pr = Integer.parseInt(m1.group(2));
				result.ur = Integer.parseInt(m1.group(3));
				result.br = Double.parseDouble(m1.group(4));
				result.fetchtime = 0;
				context.write(new Text(docid), result);
			}
			else{
				// Lines that do not match are used only when they have exactly five tab-separated
				// fields. Field 0 is the docid and field 3 the fetch time, so "abc\ta\tb\t42\tc"
				// gives fetchtime 42. A non-numeric field 3 throws NumberFormatException and fails
				// the task.
				String[] v_s = v.split("\t");
				if(v_s.length == 5) {
					result.pr = 0;
					result.ur = 0;
					result.br = 0;
					result.fetchtime = Integer.parseInt(v_s[3]);
					context.write(new Text(v_s[0]), result);
				}
			}
		}
	}
	
	public static class Reduce extends Reducer<Text, Result, Text, Text>{

		@Override
		protected void reduce(Text key, Iterable<Result> values,
				Context context) throws IOException, InterruptedException {
			Result overall = new Result();
			for(Result result : values){
				// A fetchtime of 0 marks the PR/UR/BR record, and any other value marks a
				// fetch-time record. When several records of one kind arrive, the last one
				// iterated wins.
				if(result.fetchtime == 0){
					overall.pr = result.pr;
					overall.ur = result.ur;
					overall.br = result.br;
				}
				else
					overall.fetchtime = result.fetchtime;
			}
			// A key with no PR record keeps pr 0 and is dropped here. A key with no fetch-time
			// record keeps fetchtime 0 and passes the cutoff check.
			if(overall.pr < 5)
				return;
			if(overall.fetchtime > 1309449600)
				return;
				
			StringBuilder sb = new StringBuilder();
			sb.append(overall.pr); sb.append("\t");
			sb.append(overall.ur); sb.append("\t");
			sb.append(overall.br); sb.append("\t");
			sb.append(overall.fetchtime);
			context.write(key, new Text(sb.toString()));
		}
		
	}
	
	/**
	 * Field order in write must match readFields so that map output round-trips between the mapper
	 * and the reducer.
	 */
	static class Result implements Writable{
		public int pr = 0;
		public int ur = 0;
		public double br = 0.0d;
		public int fetchtime = 0;
		
		@Override
		public void write(DataOutput out) throws IOException {
			out.writeInt(pr);
			out.writeInt(ur);
			out.writeDouble(br);
			out.writeInt(fetchtime);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			pr = in.readInt();
			ur = in.readInt();
			br = in.readDouble();
			fetchtime = in.readInt();
		}
		
	}
	
	public static void main(String[] args) throws Exception {
	    System.exit(ToolRunner.run(new UrlLibScanDiffStepTwo(), args));
	 }

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return conf;
	}
	
	public int run(String[] args) throws Exception {
		Job job = new Job(conf, "CheckCov");
	    job.setJarByClass(UrlLibScanDiffStepTwo.class);
	    
	    FileInputFormat.addInputPath(job, new Path("/user/jdoe/urllibscandiff"));
	    FileInputFormat.addInputPath(job, new Path("/user/jdoe/offsum"));
	    FileOutputFormat.setOutputPath(job, new Path("/user/jdoe/urllibscandifftwo"));
	    
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Result.class);
	    job.setMapperClass(Map.class);
	    job.setReducerClass(Reduce.class);
	    job.setInputFormatClass(TextInputFormat.class);
	    job.setOutputFormatClass(TextOutputFormat.class);
	    
	    job.setNumReduceTasks(4096);
	    // The job returns -1 on failure, and System.exit(-1) gives the process exit status 255.
	    int ret = job.waitForCompletion(true) ? 0 : -1;
	    
	    return ret;
	}
}
