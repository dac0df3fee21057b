/*
 * Regroups tagged click lines by url and writes, for each url, one line per tag whose clicks sum
 * to at least 10. The mapper parses five tab fields (tag, url, refer, title, click), the layout
 * StumbleUponStep1's reducer writes, into an SUKey holding only the url and an SUVal holding the
 * rest. The partitioner and key order bring all lines of one url into a single reduce call. That
 * call sums clicks per tag, per tag and refer, and per title, and every line written for the url
 * carries the title with the largest total.
 */
package com.evrovan.web.selector.recommend;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class StumbleUponStep2 extends Configured implements Tool {
    /**
     * The key holds only the url, so compareTo reduces to url order and all records of one url
     * form one reduce group.
     */
    static class SUKey implements WritableComparable<SUKey> {
        String url = "";

        @Override
        public void readFields(DataInput in) throws IOException {
            url = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(url);
        }

        @Override
        public int compareTo(SUKey o) {
            int comp = url.compareTo(o.url);
            if (comp != 0)
                return comp;
            return comp;
        }
    }

    static class SUStepOneMapper extends Mapper<LongWritable, Text, SUKey, SUVal> {
        @Override
        protected void map(LongWritable key, Text value, Context context) throws IOException,
                InterruptedException {
            // Lines without exactly five fields are dropped; a non-numeric fifth field throws
            // NumberFormatException out of map.
            String[] splits = value.toString().split("\t");
            if (splits.length != 5)
                return;

            SUKey suKey = new SUKey();
            suKey.url = splits[1];

            SUVal suVal = new SUVal();
            suVal.click = Integer.parseInt(splits[4]);
            suVal.refer = splits[2];
            suVal.tag = splits[0];
            suVal.title = splits[3];
            context.write(suKey, suVal);
        }
    }

    static class SUStepOnePartitioner extends Partitioner<SUKey, SUVal> {
        @Override
        public int getPartition(SUKey key, SUVal value, int numPartitions) {
            // The sign bit is masked so negative hash codes still give an index from 0 to
            // numPartitions-1.
            return (key.url.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    static class SUStepOneReducer extends Reducer<SUKey, SUVal, Text, Text> {
        /**
         * Per-tag totals for one url: clicks is the sum over all of the tag's records, and
         * referMap holds the sum per refer, kept in refer order by the TreeMap.
         */
        static class TagVal {
            int clicks = 0;

            Map<String, MutableInt> referMap = new TreeMap<String, MutableInt>();
        }

        @Override
        protected void reduce(SUKey key, Iterable<SUVal> values, Context context) throws IOException,
                InterruptedException {
            // Both maps are created inside the call, so nothing carries over from one url to the
            // next.
            Map<String, TagVal> tagMap = new TreeMap<String, TagVal>();
            Map<String, MutableInt> titleMap = new TreeMap<String, MutableInt>();
            for (SUVal val : values) {
                String tag = val.tag;
                TagVal tagVal = tagMap.get(tag);
                if (tagVal == null) {
                    tagVal = new TagVal();
                    tagMap.put(tag, tagVal);
                }

                // Each record's click is added to three totals: the tag, the tag's refer, and the
                // title across all tags.
                tagVal.clicks += val.click;
                MutableInt referOut = tagVal.referMap.get(val.refer);
                if (referOut == null) {
                    // MutableInt starts at 0, so after add it holds the first click count.
                    referOut = new MutableInt();
                    tagVal.referMap.put(val.refer, referOut);
                }
                referOut.add(val.click);

                MutableInt titleCnt = titleMap.get(val.title);
                if (titleCnt == null) {
                    titleCnt = new MutableInt();
                    titleMap.put(val.title, titleCnt);
                }
                titleCnt.add(val.click);
            }

            // Picks the title with the largest summed clicks. The comparison is a strict < over
            // ascending TreeMap order, so a tie keeps the alphabetically first title; e.g. A:5,
            // B:9, C:9 gives B.
            String maxTitle = null;
            int maxTitleCnt = -1;
            for (Map.Entry<String, MutableInt> titleEntry : titleMap.entrySet()) {
                if (maxTitleCnt < titleEntry.getValue().toInteger()) {
                    maxTitle = titleEntry.getKey();
                    maxTitleCnt = titleEntry.getValue().toInteger();
                }
            }

            for (Map.Entry<String, TagVal> tagEntry : tagMap.entrySet()) {
                TagVal tagVal = tagEntry.getValue();
                // Tags below 10 total clicks are not written; e.g. refers with 4 and 5 clicks sum
                // to 9 and the tag is skipped.
                if (tagVal.clicks < 10)
                    continue;

                StringBuilder referSB = new StringBuilder();
                // Refers are joined as count:refer separated by "|||"; e.g. r1 with 3 clicks and
                // r2 with 8 give "3:r1|||8:r2".
                for (Map.Entry<String, MutableInt> referEntry : tagVal.referMap.entrySet()) {
                    if (referSB.length() > 0)
                        referSB.append("|||");
                    referSB.append(referEntry.getValue().toInteger() + ":" + referEntry.getKey());
                }
                // The output line is tag, tag clicks, best title, url and joined refers, separated
                // by tabs.
                context.write(new Text(tagEntry.getKey()), new Text(tagVal.clicks + "\t" + maxTitle + "\t"
                        + key.url + "\t" + referSB.toString()));
            }
        }
    }

    /**
     * write and readFields must keep the same field order: click, title, tag, refer.
     */
    static class SUVal implements Writable {
        int click = 0;

        String title = "";

        String tag = "";

        String refer = "";

        @Override
        public void readFields(DataInput in) throws IOException {
            click = in.readInt();
            title = in.readUTF();
            tag = in.readUTF();
            refer = in.readUTF();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(click);
            out.writeUTF(title);
            out.writeUTF(tag);
            out.writeUTF(refer);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "StumbleUponStep1");
        job.setJarByClass(this.getClass());
        job.setMapperClass(SUStepOneMapper.class);
        job.setPartitionerClass(SUStepOnePartitioner.class);
        job.setReducerClass(SUStepOneReducer.class);

        job.setMapOutputKeyClass(SUKey.class);
        job.setMapOutputValueClass(SUVal.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setInputFormatClass(TextInputFormat.class);
        // run adds no paths itself, so the input and output directories have to be present in the
        // configuration it receives.
        job.setOutputFormatClass(TextOutputFormat.class);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        StumbleUponStep2 step2 = new StumbleUponStep2();
        // Always calls System.exit, with 0 on success.
        System.exit(ToolRunner.run(step2, args));
    }
}
