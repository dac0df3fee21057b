/*
 * Turns the tab-separated output of the offsum scan jobs into HFiles that delete flagged rows. The
 * mapper counts every tag it sees and, for lines tagged WRONGKEY, emits a DeleteFamily KeyValue
 * keyed by the url's 128-bit docid; run configures the job for an incremental load into the offsum
 * table so the files can be bulk loaded there.
 */
package com.evrovan.web.selector.offsum.antilowq;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DeprecatedToBulk extends Configured implements Tool{
	
	private static class Map extends Mapper<LongWritable,Text,ImmutableBytesWritable,KeyValue>{
		Pattern tabPat = Pattern.compile("\t");
		Pattern digitPat = Pattern.compile("[0-9]+");
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String input = value.toString();
			String[] splits = tabPat.split(input);
			boolean wrongkey = false;
			// Columns from index 4 onward are tags; each one is counted, with digit runs collapsed,
			// so the job reports how often every kind of tag occurred.
			for(int i =4;i<splits.length;i++){
				context.getCounter("COUNTER", digitPat.matcher(splits[i]).replaceAll("N")).increment(1);
				if(splits[i].equals("WRONGKEY")) wrongkey = true;
			}
			if(!wrongkey) return;
			// Lines look like "0, url, flag, 0, tags..." as the scan reducers write them, so
			// column 1 is the url and tags start at column 4.
			byte[] docid128 = DocId.url2docId(splits[1]);
			// A DeleteFamily marker at timestamp Long.MAX_VALUE masks every cell of that family in
			// the row, whatever its version.
			KeyValue kv = new KeyValue(docid128, MetaConst.CF_OFFSUM_C, MetaConst.QF_OFFSUM_C_PAGE, Long.MAX_VALUE, KeyValue.Type.DeleteFamily);
			context.write(new ImmutableBytesWritable(docid128), kv);
		}
		
	}

	@Override
	public int run(String[] argv) throws Exception {
		Job job = new Job(getConf(),"DeprecatedToBulk");
		job.setJarByClass(getClass());
		HTable offTable = new HTable(getConf(),"offsum");
		job.setMapperClass(Map.class);
		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);
		// Sets the partitioner and the sorting reducer from the table's region boundaries, which
		// is why the live table is opened above.
		HFileOutputFormat.configureIncrementalLoad(job,offTable);
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		Tool tool = new DeprecatedToBulk();
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}

}
