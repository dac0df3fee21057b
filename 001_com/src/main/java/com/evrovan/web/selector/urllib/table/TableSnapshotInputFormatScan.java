/*
 * Builds the shared scan for the snapshot input format from the job configuration once it is
 * handed over through Configurable. A serialized scan stored under SCAN takes precedence;
 * otherwise a new scan is assembled from the separate column, time, version and caching keys. The
 * result is stored through setScan, where getSplits and createRecordReader pick it up.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.StringUtils;

public class TableSnapshotInputFormatScan extends TableSnapshotInputFormatBase
		implements Configurable {
	private final Log LOG = LogFactory.getLog(TableSnapshotInputFormatScan.class);

	public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";
	public static final String SCAN = "hbase.mapreduce.scan";
	public static final String SCAN_COLUMN_FAMILY = "hbase.mapreduce.scan.column.family";
	public static final String SCAN_COLUMNS = "hbase.mapreduce.scan.columns";
	public static final String SCAN_TIMESTAMP = "hbase.mapreduce.scan.timestamp";
	public static final String SCAN_TIMERANGE_START = "hbase.mapreduce.scan.timerange.start";
	public static final String SCAN_TIMERANGE_END = "hbase.mapreduce.scan.timerange.end";
	public static final String SCAN_MAXVERSIONS = "hbase.mapreduce.scan.maxversions";
	public static final String SCAN_CACHEBLOCKS = "hbase.mapreduce.scan.cacheblocks";
	public static final String SCAN_CACHEDROWS = "hbase.mapreduce.scan.cachedrows";

	private Configuration conf = null;

	public Configuration getConf() {
		return conf;
	}

	public void setConf(Configuration configuration) {
		this.conf = configuration;
		Scan scan = null;
		// When SCAN is present, every other scan key is ignored, and a failed conversion is only
		// logged.
		if (conf.get(SCAN) != null) {
			try {
				scan = TableSnapshotMapReduceUtil.convertStringToScan(conf.get(SCAN));
			} catch (IOException e) {
				LOG.error("An error occurred.", e);
			}
		} else {
			try {
				scan = new Scan();
				// Columns arrive as one space-separated value, and each entry is passed as bytes
				// to TableInputFormat.addColumns.
				if (conf.get(SCAN_COLUMNS) != null) {
					org.apache.hadoop.hbase.mapreduce.TableInputFormat.addColumns(scan, Bytes.toByteArrays(conf.get(SCAN_COLUMNS).split(" ")));
				}
				if (conf.get(SCAN_COLUMN_FAMILY) != null) {
					scan.addFamily(Bytes.toBytes(conf.get(SCAN_COLUMN_FAMILY)));
				}
				if (conf.get(SCAN_TIMESTAMP) != null) {
					scan.setTimeStamp(Long.parseLong(conf.get(SCAN_TIMESTAMP)));
				}
				// A time range is applied only when both ends are present; a start or end given
				// alone is ignored.
				if (conf.get(SCAN_TIMERANGE_START) != null
						&& conf.get(SCAN_TIMERANGE_END) != null) {
					scan.setTimeRange(Long.parseLong(conf
							.get(SCAN_TIMERANGE_START)), Long.parseLong(conf
							.get(SCAN_TIMERANGE_END)));
				}
				if (conf.get(SCAN_MAXVERSIONS) != null) {
					scan.setMaxVersions(Integer.parseInt(conf
							.get(SCAN_MAXVERSIONS)));
				}
				if (conf.get(SCAN_CACHEDROWS) != null) {
					scan.setCaching(Integer.parseInt(conf.get(SCAN_CACHEDROWS)));
				}

				// Block caching stays off unless this key is set to true.
				scan.setCacheBlocks(conf.getBoolean(SCAN_CACHEBLOCKS, false));
			} catch (Exception e) {
				// A malformed number stops the remaining settings, but the scan keeps whatever was
				// applied before it and is still stored below.
				LOG.error(StringUtils.stringifyException(e));
			}
		}

		setScan(scan);
	}

}
