/*
 * Runs a MapReduce job over the webkitdb HBase table that records, for each page, the num_xpath
 * value of every main-content block. The driver builds the same attribute-and-body scan as the
 * other site jobs. MapperClass extracts blocks with RuleBasedMainContentExtractor and writes the
 * URL with a tab-joined list of the values, and DumpReducer writes every value back unchanged.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.web.selector.maincontent.Element;
import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;

import java.io.IOException;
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

/*
 * 统计各个页面正文block的num_xpath情况
 */
public class DigXpathForInnerPage extends Configured implements Tool {
  public static void main(String[] args) throws Exception {
    int res = ToolRunner.run(new DigXpathForInnerPage(), args);
    System.exit(res);
  }

  /**
   * The output directory and the reduce count come from the last two arguments; the method returns
   * 0 on success and 2 on failure, and exits with 1 on too few arguments.
   */
  public int run(String[] args) throws Exception {
    /**
     * argument parser
     */
    if (args.length < 2) {
      System.err.println("./DigXpathForInnerPage  <output> <#task>");
      System.exit(1);
    }
    String outputDir = args[args.length - 2];
    int reduceCount = Integer.parseInt(args[args.length - 1]);

    Configuration conf = getConf();

    Job job = Job.getInstance(conf);
    job.setJobName(getClass().getName());
    job.setJarByClass(getClass());

    // must get the docs' url and content
    Scan scan = new Scan();
    scan.setMaxVersions(1);
    scan.addFamily(Meta.CF_WEBKITDB_Attributes);
    scan.addFamily(Meta.CF_WEBKITDB_Body);
    scan.setBatch(100);
    scan.setCaching(100);

    // for test, only get one url from db
    String process_url = conf.get("processUrl", null);
    // processUrl narrows the scan to the row key that DocId256 computes for one URL, with each
    // bound on its own copy of the array.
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
   * The Text fields are static and reused for every write; context.write serializes the pair at
   * once, so reusing them does not mix records.
   */
  public static class MapperClass extends TableMapper<Text, Text> {
    static int numReducers;
    static Text keyText = new Text();
    static Text valueText = new Text();
    RuleBasedMainContentExtractor main_content;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      // initialize the extractor
      main_content = new RuleBasedMainContentExtractor();
    }

    @Override
    public void map(ImmutableBytesWritable row, Result value, Context context)
        throws IOException, InterruptedException {
      // counters
      Counter offsum_counter =
          context.getCounter("DigXpathForInnerPage", "dump offsum pages");
      Counter error_counter =
          context.getCounter("DigXpathForInnerPage", "Error");
      Counter judge_counter =
          context.getCounter("DigXpathForInnerPage", "judge spam pages");
      Counter html_counter =
          context.getCounter("DigXpathForInnerPage", "get html page ");
      Counter anchor_counter =
          context.getCounter("DigXpathForInnerPage", "get Xpath page ");

      String html = HbaseUtil.getHtml(value);
      String url = HbaseUtil.getUrl(value);
      offsum_counter.increment(1);

      // Unlike DigVideoCollection, every http URL with non-empty HTML is processed, not only home
      // pages.
      if ((url != null) && url.startsWith("http")) {
        if ((html != null) && (html.length() != 0)) {
          html_counter.increment(1L);
          try {
            // step 1. 正文抽取，获得一组被选择出的文本栏目，这里面会有干扰信息
            List<Element> blocks = main_content.extractMainContent(url, html);
            // This counter rises for every page on which extraction finishes, including pages that
            // then yield no block.
            anchor_counter.increment(1);
            if (blocks.size() < 1) {
              return;
            }

            keyText.set(url);
            StringBuilder sb = new StringBuilder();
            // Each block adds its num_xpath and a tab, so blocks with values 3 and 7 give "3\t7\t"
            // with a trailing tab. Since at least one block exists at this point, the value is
            // never empty.
            for (int i = 0; i < blocks.size(); i++) {
              sb.append(blocks.get(i).num_xpath + "\t");
            }
            valueText.set(sb.toString());

            judge_counter.increment(1);
            if (valueText.getLength() > 0)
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
     * Writes every value for a URL through unchanged; nothing is merged.
     */
    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      for (Text value : values) {
        context.write(key, value);
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
      super.cleanup(context);
    }
  }
}
