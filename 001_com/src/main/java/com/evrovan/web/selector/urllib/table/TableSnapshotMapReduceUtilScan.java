/*
 * Provides the same lock, snapshot and cleanup cycle as TableSnapshotMapReduceUtil, but with its
 * own ZooKeeper folder and watcher name, and it builds and removes snapshots through
 * SnapshotManager.snapshotScan and getSnapshotScanName. initTableSnapshotMapperJob stores the
 * table and the serialized scan in the job configuration, then calls setupTableSnapshotMapperJob.
 * That method takes the per-table znode lock and creates the snapshot, releasing the lock if the
 * snapshot fails. cleanupTableSnapshotMapperJob removes the snapshot directory and releases the
 * lock. main runs either step from the command line and exits with the tool's return code.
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

public class TableSnapshotMapReduceUtilScan {
  /**
   * Lock parent for this variant; because it differs from TableSnapshotMapReduceUtil.topFolder, a
   * table can be locked under both classes at the same time.
   */
  public final static String topFolder = "/sogou-snap-scanner-offscan";
  private static final String ScannerName = "SnapshotScannerOffScan";


  @SuppressWarnings("unchecked")
  public static void initTableSnapshotMapperJob(String table, Scan scan,
          Class<? extends TableMapper> mapper,
          Class<? extends WritableComparable> outputKeyClass,
          Class<?> outputValueClass, Job job)
          throws IOException {
    // Delegates with addDependencyJars set to true.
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
    // Must be set before the setup call below, which reads the table name back from the
    // configuration.
    conf.set("hbase.mapreduce.inputtable", table);
    conf.set("hbase.mapreduce.scan", convertScanToString(scan));
    // Locks and snapshots before the input format is set, so an exception here leaves the job
    // without an input format or mapper.
    TableSnapshotMapReduceUtilScan.setupTableSnapshotMapperJob(job);
    job.setInputFormatClass(TableSnapshotReorderInputFormat.class);
    // A null output class keeps whatever the job already has; the same applies to the key class.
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
   * Creates a persistent lock znode per table, so the lock outlives the setup process and holds
   * until cleanup (or "clear") deletes it; a second create for an existing node fails, which
   * makes concurrent setups for one table fail.
   */
  private static void distLock(Configuration conf, String table,
          String tableDir) throws IOException {
    String tableName = table;
    ZooKeeperWatcher zookeeper = new ZooKeeperWatcher(conf, ScannerName, null);
    String zParent = topFolder;
    String lockNode = ZKUtil.joinZNode(zParent, tableName);
    try {
      // Ensures the parent folder exists so that creating the child lock node cannot fail for a
      // missing parent.
      ZKUtil.createWithParents(zookeeper, zParent);
      String root = zookeeper
              .getRecoverableZooKeeper()
              .create(lockNode, Bytes.toBytes(tableDir),
                      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
      // A null result is reported as an IOException, like every other failure to lock.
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
   * Creates a persistent node only if path is absent, with the value's bytes or no data when value
   * is null; exceptions from create are dropped.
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
      // Deletes the lock node and anything beneath it, which frees the table for the next setup.
      ZKUtil.deleteNodeRecursively(zookeeper, lockNode);
    } catch (Exception e) {
      IOException ioe = new IOException("Fail to write ZNode");
      ioe.initCause(e);
      throw ioe;
    }

  }

  static String convertScanToString(Scan scan) throws IOException {
    return org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.convertScanToString(scan);
  }

  static Scan convertStringToScan(String base64) throws IOException {
    return org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil.convertStringToScan(base64);
  }

  /**
   * Unlike the first class, the path lookups here sit outside the try, so a failure to resolve the
   * root directory or snapshot name propagates and skips the unlock.
   */
  public static void cleanupTableSnapshotMapperJob(Job job) throws IOException {
    Configuration conf = job.getConfiguration();
    FileSystem fs = FileSystem.get(conf);
    String table = conf.get("hbase.mapreduce.inputtable");
    Path rootDir = FSUtils.getRootDir(conf);
    Path dummy = new Path(rootDir, table);
    String fullname = FSUtils.getPath(dummy);
    String path = SnapshotManager.getSnapshotScanName(fullname);
    try {
      Path outpath = new Path(path);
      org.apache.hadoop.hbase.util.FSUtils.deleteDirectory(fs, outpath);
    } catch (Exception e) {
      // Only a failed delete is tolerated; the lock is released after it in either case.
      e.printStackTrace();
    }
    distUnlock(conf, table, fullname);
  }

  /**
   * Takes the table lock and then calls SnapshotManager.snapshotScan on the table directory; a
   * false return or any exception releases the lock and is rethrown as an IOException.
   */
  public static void setupTableSnapshotMapperJob(Job job) throws IOException {
    Configuration conf = job.getConfiguration();
    FileSystem fs = FileSystem.get(conf);
    String table = conf.get("hbase.mapreduce.inputtable");
    // Limits the HBase block cache to one percent of the heap for this job.
    conf.set("hfile.block.cache.size", "0.01");
    System.out.println("rootdir:" + FSUtils.getRootDir(conf));
    System.out.println("table:" + table);
    String fullpath = FSUtils.getPath(new Path(FSUtils.getRootDir(conf), table));
    distLock(conf, table, fullpath);
    // Stays -1 if snapshotScan throws, so the finally block unlocks on exceptions as well as on a
    // false return.
    int success = -1;
    try {
      Path tbl = new Path(fullpath);
      success = SnapshotManager.snapshotScan(conf, tbl) ? 0 : 1;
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
        // Becomes 0 only when "setup" or "clear" is followed by a table name; every other input
        // prints usage and returns 1.
        int success = 1;
        if (args.length > 0) {
          if ("setup".equals(args[0])) {
            if (args.length > 1) {
              String table = args[1];
              success = 0;
              // Set before the Job is created from conf, because the setup and cleanup methods
              // read the table from the job's configuration.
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
    // Errors are printed rather than thrown; the exit code is the tool's result, or 1 on error.
    int rc = 1;
    try {
    rc = ToolRunner.run(HBaseConfiguration.create(), tool, args);
    } catch (Exception e) {
      e.printStackTrace();
    }
    System.exit(rc);
  }
}
