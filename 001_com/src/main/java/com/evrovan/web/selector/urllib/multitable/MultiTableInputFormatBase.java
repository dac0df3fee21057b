package com.evrovan.web.selector.urllib.multitable;

import com.evrovan.web.selector.urllib.table.TableRecordReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public abstract class MultiTableInputFormatBase extends
		InputFormat<ImmutableBytesWritable, Result> {
	final Log LOG = LogFactory.getLog(MultiTableInputFormatBase.class);

	private MultiTableInputCollection tables;
	private TableRecordReader tableRecordReader = null;

	@Override
	public RecordReader<ImmutableBytesWritable, Result> createRecordReader(
			InputSplit split, TaskAttemptContext context) throws IOException,
			InterruptedException {
		MultiTableSplit tSplit = (MultiTableSplit) split;
		if (tSplit.getTableName() == null) {
			throw new IOException(
					"Cannot create a record reader because of a"
							+ " previous error. Please look at the previous logs lines from"
							+ " the task's full log for more details.");
		}
		HTable table = new HTable(context.getConfiguration(), tSplit.getTableName());

		// A reader set by a subclass is reused as is; otherwise a fresh default reader is created
		// for each split.
		TableRecordReader trr = this.tableRecordReader;
		// if no table record reader was provided use default
		if (trr == null) {
			trr = new TableRecordReader();
		}
		Scan sc = tSplit.getScan();
		// The split's bounds replace those of the shared scan so each reader only covers its own
		// region range.
		sc.setStartRow(tSplit.getStartRow());
		sc.setStopRow(tSplit.getEndRow());
		trr.setScan(sc);
		trr.setHTable(table);
		trr.init();
		return trr;
	}

	/**
	 * Calculates the splits that will serve as input for the map tasks. One
	 * split is created for each region of each table that overlaps the
	 * table's scan range.
	 *
	 * @param context
	 *            The current job context.
	 * @return The list of input splits.
	 * @throws IOException
	 *             When creating the list of splits fails.
	 * @see org.apache.hadoop.mapreduce.InputFormat#getSplits(org.apache.hadoop.mapreduce.JobContext)
	 */
	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException {
		// Get the list of tables to process
		if (tables.isEmpty()) {
			throw new IOException("No tables were provided.");
		}
		List<InputSplit> splits = new ArrayList<InputSplit>();
		// For each table/scan
		for (MultiTableInputCollection.TableInputConf tic : tables) {
			HTable table = new HTable(context.getConfiguration(), tic.getTableName());

			Pair<byte[][], byte[][]> keys = table.getStartEndKeys();

			// A table with no region start keys cannot be split, so the whole job fails rather
			// than silently reading nothing.
			if (keys == null || keys.getFirst() == null || keys.getFirst().length == 0) {
				throw new IOException("Expecting at least one region.");
			}

			// Splits are nothing but a book keeping ArrayList that holds the
			// start and end rows for a region
			int count = 0;
			for (int i = 0; i < keys.getFirst().length; i++) {
				if (!includeRegionInSplit(keys.getFirst()[i], keys.getSecond()[i])) {
					continue;
				}

				String regionLocation = table.getRegionLocation(keys.getFirst()[i], false).
						getHostname();
				byte[] startRow = tic.getScan().getStartRow();
				byte[] stopRow = tic.getScan().getStopRow();

				// determine if the given start an stop key fall into the region
				if ((startRow.length == 0 || keys.getSecond()[i].length == 0 || 
						Bytes.compareTo(startRow, keys.getSecond()[i]) < 0) 
						&& (stopRow.length == 0 || 
						Bytes.compareTo(stopRow, keys.getFirst()[i]) > 0)) {
					// The split starts at the later of the region start and the scan start, so
					// rows before the scan range are never read.
					byte[] splitStart = startRow.length == 0 || 
							Bytes.compareTo(keys.getFirst()[i], startRow) >= 0 ? keys.getFirst()[i] : startRow;
							// The split stops at the earlier of the region end and the scan stop;
							// the last region has an empty end key, so the scan stop is used
							// there.
							byte[] splitStop = (stopRow.length == 0 || 
									Bytes.compareTo(keys.getSecond()[i], stopRow) <= 0) 
									&& keys.getSecond()[i].length > 0 ? keys.getSecond()[i] : stopRow;

									// All splits of one table share the same Scan object; the
									// record reader later overwrites its start and stop rows with
									// the split bounds.
									InputSplit split = new MultiTableSplit(table.getTableName(), tic.getScan(),
											splitStart, splitStop, regionLocation);
									splits.add(split);
									if (LOG.isDebugEnabled())
										LOG.debug("getSplits: split -> " + (count++) + " -> " + split);
				}
			}
			table.close();
		}

		return splits;
	}


	/**
	 * Test if the given region is to be included in the InputSplit while
	 * splitting the regions of a table.
	 *
	 * This optimization is effective when there is a specific reasoning to
	 * exclude an entire region from the M-R job, (and hence, not contributing
	 * to the InputSplit), given the start and end keys of the same. <br>
	 * Useful when we need to remember the last-processed top record and revisit
	 * the [last, current) interval for M-R processing, continuously. In
	 * addition to reducing InputSplits, reduces the load on the region server
	 * as well, due to the ordering of the keys. <br>
	 * <br>
	 * Note: It is possible that <code>endKey.length() == 0 </code> , for the
	 * last (recent) region. <br>
	 * Override this method, if you want to bulk exclude regions altogether from
	 * M-R. By default, no region is excluded( i.e. all regions are included).
	 *
	 *
	 * @param startKey
	 *            Start key of the region
	 * @param endKey
	 *            End key of the region
	 * @return true, if this region needs to be included as part of the input
	 *         (default).
	 *
	 */
	protected boolean includeRegionInSplit(final byte[] startKey,
			final byte[] endKey) {
		return true;
	}

	protected MultiTableInputCollection getInputTables() {
		return tables;
	}

	protected void setInputTables(MultiTableInputCollection tables) {
		this.tables = tables;
	}

	/**
	 * Allows subclasses to set the {@link TableRecordReader}.
	 *
	 * @param tableRecordReader
	 *            A different {@link TableRecordReader} implementation.
	 */
	protected void setTableRecordReader(TableRecordReader tableRecordReader) {
		this.tableRecordReader = tableRecordReader;
	}
}
