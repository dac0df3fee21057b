/*
 * Sums nine per-site counters over one day of hourly log directories with a Hadoop MapReduce job.
 * The mapper keeps only lines starting with "0", reads the site from the second whitespace token
 * and nine integers from the tokens after it, and emits them as an AnaKey/AnaVal pair.
 * AnaPartitioner routes every record of a site to one reducer, which adds the values field by
 * field and writes the site with a tab-separated, labelled summary. run wires these classes
 * together and lists the 24 hour directories under the prefix given as the first argument.
 */
package com.evrovan.web.selector.urllib.utils.logana;

import com.evrovan.web.selector.lib.CatchExceptionTextInputFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SelectorLogAnaSiteDaily extends Configured implements Tool {
    
    /**
     * Map output key carrying only the site; it is serialized with writeUTF and sorted by
     * String.compareTo, so each reducer sees its sites in lexicographic order.
     */
    private static class AnaKey implements WritableComparable<AnaKey> {
        String site = "__UNKNOWN__";
        
        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(site);
        }
        
        @Override
        public void readFields(DataInput in) throws IOException {
            site = in.readUTF();
        }
        
        @Override
        public int compareTo(AnaKey o) {
            return site.compareTo(o.site);
        }
        
    }
    
    private static class AnaMapper extends Mapper<LongWritable, Text, AnaKey, AnaVal> {
        
        Pattern spcPat = Pattern.compile("\\s+");
        
        int cycle = 0;
        boolean is_error = false;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // The cast requires an input format whose splits are FileSplits; a path without
            // ".spider" leaves cycle at 0.
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String path = fileSplit.getPath().toString();

            int idx = path.indexOf(".spider");
            if (idx < 0) {
                return;
            }
            
            // two-digit cycle number follows ".spider" in the file name
            this.cycle = Integer.parseInt(path.substring(idx + 7, idx + 9));
        }
        
        @Override
        protected void map(LongWritable lineNo, Text line_t, Context context)
                throws IOException, InterruptedException {
            
            String line = line_t.toString();
            
            // Lines whose first character is not '0' produce no output at all.
            if (!line.startsWith("0")) {
                return;
            }
            
            String[] splits = spcPat.split(line);
            
            AnaKey key = new AnaKey();
            AnaVal val = new AnaVal();
            
            // Token 1 is the site; tokens 2 to 4 are not read.
            key.site = splits[1];
            
            // Tokens 5 to 13 fill the nine counters in write order, each after dropping its first
            // four characters, so a token like "abc=12" gives 12; a line with fewer than 14 tokens
            // throws ArrayIndexOutOfBoundsException, which is not caught here.
            int index = 5;
            val.unfetch_0 = Integer.parseInt(splits[index++].substring(4));
            val.unfetch_1 = Integer.parseInt(splits[index++].substring(4));
            val.unfetch_2 = Integer.parseInt(splits[index++].substring(4));
            val.pop_new = Integer.parseInt(splits[index++].substring(4));
            val.pop_old = Integer.parseInt(splits[index++].substring(4));
            val.handle_new = Integer.parseInt(splits[index++].substring(4));
            val.handle_new_succ = Integer.parseInt(splits[index++].substring(4));
            val.handle_old = Integer.parseInt(splits[index++].substring(4));
            val.handle_old_succ = Integer.parseInt(splits[index++].substring(4));
            
            context.write(key, val);
            
        }
    }
    
    private static class AnaPartitioner extends Partitioner<AnaKey, AnaVal> {
        @Override
        public int getPartition(AnaKey key, AnaVal value, int numPartitions) {
            // Masking the sign bit keeps the index in [0, numPartitions) even for a negative
            // hashCode, e.g. -7 & MAX_VALUE is 2147483641 before the modulo.
            return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }
    
    private static class AnaReducer extends Reducer<AnaKey, AnaVal, Text, Text> {
        
        AnaVal siteVal = null;
        String site = "";
        
        @Override
        protected void reduce(AnaKey key, Iterable<AnaVal> values, Context context)
                throws IOException, InterruptedException {
            
            // A new accumulator per key keeps one site's sums from leaking into the next; add
            // copies the ints, so Hadoop reusing the value object during iteration does no harm.
            AnaVal combVal = new AnaVal();
            for (AnaVal val : values) {
                combVal.add(val);
            }
            
            context.write(new Text(key.site), new Text(combVal.toString()));
            
        }
        
        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // Writes one extra record, keyed "0", a tab and site, only when siteVal has been set.
            if (this.siteVal != null) {
                context.write(new Text("0\t" + this.site), new Text(this.siteVal
                        .toString()));
            }
        }
        
    }
    
    /**
     * Nine int counters; write and readFields must keep the same field order or records
     * deserialize into the wrong fields.
     */
    private static class AnaVal implements Writable {
        
        int unfetch_0 = 0;
        int unfetch_1 = 0;
        int unfetch_2 = 0;
        int pop_new = 0;
        int pop_old = 0;
        int handle_new = 0;
        int handle_new_succ = 0;
        int handle_old = 0;
        int handle_old_succ = 0;
        
        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(unfetch_0);
            out.writeInt(unfetch_1);
            out.writeInt(unfetch_2);
            out.writeInt(pop_new);
            out.writeInt(pop_old);
            out.writeInt(handle_new);
            out.writeInt(handle_new_succ);
            out.writeInt(handle_old);
            out.writeInt(handle_old_succ);
        }
        
        @Override
        public void readFields(DataInput in) throws IOException {
            unfetch_0 = in.readInt();
            unfetch_1 = in.readInt();
            unfetch_2 = in.readInt();
            pop_new = in.readInt();
            pop_old = in.readInt();
            handle_new = in.readInt();
            handle_new_succ = in.readInt();
            handle_old = in.readInt();
            handle_old_succ = in.readInt();
        }
        
        /**
         * Field-wise sum used by the reducer; int addition wraps past Integer.MAX_VALUE.
         */
        public void add(AnaVal o) {
            unfetch_0 += o.unfetch_0;
            unfetch_1 += o.unfetch_1;
            unfetch_2 += o.unfetch_2;
            pop_new += o.pop_new;
            pop_old += o.pop_old;
            handle_new += o.handle_new;
            handle_new_succ += o.handle_new_succ;
            handle_old += o.handle_old;
            handle_old_succ += o.handle_old_succ;
        }
        
        @Override
        public String toString() {
            
            StringBuilder sb = new StringBuilder();
            
            sb.append("uf0=" + Integer.toString(unfetch_0)).append('\t');
            sb.append("uf1=" + Integer.toString(unfetch_1)).append('\t');
            sb.append("uf2=" + Integer.toString(unfetch_2)).append('\t');
            sb.append("ppn=" + Integer.toString(pop_new)).append('\t');
            sb.append("ppo=" + Integer.toString(pop_old)).append('\t');
            sb.append("hdn=" + Integer.toString(handle_new)).append('\t');
            sb.append("hns=" + Integer.toString(handle_new_succ)).append('\t');
            sb.append("hdo=" + Integer.toString(handle_old)).append('\t');
            sb.append("hos=" + Integer.toString(handle_old_succ)).append('\t');
            
            // Every field is followed by a tab, so cutting the last character removes the trailing
            // one; all zeros give "uf0=0\tuf1=0\t...\thos=0".
            return sb.substring(0, sb.length() - 1);
        }
        
    }
    
    @Override
    public int run(String[] args) throws Exception {
        
        Job job = new Job(this.getConf(), "SelectorLogAnaSiteDaily");
        job.setJarByClass(this.getClass());
        job.setMapperClass(AnaMapper.class);
        job.setPartitionerClass(AnaPartitioner.class);
        job.setReducerClass(AnaReducer.class);
        job.setMapOutputKeyClass(AnaKey.class);
        job.setMapOutputValueClass(AnaVal.class);
        job.setInputFormatClass(CatchExceptionTextInputFormat.class);
        
        // one input directory per hour of the day: prefix/00 .. prefix/23
        String prefix = args[0];
        // With prefix "/logs/d" the list is "/logs/d/00,/logs/d/01,...,/logs/d/23,", zero-padding
        // hours below 10.
        StringBuilder sbPath = new StringBuilder();
        for (int i = 0; i < 10; i++)
            sbPath.append(prefix + "/0" + i).append(',');
        for (int i = 10; i < 24; i++)
            sbPath.append(prefix + "/" + i).append(',');
        
        // Sets the input paths directly through the configuration key, so no further input path
        // call is needed.
        job.getConfiguration().set("mapred.input.dir", sbPath.toString());
        
        job.setOutputFormatClass(TextOutputFormat.class);
        
        boolean ok = job.waitForCompletion(true);
        // Returns 0 only when the job completes successfully, otherwise 1.
        return ok ? 0 : 1;
    }
    
    public static void main(String[] args) throws Exception {
        Tool tool = new SelectorLogAnaSiteDaily();
        // HBaseConfiguration.create adds HBase resources to the Hadoop configuration, and
        // ToolRunner strips generic options first, so args[0] in run is the first remaining
        // argument.
        System.exit(ToolRunner.run(HBaseConfiguration.create(), tool, args));
    }
    
}
