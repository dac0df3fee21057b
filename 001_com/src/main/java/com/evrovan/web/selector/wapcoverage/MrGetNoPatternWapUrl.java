/*
 * Hadoop job that groups urls by site and samples up to 1000 distinct urls per site.
 * TokenizerMapper loads site.txt and levelsite.txt in setup and keeps input lines with fewer than
 * three tab fields. It emits site -> url when the url starts with a levelsite prefix or its site
 * is listed. IntSumReducer reservoir-samples each site's urls and writes the site, a count and the
 * sampled urls as tab-separated text.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrGetNoPatternWapUrl extends Configured implements Tool {
    public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {
       String separator = "\t";
       Random random = new Random();

       public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
          // urls mirrors urls_arr for fast membership tests; the two are always updated together,
          // so they hold the same sample.
          HashSet<String> urls = new HashSet<String>();
          ArrayList<String> urls_arr = new ArrayList<String>();
          int cnt = 0;
          int sample_num = 1000;
          int max_int = Integer.MAX_VALUE;
          // reservoir sampling of at most sample_num distinct urls
          for (Text val : values) {
            if(cnt == max_int) break;
            String url = val.toString();
            // Only duplicates of a url currently in the sample are skipped, so cnt also counts
            // other repeats, and urls evicted earlier can return.
            if(urls.contains(url)) continue;
            if(cnt < sample_num) {
                urls.add(url);
                urls_arr.add(url);
                cnt++;
            } else {
                // Once the sample is full, the cnt-th url replaces a random slot with chance
                // sample_num / cnt: for cnt = 1001, nextInt(1001) hits a slot unless it returns
                // 1000.
                cnt++;
                int index = random.nextInt(cnt);
                if(index < sample_num) {
                    urls.remove(urls_arr.get(index));
                    urls_arr.set(index,url);
                    urls.add(url);
                }
            }
          }
          StringBuffer urls_str = new StringBuffer();
          // Iterates in HashSet order, so the sampled urls come out in no fixed order.
          for (String str:urls) {
              urls_str.append(str);
              urls_str.append(separator);
          }
          if(urls_str.length() > 0) {
              urls_str.deleteCharAt(urls_str.length() - 1);
          }
          // cnt counts urls offered, not the sample size, so it can exceed 1000.
          context.write(key, new Text(cnt + "\t" + urls_str.toString()));
       }
    }

    public static class TokenizerMapper extends Mapper<Object, Text, Text, Text> {
       /**
        * site_dict holds exact sites for lookup; levelsite_dict holds url prefixes tested in file
        * order.
        */
       HashSet<String> site_dict = new HashSet<String>();
       ArrayList<String> levelsite_dict = new ArrayList<String>();
       protected void setup(Context context) throws IOException, InterruptedException {
          try {
              FileSystem.get(new Configuration());
              BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
              String line;
              while((line = reader.readLine()) != null) {
                  line = line.trim();
                  // Lines starting with '#' are skipped; here blank lines are not, unlike in
                  // levelsite.txt.
                  if(line.startsWith("#")) continue;
                  site_dict.add(line);
              }
              reader.close();

              reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
              while((line = reader.readLine()) != null) {
                  line = line.trim();
                  if(line.isEmpty() || line.startsWith("#")) continue;
                  levelsite_dict.add(line);
              }
              reader.close();

          } catch (Exception e) {
              throw new IOException(e);
          }
      }
       public void map(Object key, Text value, Context context) throws IOException, InterruptedException {
           String[] segs = value.toString().split("\t");
           // Lines with three or more tab fields are skipped, so only lines with one or two fields
           // are grouped here.
           if(segs.length >= 3) return;
           String url = segs[0];
           String site = URLUtils.getDomainWithoutPort(url);

           for(int i = 0; i < levelsite_dict.size(); i++) {
               // A prefix match at position 0 emits the url even when its site is not in site.txt;
               // the first matching prefix ends the scan.
               if(url.indexOf(levelsite_dict.get(i)) == 0) {
                   context.write(new Text(site), new Text(url));
                   return;
               }
           }

           if(site_dict.contains(site)) {
               context.write(new Text(site), new Text(url));
           }
       }
    }

    public int run(String[] args) throws Exception {
        Job job = new Job(this.getConf(), "GetWapSiteUrls");
        job.setJarByClass(this.getClass());

        job.setMapperClass(TokenizerMapper.class);
        job.setReducerClass(IntSumReducer.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new MrGetNoPatternWapUrl();
        System.exit(ToolRunner.run(tool, args));
    }
}
