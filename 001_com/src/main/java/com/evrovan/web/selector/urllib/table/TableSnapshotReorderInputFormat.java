/*
 * Builds MapReduce input splits over an HBase table snapshot and orders them so that chosen splits
 * are handed out before the rest. setConf must run first: it builds the Scan, from a serialized
 * string or from individual configuration keys, and passes it to the base class with setScan.
 * getSplits then reads the region locations, clips each region to the scan's row range, and
 * deletes the snapshot directories of regions outside that range. Finally it puts splits into a
 * "hard" group and a "soft" group, using 8-byte key prefixes and the static priorityMap, and
 * returns the hard group first.
 */
package com.evrovan.web.selector.urllib.table;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.util.StringUtils;

/**
 * Snapshot input format that puts splits lying within one site or touching a
 * priority site ahead of the remaining splits.
 */
public class TableSnapshotReorderInputFormat
    extends TableSnapshotInputFormatBase implements Configurable {
  
  private final Log LOG = LogFactory.getLog(TableSnapshotReorderInputFormat.class);
  
  /**
   * Configuration keys read by setConf and getSplits; INPUT_TABLE names the table whose regions
   * become splits.
   */
  public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";
  public static final String SCAN = "hbase.mapreduce.scan";
  public static final String SCAN_COLUMN_FAMILY =
      "hbase.mapreduce.scan.column.family";
  public static final String SCAN_COLUMNS = "hbase.mapreduce.scan.columns";
  public static final String SCAN_TIMESTAMP =
      "hbase.mapreduce.scan.timestamp";
  public static final String SCAN_TIMERANGE_START =
      "hbase.mapreduce.scan.timerange.start";
  public static final String SCAN_TIMERANGE_END =
      "hbase.mapreduce.scan.timerange.end";
  public static final String SCAN_MAXVERSIONS =
      "hbase.mapreduce.scan.maxversions";
  public static final String SCAN_CACHEBLOCKS =
      "hbase.mapreduce.scan.cacheblocks";
  public static final String SCAN_CACHEDROWS =
      "hbase.mapreduce.scan.cachedrows";

  /**
   * Set only through setConf; getSplits reads the job context's configuration instead of this
   * field.
   */
  private Configuration conf = null;

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public void setConf(Configuration configuration) {
    // A serialized SCAN takes precedence, and then every other scan key below is ignored.
    this.conf = configuration;
    Scan scan = null;

    if (conf.get(SCAN) != null) {
      try {
        scan = TableSnapshotMapReduceUtil.convertStringToScan(conf.get(SCAN));
      } catch (IOException e) {
        // If the string cannot be decoded, scan stays null and null is passed to setScan.
        LOG.error("An error occurred.", e);
      }
    } else {
      try {
        scan = new Scan();

        if (conf.get(SCAN_COLUMNS) != null) {
          // SCAN_COLUMNS holds space-separated column names, so "f:a f:b" adds two columns.
          org.apache.hadoop.hbase.mapreduce.TableInputFormat.addColumns(scan, Bytes.toByteArrays(conf.get(SCAN_COLUMNS).split(" ")));
        }

        if (conf.get(SCAN_COLUMN_FAMILY) != null) {
          scan.addFamily(Bytes.toBytes(conf.get(SCAN_COLUMN_FAMILY)));
        }

        if (conf.get(SCAN_TIMESTAMP) != null) {
          scan.setTimeStamp(Long.parseLong(conf.get(SCAN_TIMESTAMP)));
        }

        // The time range is applied only when both ends are set; one end alone is ignored.
        if (conf.get(SCAN_TIMERANGE_START) != null
            && conf.get(SCAN_TIMERANGE_END) != null) {
          scan.setTimeRange(
              Long.parseLong(conf.get(SCAN_TIMERANGE_START)),
              Long.parseLong(conf.get(SCAN_TIMERANGE_END)));
        }

        if (conf.get(SCAN_MAXVERSIONS) != null) {
          scan.setMaxVersions(Integer.parseInt(conf.get(SCAN_MAXVERSIONS)));
        }

        if (conf.get(SCAN_CACHEDROWS) != null) {
          scan.setCaching(Integer.parseInt(conf.get(SCAN_CACHEDROWS)));
        }

        // Block caching defaults to off when the key is absent.
        scan.setCacheBlocks(conf.getBoolean(SCAN_CACHEBLOCKS, false));
      } catch (Exception e) {
        // A number that fails to parse stops the remaining settings, but the partly built scan is
        // still passed to setScan.
        LOG.error(StringUtils.stringifyException(e));
      }
    }
    setScan(scan);
  }
  
  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    String tableName = conf.get(INPUT_TABLE);
    List<InputSplit> splits = new ArrayList<InputSplit>();
    
    // The loop runs until at least one split is produced, with at most 10 attempts; a failed
    // region lookup moves on to the next attempt.
    int max_retry = 10;
    while (splits.isEmpty() && max_retry > 0) {
      max_retry--;
      HTable table = null;
      try {
        table = new HTable(new Configuration(conf), tableName);
      } catch (Exception e) {
        LOG.error(StringUtils.stringifyException(e));
      }

      // A table that could not be opened ends the call at once rather than being retried.
      if (table == null) {
        throw new IOException("No table was provided.");
      }
      Map<HRegionInfo, ServerName> info = new TreeMap<HRegionInfo, ServerName>();
      try {
        info = table.getRegionLocations();
      } catch (RemoteException e) {
        continue;
      } catch (IOException e) {
        continue;
      }
      // An empty region map also throws immediately instead of retrying.
      if (info.size() == 0) {
        System.err.println("Will throw exception, expecting at least one region");
        throw new IOException("Expecting at least one region.");
      }
      byte[] startRow = scan.getStartRow();
      byte[] stopRow = scan.getStopRow();
      
      int count = 0;
      List<String> deleteDirs = new ArrayList<String>(info.size());
      for (Map.Entry<HRegionInfo, ServerName> entry : info.entrySet()) {
        HRegionInfo hri = entry.getKey();
        byte[] regionStartRow = hri.getStartKey();
        byte[] regionEndRow = hri.getEndKey();
        // Regions rejected by includeRegionInSplit are left out and are not scheduled for deletion
        // either.
        if (! includeRegionInSplit(regionStartRow, regionEndRow)) {
          continue;
        }
        String regionLocation = entry.getValue().getHostname();

        // A region lies outside the scan when the scan starts at or after the region's end, or
        // stops at or before its start. For region [b, f) and scan start f it is skipped, and its
        // encoded name is kept for deletion.
        if ((startRow.length != 0 && regionEndRow.length != 0 && Bytes.compareTo(
            startRow, regionEndRow) >= 0) || (stopRow.length != 0 && Bytes.compareTo(
                stopRow, regionStartRow) <= 0)) {
          deleteDirs.add(hri.getEncodedName());
          continue;
        }

        // The split begins at the later of the region start and the scan start. For region [b, f)
        // with scan start c, the split starts at c.
        byte[] splitStart = startRow.length == 0
            || (Bytes.compareTo(regionStartRow, startRow) >= 0) ? regionStartRow :
                startRow;

        // The split ends at the region end if the scan has no stop row or the region ends first.
        // An empty region end marks the last region, so the scan's stop row is used there.
        byte[] splitStop = (stopRow.length == 0 || Bytes.compareTo(
            regionEndRow, stopRow) <= 0) && regionEndRow.length > 0 ? regionEndRow :
                stopRow;
        InputSplit split = new TableSnapShotSplit(table.getTableName(), hri,
            regionLocation, splitStart, splitStop);
        splits.add(split);
        if (LOG.isDebugEnabled()) {
          LOG.debug("getSplits: split -> " + (count++) + " -> " + split);
        }
      }
      if (deleteDirs.size() > 0) {
        FileSystem fs = FileSystem.get(conf);
        for (String del : deleteDirs) {
          // Each region outside the scan range has its snapshot directory removed recursively from
          // the default file system.
          String path = "/snapshot/" + getRootDir(conf) + "/" + tableName + "/" +  del;
          fs.delete(new Path(path), true);
          LOG.info("deleting not used region snapshot:" + path);
        }
      }
    }
    
    // Second split into Hard Split & Soft Split
    List<InputSplit> hardSplits = new ArrayList<InputSplit>(splits.size());
    List<InputSplit> softSplits = new ArrayList<InputSplit>(splits.size());
    for (InputSplit is : splits) {
      TableSnapShotSplit ts = (TableSnapShotSplit)is;
      byte[] domain_start = new byte[8];
      byte[] domain_end = new byte[8];
      // Split bounds that are not exactly 32 bytes, such as the empty start of the first region,
      // cannot be compared by prefix and go to the soft group.
      if (ts.getStartRow().length != 32 || ts.getEndRow().length != 32) {
    	softSplits.add(is);
    	System.err.println("xxx");
    	continue;
      }
      
      System.arraycopy(ts.getStartRow(), 0, domain_start, 0, 8);
      System.arraycopy(ts.getEndRow(), 0, domain_end, 0, 8);
      boolean equal = true;
      // The first 8 bytes of both bounds are compared; when they match, the whole split lies under
      // one prefix.
      for (int i = 0; i < 8; ++i) {
        if (domain_start[i] != domain_end[i]) {
          equal = false;
        }
      }
      if (equal) {
        hardSplits.add(is);
        continue;
      }
      
      // A split spanning several prefixes is still hard if either end's prefix is in priorityMap.
      // Only presence is tested, so the priority value does not matter.
      Integer priority1 = priorityMap.get(new ImmutableBytesWritable(domain_start));
      Integer priority2 = priorityMap.get(new ImmutableBytesWritable(domain_end));
      if (priority1 == null && priority2 == null) {
        softSplits.add(is);
      } else {
        hardSplits.add(is);
      }
    }
    // Each group is reversed, so the last region in key order comes first within its group, and
    // all hard splits come before any soft split.
    Collections.reverse(hardSplits);
    Collections.reverse(softSplits);
    splits.clear();
    splits.addAll(hardSplits);
    splits.addAll(softSplits);
    return splits;
  }

  // Keyed by the first 8 bytes of the site's doc id.
  static Map<ImmutableBytesWritable, Integer> priorityMap =
      new TreeMap<ImmutableBytesWritable, Integer>();
  static {
    try {
      addDomainToPriority("youku.com", 1);
      addDomainToPriority("baidu.com", 1);
      addDomainToPriority("sina.com.cn", 1);
      addDomainToPriority("tudou.com", 1);
      addDomainToPriority("56.com", 1);
      addDomainToPriority("ku6.com", 1);
      addDomainToPriority("163.com", 1);
      addDomainToPriority("sohu.com", 1);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the doc id of the site's root URL with an MD5 digest and keeps its first 8 bytes,
   * matching the prefixes getSplits takes from row keys. An entry added with an equal key replaces
   * the earlier priority.
   */
  static void addDomainToPriority(String site, int priority)
      throws NoSuchAlgorithmException {
    byte[] docid256 =
        DocId256.url2docId("http://" + site + "/",
            MessageDigest.getInstance("MD5"));
    byte[] site_id = new byte[8];
    System.arraycopy(docid256, 0, site_id, 0, 8);
    ImmutableBytesWritable ibw = new ImmutableBytesWritable(site_id);
    priorityMap.put(ibw, priority);
  }
}
