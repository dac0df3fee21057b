/*
 * Routes each key, given to DocId through setReverseUrId, to a circle computed over
 * numPartitions-1 and shifted up by one; any exception sends the key to partition 0.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class BinaryReleasePartitioner extends Partitioner<Text, Object> {
  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      // partition 0 is kept free; other keys go to 1..numPartitions-1
      DocId docId = new DocId();
      docId.setReverseUrId(key.toString());
      return docId.getCircleNumberByDocId(numPartitions-1) + 1; 
      
    } catch (Exception e) {
      return 0;
    }
  }
}
