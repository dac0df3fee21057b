/*
 * Runs a MapReduce job over a snapshot of "url_lib" and writes HFiles for a bulk load of family
 * CF_URL_LIB_1. The mapper keeps rows whose 32-byte key ends in a zero byte and emits the
 * first-property, URL and PA-property cells as KeyValues keyed by row. run sets up the snapshot
 * input, delegates partitioning and output setup to HBase's configureIncrementalLoad, and then
 * installs its own reducer. KeyValueWC wraps a KeyValue so it can serve as a sortable Hadoop key.
 * myConfigureIncrementalLoad sets up the same kind of output with LZO compression, a fixed reducer
 * count and a fixed partition file.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.KeyValueSortReducer;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 从url_lib表的Snapshot读取数据，生成用于批量导入的HFile
 * 
 */
public class HBase_to_HBase_New_Bulk_CF_1 implements Tool {

	/**
	 * Ordering delegates to KeyValue.COMPARATOR: row, then family, qualifier, newest timestamp
	 * first, then type. Serialization uses KeyValue.write and KeyValue.create, which write and
	 * read a length prefix followed by the cell bytes.
	 */
	public static class KeyValueWC implements WritableComparable<KeyValueWC> {

		/**
		 * readFields replaces this reference rather than filling it, so an instance reused by the
		 * framework holds a fresh KeyValue after each read.
		 */
		KeyValue kv = new KeyValue();
		static KeyValue.KVComparator COMP = KeyValue.COMPARATOR;

		@Override
		public int compareTo(KeyValueWC o) {
			return COMP.compare(kv, o.kv);
		}

		@Override
		public void write(DataOutput out) throws IOException {
			KeyValue.write(kv, out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			kv = KeyValue.create(in);
		}
	}

	/**
	 * 只输出docid长度为32且最后一个字节为0的行的首次属性、URL和PA属性列
	 * 
	 */
	public static class Map extends
			TableMapper<ImmutableBytesWritable, KeyValue> {

		private static final Charset charset = Charset.forName("GBK");

		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		/**
		 * Applies the same filter: the key must be 32 bytes long with byte 31 equal to zero.
		 * Because the scan keeps the default single version, each getColumn call yields at most
		 * the newest cell. Cells are therefore written in the order first property, URL, PA
		 * property.
		 */
		public void map(ImmutableBytesWritable docid, Result value,
				Context context) throws IOException, InterruptedException {

			if (docid.getLength() != 32) {
				return;
			}
			byte[] b = docid.copyBytes();
			if (b[31] != 0) {
				return;
			}

			List<KeyValue> kvList = new ArrayList<KeyValue>();

			kvList.addAll(value.getColumn(MetaConst.CF_URL_LIB_1,
					MetaConst.QF_URL_LIB_1_FIRST_PROPERTY));
			kvList.addAll(value.getColumn(MetaConst.CF_URL_LIB_1,
					MetaConst.QF_URL_LIB_1_URL));
			kvList.addAll(value.getColumn(MetaConst.CF_URL_LIB_1,
					MetaConst.QF_URL_LIB_1_PA_PROPERTY));

			for (KeyValue kv : kvList) {
				// write to HFile; the scan hands out NoTagsKeyValue, the map output class is KeyValue
				context.write(new ImmutableBytesWritable(docid), KeyValueUtil.copyToNewKeyValue(kv));
			}

		}
	}

	private Configuration conf = new Configuration();
	/**
	 * The logger is registered under HBase's HFileOutputFormat class name, so messages from
	 * myConfigureIncrementalLoad appear under that category.
	 */
	static Log LOG = LogFactory
			.getLog(org.apache.hadoop.hbase.mapreduce.HFileOutputFormat.class);

	/**
	 * The HBase-aware configuration receives any -D options parsed by ToolRunner before run reads
	 * sogou.output.dir from it.
	 */
	public static void main(String[] args) throws Exception {

		Configuration conf = HBaseConfiguration.create();
		Tool tool = new HBase_to_HBase_New_Bulk_CF_1();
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
		job.setJarByClass(HBase_to_HBase_New_Bulk_CF_1.class);

		final Scan scan = new Scan();
		// Batching at 10000 cells can split a wide row across several map calls; each part is
		// filtered separately.
		scan.setBatch(10000);
		String sogou_scan_begin = conf.get("sogou.scan.begin");
		String sogou_scan_end = conf.get("sogou.scan.end");
		byte[] docid_begin = DocId.url2docId("http://news.sohu.com/");
		for (int i = 1; i < docid_begin.length; i++) {
			docid_begin[i] = 0;
		}
		byte[] docid_end = docid_begin.clone();
		for (int i = 1; i < docid_end.length; i++) {
			docid_end[i] = (byte) 0xff;
		}

		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob("url_lib", scan,
				Map.class, ImmutableBytesWritable.class, KeyValue.class, job);

		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(KeyValue.class);

		// The live table gives configureIncrementalLoad the region start keys it needs for
		// partitioning and the reducer count.
		final Configuration conf_hbase = HBaseConfiguration.create();
		HTable table = new HTable(conf_hbase, "url_lib");
		// 结合table，用TotalOrderPartitioner分区排序等操作

		org.apache.hadoop.hbase.mapreduce.HFileOutputFormat.configureIncrementalLoad(job, table);

		// A missing sogou.output.dir makes new Path(null) throw IllegalArgumentException.
		TextOutputFormat.setOutputPath(job,
				new Path(conf.get("sogou.output.dir", null)));

		// Set after configureIncrementalLoad so it overrides the sort reducer chosen there.
		job.setReducerClass(MyKeyValueSortReducer.class);

		final boolean success = job.waitForCompletion(true);
		return success ? 0 : 1;

	}

	/**
	 * The reducer is chosen from the map output value class, so setMapOutputValueClass must be
	 * called before this method. KeyValue selects KeyValueSortReducer and Put selects
	 * PutSortReducer; any other class only logs a warning and leaves the reducer unchanged. The
	 * partition file is read by TotalOrderPartitioner, not written here, so
	 * /user/builder/partition_new must already hold 4993 sorted split keys for the 4994 reducers.
	 */
	public static void myConfigureIncrementalLoad(Job job, HTable table)
			throws IOException {
		Configuration conf = job.getConfiguration();

		// using lzo compression
		conf.set("hfile.compression", "lzo");

		job.setPartitionerClass(TotalOrderPartitioner.class);
		job.setOutputKeyClass(ImmutableBytesWritable.class);
		job.setOutputValueClass(KeyValue.class);
		job.setOutputFormatClass(org.apache.hadoop.hbase.mapreduce.HFileOutputFormat.class);

		// Based on the configured map output class, set the correct reducer to
		// properly sort the incoming values.
		if (KeyValue.class.equals(job.getMapOutputValueClass())) {
			job.setReducerClass(KeyValueSortReducer.class);
		} else if (Put.class.equals(job.getMapOutputValueClass())) {
			job.setReducerClass(PutSortReducer.class);
		} else {
			LOG.warn("Unknown map output value type:" + job.getMapOutputValueClass());
		}
		job.setNumReduceTasks(4994);

		TotalOrderPartitioner.setPartitionFile(conf, new Path("/user/builder/partition_new"));

		LOG.info("Incremental table output configured.");
	}
}
