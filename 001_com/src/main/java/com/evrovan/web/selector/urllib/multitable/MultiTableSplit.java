/*
 * Moves one input split through Hadoop's serialization. write emits the table name, the scan as
 * configuration text, the start row, the end row and the location, each as a length-prefixed byte
 * array. readFields reads them back in that same order, so the two methods must change together.
 * The no-argument constructor gives an empty instance for readFields to fill.
 */
package com.evrovan.web.selector.urllib.multitable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of one of the tables of a MultiTableInputFormat: the table, its scan, the row range
 * [startRow, endRow) within one region and the host serving that region.
 */
public class MultiTableSplit extends InputSplit implements Writable {
	private byte[] tableName;
	private Scan scan;
	private byte[] startRow;
	private byte[] endRow;
	private String regionLocation;

	public MultiTableSplit() {
		this(new byte[0], new Scan(), new byte[0], new byte[0], "");
	}

	public MultiTableSplit(byte[] tableName, Scan scan, byte[] startRow, byte[] endRow, String location) {
		this.tableName = tableName;
		this.scan = scan;
		this.startRow = startRow;
		this.endRow = endRow;
		this.regionLocation = location;
	}

	public byte[] getTableName() {
		return tableName;
	}

	/** A copy of the table's scan, for the split's record reader to narrow. */
	public Scan getScan() throws IOException {
		return new Scan(scan);
	}

	public byte[] getStartRow() {
		return startRow;
	}

	public byte[] getEndRow() {
		return endRow;
	}

	@Override
	public String[] getLocations() {
		// The single host serving the region is the locality hint; for a split from the
		// no-argument constructor it is an empty string.
		return new String[] { regionLocation };
	}

	@Override
	public long getLength() {
		// Every split reports length 0, whatever its row range.
		return 0;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, tableName);
		// The scan is stored through its configuration-text form as UTF-8 bytes and rebuilt from
		// that text in readFields.
		Bytes.writeByteArray(out, Bytes.toBytes(MultiTableMapReduceUtil.convertScanToString(scan)));
		Bytes.writeByteArray(out, startRow);
		Bytes.writeByteArray(out, endRow);
		Bytes.writeByteArray(out, Bytes.toBytes(regionLocation));
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		tableName = Bytes.readByteArray(in);
		scan = MultiTableMapReduceUtil.convertStringToScan(Bytes.toString(Bytes.readByteArray(in)));
		startRow = Bytes.readByteArray(in);
		endRow = Bytes.readByteArray(in);
		regionLocation = Bytes.toString(Bytes.readByteArray(in));
	}

	@Override
	public String toString() {
		// Prints table:location:start,end, with row keys escaped by toStringBinary so
		// non-printable bytes stay readable.
		return Bytes.toString(tableName) + ":" + regionLocation + ":" + Bytes.toStringBinary(startRow) + ","
				+ Bytes.toStringBinary(endRow);
	}
}
