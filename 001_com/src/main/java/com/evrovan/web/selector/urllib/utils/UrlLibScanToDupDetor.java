/*
 * Builds per-cycle bit vectors of URL hash positions from one of sixteen row-key ranges of an
 * HBase table, as a MapReduce job. Each mapper hands rows that have a URL to four DupRunner
 * threads through bounded per-thread queues. Each thread gives the URL a cycle and DUP_COUNT hash
 * positions, and puts one DupEntry per position on an unbounded queue it shares with the mapper.
 * Only the mapper thread drains that queue, emitting (cycle, position index) keys with the
 * position as value. Each reduce call sets one key's bits in a 2^DUP_ORDER-bit vector and writes
 * it to its own file; nothing is written to the reducer's context.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.DupDetor;
import com.evrovan.web.selector.urllib.MD5;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

@SuppressWarnings("deprecation")
public class UrlLibScanToDupDetor extends Configured implements Tool{
    /**
     * Map output key naming one bit vector: a cycle and which of the DUP_COUNT hash positions it
     * holds, serialized as two shorts (four bytes).
     */
    static class DupKey implements WritableComparable<DupKey> {
        short cycle;
        short dup_pos;

        /**
         * Hadoop needs a no-argument constructor to create keys; readFields then overwrites both
         * fields.
         */
        DupKey() {
            cycle = -1;
            dup_pos = -1;
        }

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeShort(cycle);
            out.writeShort(dup_pos);
        }

        /**
         * Must read in the order write emits: cycle, then dup_pos.
         */
        @Override
        public void readFields(DataInput in) throws IOException {
            cycle = in.readShort();
            dup_pos = in.readShort();
        }

        /**
         * Orders by cycle, then dup_pos; both are shorts, so the int differences cannot overflow.
         * Example: (2,5) against (2,9) gives -4.
         */
        @Override
        public int compareTo(DupKey other) {
            int ret = cycle - other.cycle;
            if (ret != 0)
                return ret;
            return dup_pos - other.dup_pos;
        }

        // used by the partitioner, so equal keys must reach the same reducer (as in V3)
        @Override
        public int hashCode() {
            // Example: cycle 2, position 5 gives 67, so with the default hash partitioner and 256
            // reducers that key goes to reducer 67.
            return cycle * 31 + dup_pos;
        }
    }

    /**
     * Job-name prefix and counter group for the mapper's badline counter.
     */
    final static String NAME = "UrlLibScanToDupDetor";

    /**
     * Only the mapper thread calls context.write; URL hashing and cycle lookup run on the runner
     * threads.
     */
    static class DupMapper extends TableMapper<DupKey, IntWritable> {

        private boolean hasError = false;

        /**
         * Configuration key holding the URL of the file from which each runner builds its
         * UrlCycle.
         */
        final static String CYCLE_BIGSITE = "com.evrovan.web.selector.cycle.bigsite";
        /**
         * Runner rotation: the head is tried first, and map moves a full runner to the tail.
         */
        Queue<DupRunner> runnerQueue = new LinkedList<DupRunner>();
        /**
         * Unbounded queue shared by all runners, so their puts do not wait for room; dumpEntryList
         * empties it.
         */
        BlockingQueue<DupEntry> entryQueue = new LinkedBlockingQueue<DupEntry>();

        long progress = 0;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);

            try {
                URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
            } catch (Error alreadySet) {
                // set by an earlier task in this JVM: it serves this one too
            }
            String bigsite_file = context.getConfiguration().get(CYCLE_BIGSITE, "");

            // Each of the four runners parses the file itself from a fresh stream, so no UrlCycle
            // is shared; an unset key leaves an empty string, which new URL rejects.
            for (int i = 0; i < 4; ++i) {
                DupRunner runner = new DupRunner();
                runner.entryQueue = entryQueue;

                InputStream in = new URL(bigsite_file).openStream();
                runner.urlCycle = UrlCycle.buildFromInputStream(in);
                IOUtils.closeStream(in);

                // Started before being queued, so each runner is already waiting on its empty
                // recordQueue when map begins.
                runner.start();
                runnerQueue.offer(runner);
            }

            System.out.println(UrlLibrary.getCurTS() + " Fin DupMapper.setup");
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values,
                Context context) throws IOException {
            try {
                ProcessRecord procRecord = new ProcessRecord();
                ProcessRecord.fromHBaseResult(row.copyBytes(), values, procRecord);
                // Rows without a record or URL are skipped without touching the badline counter.
                if (procRecord.getRecord() == null
                        || procRecord.getRecord().url == null)
                    return;

                // offer never blocks: when the head runner's 4096-slot queue is full, the loop
                // moves it to the tail and tries the next, cycling through all four until one has
                // room.
                boolean offered = runnerQueue.peek().recordQueue.offer(procRecord);
                while (!offered) {
                    DupRunner runner = runnerQueue.poll();
                    runnerQueue.offer(runner);
                    offered = runnerQueue.peek().recordQueue.offer(procRecord);
                }
                ++progress;

                if (progress % 100000 == 0) {
                    System.out.println(UrlLibrary.getCurTS() + " MAPPER PROGRESS: " + progress);
                }
                // Drains on every call, so runner output is written while input is still arriving
                // rather than piling up until cleanup.
                dumpEntryList(context);

            } catch (Exception e) {
                // Only the first failure's stack trace is printed; every failure counts as a
                // badline and drops the row.
                if (hasError == false) {
                    hasError = true;
                    e.printStackTrace();
                }
                context.getCounter(NAME, "badline").increment(1);
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            super.cleanup(context);

            System.out.println("Enter DupMapper.cleanup");
            // An empty record tells each runner to stop.
            for (int i = 0; i < runnerQueue.size(); i++) {
                // Peek, put, then rotate: each pass reaches a different runner, so each of the
                // four gets one stop record.
                DupRunner runner = runnerQueue.peek();
                ProcessRecord empty = new ProcessRecord();
                try {
                    runner.recordQueue.put(empty);
                } catch (InterruptedException e) {
                    continue;
                }
                runnerQueue.poll();
                runnerQueue.offer(runner);
            }
            System.out.println("Fin pushing emtry to Runners");

            // Joining every runner before the last drain ensures all entries they put are on
            // entryQueue when dumpEntryList runs.
            while (runnerQueue.peek() != null) {
                DupRunner runner = runnerQueue.poll();
                try {
                    runner.join();
                } catch (InterruptedException e) {
                }
            }
            System.out.println("Fin joining Runners");

            dumpEntryList(context);
        }

        /**
         * Writes nothing when the queue is empty; otherwise drainTo moves everything available
         * into a list, written out on this thread.
         */
        void dumpEntryList(Context context) throws IOException,
                InterruptedException {
            int size = entryQueue.size();
            byte[] b_long = new byte[Bytes.SIZEOF_LONG];
            if (size > 0) {
                ArrayList<DupEntry> entryList = new ArrayList<DupEntry>(size);
                entryQueue.drainTo(entryList);
                IntWritable iw = new IntWritable();
                for (DupEntry entry : entryList) {
                    // Each long position goes into an eight-byte buffer and an int is read back
                    // from its start; DupReduce applies fromInt then toLong before setting the
                    // bit.
                    UrlLibrary.fromLong(b_long, 0, entry.val);
                    iw.set(UrlLibrary.toInt(b_long, 0));
                    context.write(entry.key, iw);
                }
            }
        }

    }

    /**
     * Receives every position emitted for one (cycle, dup_pos) key and writes a file named
     * dup-<cycle>-<dup_pos>, e.g. dup-3-17, relative to the file system's working directory,
     * replacing any file of that name.
     */
    static class DupReduce extends
            Reducer<DupKey, IntWritable, Text, Text> {
        @Override
        protected void reduce(DupKey key, Iterable<IntWritable> values,
                Context context) throws IOException, InterruptedException {

            FileSystem fs = FileSystem.get(context.getConfiguration());
            Path outPath = new Path("dup-" + key.cycle + "-" + key.dup_pos);

            if (fs.exists(outPath)) {
                fs.delete(outPath, true);
            }

            FSDataOutputStream outStream = fs.create(outPath);

            byte[] b_long = new byte[Bytes.SIZEOF_LONG];
            // one bit per position: 2^DUP_ORDER bits
            byte[] dupvec = new byte[1 << (DUP_ORDER - 3)];
            // SetBit marks bit l; repeated positions just set the same bit again.
            for (IntWritable iw : values) {
                UrlLibrary.fromInt(b_long, 0, iw.get());
                long l = UrlLibrary.toLong(b_long, 0);
                DupDetor.SetBit(dupvec, l);
            }
            // The whole vector is written, 2^29 bytes (512 MiB) when DUP_ORDER is 32, however few
            // bits are set.
            outStream.write(dupvec, 0, dupvec.length);
            outStream.close();
        }
    }

    /**
     * Bits per vector as a power of two, also passed to DupDetor.Get; the reducer's byte count
     * needs it to be at least 3.
     */
    static int DUP_ORDER = 32;
    /**
     * Hash positions per URL: each URL yields 24 entries, dup_pos 0 to 23.
     */
    static int DUP_COUNT = 24;
    /**
     * Cycle count passed to UrlCycle.getUrlCycle for each URL.
     */
    static int CYCLE_NUM = 64;

    final static boolean USE_SNAPSHOT = false;

    /**
     * One emitted pair handed from a runner thread to the mapper thread.
     */
    static class DupEntry {
        DupKey key = null;
        Long val = 0L;
    }

    /**
     * Worker that turns records into DupEntry items; it returns only on a record whose getRecord
     * is null.
     */
    static class DupRunner extends Thread {

        /**
         * Bounded at 4096 so map learns a runner is busy from a failed offer.
         */
        BlockingQueue<ProcessRecord> recordQueue = new ArrayBlockingQueue<ProcessRecord>(
                4096);
        BlockingQueue<DupEntry> entryQueue = null;
        UrlCycle urlCycle = null;

        long progress = 0;

        @Override
        public void run() {
            System.out.println("DupRunner-" + this.getId() + " started");
            while(true) {
                ProcessRecord record = null;
                try {
                    // Interrupts are ignored; the thread keeps waiting for input or the stop
                    // record.
                    record = recordQueue.take();
                } catch (InterruptedException e) {
                    continue;
                }

                if (record == null || record.getRecord() == null) {
                    // empty record marks the end of input
                    System.out.println("DupRunner-" + this.getId() + " ended");
                    return;
                }
                String url = record.getRecord().url;
                if (url == null)
                    continue;
                String host = URLUtils.getDomainWithoutPort(url);
                // Narrowed to short to fit DupKey.cycle.
                short cycle = (short) urlCycle.getUrlCycle(host, url, CYCLE_NUM);
                // The loop below reads indexes 0 to DUP_COUNT-1, so this list needs at least
                // DUP_COUNT entries.
                List<Long> list = DupDetor.Get(new MD5(),
                        Bytes.toBytes(url), DUP_ORDER, DUP_COUNT);

                for (short i = 0; i < DUP_COUNT; ++i) {
                    DupKey key = new DupKey();
                    key.cycle = cycle;
                    key.dup_pos = i;
                    DupEntry entry = new DupEntry();
                    entry.key = key;
                    entry.val = list.get(i);

                    try {
                        entryQueue.put(entry);
                    } catch (InterruptedException e) {
                        continue;
                    }
                }

                ++progress;

                if (progress % 100000 == 0) {
                    System.out.println(UrlLibrary.getCurTS() + " " + "DupRunner-" + this.getId() + " PROGRESS: " + progress);

                }
            }
        }
    }

    /**
     * args[0] is the table; any later args are column specs, family or family:qualifier, joined
     * and split again on spaces.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException, NoSuchAlgorithmException {
        String tableName = args[0];

        Job job = new Job(conf, NAME + "_" + tableName);
        job.setJarByClass(UrlLibScanToDupDetor.class);

        StringBuilder sb = new StringBuilder();
        final int columnoffset = 1;
        for (int i = columnoffset; i < args.length; i++) {
            if (i > columnoffset) {
                sb.append(" ");
            }
            sb.append(args[i]);
        }
        Scan scan = new Scan();

        // A configured batch is used only when it exceeds the scan's current value, otherwise
        // 10000; caching below follows the same rule.
        int batch = conf.getInt("sogou.scan.batch", -1);
        if (batch > scan.getBatch()) {
            scan.setBatch(batch);
        } else {
            scan.setBatch(10000);
        }

        int caching = conf.getInt("sogou.scan.caching", -1);
        if (caching > scan.getCaching()) {
            scan.setCaching(caching);
        } else {
            scan.setCaching(10000);
        }

        // The output-directory setting has no default here.
        Path outputDir = new Path(conf.get("sogou.output.dir", null));

        // Example: extra args f1 f2:q scan all of family f1 plus column q of family f2.
        if (sb.length() > 0) {
            for (String columnName : sb.toString().split(" ")) {
                String[] fields = columnName.split(":");
                if (fields.length == 1) {
                    scan.addFamily(Bytes.toBytes(fields[0]));
                } else {
                    scan.addColumn(Bytes.toBytes(fields[0]),
                            Bytes.toBytes(fields[1]));
                }
            }
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] docid_begin = DocId256.url2docId("http://sohu.com/", md);
        for (int i = 8; i < docid_begin.length; ++i) {
            docid_begin[i] = 0;
        }
        byte[] docid_end = docid_begin.clone();
        for (int i = 8; i < docid_end.length; ++i) {
            docid_end[i] = (byte) 0xff;
        }
        String scan_part = conf.get("sogou.scan.part", null);

        if (scan_part == null) {
            throw new IOException("Must specify sogou.scan.part");
        }

        // Parts 0 to 15 each cover rows whose first key byte has that top nibble. Example: part 3
        // scans from 0x30 up to but not including 0x40; part 15 starts at 0xF0 with no stop row.
        // Any other number throws, and a non-number throws NumberFormatException.
        int i = Integer.parseInt(scan_part);
        byte[] begin = new byte[1];
        begin[0] = (byte) (i << 4);
        scan.setStartRow(begin);
        if (i < 15) {
            byte[] end = new byte[1];
            end[0] = (byte) ( (i + 1) << 4);
            scan.setStopRow(end);
        } else if (i != 15) {
            throw new IOException("Illegal sogou.scan.part");
        }

        // Registers DupMapper over the scan; the map output classes it sets are replaced by the
        // two calls that follow, so those must stay after it.
        TableMapReduceUtil.initTableMapperJob(tableName, scan,
                DupMapper.class, ImmutableBytesWritable.class, KeyValue.class,
                job);

        job.setReducerClass(DupReduce.class);
        job.setMapOutputKeyClass(DupKey.class);
        job.setMapOutputValueClass(IntWritable.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        // TextOutputFormat still requires an output directory, although DupReduce writes its
        // vectors directly.
        job.setOutputFormatClass(TextOutputFormat.class);

        TextOutputFormat.setOutputPath(job, outputDir);
        // 256 reducers share the keys by DupKey.hashCode.
        job.setNumReduceTasks(256);
        return job;
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = createSubmittableJob(getConf(), args);
        // Blocks until the job ends, printing progress; returns 0 on success, 1 otherwise.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        // Logs in from a keytab before any HBase or HDFS access.
        UserGroupInformation.loginUserFromKeytab("selector",
                "/search/selector.keytab");
        Configuration conf = HBaseConfiguration.create();
        UrlLibScanToDupDetor rc = new UrlLibScanToDupDetor();
        // ToolRunner applies generic options such as -D to conf before calling run, so the
        // settings read in createSubmittableJob can come from the command line.
        System.exit(ToolRunner.run(conf, rc, args));
    }

}
