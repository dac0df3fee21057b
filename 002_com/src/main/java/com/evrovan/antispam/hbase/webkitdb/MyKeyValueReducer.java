/*
 * Sorts every KeyValue of one row key and writes them back in KeyValue.COMPARATOR order, the order
 * HFile writers require. All values of a row are buffered in memory first, so one row's cells must
 * fit in the heap.
 */
package com.evrovan.antispam.hbase.webkitdb;

import java.io.IOException;
import java.util.TreeSet;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

public class MyKeyValueReducer extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {

	@Override
	protected void reduce(
		ImmutableBytesWritable row,
		java.lang.Iterable<KeyValue> kvs,
		Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue>.Context context)
			throws java.io.IOException, InterruptedException {

		TreeSet<KeyValue> sorted = new TreeSet<KeyValue>(KeyValue.COMPARATOR);
		int count = 0;
		for (KeyValue kv : kvs) {
			try {
				++count;
				if (count % 100 == 0) {
					System.err.println("Wrote " + count);
				}

				// Cloned because Hadoop reuses the value object across iterations; cells that are
				// equal under the comparator collapse to one set entry.
				sorted.add(kv.clone());
			} catch (CloneNotSupportedException e) {
				throw new java.io.IOException(e);
			}
		}
		context.setStatus("Read " + sorted.getClass());
		int index = 0;
		for (KeyValue kv : sorted) {
			context.write(row, kv);
			if (++index % 100 == 0)
				context.setStatus("Wrote " + index);
		}
	}
}
