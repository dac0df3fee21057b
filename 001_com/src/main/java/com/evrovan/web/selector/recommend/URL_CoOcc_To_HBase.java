/*
 * Loads co-occurrence counts from standard input into the HBase table recommend_url_coocc, one Put
 * per accepted line. Each line is split at its last tab into a row key and an integer count. Only
 * positive counts are written, to a single column named by MetaConst, and the client buffer is
 * flushed once input ends.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.urllib.MetaConst;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 把共现数据导入到hbase里
 *
 */
public class URL_CoOcc_To_HBase extends Configured implements Tool{
  public static void main(String [] args) throws Exception{

    URL_CoOcc_To_HBase tool = new URL_CoOcc_To_HBase(); 
    tool.setConf(HBaseConfiguration.create());
    
    ToolRunner.run (tool, args);
  }

  public int run(String[] args) throws Exception {

    HTable table = new HTable (getConf(), "recommend_url_coocc");
    
    BufferedReader br = new BufferedReader (new InputStreamReader (System.in));
    
    String line = null;
    
    long progress = 0;
    
    while ((line = br.readLine()) != null) {
      // Splitting at the last tab lets the key itself contain tabs: "a\tb\t5" gives key "a\tb" and
      // count 5. A result of -1 (no tab) or 0 (empty key) skips the line.
      int pos_last_tab = line.lastIndexOf ('\t');
      if (pos_last_tab <= 0) continue;
      String keyPart = line.substring (0, pos_last_tab);
      String valPart = line.substring (pos_last_tab + 1);
      int val = 0;
      try {
        val = Integer.parseInt (valPart);
      } catch (NumberFormatException e) {
        // non-numeric counts are skipped
      }
      // A count that fails to parse leaves val at 0, so non-numeric, zero and negative counts are
      // all dropped here.
      if (val > 0) {
        Put put = new Put (Bytes.toBytes (keyPart));
        // The count is stored as a 4-byte big-endian int, not as text.
        put.add (MetaConst.CF_RECOMMEND_URL_COOCC_ABC, MetaConst.QF_RECOMMEND_URL_COOCC_ABC_O, Bytes.toBytes (val));
        table.put (put);
        progress += 1;

        if (0 == progress % 1000) {
          System.err.println ("Progress: " + progress);
        }
      }
    }
    
    // Sends any Puts still held in the client write buffer before run returns.
    table.flushCommits();
    
    return 0;
  }

}
