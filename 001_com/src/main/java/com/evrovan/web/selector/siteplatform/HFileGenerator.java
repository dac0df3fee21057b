/*
 * Turns tab-separated dead-link records into HBase cells and writes them as HFiles arranged for
 * bulk loading into an existing table. MyMapper keys each record by the row that
 * DocId256.url2docId derives from its url with an MD5 digest. It writes four cells under that row
 * in the "deadlink" family. run points the job at the input and output paths and lets
 * HFileOutputFormat take its partitioning and sort order from the target table's regions. main
 * supplies an HBase-aware configuration through ToolRunner.
 */
package com.evrovan.web.selector.siteplatform;

import com.evrovan.web.selector.urllib.DocId256;

import java.security.MessageDigest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HFileGenerator extends Configured implements Tool {
	
	public static class MyMapper extends Mapper<Object, Text, ImmutableBytesWritable, KeyValue> {
		
		/**
		 * A null value returns at once with nothing written; otherwise each record yields four
		 * cells, all under the same row key k.
		 */
		public void map(Object key, Text value, Context context) {
			try {
				if(value == null) {
					return;
				}
				
				String line = value.toString();
				// Expects at least four tab-separated fields: url, create time, refer, spider
				// time; a shorter line throws out of bounds after its url cell is written.
				String[] segs = line.split("\t");
				String url = segs[0];
				
				// getInstance returns a new digest for each record, so no digest state carries
				// between calls. The same row bytes serve as the output key and as each cell's
				// row, which keeps the grouping key and the cell row identical.
				byte[] row = DocId256.url2docId(url, MessageDigest.getInstance("md5"));
				
				ImmutableBytesWritable k = new ImmutableBytesWritable(row);

				// Cells are written in the order url, refer, create_time, spider_time. refer comes
				// from the third field and create_time from the second, so the writes do not
				// follow field order.
				KeyValue kv = new KeyValue(row, "deadlink".getBytes(), "url".getBytes(), segs[0].getBytes());
				context.write(k, kv);

				kv = new KeyValue(row, "deadlink".getBytes(), "refer".getBytes(), segs[2].getBytes());
				context.write(k, kv);

				kv = new KeyValue(row, "deadlink".getBytes(), "create_time".getBytes(), segs[1].getBytes());
				context.write(k, kv);
				
				kv = new KeyValue(row, "deadlink".getBytes(), "spider_time".getBytes(), segs[3].getBytes());
				context.write(k, kv);
				
			} catch (Exception e) {
				// Any failure in a record, including a short line or a missing MD5 provider, drops
				// the record's remaining cells and bumps this counter instead of failing the task.
				Counter c = context.getCounter("My Counters", "Exception");
				c.increment(1);
			}
		}
		
	}
	
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		System.exit(ToolRunner.run(conf ,new HFileGenerator(), args));
	}
	
	public int run(String[] args) throws Exception {
		try {
			// Arguments are the table name, the input directory and the output directory in that
			// order; fewer than three throw here and reach the catch, which returns 3.
			String tableName = args[0];
			String inputDir1 = args[1];
			String outputDir = args[2];
	
			Job job = new Job(getConf(), "siteplatform deadlink gen hfile");
			job.setMapperClass(MyMapper.class);
			
			job.setJarByClass(HFileGenerator.class);
			job.setOutputKeyClass(ImmutableBytesWritable.class);
			job.setOutputValueClass(KeyValue.class);
			HTable table = new HTable(getConf(), tableName);
			// Reads the table's regions and sets the job's output format, reducer and partitioning
			// so the HFiles line up with those regions.
			HFileOutputFormat.configureIncrementalLoad(job, table);
	
			FileInputFormat.addInputPath(job, new Path(inputDir1));
			FileOutputFormat.setOutputPath(job, new Path(outputDir));
			// Returns 0 on success and 2 when the job runs but does not succeed.
			if(job.waitForCompletion(true) && job.isSuccessful()) {
				return 0;	
			} else {
				return 2; 
			}
		} catch(Exception e) {
			e.printStackTrace();
			return 3;
		}
	}

}
