/*
 * Turns the regions of an HBase table into MapReduce input splits and reads each one from a
 * snapshot copy of the HBase root. getSplits looks up the table's region locations and builds one
 * TableSnapShotSplit per region that overlaps the shared scan, trimming the split to the scan's
 * rows and recording the server's host name. For each split, createRecordReader clones that scan
 * with the split's bounds, points a copied configuration at the snapshot root, and initialises a
 * TableSnapshotRecordReader. The scan field must be non-null before getSplits, so setScan or
 * getScan has to run first.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.StringUtils;

public abstract class TableSnapshotInputFormatScanBase extends
		InputFormat<ImmutableBytesWritable, Result> {
	final Log LOG = LogFactory.getLog(TableSnapshotInputFormatScanBase.class);

	public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";
	/**
	 * Shared scan settings; each reader receives a copy whose row bounds come from its own split.
	 */
	Scan scan = null;

	/**
	 * Set only through setTableRecordReader; when it is null, a new default reader is built on
	 * every createRecordReader call.
	 */
	private TableSnapshotRecordReader tableRecordReader = null;
	private WAL wal = null;

	public RecordReader<ImmutableBytesWritable, Result> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException {
		Configuration conf = context.getConfiguration();
		String tableName = conf.get(INPUT_TABLE);
		if (tableName == null) {
			throw new IOException(
					"Cannot create a record reader because of a"
							+ " previous error. Please look at the previous logs lines from"
							+ " the task's full log for more details.");
		}

		Path rootDir = FSUtils.getRootDir(conf);
		if (rootDir == null)
			throw new IOException("Please specify hbase.rootdir in conf file!");
		// Only splits made by getSplits work here; another split class fails this cast.
		TableSnapShotSplit tSplit = (TableSnapShotSplit) split;
		TableSnapshotRecordReader trr = this.tableRecordReader;
		// if no table record reader was provided use default
		if (trr == null) {
			trr = new TableSnapshotRecordReader();
		}

		Scan sc = new Scan(this.scan);
		sc.setStartRow(tSplit.getStartRow());
		sc.setStopRow(tSplit.getEndRow());
		trr.setScan(sc);

		// The reader opens the regions under the snapshot root (set on a copy of the
		// configuration); hbase.rootdir stays, for the files the snapshot's links point to.
		Configuration confCopy = HBaseConfiguration.create(conf);
		String snapshotName = getSnapshotName(rootDir);
		confCopy.set(SnapshotManager.SNAPSHOT_ROOTDIR, snapshotName);
		trr.setConf(confCopy);
		trr.setHLog(wal);

		trr.setHRegionInfo(tSplit.getRegionInfo());

		// Called after every setter, so initialisation sees the finished scan, configuration, WAL
		// and region.
		trr.init();

		return trr;
	}

	private static String getSnapshotName(Path rootDir) {
		// The root path derived by copyRoot from rootDir and "/snapshot_scan" becomes the reader's
		// SNAPSHOT_ROOTDIR value.
		return SnapshotManager.copyRoot(rootDir, "/snapshot_scan").toString();
	}

	public List<InputSplit> getSplits(JobContext context) throws IOException {
		Configuration conf = context.getConfiguration();
		String tableName = conf.get(INPUT_TABLE);

		HTable table = null;
		try {
			// Any exception here is logged and then turned into the generic "No table" error
			// below.
			table = new HTable(new Configuration(conf), tableName);
		} catch (Exception e) {
			LOG.error(StringUtils.stringifyException(e));
		}

		if (table == null)
			throw new IOException("No table was provided.");

		Map<HRegionInfo, ServerName> info = table.getRegionLocations();
		if (info.size() == 0)
			throw new IOException("Expecting at least one region.");

		// Empty arrays mean the scan is open at that end; likewise, an empty region end key
		// belongs to the final region.
		byte[] startRow = scan.getStartRow();
		byte[] stopRow = scan.getStopRow();
		int count = 0;

		List<InputSplit> splits = new ArrayList<InputSplit>(info.size());
		List<byte[]> startRows = new ArrayList<byte[]>(info.size());
		for (Map.Entry<HRegionInfo, ServerName> entry : info.entrySet()) {
			HRegionInfo hri = entry.getKey();
			byte[] regionStartRow = hri.getStartKey();
			byte[] regionEndRow = hri.getEndKey();
			if (!includeRegionInSplit(regionStartRow, regionEndRow)) {
				continue;
			}
			String regionLocation = entry.getValue().getHostname();

			// Keeps regions that end past the scan start and start before the scan stop. For a
			// scan from "c" to "p", region "a"-"e" yields "c"-"e", region "p"-"t" is dropped, and
			// a final region "n"-"" yields "n"-"p".
			if (startRow.length == 0 || regionEndRow.length == 0
					|| Bytes.compareTo(startRow, regionEndRow) < 0) {
				if (stopRow.length == 0
						|| Bytes.compareTo(stopRow, regionStartRow) > 0) {
					byte[] splitStart = startRow.length == 0
							|| Bytes.compareTo(regionStartRow, startRow) >= 0 ? regionStartRow
							: startRow;
					// Uses the region end unless it lies past the scan stop or is empty, in which
					// case the possibly empty scan stop is used.
					byte[] splitStop = (stopRow.length == 0 || Bytes.compareTo(
							regionEndRow, stopRow) <= 0)
							&& regionEndRow.length > 0 ? regionEndRow
							: stopRow;

					InputSplit split = new TableSnapShotSplit(table
							.getTableName(), hri, regionLocation, splitStart,
							splitStop);
					splits.add(split);
					if (LOG.isDebugEnabled())
						LOG.debug("getSplits: split -> " + (count++) + " -> "
								+ split);
				}
			}
		}
		return splits;
	}

	/**
	 * Override point for filtering regions by their start and end keys; by default, every region
	 * is considered.
	 */
	protected boolean includeRegionInSplit(final byte[] startKey,
			final byte[] endKey) {
		return true;
	}

	/**
	 * Creates an empty, unbounded scan on first use, so callers can adjust it before splits are
	 * computed.
	 */
	public Scan getScan() {
		if (this.scan == null)
			this.scan = new Scan();
		return scan;
	}

	public void setScan(Scan scan) {
		this.scan = scan;
	}

	protected void setTableRecordReader(TableSnapshotRecordReader tableRecordReader) {
		this.tableRecordReader = tableRecordReader;
	}

	/**
	 * Returns the part of the root path after its parent's text, e.g. "/hbase" for /data/hbase.
	 * Gives "" if both strings match, and null if hbase.rootdir is unset or the path does not
	 * begin with its parent.
	 */
	protected static String getRootDir(Configuration conf) throws IOException {
		Path p = FSUtils.getRootDir(conf);
		if (p == null)
			return null;

		Path pp = p.getParent();

		String pstr = p.toString();
		String ppstr = pp.toString();

		if (pstr.equals(ppstr))
			return "";

		if (pstr.startsWith(ppstr))
			return pstr.substring(ppstr.length());
		else
			return null;
	}

}
