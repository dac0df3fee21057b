package com.evrovan.web.selector.urllib.table;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;

/**
 * HBase's TableRecordReader with the init() of its older form: after setHTable and setScan, it
 * opens the scanner at the scan's start row.
 */
public class TableRecordReader extends org.apache.hadoop.hbase.mapreduce.TableRecordReader {
	/**
	 * Kept here because init needs the scan's start row.
	 */
	private Scan scan;

	@Override
	public void setScan(Scan scan) {
		this.scan = scan;
		super.setScan(scan);
	}

	/**
	 * setHTable and setScan must be called first; with no scan set, init throws
	 * NullPointerException.
	 */
	public void init() throws IOException {
		restart(scan.getStartRow());
	}
}
