/*
 * Defines a MapReduce job that lists domains whose records name both a key topic and a bad topic
 * and have more than 20 anchors. The mapper loads the two topic lists into static sets during
 * setup. It then checks the ten topic fields of each tab-separated record and emits the domain
 * with an empty value on a match. The reducer writes every value it receives, so a domain appears
 * once per matching input record.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DigBadVideoCollection extends Configured implements Tool{

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new DigBadVideoCollection(), args);
    System.exit(ret);
  }

  @Override
  public int run(String[] args) throws Exception {
    if(args.length < 3){
      System.out.println("./DigBadVideoCollection <input> <output> reducenum");
      System.out.println(Arrays.toString(args)); 
      System.exit(1);
    }
    // Arguments are read from the end, after ToolRunner has removed the generic options, so "extra
    // in out 5" still uses in, out and 5.
    String inputDir = args[args.length-3];
    String outputDir= args[args.length-2]; 
    int reduceCount = Integer.parseInt(args[args.length-1]); 
   
    Configuration conf = getConf();
    // Both lists are opened by a path relative to the task's working directory, so the files must
    // be present there, for instance shipped with the generic -files option.
    conf.set("keyTopic", "./keyTopic.lst");
    conf.set("badTopic", "./badTopic.lst");

    Job job = new Job(conf);
    job.setJobName(this.getClass().getName());
    job.setJarByClass(this.getClass());

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setMapperClass(DumpMapper.class);
    job.setReducerClass(ParseReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(reduceCount);
    TextInputFormat.setInputPaths(job, inputDir);
    FileOutputFormat.setOutputPath(job, new Path(outputDir));

    boolean success = job.waitForCompletion(true);
    System.err.println("Output Path: "+outputDir);
    // The exit status is 0 when the job succeeds and 2 when it fails; a usage error exits with 1
    // earlier.
    return success? 0:2;
  }
  
  private static class DumpMapper extends Mapper<LongWritable, Text, Text, Text>{
    /**
     * Static sets are shared by every mapper instance in the same JVM and are only added to, so a
     * reused JVM adds the same names again, and each set keeps one copy of each.
     */
    static HashSet<String> keyTopic = new HashSet<String>();
    static HashSet<String> badTopic = new HashSet<String>();
    
    protected void setup(
      Context context
    ) throws IOException ,InterruptedException {
      super.setup(context);
      // The partition number plus one labels the counters; with the property unset it becomes 0.
      int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
      partitionNo ++;
      
      System.err.println("Begin Read Key Topic...");
      InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("keyTopic")), Charset.forName("utf8"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while((line = br.readLine())!=null){
        if(line.trim().length() > 0){
          String topicName = line.trim();
          keyTopic.add(topicName);
          Counter topic_counter = context.getCounter(this.getClass().getName(), "reduce:" + partitionNo + " read key topic");
          topic_counter.increment(1);
        }
      }
      br.close();
      System.err.println("End Read Bad Topic...");
      
      System.err.println("Begin Read Bad Topic...");
      isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("badTopic")), Charset.forName("utf8"));
      br = new BufferedReader(isr);
      line = null;
      while((line = br.readLine())!=null){
        if(line.trim().length() > 0){
          String topicName = line.trim();
          badTopic.add(topicName);
          Counter feature_counter = context.getCounter(this.getClass().getName(), "reduce:" + partitionNo + " read bad topic");
          feature_counter.increment(1);
        }
      }
      br.close();
      System.err.println("End Read Bad Topic...");
      isr.close();

    }
    
    protected void map(
      LongWritable key,
      Text value,
      Context context
    ) throws IOException, InterruptedException {
      String line = new String(value.getBytes(), 0, value.getLength(), "utf8");
      String lines[] = line.trim().split("\t");
      
      boolean hitKey = false;
      boolean hitBad = false;
      
      // A record that is not 12 fields long is counted. A shorter record is also skipped, because
      // fields 2 to 11 are read.
      if (lines.length != 12){
        Counter error_counter = context.getCounter(this.getClass().getName(), "read error value");
        error_counter.increment(1);
        if (lines.length < 12){
          return;
        }
      }
      String domain = lines[0];
      // Field 1 must be an integer, or Integer.valueOf throws and the task fails.
      int anchor_num = Integer.valueOf(lines[1]);
      
      // Fields 2 to 11 are the ten topic fields. Only the text before the first colon is compared,
      // and a field with no colon is compared whole. Fields past index 11 are ignored.
      for(int i = 2; i < 12; i ++){
        String topic = lines[i].split(":")[0];
        if(keyTopic.contains(topic)){
          hitKey = true;
        }  
        if (badTopic.contains(topic)){
          hitBad = true;
        }
      }
      // The key hit and the bad hit may come from different fields or from one topic present in
      // both lists. A record with anchor_num 21 and such hits emits its domain, while one with 20
      // does not.
      if(anchor_num > 20 && hitKey && hitBad){
        context.write(new Text(domain), new Text());
      }
    }
    
    protected void cleanup(
      Context context
    ) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }
  
  private static class ParseReducer extends Reducer<Text, Text, Text, Text>{
    protected void setup(
      Context context
    ) throws IOException, InterruptedException {
      super.setup(context);
    }
    
    protected void cleanup(
      Context context
    ) throws IOException, InterruptedException {
      super.cleanup(context);
    }
    
    @Override
    protected void reduce(
      Text key, Iterable<Text> values, Context context
    ) throws IOException, InterruptedException {
      // Writes the key once per value, so repeated domains are not merged.
      for(Text value : values){
        context.write(key, value);
      }
    }
  }

}
