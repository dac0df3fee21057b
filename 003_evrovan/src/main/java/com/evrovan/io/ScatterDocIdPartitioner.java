/*
 * Partitions by site id using DocId's scatter scheme, passing numPartitions and the
 * "scatter.level" setting, which defaults to 1.
 */
package com.evrovan.io;

import com.evrovan.web.selector.urllib.DocId;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Partitioner;

public class ScatterDocIdPartitioner extends Partitioner<Text, Object> implements Configurable {
  Configuration conf;

  @Override
  public int getPartition(Text key, Object val, int numPartitions) {
      // getConf is non-null only after setConf, which Hadoop calls when it builds a Configurable
      // partitioner by reflection, and with no catch any failure fails the task.
      int scatterLevel = getConf().getInt("scatter.level", 1);
  
      DocId docId = new DocId();
      docId.setScatterDocIdBySiteId(key.toString());
      return docId.getCircleNumberByScatterDocIdBySiteId(numPartitions, scatterLevel);
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    
    return conf;
  }
}
