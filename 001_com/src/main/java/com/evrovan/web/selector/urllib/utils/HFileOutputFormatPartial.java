package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.partition.TotalOrderPartitioner;

/**
 * HFile output for one row key range [begin, end) of a table (an empty bound leaves that side
 * open), so a big table can be bulk loaded a part at a time: only the regions that overlap the
 * range get a reducer, and cells of rows outside the range are not written (counted as
 * HFileOutputFormatPartial/out-of-range).
 */
public class HFileOutputFormatPartial extends HFileOutputFormat2 {
    /**
     * The bounds reach each task through the job configuration as Bytes.toStringBinary text and
     * are read back with toBytesBinary.
     */
    static final String BEGIN_CONF_KEY = "com.evrovan.hfileoutputformat.partial.begin";
    static final String END_CONF_KEY = "com.evrovan.hfileoutputformat.partial.end";

    @Override
    public RecordWriter<ImmutableBytesWritable, Cell> getRecordWriter(final TaskAttemptContext context)
            throws IOException, InterruptedException {
        final RecordWriter<ImmutableBytesWritable, Cell> writer = super.getRecordWriter(context);
        Configuration conf = context.getConfiguration();
        // A bound that was never set reads as "", an empty array, which leaves that side open.
        final byte[] begin = Bytes.toBytesBinary(conf.get(BEGIN_CONF_KEY, ""));
        final byte[] end = Bytes.toBytesBinary(conf.get(END_CONF_KEY, ""));
        return new RecordWriter<ImmutableBytesWritable, Cell>() {
            @Override
            public void write(ImmutableBytesWritable row, Cell cell) throws IOException, InterruptedException {
                // Rows are checked here, before the wrapped writer, so a cell outside the range
                // never reaches an HFile.
                if (inRange(row.get(), row.getOffset(), row.getLength(), begin, end)) {
                    writer.write(row, cell);
                } else {
                    context.getCounter("HFileOutputFormatPartial", "out-of-range").increment(1);
                }
            }

            @Override
            public void close(TaskAttemptContext c) throws IOException, InterruptedException {
                writer.close(c);
            }
        };
    }

    /** Whether the row lies in [begin, end); an empty begin or end leaves that side open. */
    static boolean inRange(byte[] row, int offset, int length, byte[] begin, byte[] end) {
        // An empty begin compares below every row, so that side is open; an empty end needs its
        // own test because it would reject every row.
        return Bytes.compareTo(row, offset, length, begin, 0, begin.length) >= 0
            && (end.length == 0 || Bytes.compareTo(row, offset, length, end, 0, end.length) < 0);
    }

    /**
     * As HFileOutputFormat2.configureIncrementalLoad, but with one reducer for each region of the
     * table that overlaps [begin, end), partitioned by those regions' start keys.
     */
    public static void configureIncrementalLoad(Job job, HTable table, byte[] begin, byte[] end)
            throws IOException {
        // The base setup comes first; the output format, reducer count and partition file are then
        // overridden.
        HFileOutputFormat2.configureIncrementalLoad(job, table.getTableDescriptor(), table.getRegionLocator());
        job.setOutputFormatClass(HFileOutputFormatPartial.class);
        Configuration conf = job.getConfiguration();
        conf.set(BEGIN_CONF_KEY, Bytes.toStringBinary(begin));
        conf.set(END_CONF_KEY, Bytes.toStringBinary(end));

        // the split points are the start keys of the overlapping regions but the first
        List<ImmutableBytesWritable> splits = new ArrayList<ImmutableBytesWritable>();
        int regions = 0;
        Pair<byte[][], byte[][]> keys = table.getRegionLocator().getStartEndKeys();
        for (int i = 0; i < keys.getFirst().length; i++) {
            byte[] start = keys.getFirst()[i];
            byte[] stop = keys.getSecond()[i];
            // Region [start, stop) overlaps [begin, end) when start < end and stop > begin; an
            // empty stop marks the last region.
            boolean overlaps = (end.length == 0 || Bytes.compareTo(start, end) < 0)
                && (stop.length == 0 || Bytes.compareTo(stop, begin) > 0);
            if (!overlaps) {
                continue;
            }
            // TotalOrderPartitioner needs one split point fewer than reducers: with 3 overlapping
            // regions, the 2nd and 3rd start keys give 3 partitions, and rows below the 2nd go to
            // reducer 0.
            if (regions++ > 0) {
                splits.add(new ImmutableBytesWritable(start));
            }
        }
        job.setNumReduceTasks(regions);

        // rewrite the partition file that configureIncrementalLoad laid out for all the regions
        Path partitionsPath = new Path(TotalOrderPartitioner.getPartitionFile(conf));
        FileSystem fs = partitionsPath.getFileSystem(conf);
        SequenceFile.Writer writer = SequenceFile.createWriter(conf,
            SequenceFile.Writer.file(fs.makeQualified(partitionsPath)),
            SequenceFile.Writer.keyClass(ImmutableBytesWritable.class),
            SequenceFile.Writer.valueClass(NullWritable.class));
        try {
            for (ImmutableBytesWritable split : splits) {
                writer.append(split, NullWritable.get());
            }
        } finally {
            writer.close();
        }
    }
}
