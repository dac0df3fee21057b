/*
 * Command-line driver that snapshots one table and then reads it back through
 * TableSnapshotReorderInputFormat. It first registers an ephemeral ZooKeeper node named after the
 * table, holding the table's directory path, and then snapshots that directory with
 * SnapshotManager. If the snapshot fails, the node is deleted again. The driver then gets the
 * reordered splits and reads every record of each split in turn, printing the split's first
 * location and a progress line every 100000 rows.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

public class TestSnapshot {
  /**
   * Parent znode under which one child per snapshotted table is created.
   */
  public static final String topFolder = "/sogou-snap-scanner";
  private static final String ScannerName = "SnapshotScanner"; 
  public static void main(String[] args) throws IOException, InterruptedException {
    Configuration conf = HBaseConfiguration.create();
    conf.set("java.library.path", "/usr/lib/hadoop-0.20/lib/native/Linux-amd64-64/");
    conf.set(TableSnapshotReorderInputFormat.INPUT_TABLE, "url_lib_test");
    Scan scan = new Scan();
    scan.setCacheBlocks(true);
    // Storing a serialized Scan makes setConf take its SCAN branch, so this scan's block caching
    // setting is used instead of the default false.
    conf.set(TableSnapshotReorderInputFormat.SCAN, TableSnapshotMapReduceUtil.convertScanToString(scan));

    FileSystem fs = FileSystem.get(conf);
    String table = conf.get(TableSnapshotReorderInputFormat.INPUT_TABLE);
    // Sets the block cache fraction in the configuration before any record reader is created from
    // it.
    conf.set("hfile.block.cache.size", "0.01");
    System.out.println("rootdir:" + FSUtils.getRootDir(conf));
    System.out.println("table:" + table);
    // The table directory under the HBase root is both stored in the znode and passed to
    // SnapshotManager.
    String tableDir = FSUtils.getPath(new Path(FSUtils.getRootDir(conf), table));
    String fn = table;

    ZooKeeperWatcher wrapper = new ZooKeeperWatcher(conf, ScannerName, null);
      String node = ZKUtil.joinZNode(topFolder, fn);
      try {
        ZKUtil.createWithParents(wrapper, topFolder);
        // The node is ephemeral, so ZooKeeper removes it when this watcher's session ends. If a
        // node with this name already exists, create throws, and that error is wrapped as "Fail to
        // write ZNode".
        String realNode = wrapper.getRecoverableZooKeeper().create(node, Bytes.toBytes(tableDir),
            ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.EPHEMERAL);
        if (realNode == null) {
          throw new IOException("Failed to create ZNode " + node);
        }
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        IOException ioe = new IOException("Fail to write ZNode");
        ioe.initCause(e);
        throw ioe;
      }

      // The value -1 stays in place if snapshot throws, so the finally block below removes the
      // znode both on a false result and on an exception; after a successful snapshot the node is
      // kept.
      int sts = -1;
      try {
        sts = SnapshotManager.snapshot(conf, new Path(tableDir)) ? 0 : 1;
        if (sts != 0) {
          throw new IOException("Snapshot Failed");
        }
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        IOException ioe = new IOException("snashot failed");
        ioe.initCause(e);
        throw ioe;
      } finally {
        if (sts != 0) {
          String fn1 = table;
          ZooKeeperWatcher wrapper1 = new ZooKeeperWatcher(conf, ScannerName, null);
          String node1 = ZKUtil.joinZNode(topFolder, fn1);
          try {
            // The parent path is ensured before the recursive delete, using a second watcher with
            // its own session.
            ZKUtil.createWithParents(wrapper1, topFolder);
            ZKUtil.deleteNodeRecursively(wrapper1, node1);
          } catch (Exception e) {
            IOException ioe = new IOException("Fail to write ZNode");
            ioe.initCause(e);
            throw ioe;
          }
        }
      }
    
    List<InputSplit> inputSplits = null;
    TableSnapshotReorderInputFormat inputFormat = new TableSnapshotReorderInputFormat();
    // setConf must come before getSplits, because it supplies the scan whose start and stop rows
    // clip the splits.
    inputFormat.setConf(conf);

    JobContext jc = new JobContextImpl(conf, new JobID("snapshot", 10));
    inputSplits = inputFormat.getSplits(jc);
    for (InputSplit is: inputSplits) {
      // Each split gets a new format instance configured the same way, so the reader is built from
      // a freshly set scan.
      TableSnapshotReorderInputFormat newInputFormat = new TableSnapshotReorderInputFormat();
      newInputFormat.setConf(conf);
      RecordReader<ImmutableBytesWritable, Result> rr =
          newInputFormat.createRecordReader(is, new TaskAttemptContextImpl(conf, new TaskAttemptID()));
      System.err.println(is.getLocations()[0]);
      int progress = 0;
      long last_time = System.currentTimeMillis();
      while (rr.nextKeyValue()) {
        progress++;
        // Only every 100000th row is reported. diff is the time in milliseconds since the previous
        // report, or since this split started for the first one.
        if (progress % 100000 != 0) {
          continue;
        }
        long cur_time = System.currentTimeMillis();
        long diff = cur_time - last_time;
        System.err.println("PROGRESS: " + progress + " " + diff);
        last_time = cur_time;
      }
      rr.close();
    }
  }
}
