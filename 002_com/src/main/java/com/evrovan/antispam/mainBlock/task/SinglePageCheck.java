/*
 * Runs main-block extraction over stored pages and outputs, for each page URL, the xpath of the
 * first block the extractor marks as the goal. Every input path after the reducer count is read
 * with OffsumPageInputFormatV3 into DumpMapper. DumpMapper builds one MainBlockExtractor in setup
 * and reuses it for every page in map. DumpReducer then keeps a single xpath per URL, so a URL
 * found in several inputs yields one line. Counters in the WebPageFrameWork group track records
 * read, pages with HTML, pages written and failures.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.MainBlockExtractor;
import com.evrovan.antispam.mainBlock.bean.MainBlock;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SinglePageCheck extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new SinglePageCheck(), args);
        System.exit(status);
    }

    public int run(String[] args) throws Exception {
        // An output, a reducer count and at least one input are needed; otherwise the process
        // exits with status 1.
        if (args.length < 3) {
            System.err.println("./SinglePageCheck <result> <#task> <input>");
            System.exit(1);
        }

        int i = 0;
        String outputDir = args[i++];
        int reduceCount = Integer.parseInt(args[i++]);

        Configuration conf = getConf();

        Job job = new Job(conf, "SinglePageCheck");
        job.setJarByClass(SinglePageCheck.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(DumpReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceCount);

        // Each remaining argument is registered as its own input with the same format and mapper;
        // MultipleInputs supplies the mapper, so none is set on the job directly.
        while (i < args.length) {
            MultipleInputs.addInputPath(job, new Path(args[i++]), OffsumPageInputFormatV3.class, DumpMapper.class);
        }
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }
    
    static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
    
    public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
    	
        static int numReducers;
        static Text keyText = new Text();
        static Text valueText = new Text();
        private Page page = null;
        private MainBlockExtractor mainBlockExtractor;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // The extractor is created once per task here, before any map call uses it.
            mainBlockExtractor = new MainBlockExtractor();
            
            InputSplit inputSplit = context.getInputSplit();

            Class<? extends InputSplit> splitClass = inputSplit.getClass();

            FileSplit fileSplit = null;
            // MultipleInputs wraps each split in TaggedInputSplit, which is not public, so the
            // wrapped FileSplit is reached by calling its getInputSplit method through reflection.
            if (!splitClass.equals(FileSplit.class)
                    && splitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
              // begin reflection hackery...
              try {
                Method getInputSplitMethod = splitClass.getDeclaredMethod("getInputSplit");
                getInputSplitMethod.setAccessible(true);
                fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);
              } catch (SecurityException e) {
                e.printStackTrace();
              } catch (NoSuchMethodException e) {
                e.printStackTrace();
              } catch (IllegalArgumentException e) {
                e.printStackTrace();
              } catch (IllegalAccessException e) {
                e.printStackTrace();
              } catch (InvocationTargetException e) {
                e.printStackTrace();
              }
            }
            
            if (fileSplit != null) {
                // This goes to the task's stdout log as a record of which file this mapper is
                // reading.
                System.out.println("read " + fileSplit.getPath().toString());
			}
        }
        

        @Override
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context) throws IOException, InterruptedException {
            Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
            Counter counterJudge = context.getCounter("WebPageFrameWork", "judge spam pages");
            Counter counterTimeout = context.getCounter("WebPageFrameWork", "jsoup parse timeout");
            Counter counterError = context.getCounter("WebPageFrameWork","Error!");
            Counter counterHtml = context.getCounter("WebPageFrameWork","get html page ");
            // A null record is skipped before any counter changes.
            if (value == null) {
                return;
            }
            counter.increment(1);
            
            // Any exception during conversion or extraction increments the Error! counter and
            // drops only this page, so one bad page does not fail the task.
            try {
			    page = value.toPage();
                String htmlPage = page.getHtml();
                // Pages without HTML are counted as read but never reach the extractor.
                if (htmlPage != null) {
                    counterHtml.increment(1);
                    List<MainBlock> result = mainBlockExtractor.extractAdBlock(page.getUrl(), htmlPage);
                    
                    MainBlock main_block = null;
                    // The scan stops at the first block whose isGoal is true; later goal blocks
                    // are ignored, and a page with none writes nothing.
                    for (int i = 0; i < result.size(); i++) {
                		if (result.get(i).isGoal()) {
                			main_block = result.get(i);
                			break;
                		}
                	}
                    if(main_block != null){
    				keyText.set(page.getUrl());
    				valueText.set(main_block.getXpath());
    				// The judge spam pages counter rises once per written record, so it counts
    				// pages that produced an xpath.
    				counterJudge.increment(1);
    				context.write(keyText, valueText);
                    }
                }
            } catch (Exception exception) {
            	counterError.increment(1);
            	exception.printStackTrace();
            }
        }
        
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
        }
    }
    
    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }
        
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // Counts distinct URLs, one per reduce call.
            Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
            counter.increment(1);
            // only the first value per key is written
            for (Iterator<Text> iterator = values.iterator(); iterator.hasNext();) {
                // Hadoop does not sort values, so when a URL has several xpaths, which one
                // survives depends on shuffle order.
                Text value = iterator.next();
                context.write(key, value);
                 break;
            }
        }
        
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }
}
