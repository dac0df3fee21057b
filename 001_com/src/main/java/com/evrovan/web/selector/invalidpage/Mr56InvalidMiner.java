/*
 * Finds 56.com video ids that appear both in an album-play URL flagged "N" and in a user-page URL
 * flagged otherwise. The mapper parses tab-separated lines, pulls the id out of either URL form
 * and tags the value 1 or 2. The reducer groups the values by id and emits the two URL lists only
 * for ids that carry both tags. run sets up the Hadoop job, and main starts it through ToolRunner.
 */
package com.evrovan.web.selector.invalidpage;

import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Mr56InvalidMiner  extends Configured implements Tool {

    public static class TokenizerMapper
            extends Mapper<Object, Text, Text, Text> {
        Pattern pattern1 = Pattern.compile(
                "http://www.56.com/u\\d+/v_(\\w+).html.*");
        /**
         * Captures the alphanumeric vid in album-play URLs, so both URL forms of one video map to
         * the same key.
         */
        Pattern pattern2 = Pattern.compile(
                "http://www.56.com/w\\d+/play_album-aid-\\d+_vid-([a-zA-Z0-9]+)[-_\\w]*.html.*");

        public void map(Object key, Text value, Context context
        ) throws IOException, InterruptedException {
            // Field 0 is the URL after a three-character prefix and field 1 is a flag compared
            // with "N"; a field 0 shorter than three characters throws, and a line with no tab
            // throws only if its URL matches a pattern.
            String[] segs = value.toString().split("\t");
            String url = segs[0].substring(3);
            Matcher matcher1 = pattern1.matcher(url);
            if (matcher1.find()) {
                context.getCounter("Mointor", "pattern1_url").increment(1);
                // Pattern 1 keeps only flags other than "N", which is the opposite of the test for
                // pattern 2 below.
                if (!segs[1].equals("N")) {
                    context.getCounter("Mointor", "pattern1_invalid_url").increment(1);
                    context.write(new Text(matcher1.group(1)), new Text("1\t" + url));
                }
            }
            Matcher matcher2 = pattern2.matcher(url);
            if (matcher2.find()) {
                context.getCounter("Mointor", "pattern2_url").increment(1);
                if (segs[1].equals("N")) {
                    context.getCounter("Mointor", "pattern2_valid_url").increment(1);
                    context.write(new Text(matcher2.group(1)), new Text("2\t" + url));
                }
            }
        }
    }


    public static class IntSumReducer
            extends Reducer<Text, Text, Text, Text> {

        public void reduce(Text key, Iterable<Text> values,
                           Context context
        ) throws IOException, InterruptedException {
            // The sets drop duplicate URLs within each tag, and any tag other than "1" is counted
            // as tag 2.
            HashSet<String> pattern1_urls = new HashSet<String>();
            HashSet<String> pattern2_urls = new HashSet<String>();
            for (Text val : values) {
                String segs[] = val.toString().split("\t");
                if (segs[0].equals("1")) {
                    pattern1_urls.add(segs[1]);
                } else {
                    pattern2_urls.add(segs[1]);
                }
            }
            // Because both sets are non-empty, each buffer ends in a space that deleteCharAt can
            // remove.
            if (pattern1_urls.size() > 0 && pattern2_urls.size() > 0) {
                StringBuffer b1 = new StringBuffer();
                for (String url : pattern1_urls) {
                    b1.append(url);
                    b1.append(" ");
                }
                b1.deleteCharAt(b1.length() - 1);
                StringBuffer b2 = new StringBuffer();
                for (String url : pattern2_urls) {
                    b2.append(url);
                    b2.append(" ");
                }
                b2.deleteCharAt(b2.length() - 1);
                // The output key lists the pattern-2 URLs and the value lists the pattern-1 URLs,
                // each separated by spaces.
                context.write(new Text(b2.toString()), new Text(b1.toString()));
            }
        }
    }

    @Override
    public int run(String[] otherArgs) throws Exception {
        Job job = new Job(getConf(), "56InvalidMiner");
        job.setJarByClass(this.getClass());
        job.setMapperClass(TokenizerMapper.class);
        job.setReducerClass(IntSumReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // Returns 0 on success and 1 on failure; main passes this code to System.exit.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new Mr56InvalidMiner();
        System.exit(ToolRunner.run(tool, args));
    }
}
