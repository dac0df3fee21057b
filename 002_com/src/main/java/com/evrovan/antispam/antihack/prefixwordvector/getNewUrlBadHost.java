/*
 * Finds URLs that appear in the new input but in neither of the two old inputs, and leaves out
 * hosts under gov.cn and edu.cn. Three mappers each read one input. Each keys every line by its
 * first tab-separated field and tags it 1 (old), 2 (old hit) or 3 (new). The shuffle brings all
 * tags for one URL to a single reduce call, which decides from the set of tags whether to write
 * it. run wires each input to its mapper and runs the job, returning 0 on success and 2 on
 * failure.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getNewUrlBadHost extends Configured implements Tool {

  /**
   * Tags every URL from the first input with "1"; a line without a tab is used whole as the key.
   */
  private static class OldMapper extends Mapper<Object, Text, Text, Text> {
    protected void setup(Context context) throws IOException, InterruptedException {
    }

    protected void map(Object key, Text value, Context context) throws IOException, 
    InterruptedException {
      String[] items = value.toString().split("\t");
      String url = items[0];
      context.write(new Text(url), new Text("1"));      
    }

    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }

  /**
   * Same as OldMapper but tags with "2", so the reducer can tell the second input apart from the
   * first.
   */
  private static class OldHitMapper extends Mapper<Object, Text, Text, Text> {
    protected void setup(Context context) throws IOException, InterruptedException {
    }

    protected void map(Object key, Text value, Context context) throws IOException, 
    InterruptedException {
      String[] items = value.toString().split("\t");
      String url = items[0];
      context.write(new Text(url), new Text("2"));      
    }

    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }
  
  /**
   * Tags URLs from the third input with "3"; only this tag can make the reducer emit a URL.
   */
  private static class NewMapper extends Mapper<Object, Text, Text, Text> {
    protected void setup(Context context) throws IOException, InterruptedException {
    }

    protected void map(Object key, Text value, Context context) throws IOException, 
    InterruptedException {
      String[] items = value.toString().split("\t");
      String url = items[0];
      context.write(new Text(url), new Text("3"));      
    }

    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }

  private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

    /**
     * Only the presence of each tag matters, so a URL repeated within one input counts once.
     * Example: tags {3} for a host outside gov.cn and edu.cn are written, while tags {2, 3} set
     * old_exist and are dropped.
     */
    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
    InterruptedException { 
      boolean old = false;
      boolean old_hit = false; //计算旧的最新匹配
      boolean new_flag = false;
      boolean old_exist = false;//计算旧的（最新、不在最新）是否有
      for (Text value : values) {
        if (value.toString().equals("1")) {
          old = true;
          old_exist = true;
        } 
        if (value.toString().equals("2")) {
          old_hit = true;
          old_exist = true;
        }
        if (value.toString().equals("3")) {
          new_flag = true;
        }
      } 
      
      //放行政、科教文。
      boolean filter_flag = false;
      // Substring match on the domain from WebUtils.getDomain, so any domain containing gov.cn or
      // edu.cn anywhere in it is exempt.
      if (WebUtils.getDomain(key.toString()).contains("gov.cn") ||
          WebUtils.getDomain(key.toString()).contains("edu.cn")) {
        filter_flag = true;
      }

      // The value is an empty Text, so the output carries only the URL.
      if (new_flag && !old_exist && !filter_flag) {
        //只输出新出现、旧数据中没有的URL。
        context.write(key, new Text());
      }
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new getNewUrlBadHost(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    // Fewer than five arguments prints the usage and the arguments received, then exits with
    // status 1 without running the job.
    if (args.length < 5) {
      System.out.println("./getNewUrlBadHost <input_old> <input_old_hit> <input_new>" +
      		" <output> <reducetasks> ");
      System.out.println(Arrays.toString(args));
      System.exit(1);
    }

    // Everything before the last two arguments is an input path; with exactly five arguments these
    // are old, old hit and new, in that order, which the three addInputPath calls below rely on.
    Path[] inputPaths = new Path[args.length-2];
    for (int i = 0; i < inputPaths.length; i++) {
      inputPaths[i] = new Path(args[i]);
    }
    String to = args[args.length-2];
    int numReduceTasks = Integer.parseInt(args[args.length-1]);

    Configuration conf = getConf();

    Job job = new Job(conf);
    job.setJobName("getNewUrlBadHost");
    job.setJarByClass(getNewUrlBadHost.class); 

    // Each input gets its own mapper, and that is how the tag tells the reducer which input a URL
    // came from.
    MultipleInputs.addInputPath(job, inputPaths[0], TextInputFormat.class, OldMapper.class);
    MultipleInputs.addInputPath(job, inputPaths[1], TextInputFormat.class, OldHitMapper.class);
    MultipleInputs.addInputPath(job, inputPaths[2], TextInputFormat.class, NewMapper.class);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ParseReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(numReduceTasks);

    // Output is block-compressed with the LZO codec named here, so that codec class must be
    // loadable on the cluster.
    job.getConfiguration().set("mapred.output.compress", "true");
    job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
    job.getConfiguration().set("mapred.output.compression.codec", 
    		"com.hadoop.compression.lzo.LzopCodec");
    
    FileInputFormat.setInputPaths(job, inputPaths);
    FileOutputFormat.setOutputPath(job, new Path(to));

    boolean success = job.waitForCompletion(true);

    return success ? 0 : 2;
  }
}
