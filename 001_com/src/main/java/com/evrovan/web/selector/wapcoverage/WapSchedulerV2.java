/*
 * MapReduce job that orders URLs by descending score and keeps the highest-scoring ones per site.
 * The mapper reads "url<TAB>score" lines and builds the key from Integer.MAX_VALUE minus the
 * score, zero-padded to ten digits, then "_" and the URL. The shuffle's ascending key sort
 * therefore yields higher scores first. The partitioner strips the prefix and groups by domain.
 * The reducer keeps per-site counts across calls and writes URLs until the site's cap is reached.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WapSchedulerV2
  extends Configured
  implements Tool
{
  public int run(String[] args)
    throws Exception
  {
    Job job = new Job(getConf(), "WapScheduler");
    job.setJarByClass(getClass());
    job.setMapperClass(ScanMapper.class);
    job.setPartitionerClass(ScanPartitioner.class);
    job.setReducerClass(ScanReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    
    return job.waitForCompletion(true) ? 0 : 1;
  }
  
  public static void main(String[] args)
    throws Exception
  {
    Tool tool = new WapSchedulerV2();
    System.exit(ToolRunner.run(tool, args));
  }
  
  private static class ScanMapper
    extends Mapper<Object, Text, Text, Text>
  {
    String STR_FORMAT = "0000000000";
    DecimalFormat df;
    
    protected void setup(Mapper.Context context)
      throws IOException
    {
      this.df = new DecimalFormat(this.STR_FORMAT);
    }
    
    protected void map(Object key, Text value, Mapper.Context context)
      throws IOException, InterruptedException
    {
      String[] segs = value.toString().split("\t");
      if (segs.length != 2)
      {
        context.getCounter("Monitor", "invalid input").increment(1L);
        return;
      }
      String url = segs[0];
      // For scores 0 to Integer.MAX_VALUE, the inverted value falls in the same range. A value
      // below 2147483645 means the score exceeds 2.
      int invert_score = 2147483647 - new Integer(segs[1]).intValue();
      if (invert_score < 2147483645) {
        context.getCounter("Monitor", "high pv urls").increment(1L);
      }
      // Example: score 5 gives 2147483642, and score 0 gives 2147483647. Ten digits fit every such
      // value, so text order matches numeric order.
      String invert_score_str = this.df.format(invert_score);
      
      String out_key = invert_score_str + "_" + url;
      context.write(new Text(out_key), new Text(""));
    }
  }
  
  private static class ScanPartitioner
    extends Partitioner<Text, Text>
  {
    public int getPartition(Text key, Text value, int numPartitions)
    {
      // The padded digits hold no underscore, so the first "_" is the separator even when the URL
      // contains underscores.
      int separator = key.find("_");
      String url = key.toString().substring(separator + 1);
      String site = URLUtils.getDomainWithoutPort(url);
      return (site.hashCode() & 0x7FFFFFFF) % numPartitions;
    }
  }
  
  private static class ScanReducer
    extends Reducer<Text, Text, Text, Text>
  {
    HashMap<String, Integer> site2num = new HashMap();
    HashMap<String, Integer> site2cnt = new HashMap();
    /**
     * Starts at the maximum, so the first key always counts as normal. Later keys are normal only
     * while scores do not rise.
     */
    int min_score = Integer.MAX_VALUE;
    int default_num = 1350;
    
    protected void setup(Reducer.Context context)
      throws IOException
    {
      BufferedReader reader = new BufferedReader(new FileReader(new File("site_spider_num.txt")));
      String line;
      while ((line = reader.readLine()) != null)
      {
        String[] segs = line.split("\t");
        if (segs.length == 4)
        {
          String site = segs[0];
          // Non-numeric third or fourth fields make setup throw.
          int num = new Integer(segs[2]).intValue() * new Integer(segs[3]).intValue();
          this.site2num.put(site, Integer.valueOf(num));
        }
      }
      reader.close();
    }
    
    public void reduce(Text key, Iterable<Text> values, Context context)
      throws IOException, InterruptedException
    {
      int separator = key.find("_");
      String url = key.toString().substring(separator + 1);
      int invert_score = new Integer(key.toString().substring(0, separator)).intValue();
      int score = 2147483647 - invert_score;
      if (score <= this.min_score)
      {
        this.min_score = score;
        context.getCounter("Monitor", "normal sort url").increment(1L);
      }
      else
      {
        context.getCounter("Monitor", "high score behind low score").increment(1L);
      }
      String site = URLUtils.getDomainWithoutPort(url);
      
      int num = this.default_num;
      if (this.site2num.containsKey(site)) {
        // The cap is 80% of the product, truncated. Example: 400 gives 320, and 1 gives 0, so a
        // site with product 1 gets no URLs.
        num = (int)(this.site2num.get(site).intValue() * 0.8D);
      }
      int cnt = 0;
      if (this.site2cnt.containsKey(site)) {
        cnt = this.site2cnt.get(site).intValue();
      }
      // Keys arrive highest score first, so the URLs dropped here are the site's lowest-scoring
      // ones in this reducer.
      if (cnt >= num)
      {
        if (invert_score < 2147483645) {
          context.getCounter("Monitor", "high pv urls of no crawl").increment(1L);
        }
        return;
      }
      cnt++;
      this.site2cnt.put(site, Integer.valueOf(cnt));
      
      context.write(new Text(url), null);
      // An inverted value below the maximum means a score above 0, counted as display. A score of
      // exactly 0 is counted as new.
      if (invert_score < Integer.MAX_VALUE) {
        context.getCounter("Monitor", "display wap urls").increment(1L);
      } else {
        context.getCounter("Monitor", "new wap urls").increment(1L);
      }
    }
  }
}
