/*
 * Joins two inputs to find keys that are both a company URL and a prefix with a strong flagged
 * topic. UrlMapper tags the first field of each line in the first input with company. ParseMapper
 * tags a prefix with bad when its topic contains one of four fixed sequences and carries a count
 * of at least 5. ParseReducer sees both tags under a shared key and writes the key alone once it
 * has both, so the join needs at least one reduce task.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.util.Arrays;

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

public class getBadCompanyHostTopic extends Configured implements Tool {

    private static class ParseMapper extends
            Mapper<Object, Text, Text, Text> {


        protected void setup(Context context) throws IOException,
                InterruptedException {
        }

        @Override
        protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            // Decodes only the valid getLength() bytes as GB18030; a line without a tab leaves
            // items[1] missing, and the map call throws.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String[] items = line.split("\t");
            String prefix = items[0];
            String topic[] = new String[1];
            topic[0] = items[1];
            // Topics without any of the four fixed sequences produce no output.
            if (!(topic[0].contains("\u026b\ufffd\ufffd") || topic[0].contains("\ufffd\ufffd\ufffd\ufffd") || topic[0].contains("\ufffd\ufffd\u04f0") || topic[0].contains("\ufffd\ufffd\u03f7"))) {
                return;
            }
            // The topic needs at least three colon-separated fields, the third an integer: a:b:7
            // gives 7 and emits bad, while a:b:3 emits nothing. A missing or non-numeric third
            // field throws and fails the task.
            int num = Integer.parseInt(topic[0].split(":")[2]);
            if (num >= 5) {
                context.write(new Text(prefix), new Text("bad"));
            }

        }


        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
    }


    private static class UrlMapper extends
            Mapper<Object, Text, Text, Text> {

        protected void setup(Context context) throws IOException,
                InterruptedException {
        }

        @Override
        protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
            String[] items = line.split("\t");
            // The key is the untrimmed first field, so it joins with a ParseMapper prefix only
            // when the two strings are identical.
            String url = items[0];
            context.write(new Text(url), new Text("company"));

        }

        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends
            Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            boolean flag_1 = false;
            boolean flag_2 = false;
            for (Text v : values) {
                // Flags are set with contains on the tag text, so duplicate values of either tag
                // change nothing.
                if (v.toString().contains("bad")) {
                    flag_1 = true;
                }
                if (v.toString().contains("company")) {
                    flag_2 = true;
                }
            }
            // keep hosts seen both as bad topic and as company url
            if (flag_1 == true && flag_2 == true) {
                context.write(key, new Text());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new getBadCompanyHostTopic(), args);
        System.exit(ret);
    }


    @Override
    public int run(String[] args) throws Exception {
        // Expects company URLs, topics, output and reduce-task count. Output and count are read
        // from the end, so with more than four arguments the extra middle ones are ignored.
        if (args.length < 4) {
            System.out.println("./getBadCompanyHostTopic <input1> <input2> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        Path[] inputPaths = new Path[2];
        for (int i = 0; i < 2; i++) {
            inputPaths[i] = new Path(args[i]);
        }

        String to = args[args.length - 2];
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = this.getConf();
        Job job = new Job(conf, this.getClass().getName());
        job.setJobName("getBadCompanyHostTopic");

        job.setJarByClass(getBadCompanyHostTopic.class);
        // Each path is bound to its own mapper: the first to UrlMapper, the second to ParseMapper.
        MultipleInputs.addInputPath(job, inputPaths[0], TextInputFormat.class, UrlMapper.class);
        MultipleInputs.addInputPath(job, inputPaths[1], TextInputFormat.class, ParseMapper.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(ParseReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);
        job.setOutputFormatClass(GBKOutputFormat.class);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));

        boolean success = job.waitForCompletion(true);
        // Returns 0 on success and 2 on failure.
        return success ? 0 : 2;
    }

}
