/*
 * Deprecated command-line tools for inspecting the web_url_lib HBase table. checkUrl reads URLs
 * from standard input, looks up each one's row by its docid, and prints the decoded UrlRecord.
 * scan takes one URL and walks every row whose key shares its first 11 docid bytes. It ranks each
 * row's URL with Ranker and prints the weight next to the record. run calls only scan, with a
 * fixed URL. Each method opens its own HTable from a fresh HBase configuration, not from the Tool
 * configuration.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlRecord;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UrlProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@Deprecated
public class ScanUrl implements Tool {

  private Configuration conf;

  public static void main(String[] args) throws Exception {
    ToolRunner.run(new ScanUrl(), args);
  }

  /**
   * Each input line is treated as a URL and hashed to a docid. The row's CF_V columns are decoded
   * the same way as in SampleUrl.checkDocId. Absent la, pa and user columns become null, and an
   * absent URL column becomes a placeholder.
   */
  public static final UrlRecord checkUrl() throws IOException {
    HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
    BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
    // Lines are read until the end of input, so input piped in slowly is read in full.
    String url;
    while ((url = reader.readLine()) != null) {
      byte[] docid = null;
      docid = DocId.url2docId(url);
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
      if(data != null){
        record.url = Bytes.toString(data);
      } else {
        record.url = "UNKNOWN";
      }
      System.out.println("url:" + url + ", docid: " + new BytesWritable(docid).toString() +"," + docid.length + "," + record.toString());
    }
    return new UrlRecord();
  }

  /**
   * Returns null once the scanner is exhausted, so its only result is the printed output.
   */
  public static final Result scan(String url) throws IOException {
    HTable table = new HTable(HBaseConfiguration.create(), "web_url_lib");
    byte[] docid_begin = DocId.url2docId(url);
    // scan every row sharing the first 11 docid bytes
    for(int i=11;i<docid_begin.length;++i){
      // Example: with the first 11 docid bytes kept, the start key zero-fills the rest and the
      // stop key below fills it with 0xFF. The scan therefore covers the keys with that prefix,
      // since the HBase stop row is exclusive.
      docid_begin[i] = 0x00;
    }
    Scan scan = new Scan();
    // setBatch caps the number of columns in each Result returned by next at 30, so a row with
    // more columns would come back as several Results.
    scan.setBatch(30);
    scan.setStartRow(docid_begin);
    byte[] docid_end = docid_begin.clone();
    for(int i=11;i<docid_end.length;++i){
      docid_end[i] = (byte) 0xFF;
    }
    scan.setStopRow(docid_end);
    ResultScanner scanner = table.getScanner(scan); 
    Ranker ranker=new Ranker();
    while(true){
      Result r = scanner.next();
      if(r==null){
        return null;
      }
      byte[] data = r.getValue(MetaConst.CF_V, MetaConst.QF_URL);
      // Rows, or batches, without a URL column are skipped instead of ending the scan.
      if(data == null){
        continue;
      }
      UrlRecordV2 record = new UrlRecordV2();
      record.url = Bytes.toString(data);
      r.getValue(MetaConst.CF_V, MetaConst.QF_INFO);
      // The domain and URL given to the ranker come from the scanned-for URL, not from the row.
      // Only the record carries the row's own URL, alongside an empty InfoEntry.
      String mainDomain = URLUtils.getDomainWithoutPort(url);
      RankerParam rankerParam = new RankerParam();
      rankerParam.setInfoEntry(new InfoEntry());
      rankerParam.setUrlRecord(record);
      RankerResult rr=ranker.get_update_rank(mainDomain, url, rankerParam);
      System.out.println(rr.weight + "\t" + record.toString());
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
    scan("http://news.sohu.com/");
    return 0;
  }

}
