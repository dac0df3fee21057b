/*
 * Adapts TableSnapshotRecordReaderImpl to Hadoop's RecordReader by forwarding each call to one
 * Impl created in the constructor. The caller supplies the configuration, region info, scan and
 * WAL through the setters and then calls init() to open the region. After that, nextKeyValue,
 * getCurrentKey and getCurrentValue iterate rows, and restart reopens the scan from a given row.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TableSnapshotRecordReader extends RecordReader<ImmutableBytesWritable, Result> {
  private TableSnapshotRecordReaderImpl recordReaderImpl;
  
  public TableSnapshotRecordReader() {
    recordReaderImpl = new TableSnapshotRecordReaderImpl();
  }
  
  /**
   * Reopens the region and continues scanning from firstRow; that row is included in the new scan.
   */
  public void restart(byte[] firstRow) throws IOException {
    recordReaderImpl.restart(firstRow);
  }

  /**
   * Opens the region and scanner from the scan's own start row; the setters must be called first.
   */
  public void init() throws IOException {
    recordReaderImpl.init();
  }

  public void setConf(Configuration conf) {
    recordReaderImpl.setConf(conf);
  }

  public void setHLog(WAL wal) {
    recordReaderImpl.setHLog(wal);
  }

  public void setHRegionInfo(HRegionInfo hri) {
    recordReaderImpl.setHRegionInfo(hri);
  }

  public void setScan(Scan scan) {
    recordReaderImpl.setScan(scan);
  }

  @Override
  public void close() {
    recordReaderImpl.close();
  }

  @Override
  public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
    return recordReaderImpl.getCurrentKey();
  }

  @Override
  public Result getCurrentValue() throws IOException, InterruptedException {
    return recordReaderImpl.getCurrentValue();
  }

  // Configuration happens through the setters and init() instead.
  @Override
  public void initialize(InputSplit inputsplit,
          TaskAttemptContext context)
          throws IOException, InterruptedException {
    
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    return recordReaderImpl.nextKeyValue();
  }

  @Override
  public float getProgress() {
    // Forwards to the Impl, whose progress is always 0.
    return recordReaderImpl.getProgress();
  }

}
