package org.solrarix.hadoop.hbase.mapred;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.mapred.JobConf;

/**
 * Convert HBase tabular data from all cell content into a format that is
 * consumable to Map/Reduce.
 * 
 * @see TextTableInputFormat
 */
public class SingleColumnTableInputFormat extends TextTableInputFormat {

	/** separator of values (between cell) */
	public static final String VALUE_SEPARATOR_KEY = "map.input.value.separator";
	public static final String DEFAULT_VALUE_SEPARATOR = " ";

	private String valueSeparator;

	/**
	 * @see org.apache.hadoop.mapred.JobConfigurable#configure(org.apache.hadoop.mapred.JobConf)
	 */
	@Override
	public void configure(JobConf job) {

		super.configure(job);

		// JobConf.get returns null for an unset key, so the separator then defaults to a single
		// space.
		valueSeparator = job.get(VALUE_SEPARATOR_KEY);
		if (valueSeparator == null)
			valueSeparator = DEFAULT_VALUE_SEPARATOR;

	}

	/**
	 * get value separator
	 * 
	 * @return {@link #valueSeparator}
	 */
	public String getValueSeparator() {
		return valueSeparator;
	}

	/**
	 * Format result values
	 * 
	 * @see org.solrarix.hadoop.hbase.mapred.TextTableInputFormat#formatRowResult(org.apache.hadoop.hbase.client.Result)
	 */
	@Override
	public String formatRowResult(Result row) {

		StringBuilder values = new StringBuilder("");
		// Appends each cell's value bytes, found by offset and length in the KeyValue's shared
		// buffer, in the order row.raw() gives. Row keys, families and qualifiers are not
		// included.
		boolean first = true;
		for (KeyValue kv : row.raw()) {
			if (!first)
				values.append(valueSeparator);
			first = false;
			values.append(encodeValue(kv.getBuffer(), kv.getValueOffset(), kv
					.getValueLength()));
		}

		return values.toString();
	}
}
