/*
 * Runs the bulk-delete tool against the shared web_url_lib table and checks the HFiles it writes
 * by bulk-loading them into a separate copy table that holds the same two rows. The rows go into
 * both tables, and web_url_lib is flushed before the tool runs. Leftover snapshot state is cleared
 * before and after the run. The output directory is then loaded into the copy, and the qualifiers
 * left in each copied row are compared with the expected ones.
 */
package com.evrovan.web.selector.urllib.utils;

import static org.junit.Assert.assertEquals;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HBase_Bulk_Del on the test HBase's web_url_lib: the delete markers it writes, loaded into a table
 * with the same rows (loading them into web_url_lib would touch other tests' rows).
 */
public class BulkDelJobTest {
	/**
	 * A fresh directory for each test, removed afterwards; the tool's output directory is placed
	 * under it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Keys the row by the url's docid and always adds the url cell; each extra qualifier gets the
	 * value qualifier + "-value", so row(la, "la") holds the two cells url and la.
	 */
	private static Put row(String url, String... columns) {
		Put put = new Put(DocId.url2docId(url)).addColumn(MetaConst.CF_V, MetaConst.QF_URL, Bytes.toBytes(url));
		for (String c : columns) {
			put.addColumn(MetaConst.CF_V, Bytes.toBytes(c), Bytes.toBytes(c + "-value"));
		}
		return put;
	}

	/**
	 * Reads one row and returns its qualifiers in the order rawCells gives them, which is sorted
	 * within the family, so the expected lists below have a fixed order.
	 */
	private static List<String> columns(Table table, String url) throws Exception {
		List<String> got = new ArrayList<String>();
		for (Cell c : table.get(new Get(DocId.url2docId(url))).rawCells()) {
			got.add(Bytes.toString(CellUtil.cloneQualifier(c)));
		}
		return got;
	}

	@Test
	public void bulkDelDropsTheLaUserAndPaColumnsOfEveryRow() throws Exception {
		String all = "http://www.bulk2-d.com/all.html";
		String la = "http://www.bulk2-d.com/la.html";
		List<Put> rows = new ArrayList<Put>();
		// The first row carries the three qualifiers the tool removes plus info, which must
		// survive; the second row holds only la, so only url should remain in it.
		rows.add(row(all, "la", "user", "pa", "info"));
		rows.add(row(la, "la"));
		UrlLibScanJobsTest.table("web_url_lib").put(rows);
		// The rows are written out to store files before the tool reads the table.
		HBaseTestCluster.get().flush(TableName.valueOf("web_url_lib"));
		TableName copy = TableName.valueOf("bulk2_del");
		// The markers are loaded into this copy, which gets exactly the same rows, so web_url_lib
		// itself is never changed.
		Table target = HBaseTestCluster.get().createTable(copy, MetaConst.CF_V);
		target.put(rows);

		Configuration conf = HBaseTestCluster.conf();
		// The tool reads the quorum and root directory from its own keys, so the cluster's values
		// are copied into them.
		conf.set(HBase_Bulk_Del.QUORUM, conf.get(HConstants.ZOOKEEPER_QUORUM));
		conf.set(HBase_Bulk_Del.ROOTDIR, conf.get(HConstants.HBASE_DIR));
		File out = new File(tmp.getRoot(), "out");
		// A file URI, so the tool writes its HFiles to the local file system.
		conf.set("sogou.output.dir", out.toURI().toString());
		UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		try {
			assertEquals(0, ToolRunner.run(conf, new HBase_Bulk_Del(), new String[0]));
		} finally {
			UrlLibScanJobsTest.clearSnapshot("web_url_lib");
		}
		try (Admin admin = HBaseTestCluster.get().getConnection().getAdmin()) {
			// Loads every HFile under the output directory into the copy, using the copy's own
			// region locator.
			new LoadIncrementalHFiles(HBaseTestCluster.conf()).doBulkLoad(new Path(out.toURI()), admin, target,
					HBaseTestCluster.get().getConnection().getRegionLocator(copy));
		}
		// Qualifiers come back sorted: the first row keeps info and url, and the second keeps only
		// url.
		assertEquals("[info, url]", columns(target, all).toString());
		assertEquals("[url]", columns(target, la).toString());
		// createTable fails if the table already exists, so the copy is removed for the next run.
		HBaseTestCluster.get().deleteTable(copy);
	}
}
