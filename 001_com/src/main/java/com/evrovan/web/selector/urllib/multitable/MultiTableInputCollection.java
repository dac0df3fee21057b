/*
 * Keeps table-and-scan pairs as an ordered list. The two-argument add wraps each pair in an
 * immutable TableInputConf. That holder keeps the given Scan object itself, not a copy.
 */
package com.evrovan.web.selector.urllib.multitable;

import java.util.ArrayList;

import org.apache.hadoop.hbase.client.Scan;

/**
 * The tables a MultiTableInputFormat reads, each with its own scan, in the order added.
 */
public class MultiTableInputCollection extends ArrayList<MultiTableInputCollection.TableInputConf> {

	private static final long serialVersionUID = 1L;

	public void add(String tableName, Scan scan) {
		add(new TableInputConf(tableName, scan));
	}

	public static class TableInputConf {
		private final String tableName;
		private final Scan scan;

		public TableInputConf(String tableName, Scan scan) {
			this.tableName = tableName;
			this.scan = scan;
		}

		public String getTableName() {
			return tableName;
		}

		public Scan getScan() {
			return scan;
		}
	}
}
