/*
 * Runs a MapReduce job that turns text rule lines into HFiles for the HBase table "url_lib". Map
 * parses each line with RuleHandler.handleRuleFromOrigin into a row key and rule text. Reduce
 * gathers every rule under one row key, sorts the entries and joins them into one
 * "|^||^|"-separated value. It writes that value as a single cell with the configured timestamp,
 * in one of two column families. run checks the timestamp, then lets HFileOutputFormat configure
 * the job before it sets the reducer.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Rule_to_HBase_Bulk extends Configured implements Tool {
    
    static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, Text> {
        
        enum INPUT_TYPE {MYSQL, UNKNOWN}
        
        /**
         * Set once per split in setup, so every line of a split takes the same branch in map.
         */
        INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
        
        /**
         * One instance is reused for every record, and map reads its key and rule straight after
         * each parse.
         */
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

            // Starting at -1 sends lines from UNKNOWN input to the malformed branch.
            int ret = -1;
            
            switch(input_type) {
            case MYSQL:
                ret = RuleHandler.handleRuleFromOrigin(value.toString(), handleResult);
                break;
            default:
                break;
            }
            
            if(ret < 0) {
                // The counter name carries the code, so ret -2 counts under "malformed-rule-2";
                // the raw line also goes to stderr.
                context.getCounter("Rule_to_HBase_Bulk", new StringBuilder().append("malformed-rule").append(ret).toString()).increment(1);
                System.err.println(value.toString());
                return;
            }
            context.write(new ImmutableBytesWritable(handleResult.key), new Text(handleResult.rule));
        }
        
    }

    static class Reduce extends Reducer<ImmutableBytesWritable, Text, ImmutableBytesWritable, KeyValue> {

        Long timestamp = System.currentTimeMillis();

        boolean use_offline = false;
        
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            // If TIMESTAMP is unset, parsing "EXCEPTION" throws NumberFormatException and the task
            // fails.
            String ts = context.getConfiguration().get(TIMESTAMP, "EXCEPTION");
            timestamp = Long.parseLong(ts);

            // The task fails unless the timestamp is at least the fixed lower bound and no more
            // than one hour (3600000 ms) past this task's clock.
            if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
                throw new IOException(new StringBuilder().append("TIMESTAMP ILLEGAL ").append(timestamp).toString());
            }
            use_offline = context.getConfiguration().getBoolean(USE_OFFLINE, false);
        }

        @Override
        protected void reduce(ImmutableBytesWritable row, Iterable<Text> values, Context context) throws IOException, InterruptedException {

            Text final_value = new Text();
            StringBuilder sb = new StringBuilder();
            List<InfoEntry> entryList = new ArrayList<InfoEntry>();
            for(Text rule : values) {
                // The regex matches the literal "|^||^|" that the reducer itself appends after
                // each entry. Pieces shorter than 10 characters are dropped, including the empty
                // tail after the last separator.
                String[] splits = rule.toString().split("\\|\\^\\|\\|\\^\\|");
                for(String s : splits) {
                    if(s.length() >= 10) {
                        // Maps '$' and '!' to 'x' and braces and parentheses to '_' before
                        // InfoEntry parses the piece, e.g. "a(b)$" becomes "a_b_x".
                        s = s.replace('$', 'x').replace('!', 'x').replace('{', '_').replace('}', '_').replace('(', '_').replace(')', '_');
                        InfoEntry info_entry = new InfoEntry(s);
                        entryList.add(info_entry);
                    }
                }
            }

            // Sorting gives the same order whatever order the mappers' values arrive in; duplicate
            // entries are kept.
            Collections.sort(entryList, new InfoEntry.InfoEntryPatComparator());
            for(InfoEntry entry : entryList) {
                sb.append(entry.id);
                sb.append('\t');
                sb.append(entry.host);
                sb.append('\t');
                sb.append(entry.pat);
                sb.append("|^||^|");
            }

            final_value.set(sb.toString());
            
            // Prints the hex row key and the joined value to stdout for every row.
            System.out.println(UrlLibrary.ToHexString(row.copyBytes()));
            System.out.println(final_value);
            // Only getLength bytes are copied, because Text's backing array can be longer than its
            // content.
            byte[] b = new byte[final_value.getLength()];
            Bytes.putBytes(b, 0, final_value.getBytes(), 0, final_value.getLength());

            byte[] cf = MetaConst.CF_URL_LIB_I;
            // The offline flag changes only the column family; qualifier and timestamp stay the
            // same.
            if(use_offline) {
                cf = MetaConst.CF_URL_LIB_IO;
            }
            KeyValue kv = new KeyValue(row.copyBytes(), cf, MetaConst.QF_URL_LIB_I_RULE_PROPERTY, timestamp, b);
            context.write(row, kv);
        }
        
        @Override
        public void cleanup(Context context) {
            BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
            if(bc != null) {
                bc.shutdown();
            }
        }
    }

    /**
     * Configuration keys: input rule path, HFile output directory, cell timestamp in milliseconds,
     * and the offline-family flag.
     */
    public static final String INPUT_RULE_MYSQL = "com.evrovan.web.selector.from_rule.mysql";
    public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_rule.output_bulk";
    public static final String TIMESTAMP = "com.evrovan.web.selector.from_rule.timestamp";
    public static final String USE_OFFLINE = "com.evrovan.web.selector.from_rule.offline";

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        System.exit(ToolRunner.run(conf, new Rule_to_HBase_Bulk(), args));
    }

    public static final String NAME = "Rule_to_HBase_Bulk";
    public int run(String[] args) throws Exception {
        Job job = new Job(this.getConf(), NAME);
        job.setJarByClass(Rule_to_HBase_Bulk.class);

        // Both paths must be set, or building a Path from null fails before the job is submitted.
        String input_path_rule = this.getConf().get(INPUT_RULE_MYSQL);
        String output_path = this.getConf().get(OUTPUT_BULK);

        FileInputFormat.addInputPath(job, new Path(input_path_rule));
        FileOutputFormat.setOutputPath(job, new Path(output_path));

        String ts = this.getConf().get(TIMESTAMP);
        long timestamp = Long.parseLong(ts);

        // The same range check the reducer repeats, done here so a bad value stops the job before
        // submission.
        if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 3600000) {
            throw new Exception(new StringBuilder().append("TIMESTAMP ILLEGAL ").append(timestamp).toString());
        }
        
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Text.class);
        job.setMapperClass(Map.class);
        job.setInputFormatClass(TextInputFormat.class);

        // configureIncrementalLoad reads the region boundaries of "url_lib" and sets the output
        // format, a partitioner over the region start keys, and one reduce task per region.
        HTable table = new HTable(this.getConf(), "url_lib");
        HFileOutputFormat.configureIncrementalLoad(job, table);
        // set after it: for Text map output it would set HBase's TextSortReducer (ImportTsv lines)
        job.setReducerClass(Reduce.class);
        
        // main hands this 0 or -1 to System.exit.
        int ret = job.waitForCompletion(true) ? 0 : -1;
        
        return ret;
    }

}
