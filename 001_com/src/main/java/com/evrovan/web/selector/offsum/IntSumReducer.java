/*
 * Manages a MultipleOutputs over a reducer's task context. setup builds it from the context and
 * cleanup closes it, so setup must run first or mos is still null.
 */
package com.evrovan.web.selector.offsum;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;

public class IntSumReducer {
	private Text result = new Text();
	private MultipleOutputs<Text, Text> mos;

	public IntSumReducer() {
	}
	protected void setup(Reducer.Context context) throws IOException, InterruptedException {
		mos = new MultipleOutputs<Text, Text>(context);
	}

	public void reduce(Text key, Iterable<Value> values, Reducer.Context context)
			throws IOException, InterruptedException {
	}

	protected void cleanup(Reducer.Context context
	 ) throws IOException, InterruptedException {
		// Closing flushes and closes every writer opened through mos. Without it, output files may
		// be left incomplete.
		mos.close();
	}
	 public  int run(String[] args) throws Exception {
		 return 0;
		 }

	  public static void main(String[] args) throws Exception {
		
	  }
}
