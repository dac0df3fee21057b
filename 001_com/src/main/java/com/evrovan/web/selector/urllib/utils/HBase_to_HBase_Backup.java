/*
 * MapReduce job that copies a fixed set of columns from a table into HFiles for bulk load.
 * ScanMapper passes each row's Result through unchanged, and ScanReducer gathers the cells of each
 * tracked column across all Results for a row, sorts them, keeps as many as that column's
 * LimitCount allows, skips rows with no URL cell and writes the rest. run takes the table name
 * from args[0], reads it through a snapshot or a direct scan depending on USE_SNAPSHOT, and sets
 * up HFileOutputFormatMulti from the table's handle.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.table.TableSnapShotSplit;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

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
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Copies selected columns of a table into HFiles for bulk load,
 * keeping a limited number of versions per column.
 */

public class HBase_to_HBase_Backup extends Configured implements Tool {

	/**
	 * Pass-through mapper; setup logs the key range of the split it was given.
	 */
	private static class ScanMapper
			extends TableMapper<ImmutableBytesWritable, Result> {

		/**
		 * Rows seen by this mapper instance, used only for progress lines.
		 */
		int progress = 0;

		@Override
		protected void setup(Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// Snapshot splits are tested first; Bytes.toStringBinary prints the binary row keys in
			// readable form.
			if (context.getInputSplit() instanceof TableSnapShotSplit) {
				System.out.println("Using snapshot");
				TableSnapShotSplit ts = (TableSnapShotSplit) context.getInputSplit();
				byte[] start = ts.getStartRow();
				byte[] end = ts.getEndRow();
				System.out.println("Start row " + Bytes.toStringBinary(start));
				System.out.println("End   row " + Bytes.toStringBinary(end));
			} else if (context.getInputSplit() instanceof TableSplit) {
				System.out.println("Not using snapshot");
				TableSplit ts = (TableSplit) context.getInputSplit();
				byte[] start = ts.getStartRow();
				byte[] end = ts.getEndRow();
				System.out.println("Start row " + Bytes.toStringBinary(start));
				System.out.println("End   row " + Bytes.toStringBinary(end));
				// Only the region-backed split reports a server location.
				System.out.println(ts.getRegionLocation());
			}
		}

		@Override
		public void map(ImmutableBytesWritable docid, Result value,
				Mapper.Context context) throws IOException, InterruptedException {
			progress++;
			// A timestamped progress line every 100000 rows.
			if ((progress % 100000) == 0) {
				System.out.println(UrlLibrary.getCurTS() + " PROGRESS: " + progress);
			}
			context.write(docid, value);
		}
	}

	private static class ScanReducer
			extends Reducer<ImmutableBytesWritable, Result, ImmutableBytesWritable, KeyValue> {

		/**
		 * TreeMap key ordered by family, then qualifier, using unsigned byte comparison; the
		 * arrays are copied so later changes to the caller's arrays cannot reorder the map.
		 */
		private static class FamilyQualifier implements Comparable<FamilyQualifier> {
			final byte[] family;
			final byte[] qualifier;

			public FamilyQualifier(byte[] family, byte[] qualifier) {
				this.family = new byte[family.length];
				System.arraycopy(family, 0, this.family, 0, family.length);
				this.qualifier = new byte[qualifier.length];
				System.arraycopy(qualifier, 0, this.qualifier, 0, qualifier.length);
			}

			@Override
			public int compareTo(FamilyQualifier o) {
				int comp = Bytes.compareTo(family, o.family);;
				if (comp != 0) {
					return comp;
				}
				comp = Bytes.compareTo(qualifier, o.qualifier);
				return comp;
			}
		}

		/**
		 * Per-column version cap plus a buffer of the current row's cells; the buffer is reused
		 * from row to row.
		 */
		private static class LimitCount {
			final int limit;
			List<KeyValue> kvList = new ArrayList<KeyValue>();

			public LimitCount(int limit) {
				this.limit = limit;
			}
		}

		/**
		 * Writes follow this map's iteration order, family first, then qualifier.
		 */
		Map<FamilyQualifier, LimitCount> familyQualifierKeeper =
			new TreeMap<FamilyQualifier, LimitCount>();
		/**
		 * A separate instance equal to the URL key put in setup; TreeMap lookups use compareTo, so
		 * it finds that entry.
		 */
		FamilyQualifier urlFQ = new FamilyQualifier(MetaConst.CF_URL_LIB_1,
			MetaConst.QF_URL_LIB_1_URL);

		@Override
		protected void setup(Reducer.Context context)
				throws IOException, InterruptedException {
			// Each tracked column keeps one version, except the user property column, which keeps
			// up to 90.
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_0,
					MetaConst.QF_URL_LIB_0_FETCH_PROPERTY), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_0,
					MetaConst.QF_URL_LIB_0_PA_PROPERTY), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_1,
					MetaConst.QF_URL_LIB_1_URL), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_1,
					MetaConst.QF_URL_LIB_1_FIRST_PROPERTY), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_2,
					MetaConst.QF_URL_LIB_2_LA_PROPERTY), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_3,
					MetaConst.QF_URL_LIB_3_USER_PROPERTY), new LimitCount(90));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_I,
					MetaConst.QF_URL_LIB_I_RULE_PROPERTY), new LimitCount(1));
			familyQualifierKeeper.put(new FamilyQualifier(MetaConst.CF_URL_LIB_I,
					MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY), new LimitCount(1));
		}

		@Override
		protected void reduce(ImmutableBytesWritable row, Iterable<Result> values,
				Context context) throws IOException, InterruptedException {
			// Buffers persist across reduce calls, so the previous row's cells must be cleared
			// first.
			for (LimitCount lc : familyQualifierKeeper.values()) {
				lc.kvList.clear();
			}
			// Several Results for the same row key are merged here column by column.
			for (Result r : values) {
				for (Map.Entry<FamilyQualifier, LimitCount> keeperEntry : familyQualifierKeeper.entrySet()) {
					// getColumn returns the column's cells newest first, so subList(0, limit)
					// keeps the newest versions; for example, 120 user versions in one Result
					// become 90.
					List<KeyValue> kvList = r.getColumn(keeperEntry.getKey().family,
						keeperEntry.getKey().qualifier);
					int limit = Math.min(keeperEntry.getValue().limit, kvList.size());
					// limit is 0 when the column is absent from this Result.
					if (limit > 0) {
						keeperEntry.getValue().kvList.addAll(kvList.subList(0, limit));
					}
				}
			}

			// No empty URL
			if (familyQualifierKeeper.get(urlFQ).kvList.isEmpty()) {
				// Returning here drops every other column of the row as well.
				return;
			}

			int index = 0;
			// Sort all & write
			for (LimitCount lc : familyQualifierKeeper.values()) {
				// Cells appended from several Results must be re-sorted; KeyValue.COMPARATOR puts
				// newer timestamps first within a column, so the cap below keeps the newest
				// overall. For example, two Results each giving one fetch cell leave only the
				// newer one.
				Collections.sort(lc.kvList, KeyValue.COMPARATOR);
				int limit = Math.min(lc.limit, lc.kvList.size());
				if (limit == 0) {
					continue;
				}

				for (KeyValue kv : lc.kvList.subList(0, limit)) {
					// A failed write is counted under this task attempt and rethrown, so the reduce
					// fails rather than leaving the backup without that KeyValue.
					try {
						context.write(row, kv);
					} catch (IOException e) {
						System.err.println("Key Dropped " + row.toString());
						context.getCounter("ERROR", context.getTaskAttemptID().toString() + ":DROPKEY").increment(1);
						throw e;
					}
					index++;
					// index counts only this row's KeyValues; the status is updated every 100
					// writes.
					if ((index > 0) && (index % 100) == 0) {
						context.setStatus("Wrote " + index);
					}
				}
			}
		}
	}

	/**
	 * False, so run takes the direct table scan path.
	 */
	private static boolean USE_SNAPSHOT = false;

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		Tool tool = new HBase_to_HBase_Backup();
		tool.setConf(conf);
		System.exit(ToolRunner.run(conf, tool, args));
	}

	public int run(String[] args) throws Exception {
		// The table name is required as the first argument; with no arguments this throws
		// ArrayIndexOutOfBoundsException.
		String tableName = args[0];
		Job job = new Job(getConf(), "HBase to HBase Backup");
		job.setJarByClass(getClass());

		Scan scan = new Scan();
		// All versions are read so the reducer can keep up to 90 user versions.
		scan.setMaxVersions();
		scan.addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);
		scan.addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_PA_PROPERTY);
		scan.addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL);
		scan.addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY);
		scan.addColumn(MetaConst.CF_URL_LIB_2, MetaConst.QF_URL_LIB_2_LA_PROPERTY);
		scan.addColumn(MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY);
		scan.addFamily(MetaConst.CF_URL_LIB_I);

		MessageDigest md = java.security.MessageDigest.getInstance("MD5");
		byte[] docid_begin = DocId256.url2docId("http://news.sohu.com/", md);
		// Every byte is set to 0 and then 0xFF, so these keys span the whole key space whatever
		// the URL hashes to.
		for (int i = 0; i < docid_begin.length; ++i) {
			docid_begin[i] = (byte) 0;
		}
		byte[] docid_end = docid_begin.clone();
		for (int i = 0; i < docid_end.length; ++i) {
			docid_end[i] = (byte) 0xFF;
		}

		if (USE_SNAPSHOT) {
			TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(
				tableName, scan, ScanMapper.class,
				ImmutableBytesWritable.class, Result.class, job);
		} else {
			// Block caching off and 1000 rows per round trip apply only to the direct scan.
			scan.setCacheBlocks(false);
			scan.setCaching(1000);
			TableMapReduceUtil.initTableMapperJob(
				tableName, scan, ScanMapper.class,
				ImmutableBytesWritable.class, Result.class, job);
		}

		// The table handle comes from a fresh default HBase configuration, not from the tool's
		// conf.
		Configuration conf_hbase = HBaseConfiguration.create();
		HTable table = new HTable(conf_hbase, tableName);
		HFileOutputFormatMulti.configureIncrementalLoad(job, table);
		// ScanReducer is set after output setup, so it is the reducer the job runs.
		job.setReducerClass(ScanReducer.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}
}
