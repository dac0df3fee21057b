/*
 * Scans the HBase web page table, keeps only top-level home pages, and emits one judgment string
 * per site domain based on each page's main content blocks. run builds a scan over the attribute
 * and body column families and wires MapperClass and DumpReducer into a job with text output. The
 * scan can be narrowed to the row keyed by the document id of the processUrl setting. Each mapper
 * first loads a topic list and a word-to-weight-vector feature table in setup. map then passes
 * these, together with the extracted blocks, to ProcessPornMainBlock. The reducer writes only the
 * first value it receives for each domain.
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

/**
 * 扫描网页库中的站点首页，以站点域名作为key，主体内容的判定结果作为value
 *
 */
public class DigPornSite extends Configured implements Tool{

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new DigPornSite(), args);
        System.exit(status);
    }

    public int run(String[] args) throws Exception {

        // Arguments are read from the end: the output directory is the second-to-last argument and
        // the reduce count is the last one. For example, "out 10" writes to out with 10 reducers.
        // Fewer than two arguments exits with status 1.
        if (args.length < 2) {
            System.err.println("./DigPornSite " +" <output> <#task>");
            System.exit(1);
        }

        String outputDir = args[args.length - 2];
        int reduceCount = Integer.parseInt(args[args.length - 1]);
        Configuration conf = getConf();

        // These are relative paths that the mapper opens with FileInputStream in setup, so both
        // files must exist in each map task's working directory.
        conf.set("topic", "./topic.lst");
        conf.set("feature", "./feature.lst");

        Job job = new Job(conf, getClass().getName());
        job.setJobName(getClass().getName());
        job.setJarByClass(getClass());

        // 配置Scan
        Scan scan = new Scan();
        // Only the newest version of each cell is read, and only from these two families.
        // setBatch(100) caps the cells per Result, so a row with more than 100 cells reaches map
        // as several Result objects. setCaching(100) sets how many rows are fetched per round
        // trip.
        scan.setMaxVersions(1);
        scan.addFamily(Meta.CF_WEBKITDB_Attributes);
        scan.addFamily(Meta.CF_WEBKITDB_Body);
        scan.setBatch(100);
        scan.setCaching(100);
        String process_url = conf.get("processUrl", null);
        // When processUrl is set, both scan bounds are built as copies of the same document id
        // computed from that URL.
        if (process_url != null) {
            byte[] docid = DocId256.url2docId(process_url);
            byte[] begin = docid.clone();
            byte[] end = docid.clone();
            scan.setStartRow(begin);
            scan.setStopRow(end);
        }

        // 配置TableMapper和Reducer
        TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan, MapperClass.class, Text.class, Text.class, job);
        // Mapper output types were declared as Text/Text to initTableMapperJob, and the reducer
        // keeps those types, so its output has the same shape.
        job.setReducerClass(DumpReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // The reduce count equals the number of output part files; the default hash partitioner
        // spreads domains across them.
        job.setNumReduceTasks(reduceCount);

        FileOutputFormat.setOutputPath(job, new Path(outputDir));

        boolean succeed = job.waitForCompletion(true);

        System.err.println("Output Path: " + outputDir);
        // Exit status is 0 on success and 2 on job failure; the usage error above exits with 1.
        return succeed?0:2;
    }

    /**
     * The fields are static, so they are shared by every mapper instance loaded in the same JVM.
     * keyText and valueText are reused for every write.
     */
    public static class MapperClass extends TableMapper<Text, Text> {
        static int numReducers;
        static Text keyText = new Text();
        static Text valueText = new Text();
        /**
         * Each feature word is stored in the trie with an empty value, and the same word is also a
         * key in feature, which maps it to its weight vector.
         */
        private static Trie<String> trie = new PrefixTrie<String>();
        static List<String> topic = new ArrayList<String>(100);
        static HashMap<String, List<Float>> feature = new HashMap<String, List<Float>>();

        RuleBasedMainContentExtractor main_content;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);
            main_content = new RuleBasedMainContentExtractor();
            int partitionNo = context.getConfiguration().getInt(
                    "mapred.task.partition", -1);
            ++partitionNo;

            // 读取topic
            System.err.println("Begin Read Topic...");
            // The topic file is decoded as GBK. A line counts only if it has more than two
            // tab-separated fields, and its second field becomes the topic name. For example,
            // "3\tnews\t0.5" adds "news". Topics keep the file's line order.
            InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("topic")), Charset.forName("GBK"));
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] lines = line.split("\t");
                if (lines.length > 2) {
                    String topicName = lines[1].trim();
                    topic.add(topicName);
                    Counter topic_counter = context.getCounter("DigPornSite", "reduce: read topic");
                    topic_counter.increment(1);
                }
            }
            br.close();
            System.err.println("End Read Topic...");

            // 读取feature
            System.err.println("Begin Read Feature...");
            // The feature file is decoded as GBK and filtered by the same more-than-two-fields
            // rule. The first field is the feature word.
            isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("feature"))
                    , Charset.forName("GBK"));
            br = new BufferedReader(isr);
            line = null;
            while ((line = br.readLine()) != null) {
                String[] lines = line.split("\t");
                if (lines.length > 2) {
                    String word = lines[0].trim();
                    trie.put(word, "");
                    Counter feature_counter = context.getCounter("DigPornSite", "reduce: read feature");
                    feature_counter.increment(1);

                    // 读取特征向量
                    List<Float> weights = new ArrayList<Float>(100);
                    // Weights start at field 1, so "w\t0.1\t0.3" gives w the vector [0.1, 0.3]. A
                    // non-numeric field makes Float.valueOf throw, which fails setup.
                    for(int i = 1; i < lines.length; i++) {
                        float weight = Float.valueOf(lines[i]);
                        weights.add(weight);
                    }
                    // If a word appears on more than one line, the weights from the last such line
                    // win in the map.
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

            Counter offsum_counter = context.getCounter("", "dump offsum pages");
            Counter error_counter = context.getCounter("DigPornSite", "Error");
            Counter judge_counter = context.getCounter("DigPornSite", "judge spam pages");
            Counter html_counter = context.getCounter("DigPornSite", "get html page ");
            Counter anchor_counter = context.getCounter("DigPornSite", "get anchor page ");

            String html = HbaseUtil.getHtml(value);
            String url = HbaseUtil.getUrl(value);

            offsum_counter.increment(1);

            // startsWith("http") also admits https URLs. Pages that are not top home pages return
            // here, so only offsum_counter has counted them.
            if(url == null
                    || !url.startsWith("http")
                    || !WebUtils.isTopHomePage(url)
                    ) {
                return;
            }

            if(html == null || html.length() == 0) {
                return;
            }
            html_counter.increment(1);

            try {
                // Any exception from extraction or judging is caught below, and only this page is
                // skipped.
                List<Element> blocks = main_content.extractMainContent(url, html);

                if(blocks.size() >= 1) {
                    String domain = WebUtils.domainOf(url);
                    if(!domain.trim().isEmpty()) {
                        // Keying by domain sends every home page of one domain to the same reducer
                        // call.
                        keyText.set(domain);

                        ProcessPornMainBlock ppmb = new ProcessPornMainBlock();

                        // debugIndex defaults to -1 when unset and is passed unchanged to
                        // ProcessPornMainBlock together with the topic list.
                        int topic_debug_index = context.getConfiguration().getInt("debugIndex", -1);

                        String re = ppmb.Process(url, blocks, html, trie, topic, feature, topic_debug_index);
                        valueText.set(re);

                        judge_counter.increment(1);
                        // getLength counts UTF-8 bytes, so any result longer than one byte, such
                        // as "1\tx", is counted as an anchor page; a one-character result is not.
                        if(valueText.getLength() > 1) {
                            anchor_counter.increment(1);
                        }
                        context.write(keyText, valueText);
                    }
                }
            } catch (Exception e) { // error, skip
                // The stack trace goes to the task's stderr, and the job continues with the next
                // row.
                error_counter.increment(1);
                e.printStackTrace();
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {

        }
    }

    /**
     * Deduplicates mapper output so that each domain appears once in the result.
     */
    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // This counter is incremented once per distinct domain, because reduce runs once per
            // key.
            Counter counter = context.getCounter("DigPornSite", "parse domain count ");
            counter.increment(1);
            Iterator<Text> iterator = values.iterator();
            // Only the first value is written. Hadoop does not order values within a key, so when
            // a domain has several judgments, which one survives is not fixed.
            if(iterator.hasNext()) {
                Text value = iterator.next();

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
