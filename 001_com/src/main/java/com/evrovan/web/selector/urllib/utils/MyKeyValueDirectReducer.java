package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Emits sorted KeyValues.
 * Reads in all KeyValues from passed Iterator, sorts them, then emits
 * KeyValues in sorted order.  If lots of columns per row, it will use lots of
 * memory sorting.
 */
public class MyKeyValueDirectReducer
extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {
  
  protected void reduce(ImmutableBytesWritable row,
      Iterable<KeyValue> kvs,
      Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue>.Context context)
      throws IOException, InterruptedException
      {
    List<KeyValue> l = new ArrayList<KeyValue>();
    for (KeyValue kv: kvs) {
      // Hadoop reuses the value object across iterations, so each KeyValue is cloned before being
      // kept; without the copy every list entry could hold the last value's contents.
      l.add(KeyValueUtil.copyToNewKeyValue(kv));
    }
    // All cells of one row are held in memory here, and the sort by KeyValue.COMPARATOR puts them
    // into the order the output expects within the row.
    Collections.sort(l, KeyValue.COMPARATOR);
    for (KeyValue kv : l) {
      context.write(row, kv);
    }
      }
}
