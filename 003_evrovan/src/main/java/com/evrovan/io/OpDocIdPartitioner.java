/*
 * Works like DocIdPartitioner, but the circle is computed over numPartitions-1 and then
 * incremented, so with 10 partitions DocId sees 9.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class OpDocIdPartitioner extends Partitioner<Text, Object>   {
  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      DocId docId = null;
      String url = key.toString();
      if (url.startsWith("http")) {
        docId = new DocId(url);
      } else {
        docId = new DocId();
        docId.setDocId(url);
      }

      return docId.getCircleNumberByDocId(numPartitions - 1) + 1;
    } catch (Exception e) {
      // A key whose parsing or circle computation throws lands in partition 0.
      return 0;
    }
  }
}
