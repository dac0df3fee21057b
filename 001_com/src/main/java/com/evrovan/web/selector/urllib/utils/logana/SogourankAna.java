/*
 * Counts, for each host, the distinct "yy=" values seen alongside a "ur=" URL in text log lines,
 * and writes hosts with more than one. The mapper pulls both query values out of each line, drops
 * lines failing any check and records the reason in a PARSE counter, then emits a (host, mid) key
 * with no value. The combiner and sorting collapse duplicate pairs, and partitioning by host alone
 * sends all of a host's keys, sorted by mid, to one reducer. The reducer counts reduce calls per
 * host across calls, flushing on each host change and once more in cleanup.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.URLDecoder;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SogourankAna extends Configured implements Tool {

    /**
     * Writes each distinct key once and drops the repeats; the reducer counts keys, not values, so
     * its result stays the same.
     */
    private static class AnaCombiner extends Reducer<AnaKey, NullWritable, AnaKey, NullWritable> {

        NullWritable nullW = NullWritable.get();

        @Override
        protected void reduce(AnaKey key, Iterable<NullWritable> values, Context context)
                throws IOException, InterruptedException {

            context.write(key, nullW);
        }

    }

    /**
     * Ordered by host, then mid, so one host's keys arrive together and each reduce call is one
     * distinct (host, mid) pair.
     */
    private static class AnaKey implements WritableComparable<AnaKey> {

        String host = "";
        String mid = "";

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(host);
            out.writeUTF(mid);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            host = in.readUTF();
            mid = in.readUTF();
        }

        @Override
        public int compareTo(AnaKey o) {
            int rc = host.compareTo(o.host);
            if (rc != 0)
                return rc;
            rc = mid.compareTo(o.mid);

            return rc;
        }
    }

    private static class AnaMapper extends Mapper<LongWritable, Text, AnaKey, NullWritable> {

        NullWritable nullW = NullWritable.get();

        @Override
        protected void map(LongWritable key, Text value, Context context)
                throws IOException, InterruptedException {

            String line = value.toString();

            // get URL
            int ur_begin = line.indexOf("ur=");
            if (ur_begin < 0) {
                context.getCounter("PARSE", "NO-UR-BEGIN").increment(1);
                return;
            }
            int ur_end = line.indexOf('&', ur_begin + 3);
            // indexOf returns -1 when no '&' follows, so a "ur=" value at the end of the line is
            // rejected.
            if (ur_end < ur_begin) {
                context.getCounter("PARSE", "NO-UR-END").increment(1);
                return;
            }

            String ur_raw = line.substring(ur_begin + 3, ur_end);
            String ur = null;
            try {
                // The one-argument decode uses the platform default charset; a malformed %-escape
                // throws IllegalArgumentException, counted below.
                ur = URLDecoder.decode(ur_raw);
            } catch (Exception e) {
                context.getCounter("PARSE", "URLDECODER-EXCEPTION").increment(1);
                return;
            }
            // A 4096-character URL, and the host taken from it, stay well within writeUTF's
            // 65535-byte limit.
            if (ur.length() > 4096) {
                context.getCounter("PARSE", "URL-TOOLONG").increment(1);
                return;
            }
            // Only plain http URLs pass; https and other schemes are counted and dropped.
            if (!ur.startsWith("http://")) {
                context.getCounter("PARSE", "URL-NOTHTTP").increment(1);
                return;
            }

            // get MID

            int mid_begin = line.indexOf("yy=");
            if (mid_begin < 0) {
                context.getCounter("PARSE", "NO-MID-BEGIN").increment(1);
                return;
            }
            int mid_end = line.indexOf('&', mid_begin + 3);
            // As with the URL, a "yy=" value with no '&' after it is rejected.
            if (mid_end < mid_begin) {
                context.getCounter("PARSE", "NO-MID-END").increment(1);
                return;
            }
            // The mid is kept raw, not URL-decoded, so differently escaped forms count as
            // distinct.
            String mid = line.substring(mid_begin + 3, mid_end);
            if (mid.length() > 1024) {
                context.getCounter("PARSE", "MID-TOOLONG").increment(1);
                return;
            }

            String host = URLUtils.getDomainWithoutPort(ur);
            if (!ur.startsWith("http://" + host + "/")) {
                context.getCounter("PARSE", "URL-NOTHOST").increment(1);
                return;
            }
            AnaKey anaKey = new AnaKey();
            anaKey.host = host;
            anaKey.mid = mid;
            context.write(anaKey, nullW);
        }

    }

    private static class AnaPartitioner extends Partitioner<AnaKey, NullWritable> {
        @Override
        public int getPartition(AnaKey key, NullWritable value, int numPartitions) {
            // Host only, not mid, so every mid for a host goes to the same reducer.
            return (key.host.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    private static class AnaReducer extends Reducer<AnaKey, NullWritable, Text, Text> {

        /**
         * Running state across reduce calls; it depends on keys arriving sorted so each host's
         * keys are contiguous.
         */
        String lastHost = "";
        long lastCount = 0L;

        @Override
        protected void reduce(AnaKey key, Iterable<NullWritable> values, Context context)
                throws IOException, InterruptedException {

            // Example: keys (a,m1), (a,m2), (b,m1) give a count of 2 for "a", written when "b"
            // arrives; "b" ends at 1 and is counted, not written, in cleanup.
            if (!this.lastHost.equals(key.host)) {

                if (this.lastCount > 1L) {
                    context.write(new Text(this.lastHost),
                                  new Text(Long.toString(this.lastCount)));
                } else {
                    context.getCounter("OUTPUT", "COUNT-1-SITES").increment(1);
                }

                this.lastHost = key.host;
                this.lastCount = 0L;
            }

            this.lastCount += 1L;
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // The last host is handled like the others; an empty reducer writes nothing.
            if (this.lastCount > 1L) {
                context.write(new Text(this.lastHost), new Text(Long.toString(this.lastCount)));
            } else if (this.lastCount == 1L) {
                context.getCounter("OUTPUT", "COUNT-1-SITES").increment(1);
            }
        }

    }

    @Override
    public int run(String[] args) throws Exception {

        Job job = new Job(this.getConf(), "SogourankAna");
        job.setJarByClass(this.getClass());
        job.setMapperClass(AnaMapper.class);
        // Cuts shuffle volume by removing duplicate pairs on the map side.
        job.setCombinerClass(AnaCombiner.class);
        job.setPartitionerClass(AnaPartitioner.class);
        job.setReducerClass(AnaReducer.class);
        job.setMapOutputKeyClass(AnaKey.class);
        job.setMapOutputValueClass(NullWritable.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setInputFormatClass(TextInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new SogourankAna();
        System.exit(ToolRunner.run(tool, args));
    }
}
