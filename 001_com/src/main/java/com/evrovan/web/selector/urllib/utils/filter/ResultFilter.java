package com.evrovan.web.selector.urllib.utils.filter;

import org.apache.hadoop.hbase.client.Result;

/**
 * A test on one URL library row, applied by UrlLibScanToUrlList's mapper before it parses the row:
 * true drops the row.
 */
public interface ResultFilter {
	/**
	 * Called once per row; false keeps the row for parsing.
	 */
	boolean filter(Result values);
}
