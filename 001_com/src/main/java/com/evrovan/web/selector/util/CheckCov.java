/*
 * Runs a Hadoop MapReduce job that joins two tab-separated inputs on a shared key and writes, for
 * each key, a coverage flag, a click total and a delete flag. The mapper turns six-field rows into
 * click-and-coverage records, keyed by field 4 and also by field 5 when that field holds "http".
 * It turns five-field rows into delete markers keyed by field 0. The reducer merges all records
 * for a key. run wires these classes to fixed input and output paths and waits for the job to
 * finish.
 */
package com.evrovan.web.selector.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CheckCov implements Tool {
    private Configuration conf;

    public static class Map extends
            Mapper<LongWritable, Text, Text, Result> {
        /**
         * One instance is refilled and written for every record, so each branch sets all three
         * fields before writing.
         */
        Result result = new Result();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {
            String v = value.toString();
            int tab_pos = v.indexOf("\t");
            if (tab_pos == -1)
                return;
            // String.split drops trailing empty fields, so a row whose last columns are empty gets
            // a shorter length, may match neither branch and is ignored.
            String[] vs = v.split("\t");
            if (vs.length == 6) {
                result.clicks = Integer.parseInt(vs[2]);
                result.coverage = Integer.parseInt(vs[1]);
                result.delete = 0;
                // Any coverage value other than 1, such as 2 or -1, counts as not covered.
                if (result.coverage != 1)
                    result.coverage = 0;
                context.write(new Text(vs[4]), result);
                if (vs[5].contains("http"))
                    context.write(new Text(vs[5]), result);
            } else if (vs.length == 5) {
                result.clicks = 0;
                result.coverage = 0;
                result.delete = 1;
                context.write(new Text(vs[0]), result);
            }
        }
    }

    public static class Reduce extends Reducer<Text, Result, Text, Text> {

        @Override
        protected void reduce(Text key, Iterable<Result> values, Context context)
                throws IOException, InterruptedException {
            // Starts at zeros; clicks add up, while coverage and delete act as OR flags. For
            // example, records with coverage 1 and 5 clicks, coverage 0 and 3 clicks, and a delete
            // marker give "1\t8\t1".
            Result overall = new Result();
            for (Result result : values) {
                overall.clicks += result.clicks;
                if (result.coverage == 1)
                    overall.coverage = 1;
                if (result.delete == 1)
                    overall.delete = 1;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(overall.coverage).append("\t").append(overall.clicks)
                    .append("\t").append(overall.delete);
            context.write(key, new Text(sb.toString()));
        }
    }

    static class Result implements Writable {
        public int clicks = 0;
        public int coverage = 0;
        public int delete = 0;

        /**
         * The field order here must match readFields.
         */
        public void write(DataOutput out) throws IOException {
            out.writeInt(clicks);
            out.writeInt(coverage);
            out.writeInt(delete);
        }

        public void readFields(DataInput in) throws IOException {
            clicks = in.readInt();
            coverage = in.readInt();
            delete = in.readInt();
        }
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new CheckCov(), args));
    }

    @Override
    public void setConf(Configuration conf) {
        this.conf = conf;
    }

    @Override
    public Configuration getConf() {
        return conf;
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(conf, "CheckCov");
        job.setJarByClass(CheckCov.class);
        FileInputFormat.addInputPath(job, new Path("/user/jdoe/private_filter"));
        FileInputFormat.addInputPath(job, new Path("/user/jdoe/coverage"));
        // The output directory must not already exist, or job submission fails.
        FileOutputFormat.setOutputPath(job, new Path("/user/jdoe/checkcov_result"));
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Result.class);
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);
        job.setNumReduceTasks(110);
        int ret;
        if (job.waitForCompletion(true))
            ret = 0;
        else
            ret = -1;
        return ret;
    }
}
