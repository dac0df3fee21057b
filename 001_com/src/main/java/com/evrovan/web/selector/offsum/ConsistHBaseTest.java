/*
 * Reads URLs line by line from a local list, looks up each one's row in the HBase table
 * web_consist, and dumps the snapshot pages from its query and offsum families to local HTML
 * files. Each row key comes from DocId256.url2docId with an MD5 digest, and one fixed column
 * qualifier is read from each family. Each value is parsed with OffsumPageWritableV2 before its
 * snapshot items are inflated. The counter num numbers the output files and counts the rows whose
 * two values got through parsing, and run prints it to stderr at the end.
 */
package com.evrovan.web.selector.offsum;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * 从本地文件读取url，在回流hbase中查询query和offsum对应的快照页面，保存到本地文件中
 */
public class ConsistHBaseTest extends Configured implements Tool {
  // the folder of the url list and the html dumps; -Dconsist.dir=<folder> points it elsewhere
  static final String DIR = System.getProperty("consist.dir", "/search/analyst/Desktop");

  @Override
  public int run(String[] args) throws Exception {

    // Opened once and used for every lookup in the loop.
    HTable htable = new HTable(getConf(), "web_consist");
    // 本地路径文件读取
    BufferedReader ifs = new BufferedReader(new FileReader(DIR + "/query_url"));
    String row;
    final byte newline = '\n';
    int num = 0;
    while ((row = ifs.readLine()) != null) {
      // Blank lines are skipped without advancing num.
      if (row.compareTo("") == 0) {
        continue;
      }
      // A fresh MD5 MessageDigest is obtained for every row, so no digest instance is shared
      // between URLs.
      byte[] key = DocId256.url2docId(row, MessageDigest.getInstance("md5"));
      Get get = new Get(key);
      get.addFamily(Bytes.toBytes("query"));
      get.addFamily(Bytes.toBytes("offsum"));
      Result rs = htable.get(get); // 获取一行数据
      // With no row for the URL, a message is printed and num is not advanced.
      if (rs.isEmpty()) {
        System.out.println("record is null!");
        continue;
      }
      // 这里包含了query, offsum列族中数据的读取。
      byte[] queryVal = rs.getValue(Bytes.toBytes("query"), Bytes.toBytes("20130910"));
      byte[] offsumVal = rs.getValue(Bytes.toBytes("offsum"), Bytes.toBytes("20130910"));
      // Both columns must be non-empty; a row missing either writes no files.
      if (queryVal == null || queryVal.length == 0 || offsumVal == null || offsumVal.length == 0) {
        continue;
      }
      int idx_newline = -1;
      for (int i = 0; i < queryVal.length; ++i) {
        if (queryVal[i] == newline) {
          idx_newline = i;
          break;
        }
      }
      // The newline check and the buildFromBytes result gate the query page as in extractTitle;
      // failing either skips the row before any file is written.
      if (idx_newline < 0) {
        continue;
      }
      OffsumPageWritableV2 queryPage = new OffsumPageWritableV2();
      int queryBuildRtn = queryPage.buildFromBytes(queryVal, false);
      if (queryBuildRtn != 0) {
        continue;
      }
      try {
        for (final OffsumPageWritableV2.ContentItem ci : queryPage.contentItems) {
          if (!ci.type.equals("snapshot")) {
            continue;
          }
          // The .html file gets the whole originalSize buffer, while the .html.bak file gets the
          // decoded text after trimming.
          byte[] output = new byte[ci.originalSize];
          Inflater decompresser = new Inflater();
          decompresser.setInput(ci.content);
          decompresser.inflate(output);
          decompresser.end();
          // The bytes are decoded here and re-encoded for the .bak file with the platform default
          // charset, so the two files match byte for byte only when that charset round-trips them.
          String html = new String(output);
          String file_name = DIR + "/html/query/query_";
          file_name += num;
          file_name += ".html";
          File file = new File(file_name);
          FileOutputStream ofs = new FileOutputStream(file, false);
          // Cuts everything before the first "<!DOCTYPE", or else before the first "<html"; an
          // "<html" at index 0 needs no cut, hence > 0.
          int index1 = html.indexOf("<!DOCTYPE");
          int index2 = html.indexOf("<html");
          if (index1 >= 0) {
            html = html.substring(index1);
          } else if (index2 > 0) {
            html = html.substring(index2);
          }
          ofs.write(output);
          ofs.flush();
          ofs.close();
          String bak_file = DIR + "/html/query/query_";
          bak_file += num;
          bak_file += ".html.bak";
          File f = new File(bak_file);
          FileOutputStream bak = new FileOutputStream(f, false);
          bak.write(html.getBytes());
          bak.flush();
          bak.close();
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }

      idx_newline = -1;
      for (int i = 0; i < offsumVal.length; ++i) {
        if (offsumVal[i] == newline) {
          idx_newline = i;
          break;
        }
      }
      // If the offsum value fails here, the query files for this row are already written and num
      // is not advanced, so the next row's files under the same number overwrite them, since every
      // stream opens with append false.
      if (idx_newline < 0) {
        continue;
      }
      OffsumPageWritableV2 offsumPage = new OffsumPageWritableV2();
      int offsumBuildRtn = offsumPage.buildFromBytes(offsumVal, false);
      if (offsumBuildRtn != 0) {
        continue;
      }
      try {
        for (final OffsumPageWritableV2.ContentItem ci : offsumPage.contentItems) {
          if (!ci.type.equals("snapshot")) {
            continue;
          }
          byte[] output = new byte[ci.originalSize];
          Inflater decompresser = new Inflater();
          decompresser.setInput(ci.content);
          decompresser.inflate(output);
          decompresser.end();
          String html = new String(output);
          String file_name = DIR + "/html/offsum/offsum_";
          file_name += num;
          file_name += ".html";
          File file = new File(file_name);
          FileOutputStream ofs = new FileOutputStream(file, false);
          int index1 = html.indexOf("<!DOCTYPE");
          int index2 = html.indexOf("<html");
          if (index1 >= 0) {
            html = html.substring(index1);
          } else if (index2 > 0) {
            html = html.substring(index2);
          }

          ofs.write(output);
          ofs.flush();
          ofs.close();

          String bak_file = DIR + "/html/offsum/offsum_";
          bak_file += num;
          bak_file += ".html.bak";
          File f = new File(bak_file);
          FileOutputStream bak = new FileOutputStream(f, false);
          bak.write(html.getBytes());
          bak.flush();
          bak.close();
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }

      // Advances only after both values got through parsing, so query_N and offsum_N come from the
      // same row.
      num++;

    }
    // The number of rows that reached the end of the loop.
    System.err.println(num);
    ifs.close();
    return 0;

  }

  /**
   * ToolRunner parses generic Hadoop options from args into this configuration before calling run,
   * which reads it back through getConf().
   */
  public static void main(String[] args) throws Exception {
    Tool tool = new ConsistHBaseTest();
    ToolRunner.run(HBaseConfiguration.create(), tool, args);
  }
}
