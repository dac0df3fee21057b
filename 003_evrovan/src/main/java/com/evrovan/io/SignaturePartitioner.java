/*
 * Treats the key's first 16 characters as the tail of a site id and partitions by DocId's site-id
 * circle.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class SignaturePartitioner extends Partitioner<Text, Object> {
  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      
      String sig = key.toString().substring(0, 16);
      DocId docId = new DocId();
      // The fixed 17-character prefix yields a 33-character site id, and a key shorter than 16
      // characters throws and goes to partition 0.
      docId.setSiteId("0000000000000000-" + sig);
      return docId.getCircleNumberBySiteId(numPartitions);
      
    } catch (Exception e) {
      
      return 0;
    }
  }
  
  public static void main(String[] args){
    System.out.println(new SignaturePartitioner().getPartition(new Text("2e7c007fcdb9e873"), null, 8192));
  }
}
