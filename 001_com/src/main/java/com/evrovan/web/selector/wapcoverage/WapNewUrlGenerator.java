/*
 * Two-stage MapReduce job that gathers today's candidate URLs, drops any that also appear in a
 * history input, and writes each survivor with a summed score. The mapper picks the input kind
 * from the name of the split's grandparent directory: displayweb2wap records become type 1 with
 * score pv+1, newweb2wap records become type 2 with score 0, and anything else is history, type 3.
 * Types 1 and 2 pass through handleWeb2WapUrls, which keeps only wap sites, drops redirect errors,
 * follows redirects and trims parameters. The partitioner sends each domain to one reducer. The
 * reducer then writes a URL only if no history value arrived for it.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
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

public class WapNewUrlGenerator
  extends Configured
  implements Tool
{
  /**
   * Input and output paths are taken from the configuration given to ToolRunner. run returns 0
   * only when the job succeeds.
   */
  public int run(String[] args)
    throws Exception
  {
    Job job = new Job(getConf(), "WapNewUrlGenerator");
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
    Tool tool = new WapNewUrlGenerator();
    System.exit(ToolRunner.run(tool, args));
  }
  
  private static class ScanMapper
    extends Mapper<Object, Text, Text, Text>
  {
    /**
     * url, pattern and score are per-record state. map resets them and fills them in, and
     * handleWeb2WapUrls reads and rewrites them, so map must set them before each call.
     */
    RedirectUrlGenerator redirect_generator;
    InvalidParmsTrimer invalid_parms_trimer;
    HashSet<String> site_dict = new HashSet();
    ArrayList<String> levelsite_dict = new ArrayList();
    String pattern = "";
    String url = "";
    int score = 0;
    
    protected void setup(Mapper.Context context)
      throws IOException, InterruptedException
    {
      FileSplit fs = (FileSplit)context.getInputSplit();
      System.out.println(fs.getPath());
      this.redirect_generator = new RedirectUrlGenerator("redirect_rule.txt", "redirect_err.txt");
      this.invalid_parms_trimer = new InvalidParmsTrimer("invalid_parms2.txt");
      // A missing or unreadable site.txt or levelsite.txt fails the task setup, so the mapper never
      // runs with partial or empty dictionaries.
      try
      {
        BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
        String line;
        while ((line = reader.readLine()) != null)
        {
          line = line.trim();
          // Lines starting with # are comments. Blank lines are kept here; blank levelsite entries
          // are skipped below.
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
    
    /**
     * Runs the checks only when a pattern was parsed. Without one, the URL skips the wap check and
     * is emitted unchanged. The output value is "type<TAB>score".
     */
    private void handleWeb2WapUrls(Text value, Mapper.Context context, String type)
    {
      if (this.pattern.length() > 0)
      {
        boolean is_wap = false;
        for (int i = 0; i < this.levelsite_dict.size(); i++) {
          // A levelsite entry matches only as a prefix of the whole URL, scheme included.
          if (this.url.indexOf(this.levelsite_dict.get(i)) == 0)
          {
            is_wap = true;
            break;
          }
        }
        String site = URLUtils.getDomainWithoutPort(this.url);
        // A domain listed in site.txt also marks the URL as wap, even without a prefix match.
        if (this.site_dict.contains(site)) {
          is_wap = true;
        }
        if (!is_wap)
        {
          context.getCounter(type, "not wap url").increment(1L);
          return;
        }
        if ((this.pattern != null) && (this.pattern.length() > 0))
        {
          if (this.redirect_generator.isRedirectError(this.pattern))
          {
            context.getCounter(type, "err url").increment(1L);
            return;
          }
          if (this.redirect_generator.isRedirect(this.pattern))
          {
            context.getCounter(type, "redirect url").increment(1L);
            // The URL is replaced before trimming, so the trimmer sees the redirected URL with the
            // original pattern.
            this.url = this.redirect_generator.getRedirectUrl(this.pattern, this.url);
          }
          String new_url = this.invalid_parms_trimer.trimInvalidParms(this.url, this.pattern);
          if (!new_url.equals(this.url))
          {
            this.url = new_url;
            context.getCounter(type, "invalid parms").increment(1L);
          }
        }
      }
      else
      {
        context.getCounter(type, "no pattern urls").increment(1L);
      }
      URLUtils.getDomainWithoutPort(this.url);
      context.getCounter(type, "today urls").increment(1L);
      try
      {
        context.write(new Text(this.url), new Text(new String(type + "\t" + this.score)));
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    
    protected void map(Object key, Text value, Mapper.Context context)
      throws IOException, InterruptedException
    {
      FileSplit fs = (FileSplit)context.getInputSplit();
      // Both branches test the grandparent directory name, so input files must sit two levels
      // below a directory whose name contains the marker.
      String fname = fs.getPath().getParent().getParent().getName();
      String[] segs = value.toString().split("\t");
      this.url = "";
      this.pattern = "";
      this.score = 0;
      if (fname.indexOf("displayweb2wap") >= 0)
      {
        this.url = segs[0];
        // segs[1] must parse as an int. Example: pv 9 gives score 10.
        int pv = new Integer(segs[1]).intValue();
        this.score = (pv + 1);
        String[] segs2;
        // A pattern is read only when there are exactly four fields. It is the first
        // space-separated token of the fourth field.
        if (segs.length == 4)
        {
          segs2 = segs[3].trim().split(" ");
          this.pattern = segs2[0];
        }
        handleWeb2WapUrls(value, context, "1");
      }
      else if (fname.indexOf("newweb2wap") >= 0)
      {
        this.url = segs[0];
        String[] segs2;
        // For this input, the pattern comes from the third field, and only when there are exactly
        // three fields.
        if (segs.length == 3)
        {
          segs2 = segs[2].trim().split(" ");
          this.pattern = segs2[0];
        }
        handleWeb2WapUrls(value, context, "2");
      }
      else
      {
        context.getCounter("3", "history urls").increment(1L);
        // The whole history line becomes the key, so it meets a candidate URL key only when the
        // line holds just the URL.
        context.write(value, new Text("3"));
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
      // Clearing the sign bit keeps the hash non-negative before the modulo, so each domain maps
      // to one partition.
      return (site.hashCode() & 0x7FFFFFFF) % numPartitions;
    }
  }
  
  private static class ScanReducer
    extends Reducer<Text, Text, Text, Text>
  {
    public void reduce(Text key, Iterable<Text> values, Context context)
      throws IOException, InterruptedException
    {
      boolean is_display = false;boolean is_new = false;boolean is_history = false;
      Integer score = Integer.valueOf(0);
      // Example: values "1\t10" and "2\t0" give score 10 and the display flag. An added "3" value
      // suppresses output.
      for (Text val : values)
      {
        String[] segs = val.toString().split("\t");
        String type = segs[0];
        if (type.equals("1"))
        {
          is_display = true;
          score = Integer.valueOf(score.intValue() + new Integer(segs[1]).intValue());
        }
        else if (type.equals("2"))
        {
          is_new = true;
          score = Integer.valueOf(score.intValue() + new Integer(segs[1]).intValue());
        }
        else if (type.equals("3"))
        {
          is_history = true;
        }
      }
      if (!is_history) {
        // A URL seen in both inputs is counted as display, but its score includes both values.
        if (is_display)
        {
          context.write(key, new Text(score.toString()));
          context.getCounter("Monitor", "display urls").increment(1L);
        }
        else if (is_new)
        {
          context.write(key, new Text(score.toString()));
          context.getCounter("Monitor", "new urls").increment(1L);
        }
      }
    }
  }
}
