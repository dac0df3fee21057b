/*
 * Scans stored crawl pages and outputs the URLs of pages carrying a book tag. run gathers the
 * input paths into a job that reads records through OffsumPageInputFormatV3. DumpMapper turns each
 * record into a Page on a worker thread with a two-second limit. For URLs under either of two
 * prefixes, it selects the tag elements by CSS class and writes the URL when a tag's own text
 * equals one of two book tag texts. DumpReducer passes every key and value through, so a URL found
 * in several records appears once per record.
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

public class BaikeBookTag extends Configured implements Tool {

  public static void main(String[] args) throws Exception {
    int status = ToolRunner.run(new BaikeBookTag(), args);
    System.exit(status);
  }

  @Override
  public int run(String[] args) throws Exception {

    // The usage line is only printed; execution continues past this check.
    if (args.length < 3) {
      System.err
          .println("./BaikeBookTag -files <configure> <input> <output> <#task>");
    }

    // The last argument is the reducer count and the one before it the output path. Every earlier
    // argument is a comma-separated list of inputs with blank entries dropped, so the arguments
    // a,b c out 4 give inputs a, b and c.
    int numTasks = Integer.parseInt(args[args.length - 1]);

    Job job = Job.getInstance(getConf(), "BaikeBookTag");

    job.setJarByClass(this.getClass());

    job.setMapperClass(DumpMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(DumpReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(numTasks);

    ArrayList<Path> inputs = new ArrayList<Path>();
    for (int i = 0; i < args.length - 2; i++) {
      String[] inputPathes = args[i].split(",");
      for (String path : inputPathes) {
        if (!path.trim().isEmpty()) {
          inputs.add(new Path(path));
        }
      }
    }

    Path output = new Path(args[args.length - 2]);

    Path[] input = new Path[inputs.size()];
    inputs.toArray(input);

    job.setInputFormatClass(OffsumPageInputFormatV3.class);
    OffsumPageInputFormatV3.setInputPaths(job, input);
    FileOutputFormat.setOutputPath(job, output);
    boolean succeed = job.waitForCompletion(true);

    return succeed ? 0 : 2;
  }

  public static class DumpMapper
      extends
      Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {

    /**
     * These fields are static, so all mapper instances in the task JVM share them. offsumPage is
     * assigned before each parse is submitted, so the callable reads the current record. valueText
     * is never set, so every written value is empty.
     */
    static int numReducers;
    static Text keyText = new Text();
    static Text valueText = new Text();
    static OffsumPageWritableV3 offsumPage;

    private ExecutorService executor;

    @Override
    protected void setup(
        Context context) throws IOException, InterruptedException {
      super.setup(context);
      // A single worker thread runs parses one at a time. A parse that times out leaves its worker
      // behind, and parsing moves on to a new worker thread.
      executor = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value,
        Context context) throws IOException, InterruptedException {
      // Counters are looked up by group and name on every call. The test counters track
      // interrupted waits, failed parses, other exceptions and pages that parsed.
      Counter counter = context.getCounter("BaikeBookTag",
          "dump offsum pages");
      Counter counter2 = context.getCounter("BaikeBookTag",
          "jsoup parse timeout");
      Counter baiduCounter = context.getCounter("BaikeBookTag",
          "baidu page");
      Counter baiduBookCounter = context.getCounter("BaikeBookTag",
          "baidu book page");
      Counter sogouCounter = context.getCounter("BaikeBookTag",
          "sogou page");
      Counter sogouBookCounter = context.getCounter("BaikeBookTag",
          "sogou book page");
      Counter test1 = context.getCounter("BaikeBookTag",
          "test1");
      Counter test2 = context.getCounter("BaikeBookTag",
          "test2");
      Counter test3 = context.getCounter("BaikeBookTag",
          "test3");
      Counter test4 = context.getCounter("BaikeBookTag",
          "test4");
      counter.increment(1);
      if (value == null)
        return;

      offsumPage = value;

      try {
        // parse the page on the worker thread so a slow parse can be timed out
        FutureTask<Page> future = new FutureTask<Page>(new Callable<Page>() {
          @Override
          public Page call() throws Exception {
            return offsumPage.toPage();
          }
        });
        executor.execute(future);
        Page page = null;
        try {
          // Waits at most two seconds. Any of the three failures below leaves page null, which
          // ends the handling of this record.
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
          counter2.increment(1);
          future.cancel(true);
          executor.shutdownNow();
          executor = Executors.newSingleThreadExecutor();
        } finally {
          // Cancelling with interruption asks a still-running parse to stop, which it may ignore.
          future.cancel(true);
        }
        if (page == null)
          return;

        String url = page.getUrl();
        String html = page.getHtml();
        test4.increment(1);
        // Both branches need a non-null HTML body. Tags are selected by class taglist under the
        // first prefix and by class lemma_tag under the second. Pages matching neither prefix
        // still count under test4 but write nothing.
        if (url.startsWith("http://baike.baidu.com/view/") && html != null) {
          baiduCounter.increment(1);
          Document doc = page.getDocument();
          Elements elements = doc.select(".taglist");
          System.err.println(elements.size());
          for (Element e : elements) {
            // Compares only the element's own text after trimming, so text in child elements is
            // ignored. The first match writes the URL and returns, so a page carrying both tags is
            // written once.
            if (e.ownText().trim().equals("书籍") || e.ownText().trim().equals("图书")) {
              keyText.set(url);
              context.write(keyText, valueText);
              baiduBookCounter.increment(1);
              return;
            }
          }
          return;

        }
        if (url.startsWith("http://baike.evrovan.com/v") && html != null) {
          sogouCounter.increment(1);
          Document doc = page.getDocument();
          Elements elements = doc.select(".lemma_tag");
          System.err.println(elements.size());
          for (Element e : elements) {
            if (e.ownText().trim().equals("书籍") || e.ownText().trim().equals("图书")) {
              keyText.set(url);
              context.write(keyText, valueText);
              sogouBookCounter.increment(1);
              return;
            }
          }
          return;
        }
      } catch (Exception exception) {
        // An exception from any step above is printed and counted under test3, and the task moves
        // on to the next record.
        exception.printStackTrace();
        test3.increment(1);
      }
    }

    @Override
    protected void cleanup(Context context)
        throws IOException, InterruptedException {
      // Stops the current worker and interrupts a parse that is still running.
      executor.shutdownNow();
    }

  }

  public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

    @Override
    protected void setup(
        Context context) throws IOException, InterruptedException {
      super.setup(context);

    }

    @Override
    protected void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      // Identity reduce: each value is written with its key, so a URL found in several input
      // records stays duplicated.
      for (Text value : values) {
        context.write(key, value);
      }
    }

    @Override
    protected void cleanup(
        Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }

}
