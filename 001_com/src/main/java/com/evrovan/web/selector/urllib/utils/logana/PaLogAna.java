/*
 * Joins spider and page-analysis log lines by URL and sorts URLs by their final page-analysis
 * status. The mapper tries both parsers on each line, counts page-analysis parse outcomes, and
 * emits a host-plus-URL key with whichever records parsed. The partitioner sends every line of one
 * URL to the same reducer, which merges all records for that URL and writes fetch IP, receive
 * status, finish status and spider failure type. URLs whose finish status is DELETE or APPEND go
 * to the named outputs del and app, others go to the main output, and URLs with no page-analysis
 * record are dropped.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PaLogAna extends Configured implements Tool
{

  /**
   * Sorts by host, then by URL. Because the host is derived from the URL, keys that compare equal
   * always share a URL, so one reduce call sees one URL.
   */
  private static class AnaKey implements WritableComparable<AnaKey> {
    String host = "";
    String url = "";
    
    @Override
    public void write(DataOutput out) throws IOException
    {
      out.writeUTF(host);
      out.writeUTF(url);
    }
    @Override
    public void readFields(DataInput in) throws IOException
    {
      host = in.readUTF();
      url = in.readUTF();
    }
    @Override
    public int compareTo(AnaKey o)
    {
      int diff = host.compareTo(o.host);
      if(diff!=0)
        return diff;
      
      return url.compareTo(o.url);
    }
  }
  
  private static class AnaMapper extends Mapper<LongWritable, Text, AnaKey, AnaVal> {

    @Override
    protected void map(LongWritable lineNo, Text value, Context context)
        throws IOException, InterruptedException
    {
      String line = value.toString();
      
      MutableInt errNoSpider = new MutableInt();
      SpiderLog spiderLog = SpiderLog.Parse(line, errNoSpider);
      
      MutableInt errNoPa = new MutableInt();
      PaLog paLog = PaLog.Parse(line, errNoPa);
      // Lines that parse, or match no page-analysis format, leave the code at its default 0 and
      // count under PA-0; failures count under PA- followed by the reported line number.
      context.getCounter("PARSE", "PA-" + errNoPa.intValue()).increment(1);
      if(paLog!=null) {
        if(!paLog.recvStat.isEmpty())
          context.getCounter("PARSE", "PA-RCV").increment(1);
        if(!paLog.finStat.isEmpty())
          context.getCounter("PARSE", "PA-FIN").increment(1);
      }
      
      if(spiderLog==null&&paLog==null)
        return;

      AnaKey key = new AnaKey();
      AnaVal val = new AnaVal();
      val.paLog = paLog;
      val.spiderLog = spiderLog;
      
      String url = null;
      if(paLog!=null)
        url = paLog.url;
      
      // When both parsers succeed, the spider URL becomes the key.
      if(spiderLog!=null)
        url = spiderLog.url;
      
      if(url==null)
        return;
      
      // Host without port, used only for ordering.
      key.host = URLUtils.getDomainWithoutPort(url);
      key.url = url;
      context.write(key, val);
    }
    
  }
  
  private static class AnaPartitioner extends Partitioner<AnaKey, AnaVal> {

    @Override
    public int getPartition(AnaKey key, AnaVal value, int numPartitions)
    {
      // Masking the sign bit keeps the result non-negative for a negative hash code: -5 becomes
      // 2147483643 before the modulo.
      return (key.url.hashCode()&Integer.MAX_VALUE)%numPartitions;
    }
    
  }
  
  private static class AnaReducer extends Reducer<AnaKey, AnaVal, Text, Text> {
    private MultipleOutputs<Text, Text> mos = null; 
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException
    {
      mos = new MultipleOutputs<Text, Text>(context);
    }

    @Override
    protected void reduce(AnaKey key, Iterable<AnaVal> values, Context context)
        throws IOException, InterruptedException
    {
      // Starts empty, so each side is created only if some value carries it.
      AnaVal finalVal = new AnaVal();
      for(AnaVal val: values) {
        finalVal.merge(val);
      }
      
      if(finalVal.paLog==null)
        return;
      
      // A new SpiderLog fills the gap when no spider line matched, so toString can read
      // failure_type.
      if(finalVal.spiderLog==null)
        finalVal.spiderLog = new SpiderLog();
      if(finalVal.paLog!=null&&finalVal.spiderLog!=null) {
        // Routes by merged finish status: DELETE to del, APPEND to app, and anything else, an
        // empty status included, to the main output.
        if(finalVal.paLog.finStat.equals("DELETE")) {
          mos.write("del", new Text(key.url), new Text(finalVal.toString()));
        }
        else if(finalVal.paLog.finStat.equals("APPEND")) {
          mos.write("app", new Text(key.url), new Text(finalVal.toString()));
        }
        else {
          context.write(new Text(key.url), new Text(finalVal.toString()));
        }
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException
    {
      // Closing the MultipleOutputs flushes the named output files; without it the del and app
      // output may be incomplete.
      mos.close();
    }
    
  }
  
  /**
   * Map output value. Each part is preceded by a presence flag, so readFields recreates null parts
   * exactly as written.
   */
  private static class AnaVal implements Writable{
    PaLog paLog = null;
    SpiderLog spiderLog = null;
    
    @Override
    public void write(DataOutput out) throws IOException
    {
      if(paLog!=null) {
        out.writeBoolean(true);
        paLog.write(out);
      }
      else {
        out.writeBoolean(false);
      }
      
      if(spiderLog!=null) {
        out.writeBoolean(true);
        spiderLog.write(out);
      } else {
        out.writeBoolean(false);
      }
    }
    
    @Override
    public void readFields(DataInput in) throws IOException
    {
      paLog = in.readBoolean()?new PaLog():null;
      if(paLog!=null)
        paLog.readFields(in);
      
      spiderLog = in.readBoolean()?new SpiderLog():null;
      if(spiderLog!=null)
        spiderLog.readFields(in);
    }

    /**
     * Folds another value into this one, creating each side on first use; since PaLog.merge fills
     * only empty fields, the first non-empty field seen wins.
     */
    public void merge(AnaVal o)
    {
      if(o.spiderLog!=null) {
        if(spiderLog==null)
          spiderLog = new SpiderLog();
        
        spiderLog.merge(o.spiderLog);
      }
      
      if(o.paLog!=null) {
        if(paLog==null) {
          paLog = new PaLog();
        }
        
        paLog.merge(o.paLog);
      }
    }
    /**
     * Tab-separated fetch IP, receive status, finish status and spider failure type. It needs both
     * parts non-null, which the reducer ensures before calling it.
     */
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(paLog.fetchIP).append('\t');
      sb.append(paLog.recvStat).append('\t');
      sb.append(paLog.finStat).append('\t');
      sb.append(spiderLog.failure_type);
      return sb.toString();
    }
  }

  public int run(String[] args) throws Exception
  {
    Job job = new Job(this.getConf(), "PaLogAna");
    job.setJarByClass(this.getClass());
    
    job.setMapperClass(AnaMapper.class);
    job.setPartitionerClass(AnaPartitioner.class);
    job.setReducerClass(AnaReducer.class);
    
    
    job.setMapOutputKeyClass(AnaKey.class);
    job.setMapOutputValueClass(AnaVal.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    
    job.setInputFormatClass(CatchExceptionTextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    
    // Registers the app and del outputs that the reducer writes to; these names must match the
    // mos.write calls.
    MultipleOutputs.addNamedOutput(job, "app", 
        TextOutputFormat.class, Text.class, Text.class); 
    MultipleOutputs.addNamedOutput(job, "del", 
        TextOutputFormat.class, Text.class, Text.class); 
    
    // 0 when the job succeeds, 1 when it fails.
    return job.waitForCompletion(true) ? 0 : 1;
  }
  
  public static void main(String[] args) throws Exception
  {
    // ToolRunner parses generic options into a fresh configuration before calling run.
    PaLogAna tool = new PaLogAna();
    System.exit(ToolRunner.run(tool, args));
  }


}
