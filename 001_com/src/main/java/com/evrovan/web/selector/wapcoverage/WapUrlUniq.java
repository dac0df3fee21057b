/*
 * Keeps web-to-wap URLs that never appear in the history input, as a Hadoop job. The mapper tags
 * each input line by the name of its split's grandparent directory. Display lines become the URL
 * with value "1\tscore", new lines become the URL with "2\tscore", and any other line is emitted
 * whole as the key with value "3". Partitioning by domain sends each site to one reducer. Each URL
 * key reaches one reduce call, which drops the URL if any history record was seen and otherwise
 * writes the summed score.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/* 
 * This class is used for wap urls filter
 *
 */
public class WapUrlUniq extends Configured implements Tool {

    private static class ScanMapper extends Mapper<Object, Text, Text, Text> {

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
        }

        @Override
        protected void map(Object key, Text value, Context context)
                throws IOException, InterruptedException {
            FileSplit fs = (FileSplit) context.getInputSplit();
            // The grandparent directory's name decides the source, not the file's own name. A name
            // containing both markers is treated as display, because that test runs first.
            String fname = fs.getPath().getParent().getParent().getName();

            // Display and new lines need at least two tab-separated fields (URL and score), or
            // indexing segs[1] throws out of map.
            String[] segs = value.toString().split("\t");
            if (fname.indexOf("displayweb2wap") >= 0) {
                context.getCounter("Monitor", "display urls").increment(1);
                String url = segs[0];
                String score_str = segs[1];
                context.write(new Text(url), new Text("1\t" + score_str));
            } else if (fname.indexOf("newweb2wap") >= 0) {
                context.getCounter("Monitor", "new urls").increment(1);
                String url = segs[0];
                String score_str = segs[1];
                context.write(new Text(url), new Text("2\t" + score_str));
            } else {
                context.getCounter("Monitor", "history urls").increment(1);
                // History lines are keyed by the entire line, so they cancel a display or new URL
                // only when the line is exactly that URL.
                context.write(value, new Text("3"));
            }
        }

    }

    /* partitions by the url's domain so that urls of one site go to the same reducer */
    private static class ScanPartitioner extends Partitioner<Text, Text> {
        @Override
        public int getPartition(Text key, Text value, int numPartitions) {
            String site = URLUtils.getDomainWithoutPort(key.toString());
            // Masking the sign bit keeps the index non-negative even for negative hash codes: a
            // hash of -7 becomes 2147483641, which with 4 partitions gives 1.
            return (site.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
        public void reduce(Text key, Iterable<Text> values, Context context)
                throws IOException, InterruptedException {
            boolean is_display = false;
            boolean is_new = false;
            boolean is_history = false;
            Integer score = 0;
            // Scores of display and new records are both added, duplicates included: "1\t5" and
            // "2\t3" give 8. A non-integer score throws NumberFormatException.
            for (Text val : values) {
                String[] segs = val.toString().split("\t");
                String type = segs[0];
                if (type.equals("1")) {
                    is_display = true;
                    score += new Integer(segs[1]);
                } else if (type.equals("2")) {
                    is_new = true;
                    score += new Integer(segs[1]);
                } else if (type.equals("3")) {
                    is_history = true;
                }
            }
            // One history record suppresses the URL entirely. A URL seen as both display and new
            // is written once and counted as display.
            if (!is_history) {
                if (is_display) {
                    context.write(key, new Text(score.toString()));
                    context.getCounter("Monitor", "uniq display urls")
                            .increment(1);
                } else if (is_new) {
                    context.write(key, new Text(score.toString()));
                    context.getCounter("Monitor", "uniq new urls").increment(1);
                }
            }
        }

    }

    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "WapUrlUniq");
        job.setJarByClass(getClass());
        job.setMapperClass(ScanMapper.class);
        // No input format is set, so the default text input gives the mapper byte-offset keys and
        // one line per value.
        job.setPartitionerClass(ScanPartitioner.class);
        job.setReducerClass(ScanReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new WapUrlUniq();
        System.exit(ToolRunner.run(tool, args));
    }
}
