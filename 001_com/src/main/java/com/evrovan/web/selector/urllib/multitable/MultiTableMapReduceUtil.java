package com.evrovan.web.selector.urllib.multitable;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;

/**
 * Scans as configuration text, for MultiTableInputFormat.INPUT_TABLES (table names and scans in
 * pairs).
 */
public class MultiTableMapReduceUtil {

	/**
	 * Delegates to HBase's Base64 text form of the scan; convertStringToScan reads that text back.
	 */
	public static String convertScanToString(Scan scan) throws IOException {
		return TableMapReduceUtil.convertScanToString(scan);
	}

	public static Scan convertStringToScan(String base64) throws IOException {
		return TableMapReduceUtil.convertStringToScan(base64);
	}
}
