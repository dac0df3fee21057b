/*
 * Builds HBase bulk-load files for the "url_lib" table from three kinds of text input: a ranks
 * file keyed by docid, and two plain URL lists. Map.setup picks the input kind by matching the
 * split's path against the configured input paths, and map then turns each line into a docid key
 * and an LA record, reusing one HandleResult per record. Reduce merges every LA for a docid into
 * one serialized LaProperty cell, stamped with the configured timestamp. run checks the
 * configuration, wires these classes into a job set up for incremental load, and waits for it.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.LaProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class LA_to_HBase_Bulk extends Configured implements Tool {
    /**
     * Each input key holds a path that is used both as a job input and as the substring Map.setup
     * looks for in a split's path.
     */
    public static final String INPUT_PRURBR = "com.evrovan.web.selector.from_la.prurbr";
    public static final String INPUT_NORMURL = "com.evrovan.web.selector.from_la.normurl";
    public static final String INPUT_FASTURL = "com.evrovan.web.selector.from_la.fasturl";
    public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_la.output_bulk";
    /**
     * Epoch milliseconds, used as the version of every written cell, and checked by both run and
     * Reduce.setup.
     */
    public static final String TIMESTAMP = "com.evrovan.web.selector.from_la.timestamp";
    public static final String JobName = "LA_to_HBase_Bulk";
    
    public static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, LA> {
        enum INPUT_TYPE { PRURBR, NORMURL, FASTURL, UNKNOWN };
        /**
         * Set once per split in setup; map depends on setup having run first.
         */
        INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
        /**
         * Reused for every line and reset at the start of map, because flags are OR-ed in and
         * would otherwise carry over from the previous line.
         */
        HandleResult handleResult = new HandleResult();
        Pattern tabPat = Pattern.compile("\t");
        /**
         * Passed to DocId256.url2docId to hash URL lines.
         */
        MessageDigest md = null;

        protected void setup(Context context) throws java.io.IOException,
                InterruptedException {
            super.setup(context);
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            
            // The cast needs a file-based split, which the TextInputFormat set in run supplies.
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileloc = fileSplit.getPath().toString();
            
            System.out.println(fileloc);
            
            // The first match wins, so a path nested in another matters: with prurbr "/la" and
            // normurl "/la_norm", a file under "/la_norm" also contains "/la" and is read as
            // PRURBR. A key that is not set falls back to "__NOT_EXIST__", so its test fails
            // unless a path contains that text.
            if(fileloc.contains(context.getConfiguration().get(LA_to_HBase_Bulk.INPUT_PRURBR, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.PRURBR;
            } else if(fileloc.contains(context.getConfiguration().get(LA_to_HBase_Bulk.INPUT_NORMURL, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.NORMURL;
            } else if(fileloc.contains(context.getConfiguration().get(LA_to_HBase_Bulk.INPUT_FASTURL, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.FASTURL;
            } else {
                input_type = INPUT_TYPE.UNKNOWN;
            }
        }
        
        /**
         * Expects "docid TAB fields", with the fields separated by pipes. It returns -1 for a
         * missing tab or a bad docid, -2 for bad fields, and 0 when it has filled handleResult.
         */
        int handlePRURBR(Text value, HandleResult handleResult){
            String value_s = value.toString();
            int tab_pos = value_s.indexOf((byte)'\t'); 
            String docid_s, v_s;
            if(tab_pos < 0) {
                return -1;
            } else {
                docid_s = value_s.substring(0, tab_pos);
                v_s = value_s.substring(tab_pos+1);
            }
            try{
                // drop the separator characters at positions 16 and 33
                if(docid_s.length() < 34) {
                    throw new java.lang.NumberFormatException("wrong length");
                }
                // Needs at least 34 characters so that substring(34) is valid; a 66-character
                // string comes out as 64.
                docid_s = docid_s.substring(0, 16) + docid_s.substring(17, 33) + docid_s.substring(34);
                handleResult.docid = InfolibUtility.fromBinaryString(docid_s);
                // Any decoded docid that is not 32 bytes is rejected, even if the text parsed.
                if(handleResult.docid.length != 32) {
                    throw new java.lang.NumberFormatException("wrong length");
                }
            } catch (java.lang.NumberFormatException e) {
                System.err.println(docid_s);
                e.printStackTrace();
                return -1;
            }
            // Fields past the sixth are ignored. split drops trailing empty strings, so
            // "1|2|3.0|1|0|" yields five fields and returns -2.
            String[] v_array = v_s.split("\\|");
            if(v_array.length < 6) {
                return -2;
            }
            try{
            handleResult.la.pagerank = Integer.parseInt(v_array[0]);
            handleResult.la.userrank = Integer.parseInt(v_array[1]);
            handleResult.la.browserrank = Double.parseDouble(v_array[2]);
            // Only an exact "1" sets a flag; any other text leaves it clear without an error.
            handleResult.la.flags |= v_array[3].equals("1") ? LaProperty.FLAG_NORM_SELECT : 0;
            handleResult.la.flags |= v_array[4].equals("1") ? LaProperty.FLAG_NORM_INDEX : 0;;
            handleResult.la.invalidRank = Double.parseDouble(v_array[5]);
            } catch (java.lang.NumberFormatException e) {
                return -2;
            }
            return 0;
        }
        
        /**
         * The whole line is the URL; the ranks stay zero, so in the reducer they never overwrite
         * ranks from the PRURBR file.
         */
        int handleNormUrl(Text value, HandleResult handleResult){
            handleResult.docid = DocId256.url2docId(value.toString(), md);
            handleResult.la.flags |= LaProperty.FLAG_NORM_INDEX;
            return 0;
        }

        int handleFastUrl(Text value, HandleResult handleResult){
            handleResult.docid = DocId256.url2docId(value.toString(), md);
            handleResult.la.flags |= LaProperty.FLAG_FAST_INDEX;
            return 0;
        }

        static class HandleResult {
            byte[] docid = null;
            LA la = new LA();
            
            public void reset() {
                docid = null;
                la.reset();
            }
        }
        
        /**
         * Dispatches on the kind fixed in setup. Any negative result is counted and the line is
         * dropped, so bad lines never end the task.
         */
        public void map(LongWritable key, Text value,
                Context context) throws java.io.IOException,
                InterruptedException {
            
            int ret = -10;
            handleResult.reset();
            
            // No branch handles UNKNOWN, so ret keeps -10 for lines from an unrecognised file.
            switch (input_type) {
              case PRURBR:
                  ret = handlePRURBR(value, handleResult);
                  break;
              case NORMURL:
                  ret = handleNormUrl(value, handleResult);
                  break;
              case FASTURL:
                  ret = handleFastUrl(value, handleResult);
            }
            
            // Each negative code gets its own counter: -1 means no tab or a bad docid, -2 means
            // fewer than six fields or a bad rank field, and -10 means the file was not recognised.
            if(ret < 0) {
                context.getCounter(JobName, Integer.toString(ret)).increment(1);
                return ;
            }

            context.write(new ImmutableBytesWritable(handleResult.docid), handleResult.la);
        }
    }
    
    /**
     * Receives every LA for one docid and writes one KeyValue with that docid as the row.
     */
    public static class Reduce extends Reducer<ImmutableBytesWritable, LA, ImmutableBytesWritable, KeyValue> {
        Long timestamp = System.currentTimeMillis();
        
        protected void setup(Context context) throws java.io.IOException,
                InterruptedException {
            super.setup(context);
            String ts = context.getConfiguration().get(LA_to_HBase_Bulk.TIMESTAMP);
            // Long.parseLong throws NumberFormatException if the key is not set, which fails the
            // task before any reduce.
            timestamp = Long.parseLong(ts);
            // The value must lie between a fixed lower bound and one hour (3,600,000 ms) past the
            // current time.
            if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 1000*60*60)  {
                throw new IOException(new StringBuilder("TIMESTAMP ILLEGAL ").append(timestamp).toString());
            }
        }
        
        protected void reduce(ImmutableBytesWritable row, java.lang.Iterable<LA> values, 
                Context context) throws java.io.IOException, InterruptedException {
            // A fresh LA for each key, so a merge starts from all-zero ranks and no flags.
            LA laFinal = new LA();
            // flags are OR-ed across all records for one docid. A rank field keeps the value of a
            // record that sets it (non-zero), so the url lists' records leave the ranks alone.
            for(LA la : values) {
                laFinal.add(la);
            }
            // Serializes through the latest LaProperty layout; the buffer is sized by
            // getToBytesLength before toBytes fills it from offset 0.
            LaProperty lp = LaProperty.createLastVersion();
            lp.setFlags(laFinal.flags);
            lp.setPageRank(laFinal.pagerank);
            lp.setUserRank(laFinal.userrank);
            lp.setBrowserRank(laFinal.browserrank);
            lp.setInvalidRank(laFinal.invalidRank);
            byte[] b = new byte[lp.getToBytesLength()];
            lp.toBytes(b, 0);
            // The column family and qualifier come from MetaConst; the timestamp is the same for
            // all cells of the run.
            KeyValue kv = new KeyValue(row.copyBytes(),
                    MetaConst.CF_URL_LIB_2, MetaConst.QF_URL_LIB_2_LA_PROPERTY,
                    timestamp, b);
            context.write(row, kv);
        }
        
        public void cleanup(Context context) throws IOException, InterruptedException {
            // The cache is looked up from the job configuration, and is shut down only if one is
            // returned.
            BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
            if(bc != null) {
                bc.shutdown();
            }
        }
    }
    

    /**
     * Map-to-reduce record. write and readFields must keep the same field order (byte, int, int,
     * double, double), which is 25 bytes per record.
     */
    static class LA implements Writable {
        byte flags = 0;
        int pagerank = 0;
        int userrank = 0;
        double browserrank = 0.0;
        double invalidRank = 0.0;
        
        public void write(DataOutput out) throws IOException {
            out.writeByte(flags);
            out.writeInt(pagerank);
            out.writeInt(userrank);
            out.writeDouble(browserrank);
            out.writeDouble(invalidRank);
        }

        public void readFields(DataInput in) throws IOException {
            flags = in.readByte();
            pagerank = in.readInt();
            userrank = in.readInt();
            browserrank = in.readDouble();
            invalidRank = in.readDouble();
        }
        
        /**
         * flags accumulate; a rank field takes the incoming record's value only when that is set
         * (non-zero), as PA_to_HBase_Bulk's reducer merges its records.
         */
        public void add(LA la) {
            flags |= la.flags;
            if(la.pagerank != 0) pagerank = la.pagerank;
            if(la.userrank != 0) userrank = la.userrank;
            if(la.browserrank != 0) browserrank = la.browserrank;
            if(la.invalidRank != 0) invalidRank = la.invalidRank;
        }
        
        public void reset() {
            flags = 0;
            pagerank = 0;
            userrank = 0;
            browserrank = 0.0;
            invalidRank = 0.0;
        }
    }

    /**
     * ToolRunner parses generic options, so the path and timestamp keys can be given as -D options
     * on top of the HBase configuration.
     */
    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new LA_to_HBase_Bulk(), args));
    }

    @Override
    public int run(String[] args) throws Exception {
        // The value is only reported; nothing else in run depends on it.
        float percent = getConf().getFloat("hfile.block.cache.size", 0.25f);
        if(percent == 0.0f) {
            System.out.println("is 0");
        } else {
            System.out.println("not 0");
        }
                
        Job job = new Job(getConf(), "LA to HBase Bulk");
        job.setJarByClass(LA_to_HBase_Bulk.class);
        
        String input_path_prurbr = getConf().get(LA_to_HBase_Bulk.INPUT_PRURBR);
        String input_path_normurl = getConf().get(LA_to_HBase_Bulk.INPUT_NORMURL);
        String input_path_fasturl = getConf().get(LA_to_HBase_Bulk.INPUT_FASTURL);
        String output_path = getConf().get(LA_to_HBase_Bulk.OUTPUT_BULK);
        
        // All three inputs must be configured; a missing key gives new Path a null string, which
        // throws before the job is built.
        FileInputFormat.addInputPath(job, new Path(input_path_prurbr));
        FileInputFormat.addInputPath(job, new Path(input_path_normurl));
        FileInputFormat.addInputPath(job, new Path(input_path_fasturl));
        FileOutputFormat.setOutputPath(job, new Path(output_path));
        
        // The same range check as Reduce.setup, done here so a bad value stops the job before it
        // is submitted.
        String ts = getConf().get(LA_to_HBase_Bulk.TIMESTAMP);
        long timestamp = Long.parseLong(ts);
        if(timestamp < 1320076800000L || timestamp > System.currentTimeMillis() + 1000*60*60)  {
            throw new Exception(new StringBuilder("TIMESTAMP ILLEGAL ").append(timestamp).toString());
        }
        
        // The map output (docid, LA) differs from the final output (docid, KeyValue) written as
        // HFiles.
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(LA.class);
        
        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(KeyValue.class);
        
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        
        job.setInputFormatClass(TextInputFormat.class);

        // The table handle gives configureIncrementalLoad the table's region layout.
        HTable table = new HTable(getConf(), "url_lib");
        // try up to 99 times to configure the incremental load
        for(int retry_count = 99;;) {
            try{
                // This sets up output for the "url_lib" table so HFiles line up with its regions.
                // If every attempt fails, run returns 1 and the job is not submitted.
                HFileOutputFormat.configureIncrementalLoad(job, table);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(--retry_count <= 0) {
                return 1;
            }
        }
    
        // Passing true prints progress; the 0 or 1 becomes the process exit code through main.
        boolean isSucess = job.waitForCompletion(true);
        return isSucess ? 0 : 1;
    }
}
