/*
 * Declares an HFile output format in this package with the shape of HBase's HFileOutputFormat. It
 * has a record-writer factory, helpers for region start keys and partitions, incremental-load
 * setup, and per-family compression and bloom-filter setup. Every constructor and method body only
 * throws java.lang.Error with a fixed message, so none of them returns normally. The bulk-load
 * jobs in this package name HBase's class by its fully qualified name, because an unqualified,
 * unimported HFileOutputFormat there resolves to this class.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * Unusable stand-in: every constructor and method fails with an Error.
 */
public class HFileOutputFormat extends FileOutputFormat<ImmutableBytesWritable, KeyValue> {
    static Log LOG;
    /** Key for family compression map in configuration. */
    static final String COMPRESSION_CONF_KEY = "hbase.hfileoutputformat.families.compression";
    static final String BLOOMFILTER_TYPE_PER_CF_KEY = "hbase.hfileoutputformat.families.bloomfilter.typePerCF";

    /**
     * new HFileOutputFormat() never yields an instance, and because Error is not an Exception, a
     * catch (Exception e) block around it will not trap the throw.
     */
    public HFileOutputFormat() {
        throw new Error("Unresolved compilation problems: \n\tThe declared package \"org.apache.hadoop.hbase.mapreduce\" does not match the expected package \"com.evrovan.web.selector.urllib.utils\"\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<KeyValueSortReducer>)\n\tKeyValueSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<PutSortReducer>)\n\tPutSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<RowMutationSortReducer>)\n\tRowMutationSortReducer cannot be resolved to a type\n");
    }

    /**
     * Holds a byte count beside a StoreFile writer; its constructor also throws Error, so no
     * instance can be created.
     */
    static class WriterLength {
        long written;
        StoreFile.Writer writer;

        WriterLength() {
            throw new Error("Unresolved compilation problems: \n\tThe declared package \"org.apache.hadoop.hbase.mapreduce\" does not match the expected package \"com.evrovan.web.selector.urllib.utils\"\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<KeyValueSortReducer>)\n\tKeyValueSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<PutSortReducer>)\n\tPutSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<RowMutationSortReducer>)\n\tRowMutationSortReducer cannot be resolved to a type\n");
        }
    }

    /**
     * A job configured with this class as its output format would fail in each task as soon as a
     * writer is requested.
     */
    public RecordWriter<ImmutableBytesWritable, KeyValue> getRecordWriter(final TaskAttemptContext context) throws IOException, InterruptedException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static List<ImmutableBytesWritable> getRegionStartKeys(HTable table) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static void writePartitions(Configuration conf, Path partitionsPath, List<ImmutableBytesWritable> startKeys) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    /**
     * The bulk-load jobs call HBase's configureIncrementalLoad, not this method; calling this one
     * throws Error before it touches the job.
     */
    public static void configureIncrementalLoad(Job job, HTable table) throws IOException {
        throw new Error("Unresolved compilation problems: \n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<KeyValueSortReducer>)\n\tKeyValueSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<PutSortReducer>)\n\tPutSortReducer cannot be resolved to a type\n\tThe method setReducerClass(Class<? extends Reducer>) in the type Job is not applicable for the arguments (Class<RowMutationSortReducer>)\n\tRowMutationSortReducer cannot be resolved to a type\n");
    }

    /**
     * Like the compression and bloom-filter helpers below, this throws Error and never reads the
     * configuration keys declared above.
     */
    static Map<byte[], String> createFamilyCompressionMap(Configuration conf) {
        throw new Error("Unresolved compilation problem: \n");
    }

    static void configureCompression(HTable table, Configuration conf) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    private static void configureBloomFilter(HTable table, Configuration conf) throws IOException {
        throw new Error("Unresolved compilation problem: \n");
    }

    static Map<byte[], BloomType> createFamilyBloomTypeMap(Configuration conf) {
        throw new Error("Unresolved compilation problem: \n");
    }
}
