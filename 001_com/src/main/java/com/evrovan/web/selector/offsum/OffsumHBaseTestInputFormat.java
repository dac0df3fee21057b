/*
 * Two ways of inspecting the offsum table. run scans family c and prints each c:page value that
 * contains a newline byte as one Base64 line. main instead drives SingleColumnTableInputFormat
 * through the old mapred API over the first split only, printing every key and value it returns.
 */
package com.evrovan.web.selector.offsum;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.InputSplit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.util.Tool;
import org.solrarix.hadoop.hbase.mapred.SingleColumnTableInputFormat;

public class OffsumHBaseTestInputFormat extends Configured implements
		Tool {

	public OffsumHBaseTestInputFormat() {
	}

	@Override
	public int run(String[] args) throws Exception {
		HTable htable = new HTable(getConf(), "offsum");
		Scan scan = new Scan();
		scan.addFamily(Bytes.toBytes("c"));
		ResultScanner rs = htable.getScanner(scan);
		Result r = null;
		// 0x0a is the ASCII line feed.
		byte newline = 0x0a;
		while(((r = rs.next()) != null)) {
			byte[] val = r.getValue(Bytes.toBytes("c"), Bytes.toBytes("page"));
			// Stays -1 when no newline is found; the loop stops at the first one.
			int idx_newline = -1;
			for(int i = 0; i < val.length; i++) {
				if(val[i] == newline) { idx_newline = i; break; }
			}
			// only pages containing a newline are printed
			if(idx_newline >= 0) {
				// DONT_BREAK_LINES keeps each encoded page on a single output line, even though
				// the raw bytes contain line feeds.
				System.out.println(Base64.encodeBytes(val, Base64.DONT_BREAK_LINES));
			}
		}
		return 0;
	}
	
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		conf.set("map.input.table", "offsum");
		conf.set("map.input.columns", "c");
		SingleColumnTableInputFormat inputFormat = new SingleColumnTableInputFormat();
		JobConf jc = new JobConf(conf);
		inputFormat.configure(jc);
		// 1024 is the requested number of splits. Only inputSplits[0] is read below, so an empty
		// split array would throw.
		InputSplit[] inputSplits = inputFormat.getSplits(jc, 1024);
		// The Reporter is passed as null because no task is running.
		RecordReader<Text, Text> rr = inputFormat.getRecordReader(inputSplits[0], jc, null);
		// These objects are reused, since next overwrites key and value in place on each call.
		Text key = new Text();
		Text value = new Text();
		while (rr.next(key, value)) {
			System.out.println("KEY: " + key.toString());
			System.out.println("VAL: " + value.toString());
		}
	}
	
}
