/*
 * Spreads keys over all numPartitions by DocId's circle number. A key starting with "http" is
 * parsed as a URL, and any other key is set directly as the doc id. An exception gives partition
 * 0.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class DocIdPartitioner extends Partitioner<Text, Object> {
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

      return docId.getCircleNumberByDocId(numPartitions);
    } catch (Exception e) {
      return 0;
    }
  }
}
