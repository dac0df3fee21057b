/*
 * Counts four kinds of crawler log events for each crawler node, taking the node key from the
 * input file name. The mapper drops short lines and lines with a bad third field. It assigns each
 * remaining line one event by its fourth space-separated field and writes that event token under
 * the node key. LocalReducer, set as combiner, folds the tokens into "recvSucc recvFail fetchSucc
 * fetchFail" lines, and IntSumReducer adds those into one line per node. Hadoop may skip the
 * combiner or run it more than once, so both reducers accept raw tokens and four-count lines.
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

public class MrWebkitNodeStat2 extends Configured implements Tool {

	  public static class IntSumReducer
	       extends Reducer<Text,Text,Text,Text> { 

	    public void reduce(Text key, Iterable<Text> values, Context context
	                       ) throws IOException, InterruptedException {
		int recv_succ =0, recv_fail = 0, fetch_succ = 0,
		    fetch_fail = 0;

		for (Text val: values) {
			String[] segs = val.toString().split(" ");
			// tokenCounts maps a token that no combiner folded to a one-hot line: "RECVFAIL"
			// becomes 0 1 0 0, and an unknown token becomes 0 0 0 0.
			if (segs.length == 1)
				segs = tokenCounts(segs[0]);
			// A malformed value drops the whole key's output. Raw event tokens are counted as
			// single events.
			if (segs.length != 4) 	//recv succ/fail  fetch succ/fail
				return;
			// Integer.valueOf throws NumberFormatException on a non-numeric field, which fails the
			// task.
			recv_succ += Integer.valueOf(segs[0]);
			recv_fail += Integer.valueOf(segs[1]);
			fetch_succ += Integer.valueOf(segs[2]);
			fetch_fail += Integer.valueOf(segs[3]);
		}
		// Example: "2 1 0 0" and "FETCHFAIL" sum to "2 1 0 1".
		context.write(key, new Text(new String (recv_succ + " " + recv_fail
			+ " " + fetch_succ + " " + fetch_fail)));
	    }
	  }


	/**
	 * Returns four strings in the reducer's field order, with "1" in at most one slot.
	 */
	private static String[] tokenCounts(String s) {
		return new String[] { s.equals("RECVSUCC") ? "1" : "0", s.equals("RECVFAIL") ? "1" : "0",
			s.equals("FETCHSUCC") ? "1" : "0", s.equals("FETCHFAIL") ? "1" : "0" };
	}

	/**
	 * Combiner: it turns event tokens and earlier count lines into one
	 * "recvSucc recvFail fetchSucc fetchFail" line. Unknown tokens are ignored.
	 */
	public static class LocalReducer
	       extends Reducer<Text,Text,Text,Text> { 

	    public void reduce(Text key, Iterable<Text> values, Context context
	                       ) throws IOException, InterruptedException {
			int recv_succ =0, recv_fail = 0, fetch_succ = 0, fetch_fail = 0;
			for (Text val: values) {
				String s = val.toString();
				if (s.equals("RECVSUCC"))
					recv_succ ++;
				else if (s.equals("RECVFAIL"))
					recv_fail ++;
				else if (s.equals("FETCHSUCC"))
					fetch_succ ++;
				else if (s.equals("FETCHFAIL"))
					fetch_fail ++;
				else {
					String[] segs = s.split(" ");
					// This combiner always writes four fields, so its own output passes this check
					// on later rounds and in IntSumReducer.
					if (segs.length == 4) {
						recv_succ += Integer.valueOf(segs[0]);
						recv_fail += Integer.valueOf(segs[1]);
						fetch_succ += Integer.valueOf(segs[2]);
						fetch_fail += Integer.valueOf(segs[3]);
					}
				}
			}
			// A count line is written even when every sum is zero.
			context.write(key, new Text(new String (recv_succ + " " + recv_fail
				+ " " + fetch_succ + " " + fetch_fail)));
	   }
	  }

	  public static class TokenizerMapper 
	       extends Mapper<Object, Text, Text, Text>{

		/**
		 * Returns the text between the first "(" and the first "/" of the field, or null if either
		 * character is missing.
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

		String s = value.toString();
		// segs is reused here and now holds the line's fields, not the parts of the path.
		segs = s.split(" ");
		if (segs.length < 4)
			return;

		String batch = segs[2];
		// The batch is only checked, not used as a key, so a line with a bad batch field is still
		// dropped.
		if (batch.indexOf("http:") == 0 || batch.length() > 30)  //log error
			return;

		// A RECV line ending in SUCCEED wins over the " FAIL " test because that test comes first.
		if (segs[3].equals("RECV") && segs[segs.length-1].equals("SUCCEED")) {
			// Each event is written once, under the node key only, so no overall total is
			// produced.
			context.write(new Text (spider_num), new Text("RECVSUCC"));
		}
		else if (segs[3].equals("RECV") && s.indexOf(" FAIL ") >= 0) {
			context.write(new Text (spider_num), new Text("RECVFAIL"));
		}
		else if (segs[3].equals("SUCCESS")) {
			context.write(new Text (spider_num), new Text("FETCHSUCC"));
		}
		else if (segs[3].equals("FAILURE")) {
			context.write(new Text (spider_num), new Text("FETCHFAIL"));
		}  
	    }
	  }


	  public int run(String[] args) throws Exception {
	    Job job = new Job(getConf(), "webkit_node_stat2");
	    job.setJarByClass(this.getClass());
	    job.setMapperClass(TokenizerMapper.class);
		// The combiner gets its own output on later rounds, so LocalReducer also parses four-count
		// lines.
		job.setCombinerClass(LocalReducer.class);
	    job.setReducerClass(IntSumReducer.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
		// Returns 0 when the job succeeds and 1 otherwise.
		return job.waitForCompletion(true) ? 0 : 1;
	  }

	  public static void main(String[] args) throws Exception {
		Tool tool = new MrWebkitNodeStat2();
		System.exit(ToolRunner.run(tool, args));		
	  }
}
