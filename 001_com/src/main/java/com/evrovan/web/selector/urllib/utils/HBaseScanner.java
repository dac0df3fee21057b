/*
 * Scans every version of every row in the url_lib table, printing each Result and then a total
 * count. If a region with one fixed encoded name appears among the table's region locations, the
 * scan is narrowed to that region's start and end keys; otherwise the whole table is read. main
 * passes a fresh HBase configuration through ToolRunner, and run reads it with getConf.
 */
package com.evrovan.web.selector.urllib.utils;

import java.util.NavigableMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HBaseScanner extends Configured implements Tool {

	public int run(String[] args) throws Exception {
		HTable table = new HTable(getConf(), "url_lib");
		Scan scan = new Scan();
		// Block caching is off and 1000 rows are fetched per round trip, which suits one full
		// sequential pass.
		scan.setCacheBlocks(false);
		scan.setCaching(1000);
		scan.setMaxVersions();
		NavigableMap<HRegionInfo,ServerName> regionInfo = table.getRegionLocations();
		for (HRegionInfo info : regionInfo.keySet()) {
			if (info.getEncodedName().equals("414e12747b6fcc4f8a9cfae65521f84d")) {
				// The region's own boundaries become the scan range, so only that region's rows
				// are printed and counted.
				scan.setStartRow(info.getStartKey());
				scan.setStopRow(info.getEndKey());
			}
		}
		ResultScanner rs = table.getScanner(scan);
		Result result = null;
		long count = 0;
		while ((result = rs.next()) != null) {
			System.out.println(result);
			count++;
		}
		System.out.println("COUNT: "  + count);
		// The table is closed only after the scanner is exhausted.
		table.close();
		return 0;
	}

	public static void main(String[] args) throws Exception {
		HBaseScanner scanner = new HBaseScanner();
		ToolRunner.run(HBaseConfiguration.create(), scanner, args);
	}
}
