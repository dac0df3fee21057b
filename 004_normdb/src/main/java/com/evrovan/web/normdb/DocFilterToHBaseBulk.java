/*
 * Loads the output of DocFilterBySelection, a SequenceFile of row key and serialised bytes, into
 * normdb's SelectDoc family. Each record becomes one cell under a single fixed qualifier,
 * timestamped with the map task's start time. HFileOutputFormat2, set up from the table's regions,
 * writes sorted HFiles for a later bulk load. run reads no arguments, so input and output paths
 * come only from the configuration.
 */
package com.evrovan.web.normdb;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DocFilterToHBaseBulk extends Configured implements Tool {
  
  private static class DocFilterToHBaseBulkMap extends Mapper<ImmutableBytesWritable, BytesWritable, ImmutableBytesWritable, KeyValue> {
    /**
     * Every cell written by this task gets the time the task started, in milliseconds, so that
     * loaded cells stay live under SelectDoc's 30-day TTL.
     */
    long timestamp = System.currentTimeMillis();
    
    @Override
    protected void map(ImmutableBytesWritable key, BytesWritable value, Context context) throws IOException, InterruptedException {
      // copyBytes trims both arrays to their valid lengths. The row key is the incoming key, and a
      // later record with the same row overwrites the same cell's value at this timestamp.
      context.write(key, new KeyValue(key.copyBytes(), Meta.CF_NORMDB_SelectDoc, Meta.QF_NORMDB_SelectDoc_SelectDoc, timestamp, value.copyBytes()));
    }
  }
  
  @Override
  public int run(String[] args) throws Exception {
    Job job = Job.getInstance(getConf(), "DocFilterToHBaseBulk");
    job.setJarByClass(this.getClass());
    job.setInputFormatClass(SequenceFileInputFormat.class);
    job.setMapperClass(DocFilterToHBaseBulkMap.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(KeyValue.class);
    // The table handle supplies region start keys for the partitioner and the reducer count.
    HTable table = new HTable(getConf(), Meta.TN_NORMDB);
    
    HFileOutputFormat2.configureIncrementalLoad(job, table);
    
    // Returns 0 when the job succeeds and 1 when it fails.
    return job.waitForCompletion(true) ? 0 : 1;
  }
  
  public static void main(String[] args) throws Exception {
    Tool tool = new DocFilterToHBaseBulk();
    // The process exit status is run's return value.
    System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
  }
}
