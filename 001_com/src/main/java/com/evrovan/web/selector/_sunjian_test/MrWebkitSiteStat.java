/*
 * Counts four kinds of crawler log events per site, keyed by the value URLUtils.getDomain returns
 * for the event's URL. The mapper splits lines on spaces and drops lines with a bad third field.
 * It assigns each remaining line one event by its fourth field and reads the URL from the fifth
 * field, or from the seventh for FAILURE lines. LocalReducer, as combiner, folds the tokens into
 * "recvSucc recvFail fetchSucc fetchFail" lines. IntSumReducer adds tokens and count lines into
 * one line per site.
 */
package com.evrovan.web.selector._sunjian_test;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrWebkitSiteStat extends Configured implements Tool {

	  public static class IntSumReducer
	       extends Reducer<Text,Text,Text,Text> { 

	    public void reduce(Text key, Iterable<Text> values, Context context
	                       ) throws IOException, InterruptedException {
		int recv_succ =0, recv_fail = 0, fetch_succ = 0,
		    fetch_fail = 0;

		for (Text val: values) {
			String[] segs = val.toString().split(" ");
			// A single-field value is a token that no combiner folded, and it is counted here
			// directly. An unknown token adds nothing and does not stop the loop.
			if (segs.length == 1) {
				if (segs[0].equals("RECVSUCC"))
					recv_succ ++;
				else if (segs[0].equals("RECVFAIL"))
					recv_fail ++;
				else if (segs[0].equals("FETCHSUCC"))
					fetch_succ ++;
				else if (segs[0].equals("FETCHFAIL"))
					fetch_fail ++;
				continue;
			}
			// A value with any field count other than one or four ends the method, and nothing is
			// written for this key.
			if (segs.length != 4)
				return;
			recv_succ += Integer.valueOf(segs[0]);
			recv_fail += Integer.valueOf(segs[1]);
			fetch_succ += Integer.valueOf(segs[2]);
			fetch_fail += Integer.valueOf(segs[3]);
		}
		// Example: "4 0 2 1" and "RECVSUCC" sum to "5 0 2 1".
		context.write(key, new Text(new String (recv_succ + " " + recv_fail
			+ " " + fetch_succ + " " + fetch_fail)));
	    }
	  }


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

		String s = value.toString();
		String[] segs = s.split(" ");
		if (segs.length < 4)
			return;

		String batch = segs[2];
		if (batch.indexOf("http:") == 0 || batch.length() > 30)  //log error
			return;

		// host is assigned only inside the branch that writes it.
		String host;
		// A RECV line ending in SUCCEED wins over the " FAIL " test because that test comes first.
		if (segs[3].equals("RECV") && segs[segs.length-1].equals("SUCCEED")) {
			if (segs.length < 5)
				return;
		String url = segs[4];

		// The URL must begin with "http:", so a URL beginning "https:" is not counted.
		if (url.indexOf("http:") != 0)
			return;
			host = URLUtils.getDomain(url);

			// Each event is written once, under its site only, so there is no overall total.
			context.write(new Text (host), new Text("RECVSUCC"));
		}
		else if (segs[3].equals("RECV") && s.indexOf(" FAIL ") >= 0) {
			if (segs.length < 5)
				return;
		String url = segs[4];

		if (url.indexOf("http:") != 0)
			return;
			host = URLUtils.getDomain(url);
			context.write(new Text (host), new Text("RECVFAIL"));	
		}
		else if (segs[3].equals("SUCCESS")) {
			if (segs.length < 5)
				return;
		String url = segs[4];

		if (url.indexOf("http:") != 0)
			return;
			host = URLUtils.getDomain(url);

			context.write(new Text (host), new Text("FETCHSUCC"));
		}
		else if (segs[3].equals("FAILURE")) {
			// FAILURE lines carry the URL in the seventh field, so they need at least seven
			// fields.
			if (segs.length < 7)
				return;
		String url = segs[6];

		if (url.indexOf("http:") != 0)
			return;
			host = URLUtils.getDomain(url);
			context.write(new Text (host), new Text("FETCHFAIL"));
		}  
	    }
	  }


	  public int run(String[] args) throws Exception {
	    Job job = new Job(getConf(), "webkit_site_stat");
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
		Tool tool = new MrWebkitSiteStat();
		System.exit(ToolRunner.run(tool, args));		
	  }
}
