/*
 * Passes the whole key to DocId as a url id and takes its doc-id circle over all numPartitions,
 * and any exception yields partition 0.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class UrlIdPartitioner extends Partitioner<Text, Object> {
  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      DocId docId = null;
      
      docId = new DocId();
      docId.setUrlId(key.toString());

      return docId.getCircleNumberByDocId(numPartitions);
    } catch (Exception e) {
      return 0;
    }
  }
}
