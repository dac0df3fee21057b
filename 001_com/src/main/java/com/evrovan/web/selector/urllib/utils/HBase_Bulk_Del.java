/*
 * MapReduce job that reads a snapshot of web_url_lib and emits DeleteColumn markers for the la,
 * user and pa columns of each row, written as HFiles for bulk load. run points the job at a
 * cluster given by QUORUM and ROOTDIR, sets up the snapshot mapper, then lays out HFile output
 * from the live table's regions, with MyKeyValueSortReducer as the reducer. Map emits markers only
 * for columns that hold a value.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Bulk delete of the la, user and pa columns, written as HFiles for bulk load
 */

@Deprecated
public class HBase_Bulk_Del implements Tool {

	/**
	 * For each row, emits one delete marker per present column among la, user and pa; a row
	 * holding none of them emits nothing.
	 */
	public static class Map
			extends TableMapper<ImmutableBytesWritable, KeyValue> {

		@Override
		protected void setup(Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		public void map(ImmutableBytesWritable key, Result value,
				Mapper.Context context) throws IOException, InterruptedException {
			// copyBytes gives an array holding just the key's bytes, even when the writable wraps
			// a larger buffer.
			byte[] docid = key.copyBytes();
			byte[] la = value.getValue(MetaConst.CF_V, MetaConst.QF_LA);
			if (la != null) {
				// A DeleteColumn at Long.MAX_VALUE covers every version of the column with a
				// timestamp at or below it, so all versions are masked.
				KeyValue kv = new KeyValue(docid, MetaConst.CF_V,
					MetaConst.QF_LA, Long.MAX_VALUE, KeyValue.Type.DeleteColumn);
				context.write(key, kv);
			}
			byte[] user = value.getValue(MetaConst.CF_V, MetaConst.QF_USER);
			if (user != null) {
				KeyValue kv = new KeyValue(docid, MetaConst.CF_V,
					MetaConst.QF_USER, Long.MAX_VALUE, KeyValue.Type.DeleteColumn);
				context.write(key, kv);
			}
			byte[] pa = value.getValue(MetaConst.CF_V, MetaConst.QF_PA);
			if (pa != null) {
				KeyValue kv = new KeyValue(docid, MetaConst.CF_V,
					MetaConst.QF_PA, Long.MAX_VALUE, KeyValue.Type.DeleteColumn);
				context.write(key, kv);
			}
		}
	}

	public static class Reduce extends Reducer<BytesWritable, UrlRecord, Text, Text> {
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		// The process exit code is the value run returns: 0 on job success, 1 on failure.
		System.exit(ToolRunner.run(conf, new HBase_Bulk_Del(), args));
	}

	/** The HBase the job reads and writes for: its ZooKeeper quorum and root dir (the written cluster by default). */
	public static final String QUORUM = "com.evrovan.web.selector.urllib.utils.HBase_Bulk_Del.quorum";
	/**
	 * Both keys are read in run; when unset, the defaults given there are used.
	 */
	public static final String ROOTDIR = "com.evrovan.web.selector.urllib.utils.HBase_Bulk_Del.rootdir";

	private Configuration conf;

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return this.conf;
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(conf, "HBase Bulk Del");
		job.setJarByClass(HBase_Bulk_Del.class);

		Scan scan = new Scan();
		// setBatch(10000) caps the cells returned per Result.
		scan.setBatch(10000);
		byte[] docid = DocId.url2docId("http://news.sohu.com/");
		byte[] docid_begin = docid.clone();
		// Start and stop keys keep the first 11 bytes of the doc id and fill the rest with 0 and
		// 0xFF.
		for (int i = 11;
				i < docid_begin.length; ++i) {
			docid_begin[i] = (byte) 0;
		}
		byte[] docid_end = docid.clone();
		for (int i = 11;
				i < docid_end.length; ++i) {
			docid_end[i] = (byte) 0xFF;
		}

		// The quorum and root dir must be set before the snapshot job is initialised, because that
		// call reads them from the job's conf (a copy of this conf made by new Job).
		String quorum = conf.get(QUORUM,
			"zk1.hbase.example:2181,zk2.hbase.example:2181,zk3.hbase.example:2181,zk4.hbase.example:2181");
		String rootdir = conf.get(ROOTDIR,
			"hdfs://namenode.hbase.example:6230/hbase");
		// Set on job.getConfiguration(), the job's own copy, because changes to conf after new Job
		// no longer reach the job.
		job.getConfiguration().set("hbase.zookeeper.quorum", quorum);
		job.getConfiguration().set("hbase.rootdir", rootdir);
		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(
			"web_url_lib", scan, Map.class,
			ImmutableBytesWritable.class, KeyValue.class, job);
		// configureIncrementalLoad bases its choices on the map output value class, so KeyValue
		// must be set before that call.
		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		// A separate configuration aimed at the same quorum and root dir, so the region boundaries
		// used for partitioning come from the cluster the HFiles are built for.
		Configuration conf_hbase = HBaseConfiguration.create();
		conf_hbase.set("hbase.zookeeper.quorum", quorum);
		conf_hbase.set("hbase.rootdir", rootdir);

		HTable table = new HTable(conf_hbase, "web_url_lib");
		// Sets HFile output, a total-order partitioner over the table's region start keys and one
		// reduce task per region.
		org.apache.hadoop.hbase.mapreduce.HFileOutputFormat.configureIncrementalLoad(job, table);
		// The output directory has to come from the configuration; no default is supplied.
		TextOutputFormat.setOutputPath(job, new Path(conf.get("sogou.output.dir", null)));
		// Set after configureIncrementalLoad, so it replaces the reducer chosen there.
		job.setReducerClass(MyKeyValueSortReducer.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
}
