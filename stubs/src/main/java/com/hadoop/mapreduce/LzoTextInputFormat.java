/*
 * Each .lzo file is read whole as one lzop stream. The key is set before each read, so it holds
 * the offset where that line starts. Progress compares the compressed bytes read with the file's
 * length.
 */
package com.hadoop.mapreduce;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.LineReader;

/**
 * Stand-in (stubs/): the LzoTextInputFormat in org.anarres.lzo:lzo-hadoop 1.0.6, the only one served,
 * is built for Hadoop 1 (JobContext as a class) and fails on Hadoop 2. This one reads the same
 * input: the .lzo files (lzop format) under the input paths, each file as one split, decompressed
 * with that package's LzopCodec, one record per line keyed by its byte offset in the plain text.
 */
public class LzoTextInputFormat extends FileInputFormat<LongWritable, Text> {

    @Override
    protected List<FileStatus> listStatus(JobContext job) throws IOException {
        List<FileStatus> lzoFiles = new ArrayList<FileStatus>();
        for (FileStatus file : super.listStatus(job)) {
            if (file.getPath().getName().endsWith(".lzo")) {
                lzoFiles.add(file);
            }
        }
        return lzoFiles;
    }

    @Override
    protected boolean isSplitable(JobContext context, Path filename) {
        // Never splits, unlike the library's class, which splits a file that has an .lzo.index
        // file beside it.
        return false;
    }

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        return new RecordReader<LongWritable, Text>() {
            private FSDataInputStream fileIn;
            private LineReader reader;
            private long fileLength;
            private long pos = 0;
            private final LongWritable key = new LongWritable();
            private final Text value = new Text();

            @Override
            public void initialize(InputSplit genericSplit, TaskAttemptContext context) throws IOException {
                FileSplit fileSplit = (FileSplit) genericSplit;
                Configuration conf = context.getConfiguration();
                Path file = fileSplit.getPath();
                fileLength = fileSplit.getLength();
                fileIn = file.getFileSystem(conf).open(file);
                LzopCodec codec = new LzopCodec();
                codec.setConf(conf);
                reader = new LineReader(codec.createInputStream(fileIn), conf);
            }

            @Override
            public boolean nextKeyValue() throws IOException {
                key.set(pos);
                int read = reader.readLine(value);
                pos += read;
                return read > 0;
            }

            @Override
            public LongWritable getCurrentKey() {
                return key;
            }

            @Override
            public Text getCurrentValue() {
                return value;
            }

            @Override
            public float getProgress() throws IOException {
                return fileLength == 0 ? 1f : Math.min(1f, fileIn.getPos() / (float) fileLength);
            }

            @Override
            public void close() throws IOException {
                if (reader != null) {
                    reader.close();
                }
            }
        };
    }
}
