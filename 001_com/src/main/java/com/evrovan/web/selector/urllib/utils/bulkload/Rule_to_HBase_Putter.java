/*
 * Parses text rule lines like the bulk-load job but writes each row to the HBase table "url_lib"
 * with Puts instead of HFiles. Map emits a Key that holds the row key plus the rule's host.
 * Partition and Key.compareTo both use only the row key, so all rules for one row reach one reduce
 * call. Reduce sorts the entries and builds an InfoLibrary from them. Rows whose build throws are
 * counted and skipped; the others are joined into one value and put into one of two column
 * families with the configured timestamp through an HTable opened in setup and closed in cleanup.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Rule_to_HBase_Putter extends Configured implements Tool {

    /**
     * Sorting and grouping ignore host, which is carried only so the reducer can log it; records
     * that share a row key can carry different hosts.
     */
    private static class Key implements WritableComparable<Key> {
        ImmutableBytesWritable rowKey = null;
        String host = null;
        
        @Override
        public void write(DataOutput out) throws IOException {
            // Both fields must be non-null, and writeUTF throws if host encodes to more than 65535
            // bytes.
            rowKey.write(out);
            out.writeUTF(host);
        }
        
        @Override
        public void readFields(DataInput in) throws IOException {
            // The framework reuses key objects, so the existing ImmutableBytesWritable is refilled
            // rather than replaced.
            if(rowKey == null) {
                rowKey = new ImmutableBytesWritable();
            }
            rowKey.readFields(in);
            host = in.readUTF();
        }

        @Override
        public int compareTo(Key o) {
            return rowKey.compareTo(o.rowKey);
        }
    }
    
    private static class Map extends Mapper<LongWritable, Text, Key, Text> {
        
        enum INPUT_TYPE {MYSQL, UNKNOWN}
        
        /**
         * Chosen once per split in setup; lines from a split whose path does not contain the
         * configured input path are all counted as malformed.
         */
        INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
        
        RuleHandler.HandleResult handleResult = new RuleHandler.HandleResult();
        
        MessageDigest md = null;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            try {
                this.md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            FileSplit fileSplit = (FileSplit)context.getInputSplit();
            String fileloc = fileSplit.getPath().toString();
            if(fileloc.contains(context.getConfiguration().get(INPUT_RULE_MYSQL, "__NOT_EXIST__"))) {
                this.input_type = INPUT_TYPE.MYSQL;
            } else {
                this.input_type = INPUT_TYPE.UNKNOWN;
            }
        }
        
        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {

            // Starting at -1 sends UNKNOWN input to the malformed branch.
            int ret = -1;
            
            switch(input_type) {
            case MYSQL:
                ret = RuleHandler.handleRuleFromOrigin(value.toString(), handleResult);
                break;
            default:
                break;
            }
            
            if(ret < 0) {
                // The counter group is "Rule_to_HBase_Bulk" here too, and the name carries the
                // code, e.g. "malformed-rule-1".
                context.getCounter("Rule_to_HBase_Bulk", new StringBuilder().append("malformed-rule").append(ret).toString()).increment(1);
                System.err.println(value.toString());
                return;
            }
            
            // A new Key for each record, so no emitted key shares fields with a later one.
            Key mapOutKey = new Key();
            mapOutKey.rowKey = new ImmutableBytesWritable();
            mapOutKey.rowKey.set(handleResult.key);
            mapOutKey.host = handleResult.host;
            
            context.write(mapOutKey, new Text(handleResult.rule));
        }
        
    }
    
    private static class Partition extends Partitioner<Key, Text> {

        @Override
        public int getPartition(Key key, Text value, int numPartitions) {
            // Masking the sign bit keeps the result non-negative: a hash of -7 becomes 2147483641,
            // which gives partition 1 of 4. Equal row keys always reach the same reducer, matching
            // compareTo.
            return (key.rowKey.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
        
    }

    private static class Reduce extends Reducer<Key, Text, ImmutableBytesWritable, KeyValue> {

        Long timestamp = System.currentTimeMillis();

        boolean use_offline = false;
        
        /**
         * Opened in setup, used by every reduce call, and closed in cleanup.
         */
        HTable htable = null;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // If TIMESTAMP is unset, parsing "EXCEPTION" throws and the task fails.
            String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");
            timestamp = Long.parseLong(ts);

            // Rejects timestamps below the fixed lower bound or more than one hour (3600000 ms)
            // ahead of this task's clock.
            if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
                throw new IOException(new StringBuilder().append("TIMESTAMP ILLEGAL ").append(timestamp).toString());
            }
            use_offline = context.getConfiguration().getBoolean(USE_OFFLINE, false);
            htable = new HTable(context.getConfiguration(), "url_lib");
        }

        @Override
        protected void reduce(Key row, Iterable<Text> values, Context context) throws IOException, InterruptedException {

            Text final_value = new Text();
            StringBuilder sb = new StringBuilder();
            
            ArrayList<InfoEntry> entryList = new ArrayList<InfoEntry>();
            for(Text rule : values) {
                // Splits on the literal "|^||^|" and drops pieces under 10 characters, including
                // the empty tail.
                String[] splits = rule.toString().split("\\|\\^\\|\\|\\^\\|");
                for(String s : splits) {
                    if(s.length() >= 10) {
                        // Swaps '$' and '!' for 'x' and brackets for '_', e.g. "a(b)$" becomes
                        // "a_b_x".
                        s = s.replace('$', 'x').replace('!', 'x').replace('{', '_').replace('}', '_').replace('(', '_').replace(')', '_');
                        InfoEntry info_entry = new InfoEntry(s);
                        entryList.add(info_entry);
                    }
                }
            }

            // The entries are sorted before both the build and the join, so both see the same
            // order whatever the arrival order.
            Collections.sort(entryList, new InfoEntry.InfoEntryPatComparator());
            
            // rows whose rules fail to build into an InfoLibrary are not written
            InfoLibrary infolib = new InfoLibrary();
            // The built library is not stored; only whether buildFromEntries throws decides if the
            // row is written.
            try {
                infolib.buildFromEntries(entryList);
            } catch (Exception e) {
                // The host logged comes from the key instance the framework passes for this group.
                System.err.println(new StringBuilder().append(UrlLibrary.getCurTS()).append(" INFOLIB BUILD EXCEPTION: ").append(row.host).toString());
                e.printStackTrace();
                context.getCounter("REDUCER", "FAILURE").increment(1);
                return;
            }
            System.err.println(new StringBuilder().append(UrlLibrary.getCurTS()).append(" INFOLIB BUILD SUCCESS: ").append(row.host).toString());
            context.getCounter("REDUCER", "SUCCESS").increment(1);
            
            for(InfoEntry entry : entryList) {
                sb.append(entry.id);
                sb.append('\t');
                sb.append(entry.host);
                sb.append('\t');
                sb.append(entry.pat);
                sb.append("|^||^|");
            }

            final_value.set(sb.toString());
            
            // Copies only getLength bytes, since Text's backing array can be longer than its
            // content.
            byte[] b = new byte[final_value.getLength()];
            Bytes.putBytes(b, 0, final_value.getBytes(), 0, final_value.getLength());

            // The offline flag changes only the column family.
            byte[] cf = MetaConst.CF_URL_LIB_I;
            if(use_offline) {
                cf = MetaConst.CF_URL_LIB_IO;
            }
            // Each successful reduce call sends one Put holding one cell for the row.
            KeyValue kv = new KeyValue(row.rowKey.copyBytes(), cf, MetaConst.QF_URL_LIB_I_RULE_PROPERTY, timestamp, b);
            Put put = new Put(kv.getRow());
            put.add(kv);
            htable.put(put);
        }
        
        @Override
        public void cleanup(Context context) throws IOException {
            BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
            if(bc != null) {
                bc.shutdown();
            }
            // The table is closed last, after the block cache is shut down.
            htable.close();
        }
    }

    public static final String INPUT_RULE_MYSQL = "com.evrovan.web.selector.from_rule.mysql";
    public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_rule.output_bulk";
    public static final String TIMESTAMP = "com.evrovan.web.selector.from_rule.timestamp";
    public static final String USE_OFFLINE = "com.evrovan.web.selector.from_rule.offline";

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        System.exit(ToolRunner.run(conf, new Rule_to_HBase_Putter(), args));
    }

    /**
     * Same job name as the bulk-load job, so both appear as "Rule_to_HBase_Bulk".
     */
    public static final String NAME = "Rule_to_HBase_Bulk";
    public int run(String[] args) throws Exception {
        Job job = new Job(this.getConf(), NAME);
        job.setJarByClass(Rule_to_HBase_Putter.class);

        String input_path_rule = this.getConf().get(INPUT_RULE_MYSQL);
        String output_path = this.getConf().get(OUTPUT_BULK);
        
        FileInputFormat.addInputPath(job, new Path(input_path_rule));
        // FileOutputFormat still needs an output directory, even though reduce writes to HBase
        // rather than to the context.
        FileOutputFormat.setOutputPath(job, new Path(output_path));

        String ts = this.getConf().get(TIMESTAMP);
        long timestamp = Long.parseLong(ts);

        // Checked here as well so a bad timestamp stops the job before any reducer opens the
        // table.
        if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
            throw new Exception(new StringBuilder().append("TIMESTAMP ILLEGAL ").append(timestamp).toString());
        }
        
        job.setMapOutputKeyClass(Key.class);
        job.setMapOutputValueClass(Text.class);
        job.setMapperClass(Map.class);
        // Both partitioner and reducer are set explicitly; the number of reduce tasks comes from
        // the configuration.
        job.setPartitionerClass(Partition.class);
        job.setReducerClass(Reduce.class);
        job.setInputFormatClass(TextInputFormat.class);
        
        int ret = job.waitForCompletion(true) ? 0 : -1;
        
        return ret;
    }

}
