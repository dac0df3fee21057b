/*
 * MapReduce job that copies selected rows of the url_lib table, with every cell version, into
 * HFiles set up for bulk load into a table of the same name. The mapper keeps only rows whose keys
 * are 44 bytes long, or 32 bytes long with a zero last byte, and counts each kind. The reducer
 * flattens each kept Result into its KeyValues for the HFile output.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibScanToTestDB extends Configured implements Tool {
	static final String NAME = "UrlLibScanToTestDB";

	static class ScanMapper extends
			TableMapper<ImmutableBytesWritable, Result> {
		@Override
		public void map(ImmutableBytesWritable row, Result values, Context context)
				throws IOException, InterruptedException {
			byte[] key=row.copyBytes();
			// Rows with any other key shape are dropped without a counter.
			if(key.length==44){
				context.write(row, values);
				context.getCounter(NAME, "info-count").increment(1);
			}else if(key.length==32&&key[31]==0){
				context.write(row, values);
				context.getCounter(NAME, "url-count").increment(1);
			}
		}

	}

	static class ScanReducer extends
			Reducer<ImmutableBytesWritable, Result, ImmutableBytesWritable, KeyValue> {

		@Override
		public void reduce(ImmutableBytesWritable row, Iterable<Result> values, Context context)
						throws IOException, InterruptedException {
			for (Result result : values) {
				// Writes every cell of each Result, including older versions, because the scan
				// asks for all of them.
				for(KeyValue kv:result.raw()){
					context.write(row, kv);
				}
			}
		}
	}

	static boolean USE_SNAPSHOT = false;

	public static Job createSubmittableJob(Configuration conf, String[] args)
			throws IOException, NoSuchAlgorithmException {
		// The table name is fixed and the command-line arguments are not read.
		String tableName = "url_lib";
		Job job = new Job(conf, NAME+"_"+tableName);
		job.setJarByClass(UrlLibScanToTestDB.class);

		Scan scan = new Scan();
		// Requests every stored version of each cell, not only the latest.
		scan.setMaxVersions();
		if(USE_SNAPSHOT){
			//-- 以snapshot为数据源
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(tableName, scan,
					ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
		}else{
			//-- 直接以hbase为数据源
			scan.setCacheBlocks(false);
			// Block caching is turned off in direct mode so the full scan does not fill the region
			// servers' block cache.
			scan.setCaching(1000);
			TableMapReduceUtil.initTableMapperJob(tableName, scan,
					ScanMapper.class, ImmutableBytesWritable.class, KeyValue.class, job);
			job.setInputFormatClass(NoTimeoutTableInputFormat.class);
		}

		//-- Reducer
		job.getConfiguration().set("hfile.compression", "lzo");
		HTable targetTable = new HTable(conf, tableName);
		// Sets up HFile output for the target table; the reducer class is set after this call, so
		// ScanReducer is the reducer used.
		HFileOutputFormatMulti.configureIncrementalLoad(job, targetTable);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(Result.class);
		job.setReducerClass(ScanReducer.class);

		return job;
	}

	/*
	 * @param args The command line parameters.
	 */
	@Override
	public int run(String[] args) throws Exception {
		Job job = createSubmittableJob(getConf(), args);
		// Exit code 0 when the job succeeds, 1 otherwise.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/*
	 * @param args The command line parameters.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		UrlLibScanToTestDB rc = new UrlLibScanToTestDB();
		System.exit(ToolRunner.run(conf, rc, args));
  }
}
