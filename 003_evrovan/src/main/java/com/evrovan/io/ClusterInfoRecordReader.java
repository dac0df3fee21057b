package com.evrovan.io;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads a whole file of length-prefixed records (see ClusterInfoReader) for ClusterInfoInputFormat:
 * the key is the record's byte offset in the (uncompressed) file, the value its data bytes. A file
 * whose name a compression codec claims is read through that codec. The file ends at the end of
 * the stream or at the first invalid length prefix.
 */
public class ClusterInfoRecordReader extends RecordReader<LongWritable, Text> {

  private ClusterInfoReader in;
  private long pos = 0;
  private long length = 0;
  private LongWritable key = null;
  private Text value = null;

  @Override
  public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
    // Reads from the start of the file; the split's start offset is not used.
    FileSplit split = (FileSplit) genericSplit;
    Configuration conf = context.getConfiguration();
    Path file = split.getPath();
    FileSystem fs = file.getFileSystem(conf);
    InputStream stream = fs.open(file);
    // The codec is picked by the file name's suffix.
    CompressionCodec codec = new CompressionCodecFactory(conf).getCodec(file);
    if (codec != null) {
      stream = codec.createInputStream(stream);
    }
    // For a compressed file this is the compressed size, while pos counts uncompressed bytes. That
    // is why getProgress caps its ratio at 1.
    length = split.getLength();
    in = new ClusterInfoReader(stream, conf);
  }

  @Override
  public boolean nextKeyValue() throws IOException {
    if (key == null) {
      key = new LongWritable();
    }
    if (value == null) {
      value = new Text();
    }
    // Set before the read, so the key is the offset where this record's prefix begins.
    key.set(pos);
    int size = in.readLine(value);
    // At the end, key and value become null, so the getters return null after the last record. A
    // later call would start with fresh objects.
    if (size <= 0) {
      key = null;
      value = null;
      return false;
    }
    // 4 prefix bytes plus the data bytes. After a 5-byte record at 0, the next key is 9.
    pos += 4 + size;
    return true;
  }

  @Override
  public LongWritable getCurrentKey() {
    return key;
  }

  @Override
  public Text getCurrentValue() {
    return value;
  }

  @Override
  public float getProgress() {
    // A zero-length split would divide by zero.
    return length == 0 ? 0.0f : Math.min(1.0f, pos / (float) length);
  }

  @Override
  public synchronized void close() throws IOException {
    if (in != null) {
      in.close();
    }
  }
}
