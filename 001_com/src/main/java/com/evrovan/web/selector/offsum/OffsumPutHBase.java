/*
 * Copies records from a local file into the HBase table zhidao_page. main pulls each record from
 * OffsumPageRecordReader and passes its page bytes to addData, with the row key taken from
 * DocId256.url2docId of the record's URL. Every method shares one HBaseConfiguration built when
 * the class loads. getAllData is a separate dump that prints each row's column names and counts
 * the rows holding exactly two cells.
 */
package com.evrovan.web.selector.offsum;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class OffsumPutHBase {
  /**
   * Built once in the static block and shared by every table opened in this class.
   */
  static HBaseConfiguration hbaseConfig = null;
  static {
    Configuration config = new Configuration();
    hbaseConfig = new HBaseConfiguration(config);
  }

  public static void addData(String tablename, byte[] key, String family, String qualifier, byte[] value) throws IOException {
    HTable table = new HTable(hbaseConfig, tablename);
    try {
      Put put = new Put(key);
      put.add(family.getBytes(), qualifier.getBytes(), value);
      table.put(put);
    } finally {
      table.close();
    }
    System.out.println("add data ok.");
  }

  public static void getAllData(String tablename) throws IOException {
    HTable table = new HTable(hbaseConfig, tablename);
    Scan s = new Scan();
    ResultScanner rs = table.getScanner(s);
    int count;
    int ret = 0;
    for (Result r : rs) {
      count = 0;
      for (KeyValue kv : r.raw()) {
        byte[] cf = kv.getFamily();
        byte[] qf = kv.getQualifier();
        System.out.print(Bytes.toString(cf) + ":" + Bytes.toString(qf) + "\t");
        count++;
      }
      // Only rows with exactly two cells are counted: a row holding page:a and page:b adds one,
      // while a row with one or three cells adds none.
      if (count == 2) {
        ret = ret + 1;
      }
      System.out.println();
    }
    System.out.println(ret);
  }

  public static void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException {
    OffsumPageInputFormatV2.OffsumPageRecordReader reader = new OffsumPageInputFormatV2.OffsumPageRecordReader();
    FileSystem fs = FileSystem.getLocal(new Configuration());
    FSDataInputStream fdis = fs.open(new Path(args[0]));
    File file = new File(args[0]);
    reader.dis = fdis;
    reader.fileLength = file.length();
    reader.end = file.length();
    byte[] value;
    String url;
    int progress = 0;
    while (reader.nextKeyValue()) {
      progress++;
      OffsumPageWritableV2 opw = reader.getCurrentValue();
      if (opw == null) continue;
      value = opw.getOffsumPageBytes();
      if (value == null) continue;
      url = opw.url;
      if (url != null && !url.equals("")) {
        byte[] key = DocId256.url2docId(url, MessageDigest.getInstance("md5"));
        DateFormat format = new SimpleDateFormat("yyyyMMdd");
        // The qualifier is today's date as yyyyMMdd, taken again for each record, so a run that
        // crosses midnight stores the same URL under two qualifiers.
        String time = format.format(new Date());
        addData("zhidao_page", key, "page", time, value);
        // This check sits inside the URL test, so it prints only when a multiple of 10000 falls on
        // a stored record; progress 20000 reached on a record with an empty URL prints nothing.
        if (progress % 10000 == 0) System.err.println(progress);
      }
    }
    System.err.println(progress);
  }
}
