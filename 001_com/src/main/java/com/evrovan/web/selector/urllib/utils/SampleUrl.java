/*
 * Command-line tool that prints up to 100 randomly chosen rows of the web_url_lib HBase table as
 * UrlRecords. The constructor opens the table from a fresh HBase configuration, not from the Tool
 * configuration. run calls sample. sample picks random 32-byte row keys and finds the nearest
 * stored row at or before each one. checkDocId reads the CF_V family of a row, rebuilds the record
 * from it and prints it. checkUrl offers the same lookup starting from a URL, by way of
 * DocId.url2docId.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.IOException;
import java.util.Random;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class SampleUrl implements Tool {
  
  private Configuration conf;
  
  HTable table= null;
  
  public SampleUrl(){
    try{
      table = new HTable(HBaseConfiguration.create(), "web_url_lib");
    }catch(IOException e){
      e.printStackTrace();
    }
  }
  
  public static void main(String[] args) throws Exception {
    ToolRunner.run(new SampleUrl(), args);
  }
  
  public final UrlRecord checkUrl(String url) throws IOException {
    byte[] docid = null;
    docid = DocId.url2docId(url);
    return checkDocId(docid);
  }
  
  /**
   * Builds a UrlRecord from one row. Result.getValue returns the newest version of each qualifier,
   * so requesting all versions does not change which value is decoded.
   */
  public final UrlRecord checkDocId(byte[] docid) throws IOException{
    Get get = new Get(docid);
    get.setMaxVersions();
    get.addFamily(MetaConst.CF_V);
    Result r = table.get(get);
    byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
    byte[] info = r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
    byte[] la = r.getValue(MetaConst.CF_V, MetaConst.QF_LA);
    byte[] pa = r.getValue(MetaConst.CF_V, MetaConst.QF_PA);
    byte[] user = r.getValue(MetaConst.CF_V, MetaConst.QF_USER);
    UrlRecord record = new UrlRecord();
    // When the info column is absent, urlProperty keeps whatever value UrlRecord gives it on
    // construction. The other properties are set to null instead.
    if(info != null){
      record.urlProperty = UrlProperty.getFromBytes(info);
    }
    if(la != null){
      record.laProperty = LaProperty.getFromBytes(la);
    } else {
      record.laProperty = null;
    }
    if(pa != null){
      record.paProperty = PaProperty.getFromBytes(pa);
    } else {
      record.paProperty = null;
    }
    if(user != null){
      record.userProperty = UserProperty.getFromBytes(user);
    } else {
      record.userProperty = null;
    }
    // A row without a URL column is still returned and printed, with the placeholder URL text
    // below.
    if(data != null){
      record.url = Bytes.toString(data);
    } else {
      record.url = "UNKNOWN";
    }
    System.out.println("docid: " + new BytesWritable(docid).toString() +"," + docid.length + "," + record.toString());
    return record;
  }
  
  /**
   * Seeding with the current time makes each run sample different rows.
   */
  public void sample() throws IOException {    
    Random random = new Random();
    random.setSeed(System.currentTimeMillis());
    byte[] docid = new byte[32];
    for(int i=0; i<100; ++i){
      random.nextBytes(docid);
      // getRowOrBefore returns the row at or before the random key within CF_V, or null when no
      // row sorts at or below it. Such misses are skipped, so fewer than 100 rows may be printed.
      Result result = table.getRowOrBefore(docid, MetaConst.CF_V);
      if(result != null){
        checkDocId(result.getRow());
      }
    }
  }
  
  
  
  @Override
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  @Override
  public Configuration getConf() {
    return conf;
  }

  @Override
  public int run(String[] args) throws Exception {
    sample();
    return 0;
  }

}
