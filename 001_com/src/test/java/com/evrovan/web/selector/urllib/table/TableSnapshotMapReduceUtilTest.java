/*
 * Runs a local, map-only MapReduce job over a minicluster table through TableSnapshotMapReduceUtil
 * and checks three things. The job sees only the rows present at set-up. A second set-up of the
 * same table fails while the first holds its ZooKeeper lock, whose node is not ephemeral. After
 * clean-up the table can be set up again. The mapper's part files are joined, sorted and compared
 * with the two URLs written before set-up.
 */
package com.evrovan.web.selector.urllib.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A job that scans a table through its snapshot: the set-up takes the lock and the snapshot, the
 * job reads the rows as they were then, and the clean-up drops the copy and the lock.
 */
public class TableSnapshotMapReduceUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Emits the family 1 url value as key and the first 16 hex characters of the row key as value;
	 * the test expects this to equal the first 16 characters of DocId256.bytesToDocid for the same
	 * URL.
	 */
	public static class UrlMapper extends TableMapper<Text, Text> {
		@Override
		protected void map(ImmutableBytesWritable row, Result value, Context context)
				throws IOException, InterruptedException {
			context.write(new Text(value.getValue(Bytes.toBytes("1"), Bytes.toBytes("url"))),
					new Text(Bytes.toHex(row.copyBytes()).substring(0, 16)));
		}
	}

	@Test
	public void jobReadsTheRowsOfTheSnapshotAndCleanupReleasesTheLock() throws Exception {
		TableName name = TableName.valueOf("url_lib_snapshot_test");
		Table table = HBaseTestCluster.get().createTable(name, Bytes.toBytes("1"));
		List<String> urls = Arrays.asList("http://a.example.com/1", "http://b.example.com/2");
		for (String url : urls) {
			table.put(new Put(DocId256.url2docId(url)).addColumn(Bytes.toBytes("1"), Bytes.toBytes("url"),
					Bytes.toBytes(url)));
		}
		// Flushes the two rows into store files before the set-up snapshots the table.
		HBaseTestCluster.get().flush(name);

		Configuration conf = HBaseTestCluster.conf();
		// Runs the job in this JVM with Hadoop's local runner.
		conf.set("mapreduce.framework.name", "local");
		File out = new File(tmp.getRoot(), "out");
		Job job = Job.getInstance(conf, "snapshot scan");
		// Map-only: with no reducers, each mapper writes its own part- file straight into out.
		job.setNumReduceTasks(0);
		FileOutputFormat.setOutputPath(job, new Path(out.toURI()));
		// This is the set-up that the finally block must undo; from here on, any failure still has
		// to reach clean-up.
		TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(name.getNameAsString(), new Scan(), UrlMapper.class,
				Text.class, Text.class, job, false);
		// written after the snapshot: the job must not see it
		table.put(new Put(DocId256.url2docId("http://c.example.com/")).addColumn(Bytes.toBytes("1"),
				Bytes.toBytes("url"), Bytes.toBytes("http://c.example.com/")));
		try {
			// the table is locked while its snapshot is in use
			Job second = Job.getInstance(new Configuration(conf));
			// Names the same table under the hbase.mapreduce.inputtable key, so this set-up
			// contends for the same lock as the first job.
			second.getConfiguration().set("hbase.mapreduce.inputtable", name.getNameAsString());
			try {
				TableSnapshotMapReduceUtil.setupTableSnapshotMapperJob(second);
				// Thrown outside the IOException catch, so it fails the test instead of being
				// swallowed.
				throw new AssertionError("a second set-up of a locked table succeeded");
			} catch (IOException expected) {
			}
			// the lock is no ephemeral node: it holds after a set-up's process is gone, until clean-up
			assertEquals(0, HBaseTestCluster.get().getZooKeeperWatcher().getRecoverableZooKeeper()
					.exists(TableSnapshotMapReduceUtil.topFolder + "/" + name.getNameAsString(), false)
					.getEphemeralOwner());
			// false turns off progress printing; only success or failure is asserted.
			assertTrue(job.waitForCompletion(false));
		} finally {
			// Clean-up in finally releases the lock and snapshot even when an assertion above
			// fails.
			TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(job);
		}

		StringBuilder lines = new StringBuilder();
		for (File f : out.listFiles()) {
			if (f.getName().startsWith("part-")) {
				lines.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			}
		}
		// Lines can be spread over several part files in any order, so they are joined, split and
		// sorted; sorting puts a.example.com before b.example.com, matching the order of urls.
		String[] got = lines.toString().trim().split("\n");
		Arrays.sort(got);
		assertEquals(2, got.length);
		for (int i = 0; i < 2; i++) {
			String url = urls.get(i);
			assertEquals(url + "\t" + DocId256.bytesToDocid(DocId256.url2docId(url)).substring(0, 16), got[i]);
		}
		// released: the table can be set up again
		Job again = Job.getInstance(new Configuration(conf));
		again.getConfiguration().set("hbase.mapreduce.inputtable", name.getNameAsString());
		TableSnapshotMapReduceUtil.setupTableSnapshotMapperJob(again);
		// Cleans up again so the lock and copy do not outlive this test.
		TableSnapshotMapReduceUtil.cleanupTableSnapshotMapperJob(again);
	}
}
