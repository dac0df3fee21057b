/*
 * Runs mains of the table package in child JVMs through HBaseTestCluster.runMain, then checks both
 * their printed output and the state they leave in the minicluster. That state is region lines
 * compared with the region locator, the snapshot demo's snapshot, ZooKeeper lock node and copy
 * path, and the Scan variant's setup and clear. filled creates or reuses a one-family table
 * holding two URL rows. Locks the children take are released here, either by
 * cleanupTableSnapshotMapperJob or by running clear.
 */
package com.evrovan.web.selector.urllib.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mains of urllib.table that make their own HBase configuration, each run in a child JVM
 * against the minicluster: the region lister, the snapshot reader demo and the ...Scan set-up and
 * clear.
 */
public class TableToolMainsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Reuses the table when an earlier test already made it, so tests may run in any order; the
	 * puts rewrite the same two rows keyed by the URL bytes.
	 */
	static Table filled(String name) throws Exception {
		HBaseTestingUtility util = HBaseTestCluster.get();
		TableName tn = TableName.valueOf(name);
		Table t = util.getHBaseAdmin().tableExists(tn) ? util.getConnection().getTable(tn)
				: util.createTable(tn, Bytes.toBytes("1"));
		for (String url : Arrays.asList("http://a.example.com/", "http://b.example.com/")) {
			t.put(new Put(Bytes.toBytes(url)).addColumn(Bytes.toBytes("1"), Bytes.toBytes("url"), Bytes.toBytes(url)));
		}
		return t;
	}

	@Test
	public void testListsEveryRegionOfUrlLibWithItsServer() throws Exception {
		TableName name = TableName.valueOf("url_lib");
		// Gets url_lib through the cluster helper and closes the handle at once; only its region
		// locations are needed.
		HBaseTestCluster.urlLib().close();
		List<String> expected = new ArrayList<String>();
		for (HRegionLocation l : HBaseTestCluster.get().getConnection().getRegionLocator(name).getAllRegionLocations()) {
			expected.add(l.getRegionInfo().toString() + "\t" + l.getServerName().toString());
		}
		String[] got = HBaseTestCluster.runMain(tmp.getRoot(), com.evrovan.web.selector.urllib.table.Test.class)
				.trim().split("\n");
		// Both sides are sorted because the child's line order need not match the locator's.
		Arrays.sort(got);
		expected.sort(null);
		// Guards against a vacuous pass where both lists are empty.
		assertFalse(expected.isEmpty());
		assertEquals(expected, Arrays.asList(got));
	}

	@Test
	public void testSnapshotSnapshotsUrlLibTestAndReadsItThroughTheCopy() throws Exception {
		filled("url_lib_test").close();
		Configuration conf = HBaseTestCluster.conf();
		Path rootDir = FSUtils.getRootDir(conf);
		// This job is never run; it only carries the table name to cleanupTableSnapshotMapperJob
		// in finally.
		Job job = Job.getInstance(conf);
		job.getConfiguration().set("hbase.mapreduce.inputtable", "url_lib_test");
		try {
			String out = HBaseTestCluster.runMain(tmp.getRoot(), TestSnapshot.class);
			// The child prints its root dir and table name, one per line, and nothing else.
			assertEquals("rootdir:" + rootDir + "\ntable:url_lib_test\n", out);
			assertEquals(1, HBaseTestCluster.get().getHBaseAdmin().listSnapshots("url_lib_test-snapshot").size());
			// the lock it took is still held (by its ZooKeeper session)
			assertTrue(ZKUtil.checkExists(HBaseTestCluster.get().getZooKeeperWatcher(),
					TableSnapshotMapReduceUtil.topFolder + "/url_lib_test") != -1);
			// The copy path is derived by SnapshotManager from the table's directory under the
			// HBase root dir.
			assertTrue(FileSystem.get(conf).exists(new Path(SnapshotManager.getSnapshotName(
					FSUtils.getPath(new Path(rootDir, "url_lib_test"))))));
		} finally {
			TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
		}
	}

	@Test
	public void scanSetupTakesLockAndCopyAndClearDropsThem() throws Exception {
		String table = "h_core_scan_test";
		filled(table).close();
		Configuration conf = HBaseTestCluster.conf();
		Path rootDir = FSUtils.getRootDir(conf);
		// Path of the Scan variant's copy, derived from the table directory under the root dir; it
		// must exist after setup and be gone after clear.
		Path copy = new Path(SnapshotManager.getSnapshotScanName(FSUtils.getPath(new Path(rootDir, table))));
		String lock = TableSnapshotMapReduceUtilScan.topFolder + "/" + table;
		FileSystem fs = FileSystem.get(conf);

		// Arguments are the command, then the table name.
		String out = HBaseTestCluster.runMain(tmp.getRoot(), TableSnapshotMapReduceUtilScan.class, "setup", table);
		assertEquals("rootdir:" + rootDir + "\ntable:" + table + "\n", out);
		assertEquals(1, HBaseTestCluster.get().getHBaseAdmin().listSnapshots(table + "-snapshot_scan").size());
		assertTrue(fs.exists(copy));
		// held, and no ephemeral node: it outlives the set-up's process, until clear
		assertEquals(0, HBaseTestCluster.get().getZooKeeperWatcher().getRecoverableZooKeeper().exists(lock, false)
				.getEphemeralOwner());

		// clear prints nothing; afterwards the copy is removed and ZKUtil.checkExists returns -1
		// for the missing lock node.
		assertEquals("", HBaseTestCluster.runMain(tmp.getRoot(), TableSnapshotMapReduceUtilScan.class, "clear", table));
		assertFalse(fs.exists(copy));
		assertEquals(-1, ZKUtil.checkExists(HBaseTestCluster.get().getZooKeeperWatcher(), lock));
		// no table named: the usage, and exit code 1
		String failed = null;
		try {
			// Without a table name the child exits with code 1, which runMain reports as an
			// AssertionError whose message is checked below.
			HBaseTestCluster.runMain(tmp.getRoot(), TableSnapshotMapReduceUtilScan.class, "setup");
		} catch (AssertionError e) {
			failed = e.getMessage();
		}
		assertEquals(TableSnapshotMapReduceUtilScan.class.getName() + " ended with exit code 1", failed);
		// The usage text is read from the stdout file that runMain leaves in the hbase-conf folder
		// under the temporary root.
		assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "hbase-conf/stdout").toPath()),
				StandardCharsets.UTF_8).startsWith("Usage: hadoop <this class> <setup|clear> <hbase table name>;"));
	}
}
