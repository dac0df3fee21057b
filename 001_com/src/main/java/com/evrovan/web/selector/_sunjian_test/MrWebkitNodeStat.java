/*
 * Averages twelve numeric fields of status lines for each crawler node. The mapper builds the node
 * key from the input file name and keeps only lines that contain both "checkStatus" and "Robot".
 * From each such line it takes twelve comma-separated fields and writes their numbers, joined by
 * tabs, under that key. IntSumReducer sums each of the twelve columns over a key's values and
 * divides by the count of values. No combiner is set, so every mapped line reaches the reducer.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrWebkitNodeStat extends Configured implements Tool {

	  public static class IntSumReducer
	       extends Reducer<Text,Text,Text,Text> { 

	    public void reduce(Text key, Iterable<Text> values, Context context
	                       ) throws IOException, InterruptedException {
		// Twelve columns, in the order the mapper writes them.
		int len = 12;
		Integer[] items = new Integer[len];
		for (int i = 0; i< len; i++)
			items[i] = 0;
		int num = 0;
		for (Text val: values) {
			num ++;
			String[] segs = val.toString().split("\t");
			// A value with any other number of columns adds nothing to the sums.
			if (segs.length != len)
				continue;
			for (int i = 0; i< len; i++) {
				// new Integer throws NumberFormatException on a non-integer column.
				items[i] += new Integer(segs[i]);
			}
		}
		
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < len; i++)
			s.append((items[i]/num) + "\t");
		// Drops the trailing tab.
		s.deleteCharAt(s.length()-1);
		context.write(key, new Text (s.toString()));
	   }
	  }

	  public static class TokenizerMapper 
	       extends Mapper<Object, Text, Text, Text>{

		/**
		 * Returns the text between the first "(" and the first "/" of the field, so "x(12/30)"
		 * gives "12", or null if either character is missing.
		 */
		public String getItem(String[] segs, int index) {
			String item = segs[index];
			int b = item.indexOf("(");
			int e = item.indexOf("/");
			if (b < 0 || e < 0)
				return null;
			return item.substring(b+1, e);
		}

	    public void map(Object key, Text value, Context context
	                    ) throws IOException, InterruptedException {

		String path = ((FileSplit) context.getInputSplit()).getPath().getName();
		String[] segs = path.split("/");
		String filename = segs[segs.length-1];
		// the output key is built from parts of the input file name
		int t1 = filename.indexOf(".spider") + 7;
		int t = filename.indexOf(".", t1);
		String spider_num = filename.substring(t1, t);
		int t2 = filename.indexOf(".", t+5);
		String spider = filename.substring(t+5, t2);

		spider_num = spider + spider_num;

		String line = value.toString();
		if (line.indexOf("checkStatus") < 0 || line.indexOf("Robot") < 0)
			return ;
		
		
		// The fields are found by fixed comma positions, and a line with fewer than 43 fields is
		// dropped.
		segs = line.split(",");
		if (segs.length < 43)
			return;
		String ConnEstablished = getItem(segs, 1);
		String RobotsWaitFirst = getItem(segs, 5);
		String RobotsWaitUpdate = getItem(segs, 6);
		String DNSPadding = getItem(segs, 7);
		String DNSUpdateWait = getItem(segs, 9);
		String DNSRetryWait = getItem(segs, 10);
		String SrvNum = getItem(segs, 12);
		String SrvWaiting = getItem(segs, 13);
		String RxSpeed = getItem(segs, 19);
		String HostCache = getItem(segs, 40);
		String Host = getItem(segs, 41);
		String Url = getItem(segs, 42);
		
		// One column that lacks "(" or "/" drops the whole line.
		if (ConnEstablished == null 
			|| RobotsWaitFirst == null
			|| RobotsWaitUpdate == null
			|| DNSPadding == null
			|| DNSUpdateWait == null
			|| DNSRetryWait == null
			|| SrvNum == null
			|| SrvWaiting == null
			|| RxSpeed == null
			|| HostCache == null
			|| Host == null
			|| Url == null)
		return;
		
		// The order of values here must match the column order that the reducer averages.
		context.write(new Text (spider_num), new Text(
				ConnEstablished + "\t"
				+ RobotsWaitFirst + "\t"
				+ RobotsWaitUpdate + "\t"
				+ DNSPadding + "\t"
				+ DNSUpdateWait + "\t"
				+ DNSRetryWait + "\t"
				+ SrvNum + "\t"
				+ SrvWaiting + "\t"
				+ RxSpeed + "\t"
				+ HostCache + "\t"
				+ Host + "\t"
				+ Url));
	    }
	  }


	  public int run(String[] args) throws Exception {
	    Job job = new Job(getConf(), "spidernodestat");
	    job.setJarByClass(this.getClass());
	    job.setMapperClass(TokenizerMapper.class);
	    // With no combiner, the reducer sees each mapped line once, and the divisor in
	    // IntSumReducer counts lines.
	    job.setReducerClass(IntSumReducer.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);

		// Returns 0 when the job succeeds and 1 otherwise.
		return job.waitForCompletion(true) ? 0 : 1;
	  }

	  public static void main(String[] args) throws Exception {
		Tool tool = new MrWebkitNodeStat();
		System.exit(ToolRunner.run(tool, args));		
	  }
}
