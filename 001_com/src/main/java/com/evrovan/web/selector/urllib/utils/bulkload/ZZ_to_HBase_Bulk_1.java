/*
 * Turns a tab-separated list of URLs into HBase bulk-load files for the url_lib table. The mapper
 * keeps lines with exactly two tab-separated columns, hashes the first column into a row key with
 * an MD5 digest made once per task in setup, and emits a Prop_1 holding the URL and a fresh
 * FirstProperty. The reducer turns each Prop_1 into two cells in one column family, sorts them and
 * writes them. run wires this to HFileOutputFormat using the table's region layout. Input and
 * output paths come from the configuration keys INPUT_PLAIN and OUTPUT_BULK, so both must be set,
 * for example with -D options passed through ToolRunner.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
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

public class ZZ_to_HBase_Bulk_1 extends Configured implements Tool
{
    public static final String INPUT_PLAIN = "com.evrovan.web.selector.from_offsum.plain";
    public static final String OUTPUT_BULK = "com.evrovan.web.selector.from_offsum.output_bulk";

    /**
     * Job name, also used as the counter group for the mapper's column checks.
     */
    static final String NAME = "ZZ_to_HBase_Bulk_1";

    public static class Map extends Mapper<LongWritable, Text, ImmutableBytesWritable, Prop_1>
    {
        /**
         * Compiled once per mapper instance and reused for every line.
         */
        Pattern tabPat = Pattern.compile("\t");

        /**
         * Shared by every map call of this task; setup fills it before the first line is read.
         */
        MessageDigest md = null;

        @Override
        protected void setup(Context context) throws IOException, InterruptedException
        {
            super.setup(context);
            try
            {
                md = MessageDigest.getInstance("MD5");
            }
            catch (NoSuchAlgorithmException e)
            {
                e.printStackTrace();
            }

            // Prints the split's file path to the task's standard output log, showing which input
            // file this task processed.
            FileSplit fileSplit = (FileSplit) context.getInputSplit();
            String fileloc = fileSplit.getPath().toString();
            System.out.println(fileloc);
        }

        @Override
        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException
        {
            String input = value.toString();
            String[] split = tabPat.split(input);
            // Lines with fewer or more than two columns, an empty line included, are counted and
            // skipped; the second column is otherwise unused.
            if (split.length != 2)
            {
                context.getCounter(NAME, "WRONG-COLUMNS").increment(1);
                return;
            }
            context.getCounter(NAME, "PASS_COLUMNS").increment(1);

            Prop_1 prop1 = new Prop_1();

            prop1.url = split[0];

            prop1.firstProperty = FirstProperty.createLastestVersion();

            // The row key depends on the URL alone, so the same URL always lands in the same row
            // and the same reduce call.
            byte[] docid = DocId256.url2docId(split[0], md);

            // Seeds the counters for a URL fetched once and never seen modified.
            prop1.firstProperty.setFetchCount((short) 1);
            prop1.firstProperty.setModifedCount((short) 0);

            prop1.firstProperty.setFirstFetchTime(946656000);   // 946656000 (2000.1.1.0.0.0 UTC+8) 作为一个最早的时间戳

            context.write(new ImmutableBytesWritable(docid), prop1);
        }
    }

    public static class Reduce extends Reducer<ImmutableBytesWritable, Prop_1, ImmutableBytesWritable, KeyValue>
    {
        @Override
        protected void setup(Context context) throws IOException, InterruptedException
        {
            super.setup(context);
        }

        @Override
        protected void reduce(ImmutableBytesWritable key, Iterable<Prop_1> values, Context context) throws IOException, InterruptedException
        {
            List<KeyValue> kvList = new ArrayList<KeyValue>();
            for (Prop_1 value : values)
            {
                // Cell timestamp in milliseconds from the first-fetch time in seconds, plus one:
                // 946656000 becomes 946656000001.
                long ts = value.firstProperty.getFirstFetchTime() * 1000L + 1L;

                byte[] b_first = new byte[value.firstProperty.getToBytesLength()];
                value.firstProperty.toBytes(b_first, 0);
                // copyBytes gives each cell its own copy of the row key, since the framework may
                // reuse the key object between calls.
                KeyValue kv_first = new KeyValue(key.copyBytes(), MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, ts, b_first);
                kvList.add(kv_first);

                byte[] b_url = Bytes.toBytes(value.url);
                KeyValue kv_url = new KeyValue(key.copyBytes(), MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, ts, b_url);
                kvList.add(kv_url);
            }
            // HFile writing needs cells in KeyValue order within a row, so both qualifiers, and
            // the repeated cells that duplicate URLs produce, are sorted before writing.
            Collections.sort(kvList, KeyValue.COMPARATOR);
            for (KeyValue keyValue : kvList)
            {
                context.write(key, keyValue);
            }
        }
    }

    /**
     * Map output value. write and readFields must keep the same order, the UTF URL first and then
     * the FirstProperty bytes, because readFields parses those bytes back with
     * FirstProperty.getFromDataInput.
     */
    static class Prop_1 implements Writable
    {
        String url = null;

        FirstProperty firstProperty = null;

        @Override
        public void write(DataOutput out) throws IOException
        {
            out.writeUTF(url);

            byte[] first_b = new byte[firstProperty.getToBytesLength()];
            firstProperty.toBytes(first_b, 0);

            out.write(first_b);
        }

        @Override
        public void readFields(DataInput in) throws IOException
        {
            url = in.readUTF();

            firstProperty = FirstProperty.getFromDataInput(in);
        }
    }

    public static void main(String[] args) throws Exception
    {
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new ZZ_to_HBase_Bulk_1(), args));
    }

    public int run(String[] args) throws Exception
    {
        Job job = new Job(getConf(), ZZ_to_HBase_Bulk_1.NAME);
        job.setJarByClass(ZZ_to_HBase_Bulk_1.class);
        String input_path_plain = this.getConf().get(INPUT_PLAIN);
        String output_path = getConf().get(OUTPUT_BULK);
        FileInputFormat.addInputPath(job, new Path(input_path_plain));
        FileOutputFormat.setOutputPath(job, new Path(output_path));

        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Prop_1.class);
        job.setOutputKeyClass(ImmutableBytesWritable.class);
        job.setOutputValueClass(KeyValue.class);

        job.setMapperClass(Map.class);
        job.setReducerClass(Reduce.class);

        job.setInputFormatClass(TextInputFormat.class);

        // configureIncrementalLoad reads the url_lib table's region boundaries to set the output
        // format, the partitioner and the number of reduce tasks, so each reducer's files match
        // one region.
        final HTable table = new HTable(this.getConf(), "url_lib");
        HFileOutputFormat.configureIncrementalLoad(job, table);

        // Returns 0 on success and 1 on failure, which main passes to System.exit.
        return job.waitForCompletion(true) ? 0 : 1;
    }
}
