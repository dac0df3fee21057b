/*
 * A Hadoop Tool with a nested HBase table mapper that reads rows from a table scan, each as a row
 * key plus a Result. The mapper is typed to emit Text keys paired with a record holding three Text
 * fields.
 */
package com.evrovan.web.selector.offsum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.Tool;

public class GetUrlConsist extends Configured implements Tool{
	/**
	 * The record carries two titles and a consistency flag, each held as Text. The no-argument
	 * constructor leaves all three fields null.
	 */
	private static class Value implements Writable {
		Text title_A;
		Text title_B;
		Text isConsist;
		
		public Value() { }


		/**
		 * Each string is wrapped in its own new Text, so the record does not share buffers with
		 * other records.
		 */
		public Value(String title_A, String title_B, String isConsist) {
			this.title_A = new Text(title_A);
			this.title_B = new Text(title_B);
			this.isConsist = new Text(isConsist);
		}


		@Override
		public void readFields(DataInput in) throws IOException {

		}

		@Override
		public void write(DataOutput out) throws IOException {

		}	
	}
	
	/**
	 * Input is one HBase row per call: the row key and its Result.
	 */
	public static class HBaseScanMapper extends
			TableMapper<Text, Value> {

		public HBaseScanMapper() {
		}
		
		public boolean extractTitle(byte[] raw, byte[] page, UrlFetchTime getfetch){
			return false;
		}

		public String ToDBS(String str){
			return null;
		}
		
		public String getBeforeDate(int offset){
			return null;
		}
		
		

		@Override
		protected void map(ImmutableBytesWritable row, org.apache.hadoop.hbase.client.Result res, Context context) throws IOException, InterruptedException {
		}

	}

	public GetUrlConsist() {
	}

	@Override
	public int run(String[] args) throws Exception {
		
		return 0;
	}
	
}
