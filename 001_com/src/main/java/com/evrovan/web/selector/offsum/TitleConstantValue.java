/*
 * Holds fixed values: type codes, count and proportion thresholds, a table name, a title-splitting
 * regex and the path of a blacklist file, which initFilterMap reads into filterSet.
 */
package com.evrovan.web.selector.offsum;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TitleConstantValue {
  public static final int TYPE_SITE_ALL = 1;
  public static final int TYPE_ORI_TITLE = 2;
  public static final int TYPE_SEG_TITLE = 3;
  public static final int TOP_N_SEGMENT = 5000;
  public static final int MIN_OUTPUT_URL_NUM = 10;
  public static final double MIN_OUTPUT_URL_PROP = 0.05;
  public static final int USED_SITE_TITLE_MIN_URL_COUNT = 10;
  public static final double USED_SITE_TITLE_MIN_URL_PROP = 0.03;
  public static final int MAX_INPUT_ITEM = 100000;
  public static final String RECONGNIZED_SITE_TITLE_TABLE_NAME = "recongnized_site_title_table";
  public static final String SITE_TITLE_SPLIT_STR = "\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u754c\uff03\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u6854\uff3d\uff3f\uff4f\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u65a4\u62f7\u951f\u7d530\t,_\\-\\|\\[\\]\\(\\)\\<\\> ";
  /**
   * Wrapping the character list in brackets followed by + makes any run of one or more of its
   * characters match as a single separator. The backslash escapes keep characters such as -, | and
   * brackets literal inside the class.
   */
  public static final String SITE_TITLE_SPLIT_PATTERN = "[" + SITE_TITLE_SPLIT_STR + "]+";

  public static final int MIN_OUTPUT_TOTAL_URL_NUM = 1000;

  public static final String FILTER_LIST_FILE_NAME = "/root/la/data/titledata/seg.blacklist";

  /**
   * Stays null until initFilterMap runs.
   */
  public HashSet<String> filterSet = null;

  public void initFilterMap() {
    try {
      // The set is created before the file is opened, so after a read failure it is non-null and
      // holds only the lines read so far.
      filterSet = new HashSet<String>();
      Configuration conf = new Configuration();
      FileSystem fileSys = FileSystem.get(conf);
      Path inPath = new Path(FILTER_LIST_FILE_NAME);
      FSDataInputStream in = fileSys.open(inPath);
      // Lines are decoded as GBK. Each whole line, untrimmed, becomes one entry, and repeated
      // lines collapse into one.
      BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(in, "gbk"));
      String strLine = null;
      while ((strLine = bufferedreader.readLine()) != null) {
        filterSet.add(strLine);
      }
      in.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
