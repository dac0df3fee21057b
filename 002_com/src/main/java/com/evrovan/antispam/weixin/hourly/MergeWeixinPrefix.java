/*
 * Finds URL prefixes under the mp.weixin.qq.com count path where blacklisted URLs make up at least
 * a fifth of all URLs seen. AllMapper reads the URL from column 1 of the first input, and
 * BlackMapper reads it from column 0 of each later input. Both cut the URL after its last slash
 * and emit that prefix as key, with the URL and an "all" or "black" tag as value. HitReducer
 * counts distinct URLs per tag and writes the prefixes that qualify. Hadoop counters record how
 * many records are mapped and written.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeWeixinPrefix extends Configured implements Tool {
    private static class AllMapper extends Mapper<Object,Text,Text,Text>{
        protected void setup(Context context) throws IOException, InterruptedException {

        }

        protected void map(Object key, Text value, Context context)
            throws IOException, InterruptedException {
        	 // Any exception on a record is printed to stderr with the buffer sizes and the record
        	 // is skipped, so one bad line does not fail the task.
        	 try{
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            String items[] = line.split("\t");
            if(items.length >= 2) {
                String url = items[1];
                if (url.startsWith("http://mp.weixin.qq.com/count/")) {
                    // The prefix keeps the final slash: ".../count/abc/123" gives
                    // ".../count/abc/".
                    String prefix = url.substring(0, url.lastIndexOf("/") + 1);
                    // The bare count path is 30 characters, so a length above 40 needs at least 11
                    // more characters after it, which also keeps the bare path itself out.
                    if (prefix.length() > 40 && prefix.trim().startsWith("http://mp.weixin.qq.com/count/")) {
                        context.getCounter("map.count", "ALL_number").increment(1);
                        context.write(new Text(prefix), new Text(url + "\tall"));
                    }
                }
            }
        	 }catch(Exception e){
        		 e.printStackTrace();
        		 System.err.println("byte length:"+value.getBytes().length);
        		 System.err.println("length:"+value.getLength());
        		 
        	 }
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class BlackMapper extends Mapper<Object,Text,Text,Text>{
        protected void setup(Context context) throws IOException, InterruptedException {

        }

        protected void map(Object key, Text value, Context context)
            throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            // Unlike AllMapper, the URL is taken from column 0 and no try block guards the record.
            String url = line.split("\t")[0];
            if (url.startsWith("http://mp.weixin.qq.com/count/")){
                String prefix = url.substring(0,url.lastIndexOf("/")+1);
                if (prefix.length()>40  && prefix.trim().startsWith("http://mp.weixin.qq.com/count/")){
                    context.getCounter("map.count", "BLACK_number").increment(1);
                    context.write(new Text(prefix), new Text(url + "\tblack"));
                }
            }
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class HitReducer extends Reducer<Text, Text, Text, Text> {
        protected void setup(Context context) throws IOException, InterruptedException {
        }

        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // Sets hold each URL once per prefix, so duplicate input lines do not skew the ratio.
            HashSet<String> allSet = new HashSet<String>();
            HashSet<String> blackSet = new HashSet<String>();
            String prefix = key.toString();
            for (Text value:values){
                if (value.toString().split("\t")[1].equals("all"))
                    allSet.add(value.toString().split("\t")[0]);
                if (value.toString().split("\t")[1].equals("black"))
                    blackSet.add(value.toString().split("\t")[0]);
            }
            // The ratio uses double division: 1 black in 5 gives 0.2 and passes, while 1 in 6
            // gives about 0.167 and fails. With no "all" URLs the division gives infinity, so a
            // prefix seen only in black inputs passes. The mapper's length test already excludes
            // the bare count path.
            if ((double)blackSet.size()/ allSet.size()>=0.2 && prefix.startsWith("http://mp.weixin.qq.com/count/") && prefix.trim().length()>30 && !prefix.equals("http://mp.weixin.qq.com/count/")){
                context.getCounter("reduce.count", "result_number").increment(1);
                // Only the prefix carries data; the value is an empty Text.
                context.write(key,new Text());
            }
        }

        protected void cleanup(Context context) throws IOException, InterruptedException {
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new MergeWeixinPrefix(), args);
        System.exit(ret);
    }

    public int run(String argv[]) throws Exception {
        // With fewer than four arguments the usage is printed and the process exits with status 1.
        if (argv.length < 4) {
            System.out.println("./MergeWeixinPrefix <input_all> <input_black> <output> <reducetasks>");
            System.out.println(Arrays.toString(argv));
            System.exit(1);
        }
        Path[] inputPaths = new Path[argv.length - 2];
        for (int i=0; i<argv.length-2; i++) {
            inputPaths[i]=new Path(argv[i]);
        }

        String to = argv[argv.length-2];
        int numReduceTasks = Integer.parseInt(argv[argv.length - 1]);
        Configuration conf = getConf();
        Job job = new Job(conf);

        // The first path feeds AllMapper and the rest feed BlackMapper, so several blacklist
        // inputs may come before the output path and reducer count.
        for (int i=0; i<1; ++i) {
            MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class, AllMapper.class);
        }
        for (int j=1; j<argv.length-2; ++j) {
            MultipleInputs.addInputPath(job, inputPaths[j], TextInputFormat.class, BlackMapper.class);
        }

        job.setJobName("MergeWeixinPrefix");
        job.setJarByClass(MergeWeixinPrefix.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(HitReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numReduceTasks);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        // Returns 0 on success and 2 on failure; main passes this to System.exit.
        return success ? 0 : 2;
    }
}
