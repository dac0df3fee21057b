/*
 * Reports which regions of the HBase table "url_lib" hold a given row key, printing each matching
 * region and, in test2, its server. test1 derives the key from a site name through
 * InfolibUtility.getKeyForHBase with an MD5 digest. test2, the one main runs, takes the row of the
 * first cell of an HFile named by a URI. Both walk every region location of the table and test the
 * key against each region's range.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.utils.InfolibUtility;

import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;

public class RegionFinder {
  static void test1() throws Exception {
    HTable htable = new HTable(HBaseConfiguration.create(), "url_lib");
    
    String targetSite = "witer2008.witer8.cn";
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte key[] = InfolibUtility.getKeyForHBase(md, targetSite, 0L, 34);
    Map<HRegionInfo, ServerName> regionsInfo = htable.getRegionLocations();
    for (HRegionInfo regionInfo: regionsInfo.keySet()) {
      // containsRow checks the key against the region's start and end keys.
      if (regionInfo.containsRow(key)) {
        System.out.println("REGION: " + regionInfo.toString());
      }
    }
  }
  
  static void test2(String filename) throws Exception {
    Configuration conf = HBaseConfiguration.create();
    HTable htable = new HTable(conf, "url_lib");
    
    // A second call in the same process throws an Error, which nothing here catches.
    URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
    URI pathURI = new URI(filename);
    // With the FileSystem cache turned off, FileSystem.get below builds a fresh instance from this
    // configuration.
    conf.set( "fs.hdfs.impl.disable.cache", "true");
    FileSystem fs = FileSystem.get(pathURI, conf);
    Path path = new Path(pathURI);
    
    HFile.Reader hfileReader = HFile.createReader(fs, path, new CacheConfig(conf), conf);
    hfileReader.loadFileInfo();
    HFileScanner scanner = hfileReader.getScanner(true, false);
    // the row of the file's first cell
    byte key[] = new byte[0];
    // seekTo returns false for a file with no cells, and then the empty array above is the key
    // that gets tested.
    if (scanner.seekTo()) {
      KeyValue kv = KeyValueUtil.ensureKeyValue(scanner.getKeyValue());
      key = kv.getRow();
    }
    Map<HRegionInfo, ServerName> regionsInfo = htable.getRegionLocations();
    for (Map.Entry<HRegionInfo, ServerName> entry: regionsInfo.entrySet()) {
      HRegionInfo regionInfo = entry.getKey();
      if (regionInfo.containsRow(key)) {
        System.out.println("REGION: " + regionInfo.toString());
        System.out.println("SERVER: " + entry.getValue().toString());
      }
    }
  }

  public static void main(String args[]) throws Exception {
    // args[0] must be the URI of the HFile to look up.
    test2(args[0]);
  }

}
