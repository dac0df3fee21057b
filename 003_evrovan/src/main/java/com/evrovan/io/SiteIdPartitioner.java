/*
 * Chooses a partition by site id: a key starting with "http" is parsed as a URL, and any other key
 * contributes its first 33 characters.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class SiteIdPartitioner extends Partitioner<Text, Object> {
  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      DocId docId = null;
      String url = key.toString();
      if (url.startsWith("http")) {
        docId = new DocId(url);
      } else {
        docId = new DocId();
        // A non-URL key shorter than 33 characters throws here and goes to partition 0.
        docId.setSiteId(url.substring(0, 33));
      }

      return docId.getCircleNumberBySiteId(numPartitions);
    } catch (Exception e) {
      return 0;
    }
  }
}
