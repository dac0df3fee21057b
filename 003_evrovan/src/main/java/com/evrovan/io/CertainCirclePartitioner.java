/*
 * Sends each key to the partition number written before its first colon, so whoever builds the key
 * picks its reducer directly.
 */
package com.evrovan.io;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class CertainCirclePartitioner extends Partitioner<Text, Object> {

  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
    try {
      // key is "<circle>:..." and names its partition directly
      String strKey = key.toString();
      int pos = strKey.indexOf(":");
      // With no colon (-1) or an empty prefix (0), the key goes to partition 0.
      if(pos <= 0) {
        return 0;
      }
      int circle = Integer.parseInt(strKey.substring(0, pos));
      
      // With 8 partitions, "3:abc" goes to 3, while "12:abc" goes to 0.
      if (circle < numPartitions) {
        return circle;
      }
      else
        return 0;
      
    } catch (Exception e) {
      return 0;
    }
  }
}
