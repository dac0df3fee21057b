/*
 * Sums runtime statistics from four inputs into one text line per output key. Map parses the key
 * before the first tab of each line with RuntimeHandler.handleRuntimeKey and, for a few runtime
 * types, builds a PropBase from the rest of the line. Types 33, 41 and 44 keep their type as key,
 * while 16 and 32 are bucketed by index value. Combine merges values per key on the map side with
 * the same add loop Reduce uses, keeping the map output types so its results feed into Reduce.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.utils.bulkload.RuntimeHandler;

import java.io.IOException;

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

public class RuntimeStats extends Configured implements Tool {
  public static class Combine extends Reducer<LongWritable, PropBase, LongWritable, PropBase> {
    @Override
    protected void reduce(LongWritable key, Iterable<PropBase> values,
        Reducer<LongWritable, PropBase, LongWritable, PropBase>.Context context)
        throws IOException, InterruptedException {
      PropBase prop = new PropBase();
      for (PropBase value: values) {
        prop.add(value);
      }
      context.write(key, prop);
    }
  }

  public static class Map extends Mapper<LongWritable, Text, LongWritable, PropBase> {
    @Override
    protected void map(LongWritable lineNo, Text value_t,
        Mapper<LongWritable, Text, LongWritable, PropBase>.Context context)
    throws IOException, InterruptedException {
      String value = value_t.toString();
      int idx = value.indexOf('\t');
      // A line with no tab gives -1 and a key shorter than five characters gives less than 5, so
      // both are skipped, as are keys that handleRuntimeKey rejects with a negative code.
      if (idx < 5) {
        return;
      }
      String key_text = value.substring(0, idx);
      RuntimeHandler.RuntimeKey runKey = new RuntimeHandler.RuntimeKey();
      int rc = RuntimeHandler.handleRuntimeKey(key_text, runKey);
      if (rc < 0) {
        return;
      }
      
      // These types are emitted under their own type
      if (runKey.type == 33
          || runKey.type == 41
          || runKey.type == 44
          ) {
        PropBase prop = PropBase.buildFromLine(value.substring(idx + 1));
        context.write(new LongWritable(runKey.type), prop);
      }

      // Bucket by the decimal magnitude of the index value, counting
      // down from 256 for type 32 and up from 256 for type 16
      if (runKey.type == 32
          || runKey.type == 16
          ) {
        PropBase pb = null;
        int output_type = 256, mod = 1;
        if (runKey.type == 32) {
          mod = -1;
        }
        pb = PropBase.buildFromLine(value.substring(idx + 1));
        output_type += mod;
        // Each power of ten the index value falls below moves the key one more step; for type 16
        // and an index value of 0.005 the key goes 257, 258, 259, 260 and stops when 0.005 < 0.001
        // fails, while type 32 with the same value gives 252. Values of 1 or more give 257 or 255.
        for (double base = 1.0, iv = pb.getIndexValue(); iv < base; base /= 10.0) {
          output_type += mod;
        }
        context.write(new LongWritable(output_type), pb);
      }
    }
  }

  public static class Reduce extends Reducer<LongWritable, PropBase, Text, Text> {
    @Override
    protected void reduce(LongWritable key, Iterable<PropBase> values,
        Reducer<LongWritable, PropBase, Text, Text>.Context context)
        throws IOException, InterruptedException {
      // Starts from an empty PropBase and adds each value, whether it comes raw from Map or
      // already summed by Combine.
      PropBase prop = new PropBase();
      for (PropBase value: values) {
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
    // All four input_p settings and "output" must be set, each naming a single path.
    FileInputFormat.addInputPath(job, new Path(getConf().get("input_p0")));
    FileInputFormat.addInputPath(job, new Path(getConf().get("input_p1")));
    FileInputFormat.addInputPath(job, new Path(getConf().get("input_p2")));
    FileInputFormat.addInputPath(job, new Path(getConf().get("input_p3")));
    FileOutputFormat.setOutputPath(job, new Path(getConf().get("output")));
    job.setMapOutputKeyClass(LongWritable.class);
    job.setMapOutputValueClass(PropBase.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setMapperClass(Map.class);
    job.setReducerClass(Reduce.class);
    // The combiner takes and gives LongWritable and PropBase, the map output types, because Hadoop
    // may run it any number of times, including none, before Reduce.
    job.setCombinerClass(Combine.class);
    
    // One reducer puts every key, in ascending order, in a single output file.
    job.setNumReduceTasks(1);
    
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String args[]) throws Exception {
    System.exit(ToolRunner.run(new RuntimeStats(), args));
  }

}
