/*
 * Flags domains whose anchor topics are led by a listed bad topic, as a Hadoop job. run names two
 * topic-list files in the configuration, and DumpMapper's setup loads them into static sets. map
 * reads one tab-separated line per domain, sums the counts per topic and ranks the topics by
 * unique count. It writes the domain and its bad topic when that topic leads the top few and has
 * enough unique anchors. ParseReducer writes every value back under its key, so the output matches
 * the mapper's hits.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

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

public class DigBadTopicSite extends Configured implements Tool {

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new DigBadTopicSite(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    // The last three arguments are input, output and reducer count; anything before them is
    // ignored here. TextInputFormat also accepts a comma-separated list in the input string.
    if (args.length < 3) {
      System.out
          .println("./DigBadTopicSite <input> <output> reducenum");
      System.out.println(Arrays.toString(args));
      System.exit(1);
    }
    String inputDir = args[args.length - 3];
    String outputDir = args[args.length - 2];
    int reduceCount = Integer.parseInt(args[args.length - 1]);

    Configuration conf = getConf();
    // These are relative paths, which setup opens from the task's working directory, so both list
    // files must be there when tasks run.
    conf.set("badTopic", "./badTopic.lst");
    conf.set("healthyTopic", "./healthyTopic.lst");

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
    System.err.println("Output Path: " + outputDir);
    return success ? 0 : 2;
  }

  private static class DumpMapper extends Mapper<LongWritable, Text, Text, Text> {

    /**
     * Filled in setup and read by every map call. Entries are trimmed and blank lines skipped, so
     * repeated names collapse into one entry.
     */
    static HashSet<String> badTopic = new HashSet<String>();
    static HashSet<String> healthyTopic = new HashSet<String>();

    @Override
    protected void setup(Context context)
        throws IOException, InterruptedException {

      super.setup(context);
      int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
      partitionNo += 1;
      System.err.println("Begin Read Bad Topic...");
      InputStreamReader isr =
          new InputStreamReader(new FileInputStream(context.getConfiguration().get("badTopic")),
              Charset.forName("utf8"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        if (line.trim().length() > 0) {
          String topicName = line.trim();
          badTopic.add(topicName);
        }
      }
      br.close();
      System.err.println("End Read Bad Topic...");
      isr.close();

      System.err.println("Begin Read Healthy Topic...");
      isr =
          new InputStreamReader(new FileInputStream(context.getConfiguration().get("healthyTopic")),
              Charset.forName("utf8"));
      br = new BufferedReader(isr);
      line = null;
      while ((line = br.readLine()) != null) {
        if (line.trim().length() > 0) {
          String topicName = line.trim();
          healthyTopic.add(topicName);
        }
      }
      br.close();
      System.err.println("End Read Healthy Topic...");
      isr.close();
    }

    @Override
    protected void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      String line = new String(value.getBytes(), 0, value.getLength(), "utf8");
      // domain, anchor count, unique anchor count, then topic:attr:count:uniqCount fields
      String[] lines = line.trim().split("\t");

      boolean hitBad = false;
      boolean hitHealthy = false;

      // Fewer than three fields is malformed, and exactly three means a domain with no topic
      // fields. Both cases are counted and skipped, so the code below always sees at least one
      // topic field.
      if (lines.length < 3) {
        Counter error_counter =
            context.getCounter(this.getClass().getName(), "read error value");
        error_counter.increment(1);
        return;
      }
      if (lines.length == 3) {
        Counter error_counter =
            context.getCounter(this.getClass().getName(), "read empty value");
        error_counter.increment(1);
        return;
      }

      String domain = lines[0];
      int anchorsNum = Integer.valueOf(lines[1]);
      int anchorsUniqNum = Integer.valueOf(lines[2]);

      HashMap<String, Integer> topicMap = new HashMap<String, Integer>();
      HashMap<String, Integer> topicUniqMap = new HashMap<String, Integer>();

      // Fields with the same topic are summed in both maps, so t:a:4:2 and t:b:6:3 give 10 and 5.
      // Each field needs at least four colon-separated parts, or the indexing throws.
      for (int i = 3; i < lines.length; i++) {
        String topic = lines[i].split(":")[0];
        int count = Integer.valueOf(lines[i].split(":")[2]);
        int uniqCount = Integer.valueOf(lines[i].split(":")[3]);
        if (topicMap.containsKey(topic)) {
          topicMap.put(topic, topicMap.get(topic) + count);
        } else {
          topicMap.put(topic, count);
        }
        if (topicUniqMap.containsKey(topic)) {
          topicUniqMap.put(topic, topicUniqMap.get(topic) + uniqCount);
        } else {
          topicUniqMap.put(topic, uniqCount);
        }
      }

      // run never sets these keys, so the defaults apply unless they are passed as job options. By
      // default a bad topic needs at least 10 unique anchors, and only the top 3 topics are
      // examined.
      int anchor_num_thread = context.getConfiguration().getInt("anchorNumThread", 10);
      int topic_index_thread = context.getConfiguration().getInt("topicIndexThread", 3);
      ArrayList<Map.Entry<String, Integer>> result =
          new ArrayList<Map.Entry<String, Integer>>(topicUniqMap.entrySet());
      // Sorts by unique count, largest first; tied topics follow the HashMap's iteration order.
      Collections.sort(result, new Comparator<Map.Entry<String, Integer>>() {

        @Override
        public int compare(
            java.util.Map.Entry<String, Integer> o1, java.util.Map.Entry<String, Integer> o2) {
          return o2.getValue() - o1.getValue();
        }
      });


      // endIndex is the last index of the examined window: the top topic_index_thread entries, or
      // all of them when there are fewer. With the default 3, five topics give endIndex 2 and two
      // topics give 1. For any threshold of at least 1 the window is never empty.
      int endIndex = topic_index_thread > result.size() ? (result.size()-1) : (topic_index_thread - 1);
      int hitIndex = -1;
      int hitHealthyIndex = -1;
      // Only the first match of each kind is kept, so hitIndex and hitHealthyIndex hold the
      // highest-ranked match of each kind inside the window.
      for (int i = 0; i <= endIndex; i++) {
        if (!hitBad && badTopic.contains(result.get(i).getKey())) {
          hitBad = true;
          hitIndex = i;
        }
        if (!hitHealthy && healthyTopic.contains(result.get(i).getKey())) {
          hitHealthy = true;
          hitHealthyIndex = i;
        }
      }

      // A domain is written only when the window holds a bad topic ranked above any healthy topic
      // there. A topic on both lists gives equal indexes and is not written. For example, with
      // ranking [A 12, B 8], A bad and B healthy: hitIndex 0 < 1 and 12 >= 10, so the domain is
      // written with A and 12.
      if (hitBad &&//bad topic
          ((!hitHealthy) || hitIndex < hitHealthyIndex) && //not friendly
          result.get(hitIndex).getValue() >= anchor_num_thread//too few anchors
      ) {
        context.write(new Text(domain), new Text(result.get(hitIndex).getKey() + "\t"
            + topicUniqMap.get(result.get(hitIndex).getKey())));
      }

    }

    @Override
    protected void cleanup(Context context)
        throws IOException, InterruptedException {

      super.cleanup(context);
    }

  }

  private static class ParseReducer extends
      Reducer<Text, Text, Text, Text> {

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
    }

    @Override
    protected void cleanup(Context context)
        throws IOException, InterruptedException {
      super.cleanup(context);
    }

    @Override
    protected void reduce(Text key, Iterable<Text> values,
        Reducer<Text, Text, Text, Text>.Context context)
        throws IOException, InterruptedException {
      // Identity reduce: each mapper line is written once under its domain.
      for (Text value : values) {
        context.write(key, value);
      }

    }


  }
}
