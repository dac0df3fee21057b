/*
 * Opens and sizes files on the default Hadoop file system through one shared FileSystem created by
 * the static initializer. If creating it fails, the error is printed, hdfs stays null, and later
 * calls throw NullPointerException.
 */
package com.evrovan.antispam.util;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HdfsUtil {

    private static Configuration conf ;
    static FileSystem hdfs = null;
    static {
        
      conf = new Configuration();
      try {
        hdfs = FileSystem.get(conf);
      } catch (IOException e) {
        e.printStackTrace();
      }

    }

    public static FSDataInputStream getStream(Path path) throws IOException {
      return hdfs.open(path);
    }
    
    public static long getStreamLen(Path path) throws IOException {
	  return hdfs.getFileStatus(path).getLen();
	}
}
