package com.evrovan.web.selector.urllib.table;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos.SnapshotDescription;
import org.apache.hadoop.hbase.snapshot.RestoreSnapshotHelper;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.hbase.util.FSUtils;

/**
 * The table snapshots the snapshot scanners read. A snapshot of table T is HBase's snapshot
 * "T-snapshot" (or "T-snapshot_scan"), laid out as an HBase root folder whose regions link to the
 * snapshot's files, in the folder named like the HBase root with "/snapshot" (or
 * "/snapshot_scan") put in front of its path; the record readers open its regions from there.
 * Taking a snapshot again replaces the earlier one.
 */
public class SnapshotManager {
	/** Configuration key of the snapshot root a record reader opens its region under. */
	public static final String SNAPSHOT_ROOTDIR = "evrovan.snapshot.rootdir";
	static final String SNAPSHOT = "/snapshot";
	static final String SNAPSHOT_SCAN = "/snapshot_scan";

	/** The folder that holds the snapshot copy of a root folder. */
	public static Path copyRoot(Path rootDir, String folder) {
		URI u = rootDir.toUri();
		return new Path(u.getScheme(), u.getAuthority(), folder + u.getPath());
	}

	/** The snapshot copy of the table folder "root/table" (a path without scheme). */
	public static String getSnapshotName(String tableDir) {
		return copyTableDir(tableDir, SNAPSHOT);
	}

	public static String getSnapshotScanName(String tableDir) {
		return copyTableDir(tableDir, SNAPSHOT_SCAN);
	}

	private static String copyTableDir(String tableDir, String folder) {
		Path p = new Path(tableDir);
		// "/hbase/urls" gives "/snapshot/hbase/data/default/urls"; a name without a namespace
		// falls in the default one.
		return FSUtils.getTableDir(new Path(folder + p.getParent().toUri().getPath()), TableName.valueOf(p.getName()))
				.toString();
	}

	/** Snapshots the table of the folder "root/table" for TableSnapshotInputFormatBase. */
	public static boolean snapshot(Configuration conf, Path tableDir) throws IOException {
		return snapshot(conf, tableDir, SNAPSHOT);
	}

	/** Snapshots the table of the folder "root/table" for TableSnapshotInputFormatScanBase. */
	public static boolean snapshotScan(Configuration conf, Path tableDir) throws IOException {
		return snapshot(conf, tableDir, SNAPSHOT_SCAN);
	}

	private static boolean snapshot(Configuration conf, Path tableDir, String folder) throws IOException {
		TableName table = TableName.valueOf(tableDir.getName());
		// ':' from a namespaced name can't stand in a snapshot name, so "ns:urls" becomes
		// "ns_urls-snapshot".
		String name = table.getNameAsString().replace(':', '_') + "-" + folder.substring(1);
		Path rootDir = FSUtils.getRootDir(conf);
		FileSystem fs = rootDir.getFileSystem(conf);
		Path copyRoot = copyRoot(rootDir, folder);
		Connection connection = ConnectionFactory.createConnection(conf);
		try {
			Admin admin = connection.getAdmin();
			// Snapshot names must be unique, so an earlier snapshot of this name is deleted first.
			for (SnapshotDescription old : admin.listSnapshots(name)) {
				admin.deleteSnapshot(old.getName());
			}
			admin.snapshot(name, table);
			HTableDescriptor htd = admin.getTableDescriptor(table);
			admin.close();
			Path copyTableDir = FSUtils.getTableDir(copyRoot, table);
			// The old copy is removed so that no links from the earlier snapshot stay among the
			// new regions.
			fs.delete(copyTableDir, true);
			RestoreSnapshotHelper.copySnapshotForScanner(conf, fs, rootDir, copyRoot, name);
			// The copy gets the table's descriptor, taken while the admin was open, so its regions
			// can be opened from copyRoot.
			new FSTableDescriptors(conf, fs, copyRoot).createTableDescriptorForTableDirectory(copyTableDir, htd, true);
		} finally {
			connection.close();
		}
		// Returns only true; failures come as IOException.
		return true;
	}
}
