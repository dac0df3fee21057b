/*
 * Prints the partition index that a masked hash modulo a partition count gives for a few
 * hard-coded keys, one "index tab key" line each.
 */
package com.evrovan.web.selector.urllib.utils;

import org.apache.hadoop.io.Text;

public class PartitionCalc {
  public static void main(String args[])
  {
    String site = "xunren.thuir.org";
    long infoidx = 111529733;
    int type = 16;
    Text key = new Text(new StringBuilder(site).reverse().toString() + "||" + infoidx + "||" + type);
    // Masking with Integer.MAX_VALUE clears the sign bit so the remainder is never negative; a
    // hash of -1 becomes 2147483647, which gives 1023.
    int cyc = (key.hashCode() & Integer.MAX_VALUE) % 1024;
    System.out.println(cyc + "\t" + key);
    
    if(true)
    {
      site = "www.tianya.cn";
      site = "www.03wx.com";
      site = "data.book.163.com";
      site = "blog.china.alibaba.com";
      site = "s.hc360.com";
      site = "dict.youdao.com";
      site = "aibao.shangdu.com";
      site = "bbs.51job.com";
      site = "company.ch.gongchang.com";
      site = "www.haodf.com";
      int part = 64;
      part = 256;
      // Each reassignment above replaces the one before, so this hashes only the last site string,
      // as a plain String, with 256 partitions.
      cyc = (site.hashCode() & Integer.MAX_VALUE) % part;
      System.out.println(cyc + "\t" + site);
    }
    if(true)
    {
      Text url = new Text(new String("http://www.gaoav.com/"));
      int part = 64;
      cyc = (url.hashCode() & Integer.MAX_VALUE) % part;
      System.out.println(cyc + "\t" + url);
    }
  }
}
