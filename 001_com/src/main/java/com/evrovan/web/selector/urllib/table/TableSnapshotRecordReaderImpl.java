/*
 * Reads rows by opening an HBase region directly from files under the directory named by
 * SnapshotManager.SNAPSHOT_ROOTDIR and scanning it with an InternalScanner. Callers set the
 * configuration, region info, scan and WAL, then call init(), which opens the region at the scan's
 * start row. nextKeyValue refills a local buffer with up to getCaching() rows at a time and hands
 * them out one per call, remembering the last row delivered. On an IOException it reopens the
 * region from that row once per refill.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.wal.WAL;
import org.apache.hadoop.hbase.util.FSTableDescriptors;
import org.apache.hadoop.util.StringUtils;

/**
 * Iterate over an HBase table data, return (ImmutableBytesWritable, Result)
 * pairs.
 */
public class TableSnapshotRecordReaderImpl {

  /**
   * Logs under HBase's TableRecordReader class name, not this class.
   */
  static final Log LOG = LogFactory.getLog(org.apache.hadoop.hbase.mapreduce.TableRecordReader.class);

  private Configuration conf = null;
  private InternalScanner scanner = null;
  private Scan scan = null;
  /**
   * Row key of the last row returned; restart begins here after a scanner error.
   */
  private byte[] lastRow = null;
  private ImmutableBytesWritable key = null;
  private Result value = null;

  private WAL wal = null;
  /**
   * Rows already read from the scanner but not yet returned; nextKeyValue refills it only when it
   * is empty.
   */
  private LinkedList<Result> results = null;
  private HRegionInfo hri = null;
  private HRegion region = null;

  public void restart(byte[] firstRow) throws IOException {
    // Copies the scan so the caller's scan keeps its original start row while the copy starts at
    // firstRow.
    Scan newScan = new Scan(scan);
    newScan.setStartRow(firstRow);
    // Any previously opened region and its WAL are closed before a new one is opened.
    if (region != null) {
      region.close();
      if (wal != null) {
        wal.close();
      }
    }
    FileSystem fs = FileSystem.get(conf);
    Path rootDir = new Path(conf.get(SnapshotManager.SNAPSHOT_ROOTDIR));
    // The table descriptor is read from the filesystem under the snapshot root, so a live cluster
    // is not needed to open the region.
    region = HRegion.openHRegion(conf, fs, rootDir, hri,
            FSTableDescriptors.getTableDescriptorFromFs(fs, rootDir, hri.getTable()), wal);
    this.scanner = region.getScanner(newScan);
    // Starts with an empty buffer, so rows buffered before a restart are discarded.
    results = new LinkedList<Result>();
  }

  public void init() throws IOException {
    restart(scan.getStartRow());
  }

  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public void setHLog(WAL wal) {
    this.wal = wal;
  }

  public void setHRegionInfo(HRegionInfo hri) {
    this.hri = hri;
  }

  public void setScan(Scan scan) {
    this.scan = scan;
  }

  public void close() {
    try {
      // The scanner exists only after init(); an IOException from closing is ignored.
      scanner.close();
      if (region != null) {
        region.close();
        if (wal != null) {
          wal.close();
        }
      }
    } catch (IOException ioe) {
    } finally {
      // Shuts down the block cache that CacheConfig returns for this configuration, if there is
      // one.
      CacheConfig cc = new CacheConfig(conf);
      BlockCache bc = cc.getBlockCache();
      if (bc != null) {
        System.err.println("WILL CALL BlockCache.shutdown()");
        bc.shutdown();
      }
    }

  }

  public ImmutableBytesWritable getCurrentKey() throws IOException,
          InterruptedException {
    return key;
  }

  public Result getCurrentValue() throws IOException, InterruptedException {
    return value;
  }

  public boolean nextKeyValue() throws IOException, InterruptedException {
    if (key == null) {
      key = new ImmutableBytesWritable();
    }
    if (results.size() == 0) {
      boolean hasError = false;
      // The scan's caching sets how many scanner.next calls one refill makes; for example, caching
      // 100 reads up to 100 rows, and a negative value reads one.
      int num = scan.getCaching();
      if (num < 0) {
        num = 1;
      }
      for (int i = 0; i < num; i++) {
        try {
          List<Cell> kvs = new LinkedList<Cell>();
          boolean hasNext = scanner.next(kvs);
          if (kvs.size() > 0) {
            results.add(Result.create(kvs));
          }
          // stop only when the scanner is exhausted and nothing is buffered
          if (!hasNext && results.size() == 0) {
            return false;
          }
        } catch (IOException e) {
          // try to handle an IOException by restarting the scanner;
          // if a second call fails, report no more rows
          if (hasError) {
            return false;
          }
          LOG.debug("recovered from " + StringUtils.stringifyException(e));
          if (lastRow == null) {
            LOG.warn("We are restarting the first next() invocation,"
                    + " if your mapper's restarted a few other times like this"
                    + " then you should consider killing this job and investigate"
                    + " why it's taking so long.");
            // Before the first row is returned there is no last row, so recovery restarts from the
            // scan's start row.
            lastRow = scan.getStartRow();
          }
          // Scan start rows are inclusive, so after a restart the row at lastRow is read again.
          restart(lastRow);
          hasError = true;
        }
      }
    }
    value = results.poll();

    key.set(value.getRow());
    // The last returned key is saved so a later error can restart the scan from this row.
    lastRow = key.get();
    return true;
  }

  public float getProgress() {
    // No progress is tracked; the value is always 0.
    return 0;
  }
}
