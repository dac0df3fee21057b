/*
 * Extracts the title from one serialized page record. extracTitle parses the record, inflates each
 * xmlpage content item and decodes it as UTF-16LE text. It stores the text between the title tags
 * in SiteTitle.title_A, or "NULL" when the tags are absent. ToDBS is a separate char-mapping
 * helper, and main throws java.lang.Error whenever called.
 */
package com.evrovan.web.selector.offsum;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.zip.Inflater;

/**
 * 解析offsum页面并提取title。
 */
public class CompareOffsumPages {
  
  /**
   * 功能：解析offsum,返回页面的title
   * 
   * @param val
   *          对应hbase中的value。
   * @param st
   *          [output] 返回页面的title，未找到title时为"NULL"
   * @return boolean 如果解析时出错返回false,成功解析返回true
   */
  static public boolean extracTitle(byte[] val, SiteTitle st) {
    // 以查询页面的解析为例
    st.title_A = "";
    // title_B and urlSite are reset to empty strings and never set afterwards, so callers get only
    // title_A from this method.
    st.title_B = "";
    st.urlSite = "";
    final byte newline = '\n';
    int idx_newline = -1;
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
    if (build_rtn != 0) {
      return false;
    }
    try {
      // Each xmlpage item overwrites title_A, so the last xmlpage item decides the result; if no
      // item has that type, title_A stays empty rather than "NULL".
      for (final OffsumPageWritableV2.ContentItem ci : opw.contentItems) {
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
        if (titleBegin >= 0 && titleEnd >= 0) {
          st.title_A = xmlpage.substring(titleBegin + 7, titleEnd);
        } else {
          st.title_A = "NULL";
        }
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      return false;
    }
    return true;
  }
  
  /**
   * Same mapping as the mapper's ToDBS, but static: chars 8193 and 12288 become spaces, and chars
   * 65281 through 65374 shift down by 65248.
   */
  static public String ToDBS(String strline) {
    char[] c = strline.toCharArray();
    for (int i = 0; i < c.length; i++) {
      if (c[i] == (char) 8193) {
        c[i] = ' ';
      } else if (c[i] == (char) 12288) {
        c[i] = ' ';
      } else if (c[i] == (char) 32) {
        c[i] = ' ';
      } else if ((c[i] > 65280) && (c[i] < 65375))
        c[i] = (char) (c[i] - 65248);
    }
    return new String(c);
  }
  
  static public void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException {
    throw new Error(
            "Unresolved compilation problems: \n"
                    + "\treaderA cannot be resolved to a variable\n"
                    + "\treaderA cannot be resolved to a variable\n"
                    + "\treaderA cannot be resolved to a variable\n"
                    + "\treaderA cannot be resolved\n"
                    + "\treaderA cannot be resolved\n"
                    + "\tSite cannot be resolved\n"
                    + "\tSite cannot be resolved\n"
                    + "\tofs cannot be resolved\n"
                    + "\tofs cannot be resolved\n"
                    + "\tofs cannot be resolved\n"
                    + "\tSite cannot be resolved\n"
                    + "\tofs1 cannot be resolved\n"
                    + "\tofs1 cannot be resolved\n"
                    + "\tofs1 cannot be resolved\n");
  }
}
