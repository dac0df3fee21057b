/*
 * Carries one region of a snapshot-read table as a Hadoop split. write sends the table name, the
 * region info's serialized bytes, the location, the start row and the end row as length-prefixed
 * arrays, and readFields reads them in that order. Splits sort by start row alone, equality
 * compares table, start row and end row, and the hash uses only the start row, so equal splits
 * hash alike.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * A split of a table read from its snapshot: one region (whose files the record reader opens),
 * the host that serves it, and the row range [startRow, endRow) of the scan within it.
 */
public class TableSnapShotSplit extends InputSplit implements Writable, Comparable<TableSnapShotSplit> {
	private byte[] tableName;
	private HRegionInfo regionInfo;
	private String regionLocation;
	private byte[] startRow;
	private byte[] endRow;

	public TableSnapShotSplit() {
		// regionInfo stays null here until readFields fills it; write calls
		// regionInfo.toByteArray() and needs it set.
		this(new byte[0], null, "", new byte[0], new byte[0]);
	}

	public TableSnapShotSplit(byte[] tableName, HRegionInfo regionInfo, String location, byte[] startRow,
			byte[] endRow) {
		this.tableName = tableName;
		this.regionInfo = regionInfo;
		this.regionLocation = location;
		this.startRow = startRow;
		this.endRow = endRow;
	}

	public byte[] getTableName() {
		return tableName;
	}

	public HRegionInfo getRegionInfo() {
		return regionInfo;
	}

	public String getRegionLocation() {
		return regionLocation;
	}

	public byte[] getStartRow() {
		return startRow;
	}

	public byte[] getEndRow() {
		return endRow;
	}

	@Override
	public String[] getLocations() {
		return new String[] { regionLocation };
	}

	@Override
	public long getLength() {
		return 0;
	}

	@Override
	public void write(DataOutput out) throws IOException {
		Bytes.writeByteArray(out, tableName);
		Bytes.writeByteArray(out, regionInfo.toByteArray());
		Bytes.writeByteArray(out, Bytes.toBytes(regionLocation));
		Bytes.writeByteArray(out, startRow);
		Bytes.writeByteArray(out, endRow);
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		tableName = Bytes.readByteArray(in);
		// parseFromOrNull returns null for bytes it cannot parse rather than throwing, so
		// regionInfo may be null after this.
		regionInfo = HRegionInfo.parseFromOrNull(Bytes.readByteArray(in));
		regionLocation = Bytes.toString(Bytes.readByteArray(in));
		startRow = Bytes.readByteArray(in);
		endRow = Bytes.readByteArray(in);
	}

	@Override
	public int compareTo(TableSnapShotSplit o) {
		// Orders by start row only, comparing bytes as unsigned values; the table name and end row
		// play no part.
		return Bytes.compareTo(startRow, o.startRow);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TableSnapShotSplit && Arrays.equals(tableName, ((TableSnapShotSplit) o).tableName)
				&& Arrays.equals(startRow, ((TableSnapShotSplit) o).startRow)
				&& Arrays.equals(endRow, ((TableSnapShotSplit) o).endRow);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(startRow);
	}

	@Override
	public String toString() {
		return regionLocation + ":" + Bytes.toStringBinary(startRow) + "," + Bytes.toStringBinary(endRow);
	}
}
