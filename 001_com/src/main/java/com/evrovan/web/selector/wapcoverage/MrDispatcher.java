/*
 * Hadoop job that turns a list of urls into one record per distinct url carrying a node
 * assignment. ScanMapper emits each input line as a key with an empty value, so the shuffle merges
 * duplicates. ScanReducer loads per-site counts from site_spider_num.txt in setup, then writes one
 * JSON-style string per url as the output key. Urls of listed sites get a node id under "4"; all
 * others get "2": null.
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

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrDispatcher extends Configured implements Tool {
  private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
      @Override
      protected void map(Object key, Text value,
              org.apache.hadoop.mapreduce.Mapper.Context context)
              throws IOException, InterruptedException {
          context.write(value, new Text(""));
      }

  }

  private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
      /**
       * Maps a site to its spread count, loaded in setup. Only sites whose fourth field exceeds 1
       * are kept, so sites with a count of 1 take the unlisted branch.
       */
      HashMap<String, Integer> site_num = new HashMap<String, Integer>();
      MessageDigest md;
      int node_num = 128;
      /**
       * Buffer reused for every digest; reduce reads only its first byte.
       */
      byte[] dig_id = new byte[16];

      protected void setup(Context context) throws IOException {
          BufferedReader reader = new BufferedReader(new FileReader(new File("site_spider_num.txt")));
          String line;
          while((line = reader.readLine()) != null) {
              String[] segs = line.split("\t");
              if(segs.length != 4) continue;
              // A fourth field that is not an integer throws NumberFormatException and fails
              // setup.
              int spider_num = new Integer(segs[3]);
              if(spider_num > 1) {
                  site_num.put(segs[0], spider_num);
              }
          }
          reader.close();
          try {
              md = MessageDigest.getInstance("md5");
          } catch (NoSuchAlgorithmException e) {
              e.printStackTrace();
          }
      }

      public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
         String url = key.toString().trim();
         String site = URLUtils.getDomainWithoutPort(url);
         String out_key = "";
         try {
             if(site_num.containsKey(site)) {
                 // node_id = (md5_hash(site) % node_num + md5_hash(url) % site_num) % node_num
                 md.reset();
                 md.update(site.getBytes());
                 md.digest(dig_id, 0, 16);
                 // The first digest byte, as 0..255, picks the site's base node: a byte of 200
                 // gives 200 % 128 = 72.
                 int id = dig_id[0] & 0xFF;
                 int base_num = id % node_num;

                 md.reset();
                 md.update(url.getBytes());
                 md.digest(dig_id, 0, 16);
                 id = dig_id[0] & 0xFF;
                 int site_node_num = site_num.get(site);
                 // The url's first byte spreads the site over site_node_num consecutive nodes,
                 // wrapping at node_num: base 127 plus offset 2 gives 129 % 128 = 1.
                 int offset = id % site_node_num;

                 int node_id = base_num + offset;
                 node_id = node_id % node_num;
                 out_key = "{\"url\":\"" + url + "\",\"sa\":{\"4\":\"" + node_id + "\"},\"rb\":true,\"dd\":false}";
             } else {
                 out_key = "{\"url\":\"" + url + "\",\"sa\":{\"2\":null},\"rb\":true,\"dd\":false}";
             }
             // The value is null, so with the default text output only the string is written.
             context.write(new Text(out_key), null);
        } catch (DigestException e) {
            e.printStackTrace();
        }
      }
  }

  @Override
  public int run(String[] args) throws Exception {
      // Returns 0 when the job succeeds and 1 otherwise.
      Job job = new Job(this.getConf(), "WapDispatcher");
      job.setJarByClass(this.getClass());

      job.setMapperClass(ScanMapper.class);
      job.setReducerClass(ScanReducer.class);

      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);

      return job.waitForCompletion(true) ? 0 : 1;
  }
  public static void main(String[] args) throws Exception {
      Tool tool = new MrDispatcher();
      System.exit(ToolRunner.run(tool, args));
  }

}
