/*
 * Runs a MapReduce job over the webkitdb HBase table that turns each site's top home page into one
 * record keyed by its domain. The driver scans the attribute and body column families and wires
 * MapperClass and DumpReducer into the job. Each mapper first loads a topic list and a
 * word-to-weights feature table from local files. Then, for each row, it extracts main-content
 * blocks and hands them, with those tables, to ProcessVideoMainBlock. The reducer keeps a single
 * value per domain, so the output has at most one line per domain.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.web.selector.maincontent.Element;
import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DigVideoCollection extends Configured implements Tool {
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new DigVideoCollection(), args);
    System.exit(res);
  }

  /**
   * Takes the output directory and the reduce-task count from the last two arguments, so any
   * earlier ones are ignored; ToolRunner has already removed generic options such as -D. Returns 0
   * when the job succeeds and 2 when it fails, and exits with 1 when there are too few arguments.
   */
  public int run(String[] args) throws Exception {
    /**
     * argument parser
     */
    if (args.length < 2) {
      System.err.println("./WebPageMainBlock  <output> <#task>");
      System.exit(1);
    }
    String outputDir = args[args.length - 2];
    int reduceCount = Integer.parseInt(args[args.length - 1]);

    Configuration conf = getConf();
    // These fixed relative paths replace any topic or feature value given on the command line.
    // Setup opens them with FileInputStream, so topic.lst and feature.lst must sit in each map
    // task's working directory.
    conf.set("topic", "./topic.lst");
    conf.set("feature", "./feature.lst");
    Job job = new Job(conf, getClass().getName());
    job.setJobName(getClass().getName());
    job.setJarByClass(DigVideoCollection.class);

    // must get the docs' url and content
    Scan scan = new Scan();
    scan.setMaxVersions(1);
    scan.addFamily(Meta.CF_WEBKITDB_Attributes);
    scan.addFamily(Meta.CF_WEBKITDB_Body);
    // Caching fetches 100 rows per scanner round trip; batch caps each Result at 100 cells.
    scan.setBatch(100);
    scan.setCaching(100);

    // for test, only get one url from db
    String process_url = conf.get("processUrl", null);
    // When processUrl is set, the scan is bounded at the row key that DocId256 derives from that
    // URL, and each bound gets its own copy of the array.
    if (process_url != null) {
      byte[] docid = DocId256.url2docId(process_url);
      byte[] begin = docid.clone();
      byte[] end = docid.clone();
      scan.setStartRow(begin);
      scan.setStopRow(end);
    }

    TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan,
        MapperClass.class, Text.class, Text.class, job);

    job.setReducerClass(DumpReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(reduceCount);

    Path output = new Path(outputDir);
    FileOutputFormat.setOutputPath(job, output);

    boolean succeed = job.waitForCompletion(true);
    System.err.println("Output Path: " + outputDir);
    return succeed ? 0 : 2;
  }

  /**
   * The lookup tables are static, so every instance of this mapper in one JVM shares them.
   */
  public static class MapperClass extends TableMapper<Text, Text> {
    static int numReducers;
    static Text keyText = new Text();
    static Text valueText = new Text();
    private static Trie<String> trie = new PrefixTrie<String>();
    /**
     * Topic names in file order, so index i names topic i.
     */
    static List<String> topic = new ArrayList<String>(100);
    /**
     * Maps each feature word to the floats in its second field onward; a line "w\t0.1\t0.3" gives
     * w the list [0.1, 0.3].
     */
    static HashMap<String, List<Float>> feature =
        new HashMap<String, List<Float>>();
    RuleBasedMainContentExtractor main_content;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      // initialize the extractor
      main_content = new RuleBasedMainContentExtractor();
      // 获取当前task的id
      int partitionNo = context.getConfiguration().getInt(
          "mapred.task.partition", -1);
      ++partitionNo; // to make the partition number 1-based

      System.err.println("Begin Read Topic...");
      InputStreamReader isr =
          new InputStreamReader(new FileInputStream(context.getConfiguration()
              .get("topic")), Charset.forName("GBK"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        String[] lines = line.split("\t");
        // Only lines with at least three tab-separated fields count; the topic name is the second
        // field and the other fields are dropped.
        if (lines.length > 2) {
          String topicName = lines[1].trim();
          topic.add(topicName);
          Counter topic_counter =
              context.getCounter("DigVideoCollection", "reduce:"
                  + partitionNo + " read topic");
          topic_counter.increment(1);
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
        // The word goes into the trie with an empty value, so the trie only finds feature words in
        // text while feature holds their weights. A weight field that is not a number makes
        // Float.valueOf throw and fails setup.
        if (lines.length > 2) {
          String word = lines[0].trim();
          trie.put(word, "");
          Counter feature_counter =
              context.getCounter("DigVideoCollection", "reduce:"
                  + partitionNo + " read feature");
          feature_counter.increment(1);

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
    public void map(ImmutableBytesWritable row, Result value, Context context)
        throws IOException, InterruptedException {
      // counters
      Counter offsum_counter =
          context.getCounter("DigVideoCollection", "dump offsum pages");
      Counter error_counter = context.getCounter("DigVideoCollection", "Error");
      Counter judge_counter =
          context.getCounter("DigVideoCollection", "judge spam pages");
      Counter html_counter =
          context.getCounter("DigVideoCollection", "get html page ");
      Counter anchor_counter =
          context.getCounter("DigVideoCollection", "get anchor page ");

      String html = HbaseUtil.getHtml(value);
      String url = HbaseUtil.getUrl(value);
      offsum_counter.increment(1);

      // Only URLs that start with http, that WebUtils accepts as a top home page and that have
      // non-empty HTML reach extraction; every row still counts toward the offsum counter.
      if ((url != null) && url.startsWith("http")
          && WebUtils.isTopHomePage(url)) {
        if ((html != null) && (html.length() != 0)) {
          html_counter.increment(1L);

          try {
            List<Element> blocks =
                main_content.extractMainContent(url, html);
            // Pages with no main-content block, or with a blank domain, produce no output.
            if (blocks.size() < 1) {
              return;
            }

            String domain = WebUtils.domainOf(url);
            if (domain.trim().isEmpty())
              return;
            keyText.set(domain);
            ProcessVideoMainBlock pvmb = new ProcessVideoMainBlock();
            // 调试变量
            int topic_debug_index =
                context.getConfiguration().getInt("debugIndex", -1);
            String re =
                pvmb.Process(url, blocks, html, trie, topic, feature,
                    topic_debug_index);
            valueText.set(re);

            judge_counter.increment(1);
            // A result of one character or less is still written; only the anchor counter depends
            // on its length.
            if (valueText.getLength() > 1)
              anchor_counter.increment(1);
            context.write(keyText, valueText);
          } catch (Exception e) {
            error_counter.increment(1);
            e.printStackTrace();
          }
        }
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
    }
  }

  public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
    }

    /**
     * Keeps only the first value the iterator yields for each domain and discards the rest.
     * MapReduce does not order values within a key, so which one survives is not fixed. The
     * counter counts distinct domains.
     */
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      Counter counter =
          context.getCounter("DigVideoCollection", "parse domain count ");
      counter.increment(1);
      Iterator<Text> iterator = values.iterator();
      if (iterator.hasNext()) {
        Text value = iterator.next();
        context.write(key, value);
        return;
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
      super.cleanup(context);
    }
  }
}
