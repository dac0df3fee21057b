/*
 * Runs a MapReduce job that takes the distinct trimmed, non-empty lines of the input files and
 * writes out those absent from a whitelist, each as key "0\t<line>" with value "-100". The mapper
 * decodes each record as UTF-8, trims it and emits it as a key with an empty value, so the shuffle
 * collapses duplicate lines. Before reducing, each reducer loads protect.txt from its working
 * directory and fails the task if the whitelist is smaller than the "protect number" setting or
 * lacks one fixed URL entry. run reads the input paths, the output path, the reducer count and
 * that minimum size from the command line, and passes the minimum to the reducers through the job
 * configuration.
 */
package com.evrovan.antispam.deadlinkforquery;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Filter_with_whitelist extends Configured implements Tool {

    public static class Map extends Mapper<Object, Text, Text, Text> {


        @Override
        public void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            // Only the first getLength() bytes are decoded, because the Text backing array can be
            // longer than its valid content.
            String st = new String(value.getBytes(), 0, value.getLength(),
                    "utf-8").trim();
            if (!st.isEmpty()) {
                // The value is empty because only the key matters: grouping by key removes
                // duplicate lines.
                context.write(new Text(st), new Text(""));
            }
        }
    }


    /**
     * Emits every key that is not in the whitelist loaded from protect.txt.
     */
    public static class Reduce extends Reducer<Text, Text, Text, Text> {
        /**
         * Static, so reducer instances in the same JVM share it; setup fills it before any reduce
         * call reads it.
         */
        private static HashSet<String> protect = new HashSet<String>();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // Relative path, resolved against the task's working directory, and decoded as GBK,
            // unlike the UTF-8 input.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("./protect.txt"), "gbk");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                protect.add(line.trim());
            }
            // Falls back to 100000 when unset, but run always sets it from the last argument.
            int protect_num = context.getConfiguration().getInt("protect number", 100000);
            System.err.println("count=" + protect.size());
            // The set holds distinct trimmed lines, so duplicates don't count toward the minimum:
            // with a threshold of 100000, a file of 100000 lines that has one repeat fails here.
            if (protect.size() < protect_num) {
                br.close();
                throw new IOException("loading protect.txt failed 1");
            }
            if (!protect.contains(new String("http://www.evrovan.com/"))) {
                br.close();
                throw new IOException("loading protect.txt failed 2");
            }
            br.close();
            isr.close();
        }

        @Override
        public void reduce(Text key, Iterable<Text> values,
                           Context context) throws IOException, InterruptedException {
            // The loop runs at most once; break ensures each missing key is written a single time,
            // however many duplicates were grouped under it.
            for (Text val : values) {
                if (! protect.contains(key.toString())) {
                    context.write(new Text("0\t" + key), new Text("-100"));
                    break;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new Filter_with_whitelist(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {


        // Arguments are read from the end: for "in1 in2 out 10 100000", the minimum is 100000, the
        // reducer count 10, the output "out", and the inputs in2 then in1.
        int protect_num = Integer.parseInt(args[args.length - 1]);
        int numReduceTasks = Integer.parseInt(args[args.length - 2]);

        Path output = new Path(args[args.length - 3]);
        ArrayList<Path> inputList = new ArrayList<Path>();
        for (int i = args.length - 4; i >= 0; i--) {
            inputList.add(new Path(args[i]));
        }
        Path[] inputArray = new Path[inputList.size()];
        for (int i = 0; i < inputList.size(); i++) {
            inputArray[i] = inputList.get(i);
        }


        Configuration conf = getConf();
        conf.setInt("protect number", protect_num);
        Job job = new Job(conf);
        job.setJobName("Filter_with_whitelist");
        job.setJarByClass(Filter_with_whitelist.class);
        job.setNumReduceTasks(numReduceTasks);

        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);

        FileInputFormat.setInputPaths(job, inputArray);
        FileOutputFormat.setOutputPath(job, output);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        boolean success = job.waitForCompletion(true);
        return success ? 0 : 1;
    }
}
