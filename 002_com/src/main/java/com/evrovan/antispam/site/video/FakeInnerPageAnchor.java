/*
 * Runs a MapReduce job over tab-separated text lines holding a domain and an inner-page title, and
 * matches each title against a feature vocabulary. In setup, each mapper loads topic names and
 * per-word topic weights. It then repeatedly pulls feature words out of the title with a prefix
 * trie, assigns each hit to the topic with its largest weight, and tallies hits and distinct words
 * per topic. The result is written keyed by domain. The base Reducer passes every pair through, so
 * the output holds one line per input title, grouped under each domain.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * 对每个domain的内页标题匹配feature词，统计命中词所属topic的分布
 */
public class FakeInnerPageAnchor extends Configured implements Tool {
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new FakeInnerPageAnchor(), args);
    System.exit(res);
  }

  /**
   * Three positional arguments are required, but inputDirs, outputDir and reduceNumber in the
   * configuration override them when set. The reduce count is parsed from its argument before that
   * override, so the argument must be a number either way.
   */
  public int run(String[] args) throws Exception {
    if (args.length < 3) {
      System.err
          .println("./FakeInnerPageAnchor  <inputDirs> <outputDir> <reduceNumber>");
      System.exit(1);
    }
    Configuration conf = getConf();

    Job job = Job.getInstance(conf);
    job.setJobName(getClass().getName());
    job.setJarByClass(getClass());

    int argIndex = 0;
    String inputDirs = args[argIndex++];
    inputDirs = conf.get("inputDirs", inputDirs);
    String[] inputPathes = inputDirs.split(",");
    // Blank entries in the comma-separated list, such as one after a trailing comma, are skipped;
    // every other path is read as text by FakeInnerPageAnchorMapper.
    for (String inputPath : inputPathes) {
      if (inputPath.trim().isEmpty())
        continue;
      MultipleInputs.addInputPath(job, new Path(inputPath),
          TextInputFormat.class, FakeInnerPageAnchorMapper.class);
    }

    String outputDir = args[argIndex++];
    outputDir = conf.get("outputDir", outputDir);
    Path outputPath = new Path(outputDir);
    FileOutputFormat.setOutputPath(job, outputPath);

    int reduceNumber = Integer.parseInt(args[argIndex++]);
    reduceNumber = conf.getInt("reduceNumber", reduceNumber);
    job.setNumReduceTasks(reduceNumber);

    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    // The plain Reducer writes every pair through, so no per-domain merging happens.
    job.setReducerClass(Reducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    boolean succeed = job.waitForCompletion(true);

    System.err.println("output: " + outputDir);

    return succeed ? 0 : 2;
  }

  public static class FakeInnerPageAnchorMapper extends
      Mapper<LongWritable, Text, Text, Text> {
    static int numReducers;
    static Text keyText = new Text();
    static Text valueText = new Text();
    private static Trie<String> trie = new PrefixTrie<String>();
    static List<String> topic = new ArrayList<String>(100);
    static HashMap<String, List<Float>> feature =
        new HashMap<String, List<Float>>();

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      // The topic and feature paths come from the configuration, so they must be supplied to this
      // job, for example with -D. Both files need at least three tab-separated fields per line.
      // The weights are the fields after the word, so weight i belongs to topic i.
      System.err.println("Begin Read Topic...");
      InputStreamReader isr =
          new InputStreamReader(new FileInputStream(context.getConfiguration()
              .get("topic")), Charset.forName("GBK"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        String[] lines = line.split("\t");
        if (lines.length > 2) {
          String topicName = lines[1].trim();
          topic.add(topicName);
          Counter topicCounter =
              context.getCounter("FakeInnerPageAnchor", "Map: read topic");
          topicCounter.increment(1);
        }
      }
      br.close();
      System.err.println("End Read Topic...");

      System.err.println("Begin Read Feature...");
      isr =
          new InputStreamReader(new FileInputStream(context.getConfiguration()
              .get("feature")), Charset.forName("GBK"));
      br = new BufferedReader(isr);
      line = null;
      while ((line = br.readLine()) != null) {
        String[] lines = line.split("\t");
        if (lines.length > 2) {
          String word = lines[0].trim();
          trie.put(word, "");
          Counter featureCounter =
              context.getCounter("FakeInnerPageAnchor", "Map: read feature");
          featureCounter.increment(1);

          List<Float> weights = new ArrayList<Float>(100);
          for (int i = 1; i < lines.length; i++) {

            float weight = Float.valueOf(lines[i]);
            weights.add(weight);
          }
          feature.put(word, weights);
        }
      }
      br.close();
      System.err.println("End Read Feature...");
      isr.close();
    }

    @Override
    protected void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
      String[] lineStrings = value.toString().split("\t");
      // Lines without a title field are printed to stderr, counted and skipped.
      if (lineStrings.length < 2) {
        System.err.println(value);
        Counter topicCounter =
            context.getCounter("FakeInnerPageAnchor", "Map: read Input");
        topicCounter.increment(1);
        return;
      }

      String domain = lineStrings[0];
      String innerTitle = lineStrings[1];
      List<Double> topicList = new ArrayList<Double>(100);
      for (int i = 0; i < 100; i++)
        topicList.add(0.0);

      try {
        // returnValue starts with the fixed number 100, followed by the total hit count and then
        // one group per topic.
        StringBuilder sb = new StringBuilder();
        int count = 0;
        count = 100;
        sb.append(innerTitle);

        StringBuilder returnValue = new StringBuilder();
        StringBuilder hitWord = new StringBuilder();
        returnValue.append(count);
        String content = sb.toString();

        HashMap<Integer, Integer> topTopicMap =
            new HashMap<Integer, Integer>();
        HashMap<Integer, HashSet<String>> topTopicWordMap =
            new HashMap<Integer, HashSet<String>>();
        int totalTopicWord = 0;
        // Each pass asks the trie for a feature word in the remaining text, then cuts the text
        // just past the first occurrence of that word. The loop ends when the trie reports no
        // match or the text is used up. context.progress() keeps the task reported as alive while
        // long titles are processed.
        while (!content.isEmpty()) {
          context.progress();
          Map.Entry<String, String> result = trie.find(content);
          if (result.getKey() == "")
            break; // FINDING FAILED
          hitWord.append("\t"
              + result.getKey()
              + ":"
              + findWordTopTopic(result.getKey(), feature, topic));

          // This is -1 when a word has no positive weight; that group is written with an empty
          // topic name.
          int topTopicIndex =
              findWordTopTopicIndex(result.getKey(), feature, topic);
          // Per topic index, topTopicMap counts every hit and topTopicWordMap keeps the distinct
          // words, so two hits of the same word give a count of 2 and a set size of 1.
          if (topTopicMap.containsKey(topTopicIndex)) {
            topTopicMap.put(topTopicIndex, topTopicMap.get(topTopicIndex) + 1);
            HashSet<String> wordSet = topTopicWordMap.get(topTopicIndex);
            wordSet.add(result.getKey());
            topTopicWordMap.put(topTopicIndex, wordSet);
          } else {
            topTopicMap.put(topTopicIndex, 1);
            HashSet<String> wordSet = new HashSet<String>();
            wordSet.add(result.getKey());
            topTopicWordMap.put(topTopicIndex, wordSet);
          }
          totalTopicWord++;
          if (feature.containsKey(result.getKey())) {
            List<Float> word2topic = feature.get(result.getKey());
            for (int i = 0; i < 100; i++) {
              topicList.set(i, topicList.get(i) + word2topic.get(i));
            }
          }

          String word = result.getKey();
          // Example: content "xxfooyy" with the hit "foo" gives startPos 2+3=5 and leaves "yy"; a
          // hit that ends exactly at the end empties the content.
          int startPos = content.indexOf(word) + word.length();
          if (startPos >= content.length())
            content = "";
          else
            content = content.substring(startPos);
        }

        // sort topics by hit count
        sb = new StringBuilder();

        // findTopWordTopic returns null when no word matched, which leaves only the 100 and total
        // fields in the value.
        ArrayList<Map.Entry<Integer, Integer>> topNList =
            findTopWordTopic(topTopicMap);
        if (topNList != null) {
          for (int i = 0; i < topNList.size(); i++) {
            sb.append("\t");
            sb.append(topNList.get(i).getKey() < 0 ? "" : topic.get(topNList.get(i).getKey()));
            sb.append(":");
            sb.append(topNList.get(i).getKey());
            sb.append(":");
            sb.append(String.valueOf(topNList.get(i).getValue()));
            sb.append(":");
            sb.append(String.valueOf(topTopicWordMap.get(topNList.get(i)
                .getKey()).size()));
          }
        }

        // Example: two hits of one word under topic 5, named Sports, and one hit under topic 1,
        // named News, give "100\t3\tSports:5:2:1\tNews:1:1:1".
        returnValue.append("\t");
        returnValue.append(totalTopicWord);
        returnValue.append(sb);
        valueText.set(returnValue.toString());
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(domain);
        return;
      }

      keyText.set(domain);
      context.write(keyText, valueText);
    }

    /**
     * Returns the name of the topic with the largest strictly positive weight among the first 100.
     * The strict comparison keeps the earliest index on ties, so weights [0.2, 0.7, 0.7, ...]
     * select topic 1. A word missing from feature, or with no positive weight, yields the empty
     * string.
     */
    private String findWordTopTopic(String key,
        HashMap<String, List<Float>> feature, List<String> topic) {
      String topTopic = "";
      float top = 0;
      if (feature.containsKey(key)) {
        List<Float> word2topic = feature.get(key);
        for (int i = 0; i < 100; i++) {
          if (word2topic.get(i) > top) {
            top = word2topic.get(i);
            topTopic = topic.get(i);
          }
        }
      }

      return topTopic;
    }

    /**
     * Runs the same scan as findWordTopTopic but returns the index, or -1 in the cases where that
     * method returns the empty string.
     */
    private int findWordTopTopicIndex(String key,
        HashMap<String, List<Float>> feature, List<String> topic) {
      int topTopic = -1;
      float top = 0;
      if (feature.containsKey(key)) {
        List<Float> word2topic = feature.get(key);
        for (int i = 0; i < 100; i++) {
          if (word2topic.get(i) > top) {
            top = word2topic.get(i);
            topTopic = i;
          }
        }
      }

      return topTopic;
    }

    /**
     * Returns the entries sorted by hit count, largest first, or null for an empty map.
     * Subtracting two positive counts cannot overflow. Ties keep HashMap iteration order, which is
     * not fixed.
     */
    private ArrayList<Map.Entry<Integer, Integer>> findTopWordTopic(
        HashMap<Integer, Integer> topTopicMap) {
      if (topTopicMap.size() == 0) {
        return null;
      }
      ArrayList<Map.Entry<Integer, Integer>> result =
          new ArrayList<Map.Entry<Integer, Integer>>(topTopicMap.entrySet());
      Collections.sort(result, new Comparator<Map.Entry<Integer, Integer>>() {

        @Override
        public int compare(Map.Entry<Integer, Integer> o1,
            Map.Entry<Integer, Integer> o2) {
          return o2.getValue() - o1.getValue();
        }
      });

      return result;
    }
  }

  /**
   * Adds nothing to Reducer, so as a reducer it would pass every pair through like the base class.
   */
  public static class NonComsumablePageFeatureReducer extends
      Reducer<Text, Text, Text, Text> {
  }
}
