/*
 * Runs a MapReduce job over a snapshot of the "url_lib" table and writes HFiles for an HBase bulk
 * load. The mapper keeps only rows whose 32-byte key ends in a zero byte, and emits every stored
 * version of the fetch-property column of family CF_URL_LIB_0 as KeyValues keyed by row. run
 * builds the scan and the snapshot input, lets HBase's configureIncrementalLoad set partitioning
 * and output against the live table, then replaces the reducer. main must set the configuration
 * before ToolRunner calls run.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

/**
 * 从url_lib表的Snapshot读取数据，生成用于批量导入的HFile
 * 
 */
public class HBase_to_HBase_New_Bulk_CF_0 implements Tool {
	/**
	 * 只输出docid长度为32且最后一个字节为0的行的抓取属性列
	 * 
	 */
	public static class Map extends
			TableMapper<ImmutableBytesWritable, KeyValue> {

		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		/**
		 * Keys not exactly 32 bytes long, or whose byte at index 31 is nonzero, are dropped: a
		 * 32-byte key ending 0x00 passes, one ending 0x01 does not. Because the scan sets a batch
		 * of 10000, a wide row can arrive as several Results, and each is filtered and emitted on
		 * its own.
		 */
		public void map(ImmutableBytesWritable docid, Result value,
				Context context) throws IOException, InterruptedException {

			if (docid.getLength() != 32) {
				return;
			}
			// copyBytes copies only the writable's valid range, so index 31 is the last key byte
			// even when the writable wraps a larger buffer.
			byte[] b = docid.copyBytes();
			if (b[31] != 0) {
				return;
			}

			List<KeyValue> kvList = value.getColumn(
					MetaConst.CF_URL_LIB_0,
					MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);

			for (KeyValue kv : kvList) {
				// write to HFile; the scan hands out NoTagsKeyValue, the map output class is KeyValue
				context.write(new ImmutableBytesWritable(docid), KeyValueUtil.copyToNewKeyValue(kv));
			}
		}
	}

	/**
	 * Holds only default settings until setConf replaces it; run reads sogou.output.dir from this
	 * field.
	 */
	private Configuration conf = new Configuration();

	/**
	 * Starts from an HBase-aware configuration; ToolRunner parses generic options such as -D into
	 * it before calling run, and run's return value becomes the exit code.
	 */
	public static void main(String[] args) throws Exception {

		Configuration conf = HBaseConfiguration.create();
		Tool tool = new HBase_to_HBase_New_Bulk_CF_0();
		tool.setConf(conf);

		System.exit(ToolRunner.run(conf, tool, args));
	}

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;

	}

	@Override
	public Configuration getConf() {
		return conf;
	}

	@Override
	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "HBase to HBase New Bulk");
		job.setJarByClass(HBase_to_HBase_New_Bulk_CF_0.class);

		final Scan scan = new Scan();
		// With no argument this asks for all stored versions, so older values of the column are
		// written too.
		scan.setMaxVersions();
		scan.setBatch(10000);
		String sogou_scan_begin = conf.get("sogou.scan.begin");
		String sogou_scan_end = conf.get("sogou.scan.end");
		byte[] docid_begin = DocId.url2docId("http://news.sohu.com/");
		for (int i = 6; i < docid_begin.length; i++) {
			docid_begin[i] = 0;
		}
		byte[] docid_end = docid_begin.clone();
		for (int i = 6; i < docid_end.length; i++) {
			docid_end[i] = (byte) 0xff;
		}

		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("url_lib", scan,
				Map.class, ImmutableBytesWritable.class, KeyValue.class, job);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		// configureIncrementalLoad reads the live table's region boundaries to set the partitioner
		// and the reducer count, so each reducer's HFiles fit one region.
		final Configuration conf_hbase = HBaseConfiguration.create();
		HTable table = new HTable(conf_hbase, "url_lib");

		// 结合table，用TotalOrderPartitioner分区排序等操作

		org.apache.hadoop.hbase.mapreduce.HFileOutputFormat.configureIncrementalLoad(job, table);

		// If sogou.output.dir is unset, the null default makes new Path throw
		// IllegalArgumentException before the job is submitted.
		TextOutputFormat.setOutputPath(job,
				new Path(conf.get("sogou.output.dir", null)));

		// Must come after configureIncrementalLoad, which sets its own sort reducer for KeyValue
		// map output; this call overrides that choice.
		job.setReducerClass(MyKeyValueSortReducer.class);

		final boolean success = job.waitForCompletion(true);
		return success ? 0 : 1;
	}
}
