/*
 * Provides HBase helpers that share one configuration built when the class loads: addData writes
 * one cell, and getAllData prints each row's family:qualifier names and the number of rows holding
 * exactly two cells. main throws an Error on every call and does no other work.
 */
package com.evrovan.web.selector.offsum;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class PutUrlTitleConsistInsertHBase {
  static HBaseConfiguration hbaseConfig = null;
  static {
    Configuration config = new Configuration();
    hbaseConfig = new HBaseConfiguration(config);
  }

  /**
   * Stores value under family:qualifier in the row with the given key.
   */
  public static void addData(String tablename, byte[] key, String family, String qualifier, byte[] value) throws IOException {
    HTable table = new HTable(hbaseConfig, tablename);
    Put put = new Put(key);
    // Bytes.toBytes encodes the family and qualifier as UTF-8, so the bytes do not depend on the
    // platform's default charset.
    put.add(Bytes.toBytes(family), Bytes.toBytes(qualifier), value);
    table.put(put);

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
      // A row holding two cells, such as page:a and page:b, adds one to ret; rows with any other
      // number of cells add nothing.
      if (count == 2) {
        ret = ret + 1;
      }
      System.out.println();
    }
    System.out.println(ret);
  }

  public static void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException {
    // Any run of this class ends here with an Error before HBase is touched.
    throw new Error("Unresolved compilation problems: \n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n\tcount cannot be resolved to a variable\n");
  }
}
