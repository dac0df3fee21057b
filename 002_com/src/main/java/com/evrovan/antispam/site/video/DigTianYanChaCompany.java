/*
 * Reads stored pages in the OffsumPageV3 format and, for company pages under the URL prefix
 * checked in map, writes each company's name and listed website. The mapper converts each record
 * to a Page on a single-thread executor with a 2-second limit, and replaces the executor when a
 * conversion times out. It then reads the first .company_info_text block: the first child gives
 * the name, and the first later child mentioning the website label gives the link text. The
 * reducer writes every value for each name, so repeated names produce repeated lines.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 从天眼查公司页面中抽取公司名称和公司网址
 *
 */
public class DigTianYanChaCompany extends Configured implements Tool {


    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new DigTianYanChaCompany(), args);
        System.exit(status);
    }
    public int run(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("./DigTianYanChaCompany -files <configure> <input> <output> <#task>");
        }
        // ToolRunner removes generic options such as -files before run sees args. The last
        // argument is the reduce count, the second-to-last is the output, and all earlier ones are
        // comma-separated input lists. For example, "a,b c out 5" reads a, b and c.
        int numTasks = Integer.parseInt(args[args.length - 1]);
        Job job = Job.getInstance(getConf(), "DigTianYanChaCompany");
        job.setJarByClass(getClass());

        job.setMapperClass(DumpMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(DumpReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numTasks);

        ArrayList<Path> inputs = new ArrayList<Path>();
        for(int i = 0; i < args.length - 2; ++i) {
            String[] inputPathes = args[i].split(",");
            for(String path: inputPathes) {
                // Empty entries, such as those from "a,,b", are skipped.
                if (!path.trim().isEmpty())
                    inputs.add(new Path(path));
            }
        }
        Path output = new Path(args[args.length - 2]);

        Path[] input = new Path[inputs.size()];
        inputs.toArray(input);

        job.setInputFormatClass(OffsumPageInputFormatV3.class);
        OffsumPageInputFormatV3.setInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, output);

        boolean succeed = job.waitForCompletion(true);

        return succeed?0:2;

    }
    public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text,Text>{

        static int numReducers;
        static Text keyText = new Text();
        static Text valueText = new Text();


        /**
         * Holds the current record so the anonymous Callable can read it; it is reassigned just
         * before each task is submitted.
         */
        static OffsumPageWritableV3 offsumPage;
        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);

            // A single worker thread runs page parsing in sequence. A page that times out leaves
            // its worker behind, and parsing moves on to a new worker thread.
            executor = Executors.newSingleThreadExecutor();
        }
        /**
         * Replaced by a new executor after a timeout, so later pages are not queued behind a stuck
         * worker.
         */
        private ExecutorService executor;

        @Override
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context) throws IOException, InterruptedException {
            Counter counter = context.getCounter("DigTianYanChaCompany", "dump offsum pages");
            Counter timeoutCounter = context.getCounter("DigTianYanChaCompany", "jsoup parse timeout");
            Counter CompanyCounter = context.getCounter("DigTianYanChaCompany", "company count");
            Counter UrlCounter = context.getCounter("DigTianYanChaCompany", "company with url count");

            // Debug counters: test1 counts interrupted waits, test2 rises by 2 for each failed
            // conversion, test3 counts exceptions during extraction, and test4 counts converted
            // pages.
            Counter test1 = context.getCounter("BaikeBookTag", "test1");
            Counter test2 = context.getCounter("BaikeBookTag", "test2");
            Counter test3 = context.getCounter("BaikeBookTag", "test3");
            Counter test4 = context.getCounter("BaikeBookTag", "test4");
            counter.increment(1);

            if(value == null)
                return;

            offsumPage = value;
            try {
                // 页面解析放到单独线程中执行，超时则放弃
                FutureTask<Page> future = new FutureTask<Page>(new Callable<Page>() {
                    public Page call() throws Exception {
                        return offsumPage.toPage();
                    }
                });
                executor.execute(future);

                Page page = null;
                try {
                    // Blocks for at most 2 seconds. Each failure path below leaves page null, so
                    // the record is dropped.
                    page = future.get(2, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    future.cancel(true);
                    test1.increment(1);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    future.cancel(true);
                    test2.increment(2);
                } catch (TimeoutException e) {
                    String error = context.getConfiguration().get("error_url");
                    context.getConfiguration().set("error_url", error);
                    timeoutCounter.increment(1);
                    future.cancel(true);
                    // shutdownNow interrupts the stuck worker, and the new executor gives the next
                    // record a fresh thread.
                    executor.shutdownNow();
                    executor = Executors.newSingleThreadExecutor();
                } finally {
                    // cancel(true) also runs on success, where it has no effect. On a timeout it
                    // interrupts the worker, which may still ignore the interrupt.
                    future.cancel(true);
                }

                if (page == null)
                    return;

                String url = page.getUrl();
                String html = page.getHtml();
                test4.increment(1);
                if (url.startsWith("http://www.tianyancha.com/company/") && html!= null) {
                    CompanyCounter.increment(1);
                    Document doc = page.getDocument();
                    Elements elements = doc.select(".company_info_text");
                    // If no element matches the selector, get(0) throws, and the outer catch
                    // counts the page under test3.
                    Elements children = elements.get(0).children();

                    int index=0;
                    String companyUrl = new String();
                    String companyName = new String();
                    // The first child's own text, excluding nested elements, becomes the name. The
                    // loop stops at the first later child whose text contains the website label,
                    // even if that child has no link.
                    for (Element e : children) {
                        if (index == 0) {
                            companyName = e.ownText().toString().trim();
                            index++;
                        }
                        else {
                            if (e.text().trim().contains("网址")) {
                                Elements links = e.select("a");
                                if (!links.isEmpty()) {
                                    companyUrl = links.get(0).ownText().trim();
                                    UrlCounter.increment(1);
                                }
                                break;
                            }
                        }
                    }
                    // If no website child was found, the name is still written with an empty
                    // value, for example ("Name", "").
                    keyText.set(companyName);
                    valueText.set(companyUrl);
                    context.write(keyText, valueText);
                }
            }catch (Exception e) {
                e.printStackTrace();
                test3.increment(1);
                return;
            }
        }
        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            // Stops the worker thread when the task ends, including a worker still running a
            // timed-out conversion.
            executor.shutdownNow();
        }
    }

    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        /**
         * Every value is written, so a company name seen on several pages produces one output line
         * per page.
         */
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            for(Text value: values)
                context.write(key, value);
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }
}
