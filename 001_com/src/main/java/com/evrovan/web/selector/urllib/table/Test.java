/*
 * Command-line tool that prints each region of the table "url_lib" with its server, one
 * tab-separated line per region. main gives it an HBase configuration and runs it through
 * ToolRunner, which applies generic command-line options to that configuration before run is
 * called.
 */
package com.evrovan.web.selector.urllib.table;

import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Test  extends Configured implements Tool {
  
  @Override
  public int run(String[] args) throws Exception {
    HTable table = new HTable(getConf(), "url_lib");
    Map<HRegionInfo, ServerName> info = table.getRegionLocations();
    for (Map.Entry<HRegionInfo, ServerName> entry : info.entrySet()) {
      System.out.println(entry.getKey().toString() + "\t" + entry.getValue().toString());
    }
    return 0;
  }
  
  public static void main(String[] args) throws Exception {
    Test test = new Test();
    test.setConf(HBaseConfiguration.create());
    ToolRunner.run(test, args);
  }
}
