package com.evrovan.antispam.deadlinkforquery;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.lib.HashPartitioner;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SplitBlackUrls extends Configured implements Tool {
    public static void main(String[] args) throws Exception {
        // args[0] must be present; any command other than "split" or "cycle" exits without doing
        // anything.
        String command = args[0];
        String[] rargs = new String[args.length - 1];
        System.arraycopy(args, 1, rargs, 0, rargs.length);

        if ("split".equals(command)) {
            int ret = ToolRunner.run(new SplitBlackUrls(), rargs);
            System.exit(ret);
        } else if ("cycle".equals(command)) {
            HashPartitioner<Text, Text> p = new HashPartitioner<Text, Text>();
            // For "cycle <url> 10", this prints a number from 0 to 9: the key's hash masked to
            // non-negative, modulo 10.
            int c = p.getPartition(new Text(rargs[0]), new Text(), Integer.parseInt(rargs[1]));
            System.out.println(c);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();

        // Layout is inputs..., output directory, reducer count; for "a b out 20", the inputs are a
        // and b in that order.
        Path[] inputs = new Path[args.length - 2];
        for (int i = 0; i < args.length - 2; i++) {
            inputs[i] = new Path(args[i]);
        }
        Path outputDir = new Path(args[args.length - 2]);
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);
        Job job = new Job(conf);
        job.setJarByClass(SplitBlackUrls.class);
        job.setJobName("split black url");

        job.setMapperClass(DumpMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(DumpReducer.class);
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setOutputFormatClass(GBKOutputFormat.class);

        FileInputFormat.setInputPaths(job, inputs);
        FileOutputFormat.setOutputPath(job, outputDir);

        boolean success = job.waitForCompletion(true);
        return success ? 0 : 1;
    }

    public static class DumpMapper extends Mapper<LongWritable, Text, Text, Text> {

        /**
         * Reused for every record to avoid allocation; context.write serializes them before the
         * next map call overwrites them.
         */
        Text keyText = new Text();
        Text valueText = new Text();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            try {
                FileSplit split = ((FileSplit) context.getInputSplit());
                Path path = split.getPath();
                Path parent = path.getParent();
                // Only the last directory and the file name are kept: /data/black/part-00001 gives
                // "black/part-00001".
                String pathName = parent.getName() + "/" + path.getName();

                String url = null;
                String other = "";

                // Decodes only the valid bytes, as GBK.
                String line = new String(value.getBytes(), 0, value.getLength(), "gbk");

                if (line.startsWith("sp:")) {
                    int i = line.indexOf('\t');
                    if (i < 0) {
                        url = line.substring(3);
                    } else {
                        url = line.substring(3, i);
                        other = line.substring(i + 1);
                    }
                    keyText.set(url);
                    valueText.set(pathName + "\t" + other);
                    context.write(keyText, valueText);
                } else {
                    // Lines without the prefix are handled the same way, but the URL starts at
                    // position 0.
                    int i = line.indexOf('\t');
                    if (i < 0) {
                        url = line.substring(0);
                    } else {
                        url = line.substring(0, i);
                        other = line.substring(i + 1);
                    }
                    keyText.set(url);
                    valueText.set(pathName + "\t" + other);
                    context.write(keyText, valueText);
                }
            } catch (Exception e) {
                // A line that throws is logged and counted under "My Counters"/"Exception" and
                // then skipped, so one bad record doesn't fail the task.
                Counter c = context.getCounter("My Counters", "Exception");
                e.printStackTrace();
                c.increment(1l);
            }
        }
    }

    public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            // Every value is written, duplicates included; the shuffle already grouped them under
            // their URL.
            for (Text value : values) {
                context.write(key, value);
            }
        }
    }
}
