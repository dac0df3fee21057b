/*
 * Runs a MapReduce job that turns user log files into HBase bulk-load files for the url_lib table.
 * Each mapper decides once, from its split's path, which kind of log it reads. It parses each line
 * through UserLogHandler into a URL plus a User record of counters, keyed by the URL's DocId256
 * digest. The reducer sums all User records for one digest, turns the totals into a UserProperty
 * and emits one KeyValue stamped with the configured TIMESTAMP. run() adds five input directories,
 * checks the timestamp and lets HFileOutputFormat configure the output against the table before it
 * submits the job.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

/**
 * Post-processing for User logs
 * (1) aggregate per url and bulk-load into HBase as the user property
 */
public class User_to_HBase_Bulk extends Configured implements Tool {
    /**
     * Configuration keys. INPUT_CLICK, INPUT_VIEW, INPUT_META, INPUT_SR and INPUT_BG_CLICK are the
     * directories that run() adds as inputs, while the mapper recognises BGCLICK splits by
     * INPUT_BG_CLICK_SIG instead. OUTPUT_BULK is the HFile output directory, and TIMESTAMP is the
     * epoch-millisecond version put on every cell.
     */
    public static final String
            INPUT_CLICK      = "com.evrovan.web.selector.from_user.click",
            INPUT_VIEW       = "com.evrovan.web.selector.from_user.view",
            INPUT_META       = "com.evrovan.web.selector.from_user.meta",
            INPUT_SR         = "com.evrovan.web.selector.from_user.sr",
            INPUT_BG_CLICK   = "com.evrovan.web.selector.from_user.bgclick",
            INPUT_BG_CLICK_SIG = "com.evrovan.web.selector.from_user.bgclick.sig",
            OUTPUT_BULK      = "com.evrovan.web.selector.from_user.output_bulk",
            TIMESTAMP        = "com.evrovan.web.selector.from_user.timestamp";

    //
    // MAPPER
    //
    static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, User> {
        /**
         * Selects which handler parses this mapper's lines; with UNKNOWN no handler runs and every
         * record is counted as rejected.
         */
        enum INPUT_TYPE {CLICK, VIEW, META, SR, BGCLICK, UNKNOWN};

        /**
         * Fixed per task in setup(), because each split comes from a single file.
         */
        INPUT_TYPE input_type = INPUT_TYPE.UNKNOWN;
        /**
         * Reused for every record; map() resets it before each parse so values from the previous
         * line never carry over.
         */
        HandleResult handleResult = new HandleResult();
        /**
         * MD5 digest that is passed to DocId256.url2docId; it is created once per task in setup().
         */
        MessageDigest md = null;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // TextInputFormat produces FileSplits, so the cast gives access to the file's full
            // path.
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileloc = fileSplit.getPath().toString();
            // The checks run in order and use substring matching, so the first key whose value
            // occurs in the path wins. An unset key falls back to the placeholder "__NOT_EXIST__",
            // so contains() is never handed null.
            if (fileloc.contains(context.getConfiguration().get(INPUT_CLICK, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.CLICK;
            }
            else if (fileloc.contains(context.getConfiguration().get(INPUT_VIEW, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.VIEW;
            }
            else if (fileloc.contains(context.getConfiguration().get(INPUT_META, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.META;
            }
            else if (fileloc.contains(context.getConfiguration().get(INPUT_SR, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.SR;
            } 
            else if (fileloc.contains(context.getConfiguration().get(INPUT_BG_CLICK_SIG, "__NOT_EXIST__"))) {
                input_type = INPUT_TYPE.BGCLICK;
            }
            else {
                input_type = INPUT_TYPE.UNKNOWN;
            }

            // Logs the split's path to the task's stderr.
            System.err.println(fileloc);
        }

        @Override
        public void map (LongWritable key, Text value, Context context) throws IOException, InterruptedException {
            // Starts negative so that an UNKNOWN input type, which runs no handler, is treated as
            // a failure.
            int ret = -1;

            handleResult.reset();

            switch (input_type) {
                case CLICK: ret = UserLogHandler.handleClick(value, handleResult); break;
                case VIEW: ret = UserLogHandler.handleView(value, handleResult); break;
                case META: ret = UserLogHandler.handleMeta(value, handleResult); break;
                case SR: ret = UserLogHandler.handleSr(value, handleResult); break;
                case BGCLICK: ret = UserLogHandler.handleBgClick(value, handleResult); break;
                default: break;
            }

            // A negative return rejects the line. The counter name joins the type and the code, so
            // CLICK with -2 becomes "CLICK:-2" and rejections are tallied per reason.
            if (ret < 0) {
                context.getCounter("UserLogHandler", input_type.toString() + ":" + ret).increment(1);
                return;
            }

            // Keys by the URL's digest, so records for the same URL meet in one reduce call
            // whichever log they came from.
            byte[] docid256 = DocId256.url2docId(handleResult.url, md);

            // The framework serializes the value when it is written, so the shared User can be
            // refilled for the next line.
            context.write(new ImmutableBytesWritable(docid256), handleResult.user);
        } // End of map()

        /**
         * Output slot that the UserLogHandler methods fill: the URL to key on and that line's
         * counters.
         */
        static class HandleResult {
            String url = "";
            User user = new User();

            public void reset() {
                url = "";
                user.reset();
            }
        };
    } // End of MAPPER

    //
    // REDUCER
    //
    static class Reduce extends Reducer<ImmutableBytesWritable, User, ImmutableBytesWritable, KeyValue> {
        /**
         * Holds the current time only until setup() replaces it with the configured TIMESTAMP.
         */
        Long timestamp = System.currentTimeMillis();

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);

            String ts = context.getConfiguration().get(TIMESTAMP);
            // A missing TIMESTAMP makes parseLong throw NumberFormatException, which fails the
            // task.
            timestamp = Long.parseLong(ts);

            // Uses the same bounds as run(): no earlier than the fixed lower limit and at most one
            // hour past this task's clock. Outside them the task fails.
            if (!(timestamp >= 1319558400000L && timestamp <= System.currentTimeMillis() + 3600 * 1000)) {
                throw new IOException("TIMESTAMP ILLEGAL " + timestamp);
            }
        }

        @Override
        protected void reduce(ImmutableBytesWritable row, Iterable<User> values, Context context) throws IOException, InterruptedException {
            // Sums every User for this docid field by field; counts from different log kinds land
            // in separate fields.
            User userFinal = new User();
            for (User u : values) {
                userFinal.add(u);
            }

            UserProperty up = UserProperty.createLastVersion();

            // CLICK, user.click_pos maybe 0
            if (userFinal.click > 0 && userFinal.click_pos > 0) {
                // Stores the count and the mean position. The mean uses long division, which
                // truncates, and then keeps the low 8 bits as a byte: click 4 with click_pos 10
                // gives 2.
                up.setClickCnt((int) userFinal.click);
                up.setClickPos((byte) (userFinal.click_pos / userFinal.click));
            }

            // VIEW, user.view_pos maybe 0
            if (userFinal.view > 0 && userFinal.view_pos > 0) {
                up.setViewCnt((int) userFinal.view);
                up.setViewPos((byte) (userFinal.view_pos / userFinal.view));
            }

            // META
            boolean has_baidu_meta = (userFinal.meta_baidu_cnt > 0 && userFinal.meta_baidu_pos > 0);
            boolean has_google_meta = (userFinal.meta_google_cnt > 0 && userFinal.meta_google_pos > 0);
            if (has_baidu_meta && has_google_meta) {
                up.setMetaCnt((int) (userFinal.meta_baidu_cnt + userFinal.meta_google_cnt));
                // With both engines, the count is their sum and the position is the plain mean of
                // the two per-engine means, cut down by the byte cast. Baidu 3 and 6.0 give 2.0,
                // Google 2 and 9.0 give 4.5, and (2.0+4.5)/2 = 3.25 is stored as 3.
                up.setMetaPos((byte) ((userFinal.meta_baidu_pos / userFinal.meta_baidu_cnt + userFinal.meta_google_pos / userFinal.meta_google_cnt) / 2));
            }
            else if (has_baidu_meta) {
                up.setMetaCnt((int) userFinal.meta_baidu_cnt);
                up.setMetaPos((byte) (userFinal.meta_baidu_pos / userFinal.meta_baidu_cnt));
            }
            else if (has_google_meta) {
                up.setMetaCnt((int) userFinal.meta_google_cnt);
                up.setMetaPos((byte) (userFinal.meta_google_pos / userFinal.meta_google_cnt));
            }

            // These counts are copied even when zero, narrowed from long to int.
            up.setBaiduClkCnt((int) userFinal.baidu_click);
            up.setGoogleClkCnt((int) userFinal.google_click);

            up.setSrCnt((int) userFinal.sr);
            up.setSrReferCnt((int) userFinal.sr_refer);
            up.setSrDeadCnt((int) userFinal.sr_dead);

            // Serializes the property into a buffer sized exactly by getToBytesLength().
            byte[] b = new byte[up.getToBytesLength()];
            up.toBytes(b, 0);
            // copyBytes() copies just the key's valid range into a new array. The cell goes to
            // CF_URL_LIB_3 / QF_URL_LIB_3_USER_PROPERTY at the configured version.
            KeyValue kv = new KeyValue(row.copyBytes(), MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY, timestamp, b);

            // Exactly one cell per row, so nothing needs sorting before the write.
            context.write(row, kv);

            // Job-wide total of the Baidu click counts written, after the int narrowing.
            context.getCounter("UserLogHandler", "BaiduClick").increment((long)up.getBaiduClkCnt());
        } // End of reduce()

        @Override
        public void cleanup(Context context) {
            // Builds a CacheConfig from the job configuration and shuts down the block cache it
            // returns, if there is one.
            BlockCache bc = new CacheConfig(context.getConfiguration()).getBlockCache();
            if (bc != null) {
                bc.shutdown();
            }
        }
    } // End of REDUCER

    //
    // USER
    //

    static class User implements Writable {
        /**
         * Per-URL counters. The *_pos fields are summed positions that the reducer divides by
         * their matching count; the two meta positions are doubles, all other fields are longs.
         */
        long click = 0l;
        long click_pos = 0l;
        long view = 0l;
        long view_pos = 0l;
        long meta_baidu_cnt = 0l;
        double meta_baidu_pos = 0;
        long meta_google_cnt = 0l;
        double meta_google_pos = 0;
        long baidu_click = 0l;
        long google_click = 0l;
        long sr = 0l;
        long sr_refer = 0l;
        long sr_dead = 0l;

        /**
         * Field order must match readFields() exactly: eleven longs and two doubles, 104 bytes per
         * record.
         */
        public void write(DataOutput out) throws IOException {
            out.writeLong(click);
            out.writeLong(click_pos);
            out.writeLong(view);
            out.writeLong(view_pos);
            out.writeLong(meta_baidu_cnt);
            out.writeDouble(meta_baidu_pos);
            out.writeLong(meta_google_cnt);
            out.writeDouble(meta_google_pos);
            out.writeLong(baidu_click);
            out.writeLong(google_click);
            out.writeLong(sr);
            out.writeLong(sr_refer);
            out.writeLong(sr_dead);
        }

        public void readFields(DataInput in) throws IOException {
            click = in.readLong();
            click_pos = in.readLong();
            view = in.readLong();
            view_pos = in.readLong();
            meta_baidu_cnt = in.readLong();
            meta_baidu_pos = in.readDouble();
            meta_google_cnt = in.readLong();
            meta_google_pos = in.readDouble();
            baidu_click = in.readLong();
            google_click = in.readLong();
            sr = in.readLong();
            sr_refer = in.readLong();
            sr_dead = in.readLong();
        }

        /**
         * Adds every counter of u into this one; the reducer uses it to fold all values for a key.
         */
        public void add(User u) {
            click += u.click;
            click_pos += u.click_pos;
            view += u.view;
            view_pos += u.view_pos;
            meta_baidu_cnt += u.meta_baidu_cnt;
            meta_baidu_pos += u.meta_baidu_pos;
            meta_google_cnt += u.meta_google_cnt;
            meta_google_pos += u.meta_google_pos;
            baidu_click += u.baidu_click;
            google_click += u.google_click;
            sr += u.sr;
            sr_refer += u.sr_refer;
            sr_dead += u.sr_dead;
        }

        /**
         * Zeroes every field so that a reused instance starts empty.
         */
        public void reset() {
            click = 0l;
            click_pos = 0l;
            view = 0l;
            view_pos = 0l;
            meta_baidu_cnt = 0l;
            meta_baidu_pos = 0;
            meta_google_cnt = 0l;
            meta_google_pos = 0;
            baidu_click = 0l;
            google_click = 0l;
            sr = 0l;
            sr_refer = 0l;
            sr_dead = 0l;
        }
    }

    //
    // MAIN
    //
    public static void main(String[] args) throws Exception {
        // HBaseConfiguration.create() layers HBase settings over Hadoop's. ToolRunner applies
        // generic options such as -D key=value before calling run().
        Configuration conf = HBaseConfiguration.create();
        System.exit(ToolRunner.run(conf, new User_to_HBase_Bulk(), args));
    }

    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "User to HBase Bulk");
        job.setJarByClass(User_to_HBase_Bulk.class);

        // Each path comes from the configuration; an unset key gives null, and new Path(null)
        // throws before the job is built.
        String input_path_click = getConf().get(INPUT_CLICK);
        String input_path_view = getConf().get(INPUT_VIEW);
        String input_path_meta = getConf().get(INPUT_META);
        String input_path_bgclick = getConf().get(INPUT_BG_CLICK);
        String input_path_sr = getConf().get(INPUT_SR);
        String output_path = getConf().get(OUTPUT_BULK); // to hbase bulk

        // All five directories feed the same mapper class; setup() tells them apart by path.
        FileInputFormat.addInputPath(job, new Path(input_path_click));
        FileInputFormat.addInputPath(job, new Path(input_path_view));
        FileInputFormat.addInputPath(job, new Path(input_path_meta));
        FileInputFormat.addInputPath(job, new Path(input_path_bgclick));
        FileInputFormat.addInputPath(job, new Path(input_path_sr));
        FileOutputFormat.setOutputPath(job, new Path(output_path));

        String ts = getConf().get(TIMESTAMP);
        long timestamp = Long.parseLong(ts);

        // Checking here stops the job before submission rather than failing in every reducer.
        if (!(timestamp >= 1319558400000L && timestamp <= System.currentTimeMillis() + 3600 * 1000)) {
            throw new Exception("TIMESTAMP ILLEGAL " + timestamp);
        }

        // Only the map output types are set; configureIncrementalLoad below sets the job's output
        // side from the table.
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(User.class);
        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);
        job.setInputFormatClass(TextInputFormat.class);

        // Fixed table name; its region boundaries shape how the output is partitioned.
        HTable table = new HTable(getConf(), "url_lib");

        // Tries configureIncrementalLoad up to 99 times, sleeping 10 s after every attempt
        // including the one that succeeds; if all fail the job is not submitted.
        int retry_count = 99;
        do {
            try {
                HFileOutputFormat.configureIncrementalLoad(job, table);
                retry_count = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
            retry_count--;

            Thread.sleep(10000);
        } while (retry_count > 0);
        // After a success the counter ends at -1, so only running out of attempts leaves exactly
        // 0.
        if (retry_count == 0) {
            throw new Exception("configureIncrementalLoad failed");
        }

        // Waits for the job while printing progress; returns 0 on success and -1 otherwise.
        int ret = job.waitForCompletion(true) ? 0 : -1;

        return ret;
    } // End of run()
}
