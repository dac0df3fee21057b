/*
 * Extracts page titles from pairs of serialized page records, and holds a counter record for an
 * HBase-scanning MapReduce job. extractTitle takes the query and offsum column values, parses each
 * with OffsumPageWritableV2, inflates its xmlpage items and writes the text between the title tags
 * into SiteTitle. It also takes the site from the query page's URL. Value carries two int
 * counters, and the mapper is typed to emit it. map and run throw java.lang.Error whenever called,
 * so extractTitle, ToDBS and getBeforeDate are the members that compute anything.
 */
package com.evrovan.web.selector.offsum;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.Tool;

public class Additional extends Configured implements Tool {

  /**
   * @category customize
   * @purpose map输出的value类型
   */
  private static class Value implements Writable {
    int totalRows = 0; // 该site的所有记录数
    int consistTitles = 0; // 该site一致title的记录数

    public Value() {
    }

    public Value(int totalRows, int consistTitles) {
      this.totalRows = totalRows;
      this.consistTitles = consistTitles;
    }

    /**
     * Reads the two ints in the same order write emits them, totalRows and then consistTitles, so
     * each record is exactly eight bytes; changing the order or adding a field means changing both
     * methods.
     */
    public void readFields(DataInput in) throws IOException {
      totalRows = in.readInt();
      consistTitles = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
      out.writeInt(totalRows);
      out.writeInt(consistTitles);

    }
  }

  /**
   * @category customize
   * @purpose 从回流hbase获取数据进行分析。
   */
  public static class HBaseScanMapper extends TableMapper<Text, Value> {

    /**
     * 功能：解析offsum,返回query和offsum页面的title以及url的site
     * 前面是query的页面，后面是offsum的页面；
     * 
     * @param val
     *          对应hbase query列族的value。
     * @param valB
     *          对应hbase offsum列族的value。
     * @param st
     *          [output] 返回页面的title和site
     * @return boolean 如果解析offsum, query时出错返回false,成功解析返回true
     */
    boolean extractTitle(byte[] val, byte[] valB, SiteTitle st) {
      // An absent or empty offsum value fails before the SiteTitle fields are reset, so on this
      // false return st still holds whatever an earlier call left in it.
      if (valB == null || valB.length == 0) {
        return false;
      }
      st.title_A = "";
      st.title_B = "";
      st.urlSite = "";
      final byte newline = '\n';
      int idx_newline = -1;
      // A query record with no newline is rejected before parsing; the whole array, newline
      // included, is then passed to buildFromBytes.
      for (int i = 0; i < val.length; ++i) {
        if (val[i] == newline) {
          idx_newline = i;
          break;
        }
      }

      if (idx_newline < 0) {
        return false;
      }

      OffsumPageWritableV2 opw = new OffsumPageWritableV2();
      int build_rtn = opw.buildFromBytes(val, false);
      // Any nonzero result from buildFromBytes counts as a parse failure.
      if (build_rtn != 0) {
        return false;
      }
      try {
        // Every xmlpage item with both tags overwrites title_A, so when a record holds several
        // such items the last one wins; items of other types are skipped.
        for (final OffsumPageWritableV2.ContentItem ci : opw.contentItems) {
          if (!ci.type.equals("xmlpage")) {
            continue;
          }
          // The buffer is sized from originalSize, so inflate stops there; resultLength, not the
          // buffer length, bounds the UTF-16LE decode, e.g. 40 inflated bytes give a 20-char
          // string.
          byte[] output = new byte[ci.originalSize];
          Inflater decompresser = new Inflater();
          decompresser.setInput(ci.content);
          int resultLength = decompresser.inflate(output);
          decompresser.end();
          String xmlpage = new String(output, 0, resultLength, Charset.forName("UTF-16LE"));
          // indexOf finds the first opening and first closing tag, and 7 is the length of
          // "<title>". If the closing tag comes before the text start, substring throws, and the
          // catch below ends this page's scan with title_A as it stood.
          int titleBegin = xmlpage.indexOf("<title>");
          int titleEnd = xmlpage.indexOf("</title>");
          if (titleBegin < 0 || titleEnd < 0)
            continue;
          st.title_A = xmlpage.substring(titleBegin + 7, titleEnd);
        }
      } catch (Exception e1) {
        e1.printStackTrace();
      }

      // The offsum page goes through the same newline check, parse and title scan, writing title_B
      // instead of title_A.
      idx_newline = -1;
      for (int i = 0; i < valB.length; ++i) {
        if (valB[i] == newline) {
          idx_newline = i;
          break;
        }
      }
      if (idx_newline < 0) {
        return false;
      }

      OffsumPageWritableV2 opwB = new OffsumPageWritableV2();
      int buildRtnB = opwB.buildFromBytes(valB, false);
      if (buildRtnB != 0) {
        return false;
      }

      try {
        for (final OffsumPageWritableV2.ContentItem ci : opwB.contentItems) {
          if (!ci.type.equals("xmlpage")) {
            continue;
          }
          byte[] output = new byte[ci.originalSize];
          Inflater decompresser = new Inflater();
          decompresser.setInput(ci.content);
          int resultLength = decompresser.inflate(output);
          decompresser.end();
          String xmlpage = new String(output, 0, resultLength, Charset.forName("UTF-16LE"));
          int titleBegin = xmlpage.indexOf("<title>");
          int titleEnd = xmlpage.indexOf("</title>");
          if (titleBegin < 0 || titleEnd < 0)
            continue;
          st.title_B = xmlpage.substring(titleBegin + 7, titleEnd);
        }
      } catch (Exception e1) {
        e1.printStackTrace();

      }

      // The site is taken from the query page's URL, not the offsum page's, after trimming
      // whitespace; true only means both records parsed, not that either title was found.
      st.urlSite = UtilTools.getSite(opw.url.trim());
      return true;
    }

    /**
     * Rewrites each char in place: chars 8193 and 12288 become a plain space, and any char from
     * 65281 through 65374 is shifted down by 65248, so 65281 becomes 33 and 65374 becomes 126; all
     * other chars are kept.
     */
    public String ToDBS(String strline) {
      char[] c = strline.toCharArray();
      for (int i = 0; i < c.length; i++) {
        if (c[i] == (char) 8193) {
          c[i] = ' ';
        } else if (c[i] == (char) 12288) {
          c[i] = ' ';
        } else if (c[i] == (char) 32) {
          c[i] = ' ';
        } else if ((c[i] > 65280) && (c[i] < 65375)) {
          c[i] = (char) (c[i] - 65248);
        }
      }
      return new String(c);
    }

    /**
     * Subtracts n whole days of 86400 seconds from the current time, truncated to seconds, and
     * formats the result as yyyyMMdd in the JVM's default time zone. n = 1 gives yesterday, n = 0
     * today, and a negative n a later day.
     */
    public String getBeforeDate(int n) {
      Format formatter = new SimpleDateFormat("yyyyMMdd");
      Date todayDate = new Date();
      long beforeTime = (todayDate.getTime() / 1000) - 86400 * n;
      todayDate.setTime(beforeTime * 1000);
      String beforeDate = formatter.format(todayDate);
      return beforeDate;
    }

    /**
     * map主函数
     * 
     * @param writable
     *          [input] 输入的key,即hbase中的key构成的ImmutableBytesWritable类
     * @param result
     *          [input] org.apache.hadoop.hbase.client.Result
     * @param context
     *          [output] map的输出
     * @throws InterruptedException
     */
    @Override
    protected void map(ImmutableBytesWritable writable, Result result, Context context) throws IOException, InterruptedException {
      // Throws java.lang.Error on every call; nothing is written to context.
      throw new Error("Unresolved compilation problems: \n"
              + "\tsucc_show cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n" + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved to a variable\n"
              + "\ttime cannot be resolved to a variable\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\ttime cannot be resolved to a variable\n"
              + "\tsucc_click cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved to a variable\n"
              + "\ttime cannot be resolved to a variable\n" + "\tst cannot be resolved\n"
              + "\tst cannot be resolved\n" + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\tst cannot be resolved to a variable\n"
              + "\ttime cannot be resolved to a variable\n");
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // Throws java.lang.Error whenever called; no job is configured or submitted here.
    throw new Error("Unresolved compilation problem: \n" + "\tThe type Additional must implement the inherited abstract method Tool.run(String[])\n");
  }
}
