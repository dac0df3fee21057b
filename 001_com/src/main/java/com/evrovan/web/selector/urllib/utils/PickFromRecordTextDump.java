/*
 * Selects URL records from text dumps and writes them out as text lines sorted by URL. PickMapper
 * parses each input line into a ProcessRecord and keeps a record only if it has a URL and either
 * failed with an error that Utils.isDisallowedError accepts or succeeded with a last fetch time no
 * greater than 1314806400. Each kept record is emitted as its URL with its fetch time and error
 * flag. PickPartitioner spreads URLs over 1024 reducers by hash, and PickReducer writes one text
 * line per emitted value.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.Utils;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PickFromRecordTextDump extends Configured implements Tool {

  static class PickMapper extends Mapper<LongWritable, Text, PickKey, PickVal> {
    @Override
    protected void setup(Mapper<LongWritable, Text, PickKey, PickVal>.Context context)
    throws IOException, InterruptedException {
      super.setup(context);
    }

    @Override
    protected void map(LongWritable key, Text value,
        Mapper<LongWritable, Text, PickKey, PickVal>.Context context)
    throws IOException, InterruptedException {
      ProcessRecord record = new ProcessRecord();
      ProcessRecord.FromUrlRecordTextDump(value.toString(), record);
      UrlRecordV2 ur = record.getRecord();
      
      if (ur.url == null) {
        return;
      }
      
      // Errored records pass only when their failure group and code count as disallowed, and
      // successful records pass only when fetched at or before the cutoff, so the two branches
      // keep disjoint sets.
      if (ur.fetchProperty.isError()) {
        if (!Utils.isDisallowedError(ur.fetchProperty.getFailureReasonGroup(),
            ur.fetchProperty.getFailureReasonCode())) {
          return;
        }
      } else {
        if (ur.fetchProperty.getLastFetchTime() > 1314806400) {
          return;
        }
      }
        
      PickKey pkey = new PickKey();
      pkey.url = ur.url;
      PickVal pval = new PickVal();
      // filt records which branch let the record through: true for disallowed fetch errors, false
      // for old successful fetches.
      pval.filt = ur.fetchProperty.isError();
      pval.last_fetch_time = ur.fetchProperty.getLastFetchTime();
      context.write(pkey, pval);
      
    }

    @Override
    protected void cleanup(Mapper<LongWritable, Text, PickKey, PickVal>.Context context)
    throws IOException, InterruptedException {
      super.cleanup(context);
    }

  }

  static class PickKey implements WritableComparable<PickKey> {

    /**
     * Sorting inside each reducer follows String.compareTo on this field, and writeUTF fails on a
     * URL whose modified UTF-8 form exceeds 65535 bytes.
     */
    String url = "";

    @Override
    public void readFields(DataInput in) throws IOException {
      url = in.readUTF();
    } 

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeUTF(url);
    }

    @Override
    public int compareTo(PickKey o) {
      return this.url.compareTo(o.url);
    }
  }

  static class PickVal implements Writable {
  
    int last_fetch_time = 0;
    boolean filt = false;

    @Override
    public void readFields(DataInput in) throws IOException {
      last_fetch_time = in.readInt();
      filt = in.readBoolean();
    }

    @Override
    public void write(DataOutput out) throws IOException {
      out.writeInt(last_fetch_time);
      out.writeBoolean(filt);
    }
  }

  static class PickPartitioner extends Partitioner<PickKey, PickVal> {
    @Override
    public int getPartition(PickKey key, PickVal value, int numPartitions) {
      // Equal URLs hash alike and so reach the same reducer, where they are grouped into one
      // reduce call.
      return (key.url.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  static class PickReducer extends
      Reducer<PickKey, PickVal, Text, Text> {
    @Override
    protected void reduce(PickKey key,
        Iterable<PickVal> values,
        Context context)
    throws IOException, InterruptedException {
      // Every value is written, so a URL seen on several input lines yields several output lines,
      // each holding the URL, the time and true or false, separated by tabs.
      for (PickVal val : values) {
        context.write(new Text(key.url),
            new Text(
                new StringBuilder()
                .append(val.last_fetch_time)
                .append('\t')
                .append(val.filt)
                .toString()));
      }
    }
  }
  
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), "RankFromRecordTextDump");
    job.setJarByClass(this.getClass());
    job.setMapperClass(PickMapper.class);
    job.setPartitionerClass(PickPartitioner.class);
    job.setReducerClass(PickReducer.class);

    // Input comes from the "input" setting, which may list several comma-separated paths, and
    // output from "output"; ToolRunner parses generic options, so both can be given with -D.
    TextInputFormat.addInputPaths(job, getConf().get("input"));
    TextOutputFormat.setOutputPath(job, new Path(getConf().get("output")));
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);

    job.setMapOutputKeyClass(PickKey.class);
    job.setMapOutputValueClass(PickVal.class);

    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);

    // With 1024 reducers the output is 1024 part files, each sorted by URL.
    job.setNumReduceTasks(1024);

    return job.waitForCompletion(true) ? 0 : 1;
  }
  
  public static void main(String args[]) throws Exception {
    System.exit(ToolRunner.run(new PickFromRecordTextDump(), args));
  }

}
