/*
 * MapReduce job that emits URLs found in today's displayweb2wap input but absent from history,
 * with a per-site cap. The mapper tags each URL "1" when the split's grandparent directory name
 * contains displayweb2wap, or "2" for history. Tagged URLs are first filtered to wap sites,
 * checked for redirect errors, redirected and trimmed. The partitioner groups URLs by domain. The
 * reducer's setup builds per-site limits from site_spider_num.txt. reduce then counts emitted URLs
 * per site across calls, so the cap holds within each reducer task.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WapScheduler
  extends Configured
  implements Tool
{
  /**
   * Returns 0 when the job succeeds and 1 when it fails.
   */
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
    Tool tool = new WapScheduler();
    System.exit(ToolRunner.run(tool, args));
  }
  
  private static class ScanMapper
    extends Mapper<Object, Text, Text, Text>
  {
    RedirectUrlGenerator redirect_generator;
    InvalidParmsTrimer invalid_parms_trimer;
    HashSet<String> site_dict = new HashSet();
    ArrayList<String> levelsite_dict = new ArrayList();
    
    protected void setup(Mapper.Context context)
      throws IOException, InterruptedException
    {
      FileSplit fs = (FileSplit)context.getInputSplit();
      System.out.println(fs.getPath());
      this.redirect_generator = new RedirectUrlGenerator("redirect_rule.txt", "redirect_err.txt");
      this.invalid_parms_trimer = new InvalidParmsTrimer("invalid_parms2.txt");
      // A missing or unreadable site.txt or levelsite.txt fails the task setup.
      try
      {
        BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
        String line;
        while ((line = reader.readLine()) != null)
        {
          line = line.trim();
          // Blank lines are kept here. Blank levelsite entries are skipped below.
          if (line.startsWith("#")) {
            continue;
          }
          this.site_dict.add(line);
        }
        reader.close();
        reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
        while ((line = reader.readLine()) != null)
        {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) {
            continue;
          }
          this.levelsite_dict.add(line);
        }
        reader.close();
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new IOException(e);
      }
    }
    
    protected void map(Object key, Text value, Mapper.Context context)
      throws IOException, InterruptedException
    {
      FileSplit fs = (FileSplit)context.getInputSplit();
      String fname = fs.getPath().getParent().getParent().getName();
      if (fname.indexOf("displayweb2wap") >= 0)
      {
        String[] segs = value.toString().split("\t");
        String url = "";
        // Only three-field lines carry a pattern. The pattern is the first space-separated token
        // of the third field.
        if (segs.length == 3)
        {
          String[] segs2 = segs[2].trim().split(" ");
          String pattern = segs2[0];
          url = segs[0];
          boolean is_wap = false;
          for (int i = 0; i < this.levelsite_dict.size(); i++) {
            if (url.indexOf(this.levelsite_dict.get(i)) == 0)
            {
              is_wap = true;
              break;
            }
          }
          String site = URLUtils.getDomainWithoutPort(url);
          if (this.site_dict.contains(site)) {
            is_wap = true;
          }
          if (!is_wap)
          {
            context.getCounter("Monitor", "not wap url").increment(1L);
            return;
          }
          if ((pattern != null) && (pattern.length() > 0))
          {
            if (this.redirect_generator.isRedirectError(pattern))
            {
              context.getCounter("Monitor", "err url").increment(1L);
              return;
            }
            if (this.redirect_generator.isRedirect(pattern))
            {
              context.getCounter("Monitor", "redirect url").increment(1L);
              url = this.redirect_generator.getRedirectUrl(pattern, url);
            }
            String new_url = this.invalid_parms_trimer.trimInvalidParms(url, pattern);
            if (!new_url.equals(url))
            {
              url = new_url;
              context.getCounter("Monitor", "invalid parms").increment(1L);
            }
          }
        }
        else
        {
          // Records with any other field count skip the wap check and redirect handling and keep
          // their first field.
          context.getCounter("Monitor", "no pattern urls").increment(1L);
          url = segs[0];
        }
        String site = URLUtils.getDomainWithoutPort(url);
        context.getCounter("Monitor", "today urls").increment(1L);
        context.write(new Text(url), new Text("1"));
      }
      else
      {
        context.getCounter("Monitor", "history urls").increment(1L);
        // The history line is used whole as the key, so it pairs with a tagged URL only when the
        // line holds just that URL.
        context.write(value, new Text("2"));
      }
    }
  }
  
  private static class ScanPartitioner
    extends Partitioner<Text, Text>
  {
    public int getPartition(Text key, Text value, int numPartitions)
    {
      String url = key.toString();
      String site = URLUtils.getDomainWithoutPort(url);
      // Masking the sign bit keeps the partition in 0 to numPartitions-1, so all URLs of one
      // domain reach one reducer.
      return (site.hashCode() & 0x7FFFFFFF) % numPartitions;
    }
  }
  
  private static class ScanReducer
    extends Reducer<Text, Text, Text, Text>
  {
    /**
     * site2num holds each site's cap. site2cnt holds how many URLs this reducer has already
     * written for the site.
     */
    HashMap<String, Integer> site2num = new HashMap();
    HashMap<String, Integer> site2cnt = new HashMap();
    /**
     * Cap used for sites that are not in site_spider_num.txt.
     */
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
          // The cap is the third field times the fourth. Example: 4 and 100 give 400. Non-numeric
          // fields make setup throw.
          int num = new Integer(segs[2]).intValue() * new Integer(segs[3]).intValue();
          this.site2num.put(site, Integer.valueOf(num));
        }
      }
      reader.close();
    }
    
    public void reduce(Text key, Iterable<Text> values, Context context)
      throws IOException, InterruptedException
    {
      String url = key.toString();
      String site = URLUtils.getDomainWithoutPort(url);
      boolean is_new = false;
      boolean is_history = false;
      // Any "2" among the values marks the URL as history, whatever other tags arrive.
      for (Text val : values) {
        if (val.toString().equals("1")) {
          is_new = true;
        } else if (val.toString().equals("2")) {
          is_history = true;
        }
      }
      if ((is_new) && (!is_history))
      {
        int num = this.default_num;
        if (this.site2num.containsKey(site)) {
          num = this.site2num.get(site).intValue();
        }
        int cnt = 0;
        if (this.site2cnt.containsKey(site)) {
          cnt = this.site2cnt.get(site).intValue();
        }
        // Example: with cap 2, the first two new URLs of a site in key order are written and later
        // ones are dropped. A cap of 0 drops them all.
        if (cnt >= num) {
          return;
        }
        cnt++;
        this.site2cnt.put(site, Integer.valueOf(cnt));
        
        context.write(key, null);
        context.getCounter("Monitor", "new wap urls").increment(1L);
      }
    }
  }
}
