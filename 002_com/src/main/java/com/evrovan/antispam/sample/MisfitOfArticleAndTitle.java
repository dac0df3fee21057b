/*
 * Runs a Hadoop map-only job that reads page records through OffsumPageInputFormatV3 and writes,
 * through GBKOutputFormat, the URLs of pages whose HTML and title pass fixed substring tests. run
 * expects exactly an input and an output path, configures the job and returns 0 on success or 2 on
 * failure. Each mapper turns its record into a Page, skips pages of 1,000,000 characters or more,
 * and writes the URL once for each test that matches.
 */
package com.evrovan.antispam.sample;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MisfitOfArticleAndTitle extends Configured implements Tool {
    public static class ContentItem {
        public String type = "";
        public int storeSize = 0;
        public int originalSize = 0;
        public byte[] content = new byte[0];
    }
    public List<String> attributes = new ArrayList<String>();
    public List<ContentItem> contentItems = new ArrayList<ContentItem>(4);
    public static void main(String[] args) throws Exception {
        // ToolRunner applies generic Hadoop options to the Configuration and passes the remaining
        // arguments to run.
        int status = ToolRunner.run(new MisfitOfArticleAndTitle(p2tReducer.class), args);
        System.exit(status);
    }
    private Class<? extends Reducer<?, ?, ?, ?>>  reducerClass = null;
    public MisfitOfArticleAndTitle(Class<? extends Reducer<?, ?, ?, ?>> reducerClass) {
        this.reducerClass = reducerClass;
    }
    
    public int run(String[] args) throws Exception {
        // A wrong argument count exits the JVM with status 1 instead of returning a code.
        if (args.length != 2 ) {
            System.err.println("./MisfitOfArticleAndTitle <input> <output>" );
            System.exit(1);
        }
        Path input = new Path(args[0]);
        Path output = new Path(args[1]);
        Configuration conf = getConf();

        
        Job job = new Job(conf, "MisfitOfArticleAndTitle");
        job.setJarByClass(MisfitOfArticleAndTitle.class);

        job.setMapperClass(p2tMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        
        job.setReducerClass(p2tReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // With zero reduce tasks Hadoop skips the shuffle and reduce phases, so map output goes
        // straight to GBKOutputFormat.
        job.setNumReduceTasks(0);

        job.setInputFormatClass(OffsumPageInputFormatV3.class);
        job.setOutputFormatClass(GBKOutputFormat.class);

        FileInputFormat.setInputPaths(job, input);

        FileOutputFormat.setOutputPath(job, output);

        boolean succeed = job.waitForCompletion(true);

        // Status 2 marks a failed job, distinct from the usage error's 1.
        return succeed ? 0 : 2;
    }
    public static class p2tMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3 , Text, Text > 
    {
        
        static Text keyText=new Text();
        static Text valueText = new Text();
        static HtmlParser hp = null;
        
        /**
         * Per-instance field overwritten for each record and used in the message for oversized
         * pages.
         */
        String url=new String("");        
        public boolean isDeleted = false;
        public List<String> attributes = new ArrayList<String>();
        public List<ContentItem> contentItems = new ArrayList<ContentItem>(4);

        protected void setup(Context context) throws IOException,
        InterruptedException 
        {
            super.setup(context);
            InputSplit inputSplit = context.getInputSplit();
            // The cast needs the input format to produce FileSplit splits; the split's file name
            // goes to the task's stdout log.
            String dirName  = ((FileSplit)inputSplit).getPath().getName();
            System.out.println(dirName);
        }
        protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context) throws IOException,
        InterruptedException {
            String html = new String("");
            String title = new String("");
            try {
                    if (value == null) {
                        System.out.println("Bad record");
                        return;
                    }

                    // A record that yields no Page is dropped without a message.
                    Page page = value.toPage(); 
                    if(page == null){
                        return;
                    }                                        

                    url = page.getUrl();
                    title = page.getTitle();
                    html = page.getHtml();

                //judge size
                if((html.length()<1000000))
                {
                    // Reports liveness so a slow task is not killed for inactivity.
                    context.progress();
                    
                    // Each passing test writes the URL with an empty value; the two tests are
                    // independent, so one page can be written twice.
                    if(html.contains("") && !title.contains("") && title.contains("\ufffd\ufffd\ufffd"))
                    {
                        context.write(new Text(url), new Text());
                    }

                    
                    if(html.contains("") && !title.contains("\ufffd\ufffd\ufffd\ufffd") && title.contains("\ufffd\ufffd\ufffd"))
                    {
                        context.write(new Text(url), new Text());
                    }
                    
                    return;
                }
                else
                {
                    // Oversized pages are only logged to stderr with their URL.
                    System.err.println("Length of RawHtml is Too Large!\t" + url);
                    return;
                }
            }
            catch(Exception e){
                // Any exception drops the record silently and the job continues.
                return;
            }
            
            
        }
    }
    
    
    
      
    
    public static class p2tReducer extends
            Reducer<Text, Text, Text, Text> {

        /**
         * Writes every value under its key unchanged.
         */
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
                InterruptedException
        {
                for (Text value : values)
                    context.write(key, value);
        }
    }
}
