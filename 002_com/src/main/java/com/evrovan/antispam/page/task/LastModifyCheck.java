/*
 * Flags hosts where a large share of pages carry a last-modified time older than a cutoff, as a
 * Hadoop job whose mode is picked by the reducer count. With zero reducers, DumpMapper inflates
 * each page record's XML snapshot, reads its hex last-modified attribute and title by XPath, and
 * writes the URL with the decimal seconds, a readable date and the title. With reducers,
 * Dump1Mapper keys tab-separated text lines by host, and DumpReducer counts per host the lines
 * whose second field is below the delt_date setting, writing only hosts with more than five such
 * lines that also make up over 30% of the host's lines.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LastModifyCheck extends Configured implements Tool {

    static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new LastModifyCheck(), args);
        System.exit(status);
    }

    /**
     * Arguments are the output directory, the reduce task count, then one or more input paths;
     * fewer than three prints usage and exits with status 1, and the method returns 0 on job
     * success or 2 on failure.
     */
    public int run(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("./LastModifyCheck <result> <#task> <input>");
            System.exit(1);
        }

        int i = 0;
        String outputDir = args[i++];
        int reduceCount = Integer.parseInt(args[i++]);

        Configuration conf = getConf();
        Job job = new Job(conf, "SinglePageCheck");
        job.setJarByClass(LastModifyCheck.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(DumpReducer.class);
        
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        // With zero reduce tasks the job is map-only, so DumpReducer is configured but never runs
        // and DumpMapper output goes straight to GBKOutputFormat.
        job.setNumReduceTasks(reduceCount);

        // Zero reducers means binary page records read by OffsumPageInputFormatV3; any other count
        // means text lines for the host aggregation pass. Every argument from index 2 onward
        // becomes an input path.
        if (reduceCount == 0) {
            while (i < args.length) {
                MultipleInputs.addInputPath(job, new Path(args[i++]), OffsumPageInputFormatV3.class, DumpMapper.class);
            }
        } else {
            
            while (i < args.length) {
                MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, Dump1Mapper.class);
            }
        }

        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);
        
        job.setOutputFormatClass(GBKOutputFormat.class);
        
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
    }
    
    /**
     * Turns each page record into one line of URL, decimal last-modified seconds, date text and
     * title; records with no usable XML snapshot, or that fail to parse, are skipped.
     */
    public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {

        private Text keyText = new Text();
        private Text valueText = new Text();

        private XPathExpression last_modify_expression;

        private XPathExpression title_expression;

        
        /**
         * Reused for every record of the task; initPage resets its XML before each map call so a
         * previous record's snapshot cannot carry over.
         */
        private Page page = null;

        /**
         * 设置map使用的xpath表达式等
         */
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            super.setup(context);


            // If either expression fails to compile it stays null, and map then returns early on
            // every record after bumping the first two counters.
            XPath xpath = XPathFactory.newInstance().newXPath();
            try {
                last_modify_expression = xpath.compile("/xpage/pageinfo/@last-modified");
                title_expression = xpath.compile("/xpage/abstract/title");

            } catch (XPathExpressionException e1) {
                e1.printStackTrace();
            }

            page = new Page();
            
            
            // Only logs which file this task reads. MultipleInputs wraps each split in
            // TaggedInputSplit, which is not public, so reflection pulls out the inner FileSplit;
            // if any reflective step fails the trace is printed and no path is logged.
            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            if (splitClass.equals(FileSplit.class)) {
                fileSplit = (FileSplit) inputSplit;
            } else if (splitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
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
                System.out.println("read " + fileSplit.getPath().toString());
            }
        }

        /**
         * Copies the URL and, for each content item typed xmlpage, inflates it with zlib and
         * decodes the bytes as UTF-16LE into the page's XML; if several items match, the last one
         * wins. The XML stays null when there is no such item, when originalSize exceeds 3,000,000
         * bytes, or when the data is not valid deflate input.
         */
        private void initPage(OffsumPageWritableV3 offsum) {
            page.setUrl(offsum.url);
            page.setXmlPage(null);

            for (OffsumPageWritableV3.ContentItem ci : offsum.contentItems) {
                if (ci.type.equals("xmlpage")) {
                    if (ci.originalSize > 3000000) {
                        // skip too large pages
                        return;
                    }
                    byte[] output = new byte[ci.originalSize];
                    Inflater decompresser = new Inflater();
                    decompresser.setInput(ci.content);
                    int resultLength;
                    try {
                        resultLength = decompresser.inflate(output);
                    } catch (DataFormatException e) {
                        e.printStackTrace();
                        return;
                    }
                    decompresser.end();
                    
                    String charset = "UTF-16LE";
                    String snapshot = new String(output, 0, resultLength, Charset.forName(charset));
                    page.setXmlPage(snapshot);
                }
            }
        }



        @Override
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Mapper.Context context)
                throws IOException, InterruptedException {
            
            Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
            Counter counter1 = context.getCounter("WebPageFrameWork", "get html page ");
            Counter counter2 = context.getCounter("WebPageFrameWork", "judge spam pages");
            Counter counter3 = context.getCounter("WebPageFrameWork", "Error!");
            if (value == null) {
                return;
            }
            counter.increment(1);
            
            // init html page
            initPage(value);
            // Null here means initPage found no xmlpage item, skipped it as too large, or failed
            // to inflate it.
            if (page.getXmlPage() == null) {
                return;
            }
            counter1.increment(1);

            try {                
                if (last_modify_expression == null) {
                    return;
                }
                if (title_expression == null) {
                    return;
                }
                
                page.buildXmlDom();
                String last_modify = page.getXmlElementByXpath(last_modify_expression);
                String title = page.getXmlElementByXpath(title_expression);
                counter2.increment(1);
                
                
                // The attribute holds epoch seconds in hex, e.g. "5F5E1000" parses to 1600000000,
                // then times 1000 gives milliseconds for Date. Values above 7FFFFFFF overflow int
                // and throw NumberFormatException, so the record is counted under Error!.
                int time = Integer.parseInt(last_modify, 16);
                long timestamp = time * 1000L;
                Date d = new Date(timestamp);
                
                
                keyText.set(page.getUrl());
                valueText.set(time+"\t"+d.toString()+"\t"+title);
                context.write(keyText, valueText);
            } catch (Exception exception) {
                counter3.increment(1);
                exception.printStackTrace();
            }
        }


        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {

            
        }
    }
    
    /**
     * Regroups text lines by host for DumpReducer: the key is the host span of the first field and
     * the value is the whole line unchanged.
     */
    public static class Dump1Mapper extends Mapper<LongWritable, Text, Text, Text> {

        private Text keyText = new Text();
        private Text valueText = new Text();
        
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
            super.setup(context);


            InputSplit inputSplit = context.getInputSplit();
            Class<? extends InputSplit> splitClass = inputSplit.getClass();
            FileSplit fileSplit = null;
            if (splitClass.equals(FileSplit.class)) {
                fileSplit = (FileSplit) inputSplit;
            } else if (splitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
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
                System.out.println("read " + fileSplit.getPath().toString());
            }
        }




        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {

            Counter counter = context.getCounter("WebPageFrameWork", "input");
            Counter counter3 = context.getCounter("WebPageFrameWork", "Error!");
            if(value==null){
                return;
            }
            counter.increment(1);

            try{
                String data = value.toString();
                String[] splits = data.split("\t");
                // Lines with fewer than three tab fields are dropped without counting an error; a
                // URL that UrlInfo cannot handle throws and is counted under Error!.
                if(splits.length>=3){
                    String url = splits[0];
                    UrlInfo info = new UrlInfo(url);
                    // getHostHead and getHostTail give the start and end index of the host inside
                    // the URL string, so the key holds just the host.
                    String site = url.substring(info.getHostHead(), info.getHostTail());                       
                    
                    keyText.set(site);
                    valueText.set(value);
                    context.write(keyText, valueText);
                    
                }
                
            }catch(Exception exception){
                counter3.increment(1);
                exception.printStackTrace();
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
        }
    }

    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

        /**
         * Compared against each line's second field, seconds when the lines come from DumpMapper;
         * with the default 0 every non-negative time counts as new, so no host is written.
         */
        long delt = 0l;
        private Text keyText = new Text();
        private Text valueText = new Text();
        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            super.setup(context);            
            delt = context.getConfiguration().getLong("delt_date", 0);
        }
        
        @Override
        protected void reduce(Text key, Iterable<Text> values,
                Context context)
                throws IOException, InterruptedException {

            Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
            counter.increment(1);
            int old_num = 0;
            int new_num = 0;
            
            StringBuffer output = new StringBuffer();
            StringBuffer sample = new StringBuffer();
            
            for(Text value:values){
                String data = value.toString();
                String[] splits = data.split("\t");
                
                if(splits.length>=3){
                    //get the old num
                    String time_str = splits[1];
                    // A non-numeric second field throws NumberFormatException, which is not caught
                    // here and fails the reduce task attempt.
                    long time = Long.parseLong(time_str);
                    if(time < delt){
                        old_num ++;
                        
                        // Only the first old and the first new line are kept, each prefixed with a
                        // tab, so the output carries at most two sample lines in arrival order
                        // after old count, new count and ratio.
                        if(old_num == 1){
                            sample.append("\t").append(value.toString());
                        }
                        
                    }else{
                       new_num ++;
                       if(new_num == 1){
                           sample.append("\t").append(value.toString());
                       }
                    }
                    
                }
                
                
            }
            
            // Share of old lines, e.g. 6 old and 4 new gives 0.6. When no line has three fields
            // both counts are 0 and the division gives NaN, but old_num is then 0 so nothing is
            // written.
            float ratio = (float)old_num/(float)(old_num + new_num);
            
            output.append(old_num).append("\t").append(new_num).append("\t").append(ratio).append(sample.toString());
            keyText.set(key);
            valueText.set(output.toString());
            // Both tests must pass: 6 old of 10 lines is written, while 5 old lines is not even at
            // ratio 1.0, and 20 old of 100 is not at ratio 0.2.
            if(old_num > 5 && ratio > 0.3){
                context.write(keyText, valueText);
            }
            
            
            
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
    }



}
