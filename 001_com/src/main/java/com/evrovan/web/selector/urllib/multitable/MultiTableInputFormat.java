/*
 * Reads the list of HBase tables and their scans from the job configuration and hands them to the
 * base input format, which builds splits and record readers from them.
 */
package com.evrovan.web.selector.urllib.multitable;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

/**
 * Convert HBase tabular data from multiple scanners into a format that is consumable by Map/Reduce.
 *
 */
public class MultiTableInputFormat extends MultiTableInputFormatBase
		implements Configurable {

	/** Job parameter that specifies the input conf. */
    public static final String INPUT_TABLES = "hbase.mapreduce.inputtables";
	private Configuration conf = null;

	@Override
	public Configuration getConf() {
		return conf;
	}

	@Override
	public void setConf(Configuration configuration) {
		// The value is read as alternating pairs of table name and serialized scan, e.g.
		// "t1,s1,t2,s2" gives two entries; an odd count throws.
		this.conf = configuration;
		String[] inputTables = conf.getStrings(INPUT_TABLES);
		if (inputTables.length % 2 != 0) {
			throw new IllegalArgumentException("table and scan don't match:" + inputTables.length);
		}
		MultiTableInputCollection tc = new MultiTableInputCollection();
		for (int i = 0; i < inputTables.length; ) {
			try {
				tc.add(inputTables[i], MultiTableMapReduceUtil.convertStringToScan(inputTables[i + 1]));
				i += 2;
			} catch (IOException e) {
				throw new RuntimeException("Failed to convert Scan to string", e);
			}
		}
		
		// Replaces any collection set earlier, so the configured tables are the only input.
		super.setInputTables(tc);
	}

}
