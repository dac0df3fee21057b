/*
 * Prepares MapReduce jobs that read an HBase table from a filesystem snapshot instead of from the
 * live table. The table is guarded by a persistent ZooKeeper znode under topFolder.
 * initTableSnapshotMapperJob writes the table name and the serialized scan into the job
 * configuration, and setupTableSnapshotMapperJob reads them back to take the lock and then build
 * the snapshot. cleanupTableSnapshotMapperJob deletes the snapshot directory and releases the
 * lock, so setup and cleanup must be called as a pair around each job. main exposes the same two
 * steps as "setup" and "clear" commands through ToolRunner.
 */
package com.evrovan.web.selector.urllib.table;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.zookeeper.RecoverableZooKeeper;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;

/**
 * Sets up MapReduce jobs that read an HBase table from a filesystem snapshot, guarding each table
 * with a ZooKeeper lock under topFolder.
 */
public class TableSnapshotMapReduceUtil {
  /**
   * Parent znode: each table's lock is the child topFolder/<table>, so one table can be locked
   * only once at a time under this folder.
   */
  public final static String topFolder = "/sogou-snap-scanner";
  /**
   * Identifier handed to every ZooKeeperWatcher this class opens.
   */
  private static final String ScannerName = "SnapshotScanner";



  @SuppressWarnings("unchecked")
  public static void initTableSnapshotMapperJob(String table, Scan scan,
          Class<? extends TableMapper> mapper,
          Class<? extends WritableComparable> outputKeyClass,
          Class<?> outputValueClass, Job job)
          throws IOException {
    // Same as the full overload, with dependency jars always added to the job.
    initTableSnapshotMapperJob(table, scan, mapper, outputKeyClass,
            outputValueClass, job, true);
  }

  @SuppressWarnings("unchecked")
  public static void initTableSnapshotMapperJob(String table, Scan scan,
          Class<? extends TableMapper> mapper,
          Class<? extends WritableComparable> outputKeyClass,
          Class<?> outputValueClass, Job job,
          boolean addDependencyJars) throws IOException {
    Configuration conf = job.getConfiguration();
    // Both values go under HBase's standard MapReduce keys; setupTableSnapshotMapperJob reads the
    // table name back from the configuration, so these sets must come before the setup call.
    conf.set("hbase.mapreduce.inputtable", table);
    conf.set("hbase.mapreduce.scan", convertScanToString(scan));
    // Takes the lock and builds the snapshot before the input format and mapper are set; if this
    // throws, the job is left half configured.
    TableSnapshotMapReduceUtil.setupTableSnapshotMapperJob(job);
    job.setInputFormatClass(TableSnapshotReorderInputFormat.class);
    // A null output class leaves the job's existing map output setting unchanged; the same holds
    // for the key class below.
    if (outputValueClass != null)
      job.setMapOutputValueClass(outputValueClass);
    if (outputKeyClass != null)
      job.setMapOutputKeyClass(outputKeyClass);
    job.setMapperClass(mapper);
    if (addDependencyJars) {
      org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.addDependencyJars(job);
    }
  }

  /**
   * Creates a persistent znode named after the table, so the lock outlives the setup process and
   * holds until cleanup (or "clear") deletes it; if it already exists ZooKeeper rejects the
   * create, so a second concurrent setup for the same table fails with an IOException.
   */
  private static void distLock(Configuration conf, String table,
          String tableDir) throws IOException {
    String tableName = table;
    ZooKeeperWatcher zookeeper = new ZooKeeperWatcher(conf, ScannerName, null);
    String zParent = topFolder;
    String lockNode = ZKUtil.joinZNode(zParent, tableName);
    try {
      // Makes sure topFolder exists first, because ZooKeeper refuses to create a child whose
      // parent is missing.
      ZKUtil.createWithParents(zookeeper, zParent);
      // The lock node's data is the table's full directory path, stored as bytes.
      String root = zookeeper
              .getRecoverableZooKeeper()
              .create(lockNode, Bytes.toBytes(tableDir),
                      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      // A null path from create is turned into an IOException, so every failure to lock reaches
      // the caller as an IOException.
      if (root == null) {
        throw new IOException("Failed to create ZNode " + lockNode);
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      IOException ioe = new IOException("Fail to write ZNode");
      ioe.initCause(e);
      throw ioe;
    }

  }

  /**
   * Creates a persistent znode only when none exists at path, with the value's bytes as data or no
   * data when value is null; any exception from create is discarded.
   */
  private final static void writeZNode(RecoverableZooKeeper rzk, String path,
          String value) throws Exception {
    if (rzk.exists(path, false) == null) {
      byte[] data = null;
      if (value != null) {
        data = Bytes.toBytes(value);
      }
      try {
        rzk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
      } catch (Exception e) {
      }
    }
  }

  private static void distUnlock(Configuration conf, String table,
          String tableDir) throws IOException {
    String tableName = table;
    ZooKeeperWatcher zookeeper = new ZooKeeperWatcher(conf, ScannerName, null);
    String zParent = topFolder;
    String lockNode = ZKUtil.joinZNode(zParent, tableName);

    try {
      ZKUtil.createWithParents(zookeeper, zParent);
      // Removing the lock node and any children releases the lock for this table; the parent is
      // created first so the call has a valid parent.
      ZKUtil.deleteNodeRecursively(zookeeper, lockNode);
    } catch (Exception e) {
      IOException ioe = new IOException("Fail to write ZNode");
      ioe.initCause(e);
      throw ioe;
    }

  }

  /**
   * Serializes the scan as HBase's TableMapReduceUtil does (protobuf in Base64), so it can travel as a configuration
   * string; convertStringToScan reverses it.
   */
  static String convertScanToString(Scan scan) throws IOException {
    return org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.convertScanToString(scan);
  }

  static Scan convertStringToScan(String base64) throws IOException {
    return org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.convertStringToScan(base64);
  }

  /**
   * Reads the table name from the job configuration, deletes the directory whose name
   * SnapshotManager derives from the table's full path, and then releases the table's lock.
   */
  public static void cleanupTableSnapshotMapperJob(Job job) throws IOException {
    Configuration conf = job.getConfiguration();
    FileSystem fs = FileSystem.get(conf);
    String table = conf.get("hbase.mapreduce.inputtable");
    try {
      Path dummy = new Path(FSUtils.getRootDir(conf), table);
      String fullname = FSUtils.getPath(dummy);
      String path = SnapshotManager.getSnapshotName(fullname);
      Path outpath = new Path(path);
      org.apache.hadoop.hbase.util.FSUtils.deleteDirectory(fs, outpath);
    } catch (Exception e) {
      // A failed delete is only printed, so the lock is still released below.
      e.printStackTrace();
    }
    Path dummy = new Path(FSUtils.getRootDir(conf), table);
    String fullname = FSUtils.getPath(dummy);
    // Runs whether or not the snapshot directory was removed.
    distUnlock(conf, table, fullname);
  }

  /**
   * Locks the table, then asks SnapshotManager to snapshot the table directory; any failure
   * releases the lock again and surfaces as an IOException.
   */
  public static void setupTableSnapshotMapperJob(Job job) throws IOException {
    Configuration conf = job.getConfiguration();
    FileSystem fs = FileSystem.get(conf);
    String table = conf.get("hbase.mapreduce.inputtable");
    // Sets the HBase block cache to one percent of the heap for this job's configuration.
    conf.set("hfile.block.cache.size", "0.01");
    System.out.println("rootdir:" + FSUtils.getRootDir(conf));
    System.out.println("table:" + table);
    String fullpath = FSUtils.getPath(new Path(FSUtils.getRootDir(conf), table));
    // The lock comes first, so a second setup for the same table fails here and never starts a
    // snapshot.
    distLock(conf, table, fullpath);
    // Starts at -1 so the finally block also unlocks when snapshot throws; a false return sets it
    // to 1, and any value other than 0 unlocks.
    int success = -1;
    try {
      Path tbl = new Path(fullpath);
      success = SnapshotManager.snapshot(conf, tbl) ? 0 : 1;
      if (success != 0) {
        throw new IOException("Snapshot Failed");
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      IOException ioe = new IOException("snashot failed");
      ioe.initCause(e);
      throw ioe;
    } finally {
      if (success != 0) {
        distUnlock(conf, table, fullpath);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Tool tool = new Tool() {
      private Configuration conf;

      @Override
      public void setConf(Configuration conf) {
        this.conf = conf;
      }

      @Override
      public Configuration getConf() {
        return conf;
      }

      private void printusage() {
        System.out
                .println("Usage: hadoop <this class> <setup|clear> <hbase table name>;");
      }

      @Override
      public int run(String[] args) throws Exception {
        // Stays 1, which prints the usage text, unless a known command is followed by a table
        // name; for example, "setup" alone returns 1.
        int success = 1;
        if (args.length > 0) {
          if ("setup".equals(args[0])) {
            if (args.length > 1) {
              String table = args[1];
              success = 0;
              // Set before the Job is built from conf, because setup and cleanup read the table
              // name from the job's configuration.
              conf.set("hbase.mapreduce.inputtable", table);
              Job job = new Job(conf);
              setupTableSnapshotMapperJob(job);
            }
          } else if ("clear".equals(args[0])) {
            if (args.length > 1) {
              String table = args[1];
              success = 0;
              conf.set("hbase.mapreduce.inputtable", table);
              Job job = new Job(conf);
              conf.set("hbase.mapreduce.inputtable", table);
              cleanupTableSnapshotMapperJob(job);
            }
          }
        }
        if (success == 1) {
          printusage();
        }
        return success;
      }

    };

    ToolRunner.run(HBaseConfiguration.create(), tool, args);

  }
}
