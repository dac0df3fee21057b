/*
 * Reducer that writes each URL key as a one-line JSON record, adding a node number for sites
 * listed in site_spider_num.txt. setup must run first, since it fills site_num and creates the MD5
 * digest that reduce and getSpiderNum share with dig_id. A listed site's node is the site's first
 * MD5 byte modulo node_num, plus the URL's first MD5 byte modulo the site's count, wrapped by
 * node_num. This keeps one site's URLs within a window of that many nodes. md and dig_id are
 * per-instance scratch, so calls on one instance must not interleave.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class Url2SpiderNode
  extends Reducer<Text, Text, Text, Text>
{
  /**
   * Maps a site to its spider count. Only counts above 1 are stored, so a site with count 1 takes
   * the unlisted branch.
   */
  HashMap<String, Integer> site_num = new HashMap();
  MessageDigest md;
  int node_num = 128;
  byte[] dig_id = new byte[16];
  
  protected void setup(Reducer.Context context)
    throws IOException
  {
    BufferedReader reader = new BufferedReader(new FileReader(new File("site_spider_num.txt")));
    String line;
    while ((line = reader.readLine()) != null)
    {
      String[] segs = line.split("\t");
      // Lines without exactly four tab fields are skipped. The fourth field must parse as an int,
      // or setup throws.
      if (segs.length == 4)
      {
        int spider_num = new Integer(segs[3]).intValue();
        if (spider_num > 1) {
          this.site_num.put(segs[0], Integer.valueOf(spider_num));
        }
      }
    }
    reader.close();
    try
    {
      this.md = MessageDigest.getInstance("md5");
    }
    catch (NoSuchAlgorithmException e)
    {
      e.printStackTrace();
    }
  }
  
  public void getSpiderNum(String url)
    throws DigestException
  {
    String site = URLUtils.getDomainWithoutPort(url);
    if (this.site_num.containsKey(site))
    {
      this.md.reset();
      this.md.update(site.getBytes());
      this.md.digest(this.dig_id, 0, 16);
      // Masking turns the signed byte into 0 to 255.
      int id = this.dig_id[0] & 0xFF;
      int base_num = id % this.node_num;
      this.md.reset();
      this.md.update(url.getBytes());
      this.md.digest(this.dig_id, 0, 16);
      id = this.dig_id[0] & 0xFF;
      int site_node_num = this.site_num.get(site).intValue();
      int offset = id % site_node_num;
      // Example: base 126, URL byte 203 and count 5 give offset 3, and 126 + 3 = 129 wraps to node
      // 1.
      int node_id = base_num + offset;
      node_id %= this.node_num;
      System.out.println("base_num:  " + base_num);
      System.out.println(node_id);
    }
  }
  
  public void reduce(Text key, Iterable<Text> values, Context context)
    throws IOException, InterruptedException
  {
    String url = key.toString().trim();
    String site = URLUtils.getDomainWithoutPort(url);
    String out_key = "";
    try
    {
      if (this.site_num.containsKey(site))
      {
        this.md.reset();
        this.md.update(site.getBytes());
        this.md.digest(this.dig_id, 0, 16);
        int id = this.dig_id[0] & 0xFF;
        int base_num = id % this.node_num;
        this.md.reset();
        this.md.update(url.getBytes());
        this.md.digest(this.dig_id, 0, 16);
        id = this.dig_id[0] & 0xFF;
        int site_node_num = this.site_num.get(site).intValue();
        int offset = id % site_node_num;
        int node_id = base_num + offset;
        node_id %= this.node_num;
        out_key = "{\"url\":\"" + url + "\",\"sa\":{\"4\":\"" + node_id + "\"},\"rb\":true,\"dd\":false}";
      }
      else
      {
        // Unlisted sites get a null value under key "2" instead of a node number.
        out_key = "{\"url\":\"" + url + "\",\"sa\":{\"2\":null},\"rb\":true,\"dd\":false}";
      }
      context.write(new Text(out_key), null);
    }
    catch (DigestException e)
    {
      e.printStackTrace();
    }
  }
  
  public static void main(String[] args)
    throws Exception
  {
    Url2SpiderNode u = new Url2SpiderNode();
    u.setup(null);
    String url = "http://m.doc88.com/p-575183068978.html";
    u.getSpiderNum(url);
  }
}
