/*
 * Reads each whole file with a new ClusterInfoRecordReader, producing LongWritable keys and Text
 * values.
 */
package com.evrovan.io;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class ClusterInfoInputFormat extends FileInputFormat<LongWritable, Text> {

  public RecordReader<LongWritable, Text> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new ClusterInfoRecordReader();
  }
  
  @Override
  protected boolean isSplitable(JobContext context, Path file) {
    // Each file becomes one split, so a reader always starts at the file's first byte and never at
    // an arbitrary offset inside it.
    return false;
  }
}
