/*
 * Counts four kinds of crawler log events for each batch and for an overall "_all" key, as a
 * Hadoop MapReduce job. The mapper splits each log line on spaces, takes the third field as the
 * batch, picks one event from the fourth field and writes that event token under both keys.
 * LocalReducer runs as combiner and folds the tokens into "recvSucc recvFail fetchSucc fetchFail"
 * lines. IntSumReducer adds those lines into the final one. Hadoop may run the combiner zero or
 * more times, so both reducers accept raw tokens as well as four-count lines.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrWebkitBatchStat extends Configured implements Tool {

	  public static class IntSumReducer
	       extends Reducer<Text,Text,Text,Text> { 

	    public void reduce(Text key, Iterable<Text> values, 
	                       Context context
	                       ) throws IOException, InterruptedException {
		int recv_succ =0, recv_fail = 0, fetch_succ = 0,
		    fetch_fail = 0;

		for (Text val: values) {
			String[] segs = val.toString().split(" ");
			// A value with no space is a token that no combiner folded. tokenCounts turns
			// "FETCHSUCC" into 0 0 1 0, and an unknown token into 0 0 0 0, which passes the length
			// check below.
			if (segs.length == 1)
				segs = tokenCounts(segs[0]);
			// One malformed value makes the whole key return with nothing written, not just that
			// value. Raw event tokens are counted as single events.
			if (segs.length != 4) 	//recv succ/fail  fetch succ/fail
				return;
			// Integer.valueOf throws NumberFormatException on a non-numeric field, which fails the
			// task.
			recv_succ += Integer.valueOf(segs[0]);
			recv_fail += Integer.valueOf(segs[1]);
			fetch_succ += Integer.valueOf(segs[2]);
			fetch_fail += Integer.valueOf(segs[3]);
		}
		// Example: the values "3 0 1 0" and "RECVFAIL" sum to "3 1 1 0".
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
	 * Combiner: it turns event tokens and earlier four-count lines into one four-count line. Any
	 * other token is ignored.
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
					// when it runs again, and passes the same check in IntSumReducer.
					if (segs.length == 4) {
						recv_succ += Integer.valueOf(segs[0]);
						recv_fail += Integer.valueOf(segs[1]);
						fetch_succ += Integer.valueOf(segs[2]);
						fetch_fail += Integer.valueOf(segs[3]);
					}
				}
			}
			context.write(key, new Text(new String (recv_succ + " " + recv_fail
				+ " " + fetch_succ + " " + fetch_fail)));
	   }
	  }

	  public static class TokenizerMapper 
	       extends Mapper<Object, Text, Text, Text>{

		/**
		 * Returns the text between the first "(" and the first "/" of the field, so "x(12/30)"
		 * gives "12". Returns null when either character is missing.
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

		String s = value.toString();
		String[] segs = s.split(" ");
		if (segs.length < 4)
			return;

		String batch = segs[2];
		if (batch.indexOf("http:") == 0 || batch.length() > 30)  //log error
			return;

		// The tests run in this order, so a RECV line ending in SUCCEED counts as a success even
		// if it also holds " FAIL ". Because of the spaces around FAIL, a FAIL at the very end of
		// the line does not match.
		if (segs[3].equals("RECV") && segs[segs.length-1].equals("SUCCEED")) {
			context.write(new Text (batch), new Text("RECVSUCC"));
			// The second write, under "_all", adds up the total over all batches.
			context.write(new Text ("_all"), new Text("RECVSUCC"));
		}
		else if (segs[3].equals("RECV") && s.indexOf(" FAIL ") >= 0) {
			context.write(new Text (batch), new Text("RECVFAIL"));
			context.write(new Text ("_all"), new Text("RECVFAIL"));	
		}
		else if (segs[3].equals("SUCCESS")) {
			context.write(new Text (batch), new Text("FETCHSUCC"));
			context.write(new Text ("_all"), new Text("FETCHSUCC"));
		}
		else if (segs[3].equals("FAILURE")) {
			context.write(new Text (batch), new Text("FETCHFAIL"));
			context.write(new Text ("_all"), new Text("FETCHFAIL"));
		}  
	    }
	  }


	  public int run(String[] args) throws Exception {
	    Job job = new Job(getConf(), "webkit_batch_stat");
	    job.setJarByClass(this.getClass());
	    job.setMapperClass(TokenizerMapper.class);
		// Hadoop feeds the combiner its own output on later rounds, so LocalReducer also parses
		// four-count lines.
		job.setCombinerClass(LocalReducer.class);
	    job.setReducerClass(IntSumReducer.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
		// Returns 0 when the job succeeds and 1 otherwise; passing true makes the job print its
		// progress.
		return job.waitForCompletion(true) ? 0 : 1;
	  }

	  public static void main(String[] args) throws Exception {
		Tool tool = new MrWebkitBatchStat();
		// ToolRunner applies the generic Hadoop options to the configuration and passes the
		// remaining arguments to run.
		System.exit(ToolRunner.run(tool, args));		
	  }
}
