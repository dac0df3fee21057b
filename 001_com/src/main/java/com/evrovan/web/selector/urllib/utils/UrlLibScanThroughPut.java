/*
 * Measures per-task HBase scan speed with a map-reduce job that reads a table or its snapshot and
 * records timing checkpoints. Each mapper counts rows and, every 10,000 rows, stores the
 * milliseconds since the previous checkpoint in a ScanVal. At cleanup it emits that whole map
 * once, under a ScanKey holding its task attempt and region. The reducer expands each map into
 * tab-separated text lines. createSubmittableJob configures the scan from the table name, the
 * column arguments and an optional key-range part setting, and run waits for the job.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.table.NoTimeoutTableInputFormat;
import com.evrovan.web.selector.urllib.table.TableSnapShotSplit;
import com.evrovan.web.selector.urllib.table.TableSnapshotMapReduceUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.mapreduce.TableSplit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlLibScanThroughPut extends Configured implements Tool {
    final static String NAME = "UrlLibScanThroughput";

    /**
     * Map output key for one mapper's run. Sorting, and so grouping, use only the attempt string,
     * and regionInfo rides along without affecting order. writeUTF cannot write null, so both
     * fields must be set before write.
     */
    static class ScanKey implements WritableComparable<ScanKey> {
        String attempt = null;
        String regionInfo = null;

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeUTF(attempt);
            out.writeUTF(regionInfo);
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            attempt = in.readUTF();
            regionInfo = in.readUTF();
        }

        @Override
        public int compareTo(ScanKey o) {
            return attempt.compareTo(o.attempt);
        }
    }

    static class ScanMapper extends TableMapper<ScanKey, ScanVal> {
        long progress = 0;
        long last_time = 0;

        ScanKey scanKey = new ScanKey();
        ScanVal scanVal = new ScanVal();

        protected void setup(Context context) throws IOException, InterruptedException {
            super.setup(context);

            // Region info comes from whichever split type the input format supplied; the start and
            // end rows are printed only to the task log.
            if (context.getInputSplit() instanceof TableSnapShotSplit) {
                TableSnapShotSplit split = (TableSnapShotSplit) context.getInputSplit();
                System.out.println("Using snapshot");
                TableSnapShotSplit ts = ((TableSnapShotSplit) context.getInputSplit());
                byte [] start = ts.getStartRow();
                byte [] end   = ts.getEndRow();
                System.out.println("Start row " + Bytes.toStringBinary(start));
                System.out.println("End   row " + Bytes.toStringBinary(end));
                scanKey.regionInfo = ts.getRegionInfo().toString();
            } else if (context.getInputSplit() instanceof TableSplit) {
                System.out.println("Not using snapshot");
                TableSplit ts = (TableSplit) context.getInputSplit();
                byte [] start = ts.getStartRow();
                byte [] end   = ts.getEndRow();
                System.out.println("Start row " + Bytes.toStringBinary(start));
                System.out.println("End   row " + Bytes.toStringBinary(end));
                scanKey.regionInfo = ts.getRegionLocation().toString();
            }

            // The clock starts here, so the first checkpoint's time also covers fetching the first
            // rows.
            last_time = System.currentTimeMillis();
            scanKey.attempt = context.getTaskAttemptID().toString();
        }

        @Override
        public void map(ImmutableBytesWritable row, Result values, Context context)
                throws IOException {
            // Checkpoints fall on every 10,000th row. For example, if row 20,000 arrives 1,500 ms
            // after the previous checkpoint, the entry 20000 -> 1500 is stored. Rows after the
            // last multiple of 10,000 are not timed.
            progress++;

            if (progress % 10000 != 0) return;

            long cur_time = System.currentTimeMillis();
            long diff = cur_time - last_time;
            scanVal.progMap.put(progress, diff);

            System.err.println(UrlLibrary.getCurTS() + " PROGRESS: " + progress + " " + diff);
            last_time = cur_time;
        }

        @Override
        protected void cleanup(Context context) throws IOException, InterruptedException {
            // One key-value pair per mapper, written after all rows; a mapper that saw fewer than
            // 10,000 rows emits an empty map.
            context.write(scanKey, scanVal);
        }
    }

    static class ScanPartitioner extends Partitioner<ScanKey, ScanVal> {
        @Override
        public int getPartition(ScanKey k, ScanVal v, int numPartitions) {
            return 0;
        }
    }

    static class ScanReduce extends Reducer<ScanKey, ScanVal, Text, Text> {

        @Override
        protected void reduce(ScanKey key, Iterable<ScanVal> values, Context context) throws IOException, InterruptedException {
            // Each checkpoint becomes one line of attempt, region, row count and elapsed
            // milliseconds, all tab-separated; the TreeMap yields the lines in row-count order.
            for (ScanVal val : values) {
                for (Map.Entry<Long, Long> entry : val.progMap.entrySet()) {
                    context.write(new Text(key.attempt + "\t" + key.regionInfo), new Text(entry.getKey() + "\t" + entry.getValue()));
                }
            }
        }
    }

    /**
     * Decides whether createSubmittableJob reads a snapshot or scans the live table.
     */
    static boolean USE_SNAPSHOT = true;
    
    /**
     * Serialized as an entry count followed by a key long and a value long for each entry.
     */
    static class ScanVal implements Writable {
        Map<Long, Long> progMap = new TreeMap<Long, Long>();

        @Override
        public void write(DataOutput out) throws IOException {
            out.writeInt(progMap.size());
            for (Map.Entry<Long, Long> entry : progMap.entrySet()) {
                out.writeLong(entry.getKey());
                out.writeLong(entry.getValue());
            }
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            // Clearing first matters because Hadoop reuses one value instance across records.
            // Reading stops once count keys are stored, which works because the written keys came
            // from a map and are distinct.
            progMap.clear();
            int count = in.readInt();
            while (progMap.size() < count) {
                long key = in.readLong();
                long val = in.readLong();
                progMap.put(key, val);
            }
        }
    }

    public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException, NoSuchAlgorithmException, InterruptedException {
        String tableName = args[0];
        // Set before the Job is built because Job copies the configuration; it shrinks the block
        // cache fraction the job carries.
        conf.set("hfile.block.cache.size", "0.01");

        Job job = new Job(conf, NAME + "_" + tableName);
        job.setJarByClass(UrlLibScanThroughPut.class);

        StringBuilder sb = new StringBuilder();
        int columnoffset = 1;

        for (int i = columnoffset; i < args.length; i++) {
            if (i > columnoffset) {
                sb.append(" ");
            }
            sb.append(args[i]);
        }

        Scan scan = new Scan();
        int batch = conf.getInt("sogou.scan.batch", -1);
        // Unlike the plain Scan defaults, a batch or caching value that is not above the Scan's
        // current setting falls back to 1000.
        if (batch > scan.getBatch()) {
            scan.setBatch(batch);
        } else {
            scan.setBatch(1000);
        }

        int caching = conf.getInt("sogou.scan.caching", -1);
        if (caching > scan.getCaching()) {
            scan.setCaching(caching);
        } else {
            scan.setCaching(1000);
        }

        scan.setCacheBlocks(true);

        if (sb.length() > 0) {
            for (String columnName : sb.toString().split(" ")) {
                String [] fields = columnName.split(":");
                if (fields.length == 1) {
                    scan.addFamily(Bytes.toBytes(fields[0]));
                } else {
                    scan.addColumn(Bytes.toBytes(fields[0]), Bytes.toBytes(fields[1]));
                }
            }
        }

        // 设置 sogou.scan.part 以分割表
        String scan_part = conf.get("sogou.scan.part", null);
        // The part number selects one sixteenth of the row space by the high nibble of the first
        // key byte: part 3 starts at 0x30 and stops before 0x40. Part 8 gives (byte) 0x80, which
        // is negative in Java, but HBase compares row keys as unsigned bytes, so the ranges stay
        // ordered. Part 15 has no stop row and runs to the table end, a larger number is rejected,
        // and a non-numeric value makes parseInt throw.
        if (scan_part != null && scan_part.length() > 0) {
            int i = Integer.parseInt(scan_part);
            byte [] begin = new byte[1];
            begin[0] = (byte) ((i) << 4);
            scan.setStartRow(begin);
            if (i < 15) {
                byte [] end = new byte[1];
                end[0] = (byte) ((i + 1) << 4);
                scan.setStopRow(end);
            } else if (i == 15) {
                // stop at last
            } else {
                throw new IOException("Illegal sogou.scan.part");
            }
        }

        // The map output classes passed here are replaced by the ScanKey and ScanVal settings
        // further down.
        if (USE_SNAPSHOT) {
            TableSnapshotMapReduceUtil.initTableSnapshotMapperJob(
                    tableName, scan, ScanMapper.class,
                    ImmutableBytesWritable.class, KeyValue.class, job);
        } else {
            TableMapReduceUtil.initTableMapperJob(
                    tableName, scan, ScanMapper.class,
                    ImmutableBytesWritable.class, KeyValue.class, job);
            // Replaces the input format that initTableMapperJob installed, so it must come after
            // that call.
            job.setInputFormatClass(NoTimeoutTableInputFormat.class);
        }

        job.setReducerClass(ScanReduce.class);

        job.setMapOutputKeyClass(ScanKey.class);
        job.setMapOutputValueClass(ScanVal.class);

        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setOutputFormatClass(TextOutputFormat.class);

        return job;
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = createSubmittableJob(getConf(), args);

        // The configuration comes from ToolRunner through Configured; the exit status is 0 on
        // success and 1 on failure.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        UrlLibScanThroughPut rc = new UrlLibScanThroughPut();

        System.exit(ToolRunner.run(conf, rc, args));
    }
}
