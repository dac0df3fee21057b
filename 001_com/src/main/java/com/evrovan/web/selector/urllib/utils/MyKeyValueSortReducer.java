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
public class MyKeyValueSortReducer
extends Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue> {
  protected void reduce(ImmutableBytesWritable row,
                        Iterable<KeyValue> kvs,
      Reducer<ImmutableBytesWritable, KeyValue, ImmutableBytesWritable, KeyValue>.Context context)
      throws IOException, InterruptedException
      {
        List<KeyValue> map = new ArrayList<KeyValue>();
        for (KeyValue kv: kvs) {
          // Each value is cloned because the framework reuses the iterated object; keeping the
          // reference alone would leave the list filled with one repeated cell.
          map.add(KeyValueUtil.copyToNewKeyValue(kv));
        }
        Collections.sort(map, KeyValue.COMPARATOR);
        context.setStatus("Read " + map.getClass());
        int index = 0;
        for (KeyValue kv: map) {
          try {
            // A failed write is logged and rethrown, so the job fails rather than
            // producing output with a dropped cell.
            context.write(row, kv);
          } catch (IOException e) {
            System.err.println("Key Dropped " + row.toString());
            throw e;
          }
          index++;
          // Ensure context is not updated too frequently.
          if (index > 0
              && (index % 100 == 0)) {
            // The status moves to "Wrote 100", "Wrote 200" and so on; rows with fewer than 100
            // cells never reach this update.
            context.setStatus("Wrote " + index);
          }
        }
      }
}
