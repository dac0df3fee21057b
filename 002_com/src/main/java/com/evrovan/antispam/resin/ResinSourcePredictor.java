/*
 * Runs a Hadoop MapReduce job that turns each input line into one output row: a domain, its three
 * counts, statistics over its two query lists, and a class predicted by a Weka classifier. Each
 * query list holds query:count:url entries. The statistics are query counts, home-page hits, the
 * mean and variance of URL depth, and mean query length. Dictionary words found in the query text
 * are each assigned their strongest of 100 topics, and the resulting topic-share vector is
 * classified. The mapper's setup must run before map: it loads topic names, per-word topic weights
 * and the model into static fields that map reads. The reducer writes every mapped value through
 * unchanged under its domain key.
 */
package com.evrovan.antispam.resin;

import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class ResinSourcePredictor extends Configured implements Tool {

  /**
   * ToolRunner parses generic Hadoop options such as -D key=value into the configuration before
   * calling run, which is how the "topic", "feature", "model" and "debugIndex" keys read by the
   * mapper are supplied.
   */
  public static void main(String[] args) throws Exception {
    int status = ToolRunner.run(new ResinSourcePredictor(), args);
    System.exit(status);
  }

  /**
   * Expects exactly three arguments: the input list, the output directory and the reducer count,
   * with the last two always read from the end. Returns 0 on success and 2 if the job fails; a
   * wrong argument count exits with status 1 instead.
   */
  public int run(String[] args) throws Exception {
    if (args.length != 3) {
      System.err
          .println("./ResinSourcePredictor <input1,input2...> <output> <#task> ");
      System.exit(1);
    }

    // A non-numeric task count throws NumberFormatException here, before any job is built.
    int numTasks = Integer.parseInt(args[args.length - 1]);
    Job job = Job.getInstance(this.getConf(), "Resin_Predictor");
    job.setJarByClass(ResinSourcePredictor.class);

    job.setMapperClass(ParserMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ParserReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(numTasks);
    ArrayList<Path> inputs = new ArrayList<Path>();

    // With three arguments only args[0] is read; each argument is split on commas and blank pieces
    // are dropped, so "a,,b" yields inputs a and b.
    for (int i = 0; i < args.length - 2; i++) {
      String[] inputPathes = args[i].split(",");
      for (String s : inputPathes) {
        if (!s.trim().isEmpty())
          inputs.add(new Path(s));
      }
    }

    Path output = new Path(args[args.length - 2]);
    Path[] input = new Path[inputs.size()];
    inputs.toArray(input);
    FileInputFormat.setInputPaths(job, input);
    FileOutputFormat.setOutputPath(job, output);

    System.err.println("OutputPath : " + output);

    // Blocks until the job ends, printing progress because of the true flag.
    boolean succeed = job.waitForCompletion(true);

    return (succeed ? 0 : 2);
  }

  /**
   * All lookup state is static, so it is shared by every mapper instance in the same JVM and is
   * filled only by setup.
   */
  public static class ParserMapper extends
      Mapper<LongWritable, Text, Text, Text> {
    /**
     * Holds every feature word with an empty value; map uses it to locate dictionary words inside
     * the query text.
     */
    private static Trie<String> trie = new PrefixTrie<String>();
    /**
     * Topic names in file order; position i lines up with the i-th weight of every word in feature
     * and with attribute Topic(i+1).
     */
    static List<String> topic = new ArrayList<String>(100);
    static HashMap<String, List<Float>> feature = new HashMap<String, List<Float>>();
    /**
     * The classifier, the one-row dataset used to classify, and the nominal class values are all
     * set in setup and read in map.
     */
    static Classifier classifier;
    static Instances data;
    static FastVector attVals = new FastVector();

    /**
     * All three inputs are opened with FileInputStream, so the configured paths are local files on
     * the task node, and the two text files are decoded as GBK.
     */
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);

      System.err.println("Begin Read Topic...");
      InputStreamReader isr = new InputStreamReader(new FileInputStream(
          context.getConfiguration().get("topic")), Charset.forName("GBK"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;

      // Only rows with more than two tab-separated columns count as topics, and the name is taken
      // from column 1, so "3\tsports\t0.2" adds "sports".
      while ((line = br.readLine()) != null) {
        String[] lines = line.split("\t");
        if (lines.length > 2) {
          String topicName = lines[1].trim();
          topic.add(topicName);
          Counter topicCounter = context.getCounter("FakeInnerPageAnchor",
              "Map: read topic");
          topicCounter.increment(1);
        }
      }
      br.close();

      System.err.println("End Read Topic...");

      // read feature
      System.err.println("Begin Read Feature...");
      isr = new InputStreamReader(new FileInputStream(context
          .getConfiguration().get("feature")), Charset.forName("GBK"));
      br = new BufferedReader(isr);
      line = null;

      // Each feature row is a word in column 0 followed by its weights; a non-numeric weight
      // throws and aborts setup. A repeated word replaces the earlier weights. map reads weights 0
      // to 99, so every row needs at least 100 of them.
      while ((line = br.readLine()) != null) {
        String[] lines = line.split("\t");
        if (lines.length > 2) {
          String word = lines[0].trim();
          trie.put(word, "");
          Counter featureCounter = context.getCounter("FakeInnerPageAnchor",
              "Map: read feature");
          featureCounter.increment(1);
          List<Float> weights = new ArrayList<Float>(100);
          for (int i = 1; i < lines.length; i++) {
            float weight = Float.valueOf(lines[i]);
            weights.add(Float.valueOf(weight));
          }
          feature.put(word, weights);
        }
      }
      br.close();
      System.err.println("End Read Feature...");
      isr.close();

      // read model
      System.err.println("Begin Read Model...");
      // The model file is a Java-serialized Weka Classifier; if its class cannot be found the task
      // exits with status -1.
      ObjectInputStream modelInput = new ObjectInputStream(
          new FileInputStream(context.getConfiguration().get("model")));
      try {
        classifier = (Classifier) modelInput.readObject();
      } catch (ClassNotFoundException e) {
        System.err.println("LOAD MODEL ERROR!");
        System.exit(-1);
      }
      System.err.println("End Read Model...");
      modelInput.close();

      // Builds 100 numeric attributes in index order, so attribute i receives the normalized hit
      // share of topic i computed in map.
      FastVector atts = new FastVector();
      atts.addElement(new Attribute("Topic1"));
      atts.addElement(new Attribute("Topic2"));
      atts.addElement(new Attribute("Topic3"));
      atts.addElement(new Attribute("Topic4"));
      atts.addElement(new Attribute("Topic5"));
      atts.addElement(new Attribute("Topic6"));
      atts.addElement(new Attribute("Topic7"));
      atts.addElement(new Attribute("Topic8"));
      atts.addElement(new Attribute("Topic9"));
      atts.addElement(new Attribute("Topic10"));
      atts.addElement(new Attribute("Topic11"));
      atts.addElement(new Attribute("Topic12"));
      atts.addElement(new Attribute("Topic13"));
      atts.addElement(new Attribute("Topic14"));
      atts.addElement(new Attribute("Topic15"));
      atts.addElement(new Attribute("Topic16"));
      atts.addElement(new Attribute("Topic17"));
      atts.addElement(new Attribute("Topic18"));
      atts.addElement(new Attribute("Topic19"));
      atts.addElement(new Attribute("Topic20"));
      atts.addElement(new Attribute("Topic21"));
      atts.addElement(new Attribute("Topic22"));
      atts.addElement(new Attribute("Topic23"));
      atts.addElement(new Attribute("Topic24"));
      atts.addElement(new Attribute("Topic25"));
      atts.addElement(new Attribute("Topic26"));
      atts.addElement(new Attribute("Topic27"));
      atts.addElement(new Attribute("Topic28"));
      atts.addElement(new Attribute("Topic29"));
      atts.addElement(new Attribute("Topic30"));
      atts.addElement(new Attribute("Topic31"));
      atts.addElement(new Attribute("Topic32"));
      atts.addElement(new Attribute("Topic33"));
      atts.addElement(new Attribute("Topic34"));
      atts.addElement(new Attribute("Topic35"));
      atts.addElement(new Attribute("Topic36"));
      atts.addElement(new Attribute("Topic37"));
      atts.addElement(new Attribute("Topic38"));
      atts.addElement(new Attribute("Topic39"));
      atts.addElement(new Attribute("Topic40"));
      atts.addElement(new Attribute("Topic41"));
      atts.addElement(new Attribute("Topic42"));
      atts.addElement(new Attribute("Topic43"));
      atts.addElement(new Attribute("Topic44"));
      atts.addElement(new Attribute("Topic45"));
      atts.addElement(new Attribute("Topic46"));
      atts.addElement(new Attribute("Topic47"));
      atts.addElement(new Attribute("Topic48"));
      atts.addElement(new Attribute("Topic49"));
      atts.addElement(new Attribute("Topic50"));
      atts.addElement(new Attribute("Topic51"));
      atts.addElement(new Attribute("Topic52"));
      atts.addElement(new Attribute("Topic53"));
      atts.addElement(new Attribute("Topic54"));
      atts.addElement(new Attribute("Topic55"));
      atts.addElement(new Attribute("Topic56"));
      atts.addElement(new Attribute("Topic57"));
      atts.addElement(new Attribute("Topic58"));
      atts.addElement(new Attribute("Topic59"));
      atts.addElement(new Attribute("Topic60"));
      atts.addElement(new Attribute("Topic61"));
      atts.addElement(new Attribute("Topic62"));
      atts.addElement(new Attribute("Topic63"));
      atts.addElement(new Attribute("Topic64"));
      atts.addElement(new Attribute("Topic65"));
      atts.addElement(new Attribute("Topic66"));
      atts.addElement(new Attribute("Topic67"));
      atts.addElement(new Attribute("Topic68"));
      atts.addElement(new Attribute("Topic69"));
      atts.addElement(new Attribute("Topic70"));
      atts.addElement(new Attribute("Topic71"));
      atts.addElement(new Attribute("Topic72"));
      atts.addElement(new Attribute("Topic73"));
      atts.addElement(new Attribute("Topic74"));
      atts.addElement(new Attribute("Topic75"));
      atts.addElement(new Attribute("Topic76"));
      atts.addElement(new Attribute("Topic77"));
      atts.addElement(new Attribute("Topic78"));
      atts.addElement(new Attribute("Topic79"));
      atts.addElement(new Attribute("Topic80"));
      atts.addElement(new Attribute("Topic81"));
      atts.addElement(new Attribute("Topic82"));
      atts.addElement(new Attribute("Topic83"));
      atts.addElement(new Attribute("Topic84"));
      atts.addElement(new Attribute("Topic85"));
      atts.addElement(new Attribute("Topic86"));
      atts.addElement(new Attribute("Topic87"));
      atts.addElement(new Attribute("Topic88"));
      atts.addElement(new Attribute("Topic89"));
      atts.addElement(new Attribute("Topic90"));
      atts.addElement(new Attribute("Topic91"));
      atts.addElement(new Attribute("Topic92"));
      atts.addElement(new Attribute("Topic93"));
      atts.addElement(new Attribute("Topic94"));
      atts.addElement(new Attribute("Topic95"));
      atts.addElement(new Attribute("Topic96"));
      atts.addElement(new Attribute("Topic97"));
      atts.addElement(new Attribute("Topic98"));
      atts.addElement(new Attribute("Topic99"));
      atts.addElement(new Attribute("Topic100"));
      
      // The last attribute is nominal with values "0" and "1" and becomes the class attribute at
      // index 100.
      attVals.addElement("0");
      attVals.addElement("1");
      atts.addElement(new Attribute("Type", attVals));

      // The dataset starts empty and serves only as the schema and holder for the single instance
      // classified per record.
      data = new Instances("AnchorTextClassify", atts, 0);
      data.setClassIndex(data.numAttributes() - 1);
    }

    /**
     * Reused output objects; each map call overwrites them before writing.
     */
    private Text keyText = new Text();
    private Text valueText = new Text();

    /**
     * An input line is tab-separated domain, hintResin, allResin and homeResin, optionally
     * followed by "HINTQUERY:" and "OTHERQUERY:" sections that hold the two query lists.
     */
    protected void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {

      // Uses getLength because the Text backing array can be longer than its valid bytes.
      String line = new String(value.getBytes(), 0, value.getLength(),
          Charset.forName("UTF-8"));
      int indexHintQuery = line.indexOf("HINTQUERY:");
      int indexOtherQuery = line.indexOf("OTHERQUERY:");

      // The columns come before the "HINTQUERY:" marker; if the line has no marker, the whole line
      // is used.
      String[] columns = (indexHintQuery == -1 ? line : line.substring(0,
          indexHintQuery)).trim().split("\t");

      // Lines with fewer than four columns are counted and dropped; a non-numeric count in columns
      // 1 to 3 throws NumberFormatException.
      if (columns.length < 4) {
        context.getCounter("Record", "Bad Line").increment(1);
        return;
      }

      String domain = columns[0].trim();
      long hintResin = Long.parseLong(columns[1]);
      long allResin = Long.parseLong(columns[2]);
      long homeResin = Long.parseLong(columns[3]);
      int hintQueryCount = 0, hintQueryHomeCount = 0, otherQueryCount = 0, otherQueryHomeCount = 0;
      double hintUrlDepthMean = 0.0, otherUrlDepthMean = 0.0, hintUrlDepthVariance = 0.0, otherUrlDepthVariance = 0.0;
      double hintQueryLengthMean = 0.0, otherQueryLengthMean = 0.0;
      StringBuilder hintStringBuilder = new StringBuilder();
      StringBuilder otherStringBuilder = new StringBuilder();
      int hintStringCount = 0, otherStringCount = 0;
      String hintQuery = "";
      String otherQuery = "";
      // Both markers must be present for either list to be parsed; 10 and 11 are the lengths of
      // "HINTQUERY:" and "OTHERQUERY:". HINTQUERY must come before OTHERQUERY, or the substring
      // call throws.
      if (indexHintQuery != -1 && indexOtherQuery != -1) {
        hintQuery = line.substring(indexHintQuery + 10, indexOtherQuery).trim();
        otherQuery = line.substring(indexOtherQuery + 11).trim();
      }

      // Each tab-separated entry is query:count:url, and both the query and the URL may contain
      // colons.
      String[] hintQueryColumns = hintQuery.split("\t");
      SequenceVariance hintSequenceVariance = new SequenceVariance();
      if (!hintQuery.trim().isEmpty() && hintQueryColumns.length > 0) {
        for (String queryPair : hintQueryColumns) {
          String[] pairs = queryPair.split(":");

          if (pairs.length >= 4) {
            int indexPairs = pairs.length - 1;

            // Scans back from the last part to the last "http" or "https" part, never below index
            // 1; in the example above it stops at index 2.
            while (indexPairs > 1) {
              if (!pairs[indexPairs].equals("http")
                  && !pairs[indexPairs].equals("https")) {
                indexPairs--;
              } else {
                break;
              }
            }

            // Stopping at 1 means no scheme part sits after a query and a count, so the entry is
            // rejected.
            if (indexPairs == 1) {
              context.getCounter("Record", "Bad Record").increment(1);
              continue;
            }

            String query = pairs[0];

            for (int i = 1; i < indexPairs - 1; i++)
              query += ":" + pairs[i];

            int queryCount = 0;
            try {
              // The count is always the part just before the scheme; a non-integer skips the entry
              // under its own counter.
              queryCount = Integer.parseInt(pairs[indexPairs - 1]);
            } catch (NumberFormatException e) {
              context.getCounter("Record", "invalid Record").increment(1);
              continue;
            }

            String queryUrl = pairs[indexPairs];

            for (int i = indexPairs + 1; i < pairs.length; i++) {
              queryUrl += ":" + pairs[i];
            }

            // Length and depth are summed weighted by count, so dividing by the total count later
            // gives a per-occurrence mean. Each query text is appended once whatever its count.
            hintQueryCount += queryCount;
            hintQueryLengthMean += query.length() * queryCount;
            hintUrlDepthMean += (getUrlDepth(queryUrl) * queryCount);
            // Adds one depth sample per occurrence, so a query with count 3 contributes three
            // equal samples.
            for (int i = 0; i < queryCount; i++)
              hintSequenceVariance.addSample(getUrlDepth(queryUrl));
            if (isHomePage(queryUrl)) {
              hintQueryHomeCount += queryCount;
            }
            hintStringBuilder.append(query + " ");
            hintStringCount += 1;
          } else
            context.getCounter("Record", "Bad Record").increment(1);
        }

        // If no entry was accepted, the total count is 0 and both means become NaN (0.0/0), which
        // is what gets written.
        hintQueryLengthMean /= hintQueryCount;
        hintUrlDepthMean /= hintQueryCount;
        hintUrlDepthVariance = hintSequenceVariance.getVariance();
      }

      // The other-query list goes through the same parsing and statistics as the hint list, into
      // its own accumulators.
      String[] otherQueryColumns = otherQuery.split("\t");
      SequenceVariance otherSequenceVariance = new SequenceVariance();
      if (!otherQuery.trim().isEmpty() && otherQueryColumns.length > 0) {
        for (String queryPair : otherQueryColumns) {
          String[] pairs = queryPair.split(":");

          if (pairs.length >= 4) {
            int indexPairs = pairs.length - 1;

            while (indexPairs > 1) {
              if (!pairs[indexPairs].equals("http")
                  && !pairs[indexPairs].equals("https")) {
                indexPairs--;
              } else {
                break;
              }
            }

            if (indexPairs == 1) {
              context.getCounter("Record", "Bad Record").increment(1);
              continue;
            }

            String query = pairs[0];

            for (int i = 1; i < indexPairs - 1; i++)
              query += ":" + pairs[i];

            int queryCount = 0;
            try {
              queryCount = Integer.parseInt(pairs[indexPairs - 1]);
            } catch (NumberFormatException e) {
              context.getCounter("Record", "invalid Record").increment(1);
              continue;
            }

            String queryUrl = pairs[indexPairs];

            for (int i = indexPairs + 1; i < pairs.length; i++) {
              queryUrl += ":" + pairs[i];
            }

            otherQueryCount += queryCount;
            otherQueryLengthMean += query.length() * queryCount;
            otherUrlDepthMean += (getUrlDepth(queryUrl) * queryCount);
            for (int i = 0; i < queryCount; i++)
              otherSequenceVariance.addSample(getUrlDepth(queryUrl));
            if (isHomePage(queryUrl)) {
              otherQueryHomeCount += queryCount;
            }
            otherStringBuilder.append(query + " ");
            otherStringCount += 1;
          } else
            context.getCounter("Record", "Bad Record").increment(1);
        }

        otherQueryLengthMean /= otherQueryCount;
        otherUrlDepthMean /= otherQueryCount;
        otherUrlDepthVariance = otherSequenceVariance.getVariance();
      }

      // Topic matching runs over the query texts of both lists, separated by spaces.
      String content = hintStringBuilder.toString() + " "
          + otherStringBuilder.toString();
      HashMap<Integer, Integer> topTopicMap = new HashMap<Integer, Integer>();
      HashMap<Integer, HashSet<String>> topTopicWordMap = new HashMap<Integer, HashSet<String>>();

      StringBuilder hitWord = new StringBuilder();
      List<Double> topicList = new ArrayList<Double>(100);
      for (int i = 0; i < 100; i++) {
        topicList.add(Double.valueOf(0));
      }
      int totalTopicWord = 0;

      // Each pass takes the word returned by trie.find and cuts the content just past that word's
      // first occurrence. The loop ends when the content is used up or the returned key is the
      // empty string.
      while (!content.isEmpty()) {
        // Reports progress so that a long content scan does not make the framework treat the task
        // as hung.
        context.progress();
        Map.Entry<String, String> result = trie.find(content);
        if (result.getKey() == "")
          break;

        hitWord.append("\t" + result.getKey() + ":"
            + findWordTopTopic(result.getKey(), feature, topic));

        // Returns -1 when the word has no weights or no weight above 0; such words are printed and
        // skipped without being counted.
        int topTopicIndex = findWordTopTopicIndex(result.getKey(), feature,
            topic);

        if (topTopicIndex == -1) {
          System.err.println(result.getKey());
          String word = result.getKey();
          int startPos = content.indexOf(word) + word.length();

          if (startPos >= content.length()) {
            content = "";
            continue;
          }
          content = content.substring(startPos);
          continue;
        }

        // topTopicMap counts hits per top topic, repeats included; topTopicWordMap keeps the
        // distinct words behind those hits.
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
        totalTopicWord += 1;

        if (feature.containsKey(result.getKey())) {
          List<Float> word2topic = feature.get(result.getKey());
          for (int i = 0; i < 100; i++) {
            topicList.set(i, topicList.get(i) + word2topic.get(i));
          }
        }

        String word = result.getKey();
        // Example: content "red shoes" with word "shoes" gives startPos 4 + 5 = 9, equal to the
        // length, so content becomes empty and the loop ends.
        int startPos = content.indexOf(word) + word.length();
        if (startPos >= content.length()) {
          content = "";
          continue;
        }
        content = content.substring(startPos);
      }

      StringBuilder sb = new StringBuilder();
      // Topics come back sorted by hit count, highest first, or null when no word hit any topic.
      ArrayList<Map.Entry<Integer, Integer>> topNList = findTopWordTopic(topTopicMap);
      List<Double> weights = new ArrayList<Double>(100);
      for (int i = 0; i < 100; i++) {
        weights.add(Double.valueOf(0));
      }
      double wordTotalNumber = 0;
      // Each hit topic's slot gets its hit count, and wordTotalNumber sums all hits for the
      // normalization below.
      if (topNList != null) {
        for (int i = 0; i < topNList.size(); i++) {
          double uniqWordNumber = topNList.get(i).getValue();
          wordTotalNumber += uniqWordNumber;
          int index = topNList.get(i).getKey();
          weights.set(index, Double.valueOf(uniqWordNumber));

          // Debug text is added only when "debugIndex" is set to a value other than -1: topic
          // name, index, hit count and distinct word count for each topic.
          if (context.getConfiguration().getInt("debugIndex", -1) != -1) {
            sb.append("\t");
            sb.append(topic.get(topNList.get(i).getKey()));
            sb.append(":");
            sb.append(topNList.get(i).getKey());
            sb.append(":");
            sb.append(String.valueOf(topNList.get(i).getValue()));
            sb.append(":");
            sb.append(String.valueOf(topTopicWordMap.get(topNList.get(i)
                .getKey()).size()));
          }
        }
      }

      // need to classify here
      double[] vals = new double[data.numAttributes()];
      // Turns hit counts into shares that sum to 1: hits {3: 2, 7: 2} give 0.5 in slots 3 and 7
      // and 0 elsewhere. With no hits every slot becomes NaN (0/0).
      for (int i = 0; i < 100; i++) {
        weights.set(i, weights.get(i).doubleValue() / wordTotalNumber);
        vals[i] = weights.get(i).doubleValue();
      }
      vals[data.numAttributes() - 1] = attVals.indexOf(0);
      // keep only the current record so that instance(0) is the one classified
      data.delete();
      // The instance has weight 1 and carries the 100 topic shares plus the class slot.
      data.add(new Instance(1, vals));
      double classfyType = 0.0;
      try {
        // classifyInstance returns the index of the predicted nominal value, 0.0 or 1.0 for "0" or
        // "1". If it throws, the output keeps 0.0.
        classfyType = classifier.classifyInstance(data.instance(0));
      } catch (Exception e) {
        System.err.println("classifier error");
        e.printStackTrace();
      }
      // finish classifying

      keyText.set(domain);

      // The value is 17 tab-separated fields followed by the debug text. hintQueryCount and
      // otherQueryCount each appear twice: at fields 4 and 6, and again at 14 and 15.
      valueText.set(hintResin + "\t" + allResin + "\t" + homeResin + "\t"
          + hintQueryCount + "\t" + hintQueryHomeCount + "\t" + otherQueryCount
          + "\t" + otherQueryHomeCount + "\t" + hintUrlDepthMean + "\t"
          + otherUrlDepthMean + "\t" + hintUrlDepthVariance + "\t"
          + otherUrlDepthVariance + "\t" + hintQueryLengthMean + "\t"
          + otherQueryLengthMean + "\t" + hintQueryCount + "\t"
          + otherQueryCount + "\t" + classfyType + "\t" + sb.toString());
      context.write(keyText, valueText);
    }

    private static int getUrlDepth(String queryUrl) {
      int startIndex = 0;
      int depth = 1;
      if (queryUrl.startsWith("http://")) {
        startIndex = 8;
      } else if (queryUrl.startsWith("https://")) {
        startIndex = 9;
      }
      startIndex = queryUrl.indexOf("/", startIndex);

      while (startIndex > -1 && startIndex != queryUrl.length() - 1) {
        depth += 1;
        startIndex = queryUrl.indexOf("/", startIndex + 1);
      }
      return depth;
    }

    private static boolean isHomePage(String url) {
      if (WebUtils.isTopHomePage(url)) {
        return true;
      }

      if (getUrlDepth(url) == 2) {
        UrlInfo urlInfo = new UrlInfo(url);
        // The path is taken from just after the position getHostTail returns; "index.html" splits
        // on "." into ["index", "html"].
        String path = url.substring(urlInfo.getHostTail() + 1);

        String[] pathes = path.trim().split("\\.");
        if (pathes.length > 0 && pathes[0].equals("index")) {
          return true;
        }
        return false;
      } else {
        return false;
      }
    }

    /**
     * Returns the name of the topic with the largest weight above 0; ties go to the lower index
     * because the test is strict. Returns "" when the word has no weights.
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
     * The same arg-max as findWordTopTopic, returning the index instead; -1 means an unknown word
     * or no weight above 0.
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
     * Returns null for an empty map, otherwise the entries sorted by count, highest first. The
     * sort is stable, so equal counts keep the HashMap's iteration order.
     */
    private ArrayList<Map.Entry<Integer, Integer>> findTopWordTopic(
        HashMap<Integer, Integer> topTopicMap) {
      if (topTopicMap.size() == 0)
        return null;

      ArrayList<Map.Entry<Integer, Integer>> result = new ArrayList<Map.Entry<Integer, Integer>>(
          topTopicMap.entrySet());
      Collections.sort(result,
          new Comparator<Map.Entry<Integer, Integer>>() {
            public int compare(Map.Entry<Integer, Integer> o1,
                Map.Entry<Integer, Integer> o2) {
              return o2.getValue() - o1.getValue();
            }
          });

      return result;
    }
  }

  /**
   * Identity reducer: each mapped value is written under its domain, grouped by key across the
   * configured number of reduce tasks.
   */
  public static class ParserReducer extends
      Reducer<Text, Text, Text, Text> {

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      for (Text val : values) {
        context.write(key, val);
      }
    }

  }

}
