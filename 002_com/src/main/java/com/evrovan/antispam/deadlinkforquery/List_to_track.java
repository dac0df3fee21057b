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
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class List_to_track extends Configured implements Tool {

    public static class Map extends Mapper<Object, Text, Text, Text> {
        private static HashSet<String> protect = new HashSet<String>();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // No charset is given, so the platform default encoding is used; the path is relative
            // to the task's working directory.
            InputStreamReader isr = new InputStreamReader(new FileInputStream("protect.txt"));
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] items = line.trim().split("\t");
                String pro_url = items[0];
                protect.add(pro_url);
            }
            br.close();
            isr.close();
        }

        @Override
        public void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            // The cast requires FileInputFormat-style splits, which the job configures in run.
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String filename = fileSplit.getPath().getName();
            // The parent is the full path string, so a file /data/day1/part-00000 yields the value
            // "<full parent path>:part-00000".
            String dirname = fileSplit.getPath().getParent().toString();

            String st = value.toString().trim();
            if (st != null) {
                // Matching is exact on the whole trimmed line, so a line with trailing
                // tab-separated fields won't match a bare whitelist URL.
                if (protect.contains(st)) {
                    return;
                } else {
                    context.write(new Text(st), new Text(dirname + ":" + filename));
                }
            }
        }
    }

    public static class Reduce extends Reducer<Text, Text, Text, Text> {

        @Override
        public void reduce(Text key, Iterable<Text> values,
                           Context context) throws IOException, InterruptedException {

        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new List_to_track(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {

        // For "in1 in2 out 0", the reducer count is 0, the output is "out" and the inputs are in2
        // then in1.
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);
        Path output = new Path(args[args.length - 2]);
        ArrayList<Path> inputList = new ArrayList<Path>();
        for (int i = args.length - 3; i >= 0; i--) {
            inputList.add(new Path(args[i]));
        }
        Path[] inputArray = new Path[inputList.size()];
        for (int i = 0; i < inputList.size(); i++) {
            inputArray[i] = inputList.get(i);
        }
        Configuration conf = getConf();
        Job job = new Job(conf);
        job.setJobName("List_to_track");
        job.setJarByClass(List_to_track.class);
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
