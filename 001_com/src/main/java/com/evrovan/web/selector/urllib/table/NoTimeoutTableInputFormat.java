package com.evrovan.web.selector.urllib.table;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;

/**
 * TableInputFormat for mappers that spend long on a row: the client never gives up a scanner for
 * the time between two rows; a scanner the region server has dropped meanwhile is reopened after
 * the last row read by HBase's record reader.
 */
public class NoTimeoutTableInputFormat extends TableInputFormat {
	@Override
	public void setConf(Configuration configuration) {
		// Set before super.setConf, so the configuration it keeps already carries the timeout.
		// Integer.MAX_VALUE milliseconds is about 24.8 days.
		configuration.setInt(HConstants.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD, Integer.MAX_VALUE);
		super.setConf(configuration);
	}
}
