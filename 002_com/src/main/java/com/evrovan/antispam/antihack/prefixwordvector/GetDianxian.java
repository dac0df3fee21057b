/*
 * Tags each URL in tab-separated url and title lines with the labels of the title rules it
 * satisfies. ParseMapper tests the title against fixed Chinese keyword checks and emits one (url,
 * label) pair per matching rule, so one URL can yield several pairs. ParseReducer receives those
 * pairs grouped by URL. run takes any number of input paths, then the output path and the reducer
 * count.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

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
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GetDianxian extends Configured implements Tool {
    private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		
        @Override
        protected void setup(Mapper.Context context) throws IOException, InterruptedException {
        }
		
        @Override
        protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
            String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
            String[] items = line.split("\t");

            // A line needs at least two tab fields; later fields are ignored and a line with no
            // tab is skipped.
            if (items.length >= 2) {
                String url = items[0];
                String title = items[1];

                // Rules joined with && need each word somewhere in the title, in any order, while
                // single-phrase rules need the exact consecutive text; rule1 wants 癫痫 (epilepsy),
                // 专科 (specialist) and 医院 (hospital).
                if (title.contains("癫痫") && title.contains("专科") && title.contains("医院")) {
                    context.write(new Text(url), new Text("rule1"));
                }

                // Rules 2, 3, 9 and 10 each match one fixed phrase, such as 癫痫病医院排行 for rule2.
                if (title.contains("癫痫病医院排行")) {
                    context.write(new Text(url), new Text("rule2"));
                }

                if (title.contains("羊癫疯医院排行")) {
                    context.write(new Text(url), new Text("rule3"));
                }

                // The rules are not exclusive: the title 治疗癫痫病哪家好 matches rule4 and also rule5,
                // which needs 治疗, 癫痫病 and 哪家好 separately, so two pairs are written for that URL.
                if (title.contains("治疗癫痫病哪家好")) {
                    context.write(new Text(url), new Text("rule4"));
                }

                if (title.contains("治疗") && title.contains("癫痫病") && title.contains("哪家好")) {
                    context.write(new Text(url), new Text("rule5"));
                }

                if (title.contains("治疗") && title.contains("癫痫病") && title.contains("最好")) {
                    context.write(new Text(url), new Text("rule6"));
                }

                // Rules 7 and 8 swap 治疗 (treat) for 医院 in the checks of rules 6 and 5.
                if (title.contains("医院") && title.contains("癫痫病") && title.contains("最好")) {
                    context.write(new Text(url), new Text("rule7"));
                }

                if (title.contains("医院") && title.contains("癫痫病") && title.contains("哪家好")) {
                    context.write(new Text(url), new Text("rule8"));
                }

                if (title.contains("癫痫病医院排名")) {
                    context.write(new Text(url), new Text("rule9"));
                }

                if (title.contains("癫痫病科官方网站")) {
                    context.write(new Text(url), new Text("rule10"));
                }

                // rule11 tests a skin-disease hospital ranking phrase rather than epilepsy terms.
                if (title.contains("皮肤病医院排名")) {
                    context.write(new Text(url), new Text("rule11"));
                }

                // The last rule emits a label in a different format from the ruleN names and needs
                // 医院, 人流 and 最好 together.
                if (title.contains("医院") && title.contains("人流") && title.contains("最好")) {
                    context.write(new Text(url), new Text("1119_01"));
                }
            }
        }

        @Override
        protected void cleanup(Mapper.Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
        }
    }

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new GetDianxian(), args);
        System.exit(ret);
    }

    @Override
    public int run(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("./GetDianXian <input> <output> <reducetasks> ");
            System.out.println(Arrays.toString(args));
            System.exit(1); 
        }

        // Every argument before the last two is an input path.
        Path[] inputPaths = new Path[args.length - 2];
        for(int i = 0; i < inputPaths.length; i++) {
            inputPaths[i] = new Path(args[i]);
        }

        String to = args[args.length - 2];

        int numReduceTasks = Integer.parseInt(args[args.length - 1]);

        Configuration conf = getConf();
        Job job = new Job(conf);	
		
        job.setJobName("GetDianXian");
        job.setJarByClass(GetDianxian.class);
        job.setMapperClass(ParseMapper.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setReducerClass(ParseReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setNumReduceTasks(numReduceTasks);

        FileInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, new Path(to));
        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;
    }
}
