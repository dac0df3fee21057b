/*
 * Builds a histogram of runtime entries by order of magnitude of their index value, summing the
 * PropBase values in each bucket. Map parses the tab-separated runtime key and keeps only type 32
 * and type 16 lines. It turns the index value into a signed bucket number: type 32 gives -1 and
 * below, type 16 gives 1 and above, so the two types never share a key. Combine and Reduce both
 * add the PropBase values of a bucket. The combiner's output types match the map output, so its
 * partial sums are simply summed again in Reduce. Reduce writes each bucket as one text line.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler.RuntimeKey;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RuntimeStatsNew extends Configured implements Tool {

  /**
   * Folds map output locally into one PropBase per bucket; Hadoop may run it zero or more times,
   * and the reducer's summation works the same either way.
   */
  public static class Combine extends Reducer<LongWritable, PropBase, LongWritable, PropBase> {
    protected void reduce(LongWritable key,Iterable<PropBase> values,Context context) throws IOException, InterruptedException {
      PropBase prop = new PropBase();
      Iterator<PropBase> iter = values.iterator();
      while (iter.hasNext()) {
        PropBase value = iter.next();
        prop.add(value);
      }
      context.write(key, prop);
    }
  }
  
  public static class Map extends Mapper<LongWritable, Text, LongWritable, PropBase>{

    @Override
    protected void map(LongWritable key, Text value_t, Context context)
    throws IOException, InterruptedException {

      String value = value_t.toString();
      int idx = value.indexOf('\t');
      // A missing tab gives -1 and a key shorter than five characters gives an index below 5; both
      // cases drop the line.
      if( idx < 5) {
        return;
      }
      String key_s = value_t.toString();
      String key_text = key_s.substring(0,idx);
      RuntimeKey runKey = new RuntimeKey();
      int rc = RuntimeHandler.handleRuntimeKey(key_text,runKey);
      if( rc < 0){
        return;
      }
      PropBase pb = null;
      int output_type = -1;
      // bucket by the order of magnitude of the index value below 1.0
      if( runKey.type == 32  ){
        pb = PropBase.buildFromLine(key_s.substring(idx + 1));
        output_type = -1;
        double t = pb.getIndexValue();
        double b = 1.0;
        // A value of zero or below never gets above b, so b keeps shrinking until it underflows to
        // 0.0; the loop ends once the value is no longer below b or b has reached 0.0.
        while (t < b && b > 0.0) {
          b /= 10.0;
          output_type--;
        }
      }else if(runKey.type == 16) {
        pb = PropBase.buildFromLine(key_s.substring(idx + 1));
        output_type = 1;
        double t = pb.getIndexValue();
        double b = 1.0;
        while (t < b && b > 0.0) {
          b /= 10.0;
          output_type++;
        }
      }
      else{
        return;
      }
      context.write(new LongWritable(output_type), pb);
    }
  }

  /**
   * Each bucket arrives here possibly as partial sums from Combine; adding them again gives the
   * total for that bucket, written with the bucket number as text.
   */
  public static class Reduce extends Reducer<LongWritable, PropBase, Text, Text>{
    protected void reduce(LongWritable key,Iterable<PropBase> values,Context context)
    throws IOException, InterruptedException {
      PropBase prop = new PropBase();
      Iterator<PropBase> iter = values.iterator();
      while (iter.hasNext()) {
        PropBase value = iter.next();
        prop.add(value);
      }
      context.write(new Text(key.toString()), new Text(prop.toRuntimeString()));
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), this.getClass().getName());
    job.setJarByClass(this.getClass());
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    // Inputs and output are read from the configuration keys input_p0 to input_p3 and output,
    // which must all be present.
    FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p0")));
    FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p1")));
    FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p2")));
    FileInputFormat.addInputPath(job,new Path(this.getConf().get("input_p3")));
    FileOutputFormat.setOutputPath(job, new Path(this.getConf().get("output")));
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(PropBase.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);
    job.setCombinerClass(Combine.class);
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new RuntimeStatsNew(), args));
  }

}
