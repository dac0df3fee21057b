package com.evrovan.antispam.site.video;

import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 根据网址列表筛选模板
 *
 */
public class DigTemplate extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        int ret = ToolRunner.run(new DigTemplate(), args);
        System.exit(ret);
    }

    /**
     * (non-Javadoc)
     *
     * @see org.apache.hadoop.util.Tool#run(java.lang.String[])
     */
    public int run(String[] args) throws Exception {

        // 检查参数数量
        if (args.length < 5) {
            System.out.println("./DigTemplate template url <input1> <input2> <output> reducenum");
            System.out.println(Arrays.toString(args));
            System.exit(1);
        }

        Configuration conf = getConf();
        FileSystem hdfs = FileSystem.get(conf);
        Vector<Path> inpath = new Vector<Path>();
        // Inputs are the arguments from index 2 through length-3. For example, "tpl urls /a /b out
        // 4" uses /a and /b. Paths missing on HDFS are dropped without a message.
        for (int i = 2; i < args.length - 2; i++) {
            if (hdfs.exists(new Path(args[i])))
                inpath.add(new Path(args[i]));
        }

        Path[] inputPaths = new Path[inpath.size()];
        for (int i = 0; i < inputPaths.length; i++)
            inputPaths[i] = inpath.elementAt(i);

        Path output = new Path(args[args.length - 2]);
        int numReduceTasks = Integer.parseInt(args[args.length - 1]);
        // These two values are matched with endsWith against parent directory names in the mapper,
        // so "tpl" also matches a directory named "site_tpl".
        String template = args[0];
        conf.set("template", template);
        String url = args[1];
        conf.set("url", url);

        Job job = new Job(conf);
        job.setJobName("DigTemplate");
        job.setJarByClass(DigTemplate.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);

        job.setMapperClass(DumpMapper.class);
        job.setReducerClass(ParseReducer.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numReduceTasks);


        TextInputFormat.setInputPaths(job, inputPaths);
        FileOutputFormat.setOutputPath(job, output);

        boolean success = job.waitForCompletion(true);
        return success ? 0 : 2;

    }

    private static class DumpMapper extends Mapper<LongWritable, Text, Text, Text> {
        @Override
        protected void setup(Context context)
                throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        protected void map(LongWritable key, Text value,
                           Context context) throws IOException, InterruptedException {

            // The bytes are decoded as GB18030. The getLength bound is needed because Text's
            // backing array can be longer than its content.
            String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");

            InputSplit inputSplit = context.getInputSplit();
            // The parent directory name of the split's file decides the record type. The template
            // check runs first, so a directory matching both suffixes is read as a template table.
            Path dir = ((FileSplit)inputSplit).getPath().getParent();

            if (dir.getName().endsWith(context.getConfiguration().get("template"))) {
                String[] items = line.split("\t");
                if(items.length == 2) {
                    String url = items[0].trim();
                    String template = items[1].trim();
                    if (url.startsWith("http://"))
                        url = WebUtils.getDomain(url);
                    // The "T\t" prefix lets the reducer tell template records (two fields) from
                    // URL records (one field).
                    context.write(new Text(url), new Text("T\t" + template));
                }
            }
            else if (dir.getName().endsWith(context.getConfiguration().get("url"))) {
                // Each whole trimmed line is one URL, normalized the same way as the template side
                // so that the keys can meet.
                String items = line.trim();
                String url = items.trim();
                if (url.startsWith("http://"))
                    url = WebUtils.getDomain(url);
                context.write(new Text(url), new Text("U"));
            }
        }

        @Override
        protected void cleanup(Context context)
                throws IOException, InterruptedException {
            super.cleanup(context);
        }
    }

    private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            super.cleanup(context);
        }

        @Override
        protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            // If a key has several T records, the last one iterated wins, and that order is not
            // fixed. Any U record sets ishave.
            boolean ishave = false;
            String template = "";
            for (Text value : values) {
                String[] items = value.toString().split("\t");
                if (items.length == 2) {
                    if (items[0].trim().equals("T"))
                        template = items[1];
                }
                else if (items.length == 1 && items[0].trim().equals("U")) {
                    ishave = true;
                }
            }

            // If a U record has no matching T record, template stays "", so an empty key is
            // written. Each matched domain writes one line, so a template shared by several listed
            // domains appears once per domain.
            if (ishave)
                context.write(new Text(template), new Text());
        }
    }
}
