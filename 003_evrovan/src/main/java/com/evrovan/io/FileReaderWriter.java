/*
 * Static factories that open buffered text readers and writers, on HDFS or on the local disk, in a
 * chosen charset. The HDFS variants take the default file system from a fresh Configuration, so a
 * path resolves against whatever the classpath configuration names. Every factory catches any
 * exception and returns null, and each one-argument overload delegates with "gbk". The caller owns
 * the returned stream and must close it.
 */
package com.evrovan.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class FileReaderWriter {
  public static BufferedReader getHdfsBufferedReader(String fileName, String charset) {
    try {

      Configuration conf = new Configuration();
      // A new Configuration is built on each call, so settings changed only on a job's own
      // Configuration are not seen here.
      FileSystem fileSys = FileSystem.get(conf);

      Path path = new Path(fileName);
      FSDataInputStream input = fileSys.open(path);
      InputStreamReader isr = new InputStreamReader(input, charset);
      BufferedReader reader = new BufferedReader(isr);

      return reader;

    } catch (Exception e) {
      // Null stands for a missing file, an I/O failure or an unsupported charset alike, so callers
      // cannot tell these apart.
      return null;
    }

  }

  public static BufferedReader getHdfsBufferedReader(String fileName) {
    return getHdfsBufferedReader(fileName, "gbk");
  }
  
  public static BufferedReader getLocalBufferedReader(String fileName, String charset) {
    try {
      
      FileInputStream input = new FileInputStream(fileName);
      InputStreamReader isr = new InputStreamReader(input, charset);
      BufferedReader reader = new BufferedReader(isr);

      return reader;

    } catch (Exception e) {
      
      return null;
    }
  }
  
  public static BufferedReader getLocalBufferedReader(String fileName) {
    return getLocalBufferedReader(fileName, "gbk");
  }

  public static BufferedWriter getHdfsBufferedWriter(String fileName, String charset) {
    try {

      Configuration conf = new Configuration();
      FileSystem fileSys = FileSystem.get(conf);

      Path path = new Path(fileName);
      // FileSystem.create(Path) overwrites an existing file, just as FileOutputStream below
      // truncates one.
      FSDataOutputStream output = fileSys.create(path);
      OutputStreamWriter osr = new OutputStreamWriter(output, charset);
      BufferedWriter writer = new BufferedWriter(osr);

      return writer;

    } catch (Exception e) {
      
      return null;
    }
  }

  public static BufferedWriter getHdfsBufferedWriter(String fileName) {
    return getHdfsBufferedWriter(fileName, "gbk");
  }

  public static BufferedWriter getLocalBufferedWriter(String fileName, String charset) {
    try {

      FileOutputStream output = new FileOutputStream(fileName);
      OutputStreamWriter osr = new OutputStreamWriter(output, charset);
      BufferedWriter writer = new BufferedWriter(osr);

      return writer;

    } catch (Exception e) {
      
      return null;
    }
  }

  public static BufferedWriter getLocalBufferedWriter(String fileName) {
    return getLocalBufferedWriter(fileName, "gbk");
  }
}
