/*
 * Declares a Hadoop Tool whose nested types give the shape of a MapReduce job: a mapper over text
 * lines keyed by byte offset, a custom key and value, a partitioner, and a reducer that emits text
 * pairs. As shown, every method body is either empty or returns a constant, so run sets up no job
 * and returns 0.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LogChecker extends Configured implements Tool{
	/**
	 * Every CheckKey compares equal to every other because compareTo returns 0, and write and
	 * readFields move no bytes.
	 */
	private static class CheckKey implements WritableComparable<CheckKey>{
		public CheckKey(){
			
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			
		}

		@Override
		public int compareTo(CheckKey o) {
			return 0;
		}
	}
	
	private static class CheckPartitioner extends Partitioner<CheckKey, CheckVal>{

		@Override
		public int getPartition(CheckKey key, CheckVal value, int numPartitions) {
			// Every record goes to partition 0, whatever numPartitions is.
			return 0;
		}
		
	}
	
	private static class CheckMapper extends Mapper<LongWritable, Text, CheckKey, CheckVal>{
		@Override
		protected void setup(Context context) throws IOException, InterruptedException{
			
		}
		
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			
		}			
	}	

	private static class CheckVal implements Writable{
		public CheckVal(){
			
		}
		
		@Override
		public void write(DataOutput out) throws IOException {
			
		}
		
		@Override
		public void readFields(DataInput in) throws IOException {
			
		}
	}
	
	private static class CheckReducer extends Reducer<CheckKey, CheckVal, Text, Text>{		
		@Override
		protected void reduce(CheckKey key, Iterable<CheckVal> values,
				Context context) throws IOException, InterruptedException {

		}
	}
	

	@Override
	public int run(String[] args) throws Exception {
	
		return 0;
	}

	
	public static void main(String[] args) throws Exception {
		// ToolRunner.run parses generic Hadoop options from args into the HBase configuration,
		// gives that configuration to the tool, and calls run with the remaining arguments. Its
		// return code is ignored here.
		Tool tool = new LogChecker();
		ToolRunner.run(HBaseConfiguration.create(), tool, args);
	}
}
