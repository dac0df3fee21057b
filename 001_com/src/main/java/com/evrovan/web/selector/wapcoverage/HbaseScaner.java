/*
 * Dumps the URL stored at the start of each row's page content, as a map-only job over an HBase
 * table that is read live or from a snapshot. run builds a single-version scan limited to a time
 * range taken from configuration. The mapper checks the row key length, takes the first cell of
 * the contents family and writes the bytes before the first newline as the output key. Rows that
 * fail a check are only tallied in job counters.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.table.TableSnapshotReorderInputFormat;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HbaseScaner extends Configured implements Tool {
	
	private static class Mapper extends
	TableMapper<Text, Text> {
		/**
		 * Rows seen by this task; every 10,000th row logs progress with the key and URL set while
		 * handling the previous row.
		 */
		long progress = 0;
		byte[] family = Bytes.toBytes("contents");
		byte[] qualifier = Bytes.toBytes("");
		Text outKey = new Text();
		Text outVal = new Text();

		@Override
		protected void map(ImmutableBytesWritable k, Result res, Context context)
		throws IOException, InterruptedException {
			progress++;
			if ((progress % 10000) == 0) {
				System.err.println(UrlLibrary.getCurTS() + " PROGRESS: " + progress + "\t" + outKey + "\t" + outVal);
			}
			byte[] rk = k.copyBytes();
			// Only 16-byte row keys are handled; other rows are counted and skipped.
			if (rk.length != 16) {
				context.getCounter("COUNTER", "KEY_NOT_128").increment(1);
				return;
			}
			List<KeyValue> kvList = res.getColumn(family, qualifier);
			if(kvList.isEmpty()){
				context.getCounter("COUNTER", "NUL_VALUE").increment(1);
				return;
			}
			KeyValue kv = kvList.get(0);
			// find url of kv, which is terminated by '\n'
			int posUrlEnd = 0;
			byte[] buf = kv.getBuffer();
			int offset = kv.getValueOffset();
			int len = kv.getValueLength();
			int maxlen=Math.min(1024, len);
			// Looks for a newline in at most the first 1024 value bytes, and index 0 is never
			// tested because of the pre-increment. posUrlEnd ends at the newline's index, or at -1
			// when no newline is found within the limit.
			while (true) {
				if(++posUrlEnd>=maxlen){
					posUrlEnd=-1;
					break;
				}
				if (buf[offset+posUrlEnd] == '\n') break;
			}
			
			if ((posUrlEnd == maxlen) ||(posUrlEnd < 8)) {
				context.getCounter("COUNTER", "NO_URL").increment(1);
				return;
			}
			outKey.set(DocId.bytesToDocid(rk));
			outVal.set(buf, offset, posUrlEnd);
			// The URL is the output key, with a null value.
			context.write(outVal, null);
			byte[] val= res.getValue("contents".getBytes(), "".getBytes());
			if(val.length==0)
				context.getCounter("COUNTER", "null value cnt").increment(1);
			context.getCounter("COUNTER", "KEY_IS_128").increment(1);
		}
	}
	
	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "ScanHbase");
		job.setJarByClass(getClass());
		// Set up Hbase scan
		Scan scan = new Scan();
		scan.setMaxVersions(1);
		scan.setCaching(500);
		// With a batch of 1, each Result holds at most one cell.
		scan.setBatch(1);
		String start_time=this.getConf().get("com.evrovan.web.selector.wap.starttime");
		String end_time=this.getConf().get("com.evrovan.web.selector.wap.endtime");
		
		// NumberUtils.toLong turns a missing or unparsable setting into 0.
		scan.setTimeRange(NumberUtils.toLong(start_time), NumberUtils.toLong(end_time));

		// Snapshot input is used only when this flag is set; it defaults to false.
		boolean useSnap = getConf().getBoolean("com.evrovan.web.selector.wap.snapshot", false);
		String tableName = this.getConf().get("com.evrovan.web.selector.wap.tablename");
		if (useSnap){
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan, Mapper.class, Text.class, Text.class, job);  
			job.setInputFormatClass(TableSnapshotReorderInputFormat.class);
		}else
			TableMapReduceUtil.initTableMapperJob(tableName, scan, Mapper.class, Text.class, Text.class, job);
		// With no reducers, mapper output is written straight to the job output.
		job.setNumReduceTasks(0);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new HbaseScaner();
		// HBaseConfiguration.create() loads the HBase settings before ToolRunner parses the
		// generic options.
		System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
	}

}
