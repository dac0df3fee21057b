/*
 * Writes a small file that holds two complete WeChat-style records among noise, a cut-short tag
 * and an unterminated record, then reads it through XmlInputFormat once for each of several split
 * sizes. Each split gets its own record reader, and the offset-and-text pairs from all splits are
 * gathered in split order. A record read twice, missed or keyed at the wrong offset therefore
 * breaks the list comparison.
 */
package com.evrovan.antispam.weixin.hourly;

import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WeChat XML records: each read once, by the split its start tag begins in, however the file is split. */
public class XmlInputFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    List<String> read(File file, long splitSize) throws Exception {
        Configuration conf = new Configuration();
        conf.set(XmlInputFormat.START_TAG_KEY, "<ToPushAppMsgInfo>");
        conf.set(XmlInputFormat.END_TAG_KEY, "</ToPushAppMsgInfo>");
        // Caps each split at this many bytes, so the small sizes make FileInputFormat cut through
        // tags and records.
        conf.setLong("mapreduce.input.fileinputformat.split.maxsize", splitSize);
        Job job = Job.getInstance(conf);
        FileInputFormat.setInputPaths(job, file.getPath());
        XmlInputFormat format = new XmlInputFormat();
        List<String> records = new ArrayList<String>();
        for (InputSplit split : format.getSplits(job)) {
            // Each split gets a fresh context, and the reader must be initialized with it before
            // nextKeyValue is called.
            TaskAttemptContext context = new TaskAttemptContextImpl(job.getConfiguration(), new TaskAttemptID());
            RecordReader<LongWritable, Text> reader = format.createRecordReader(split, context);
            reader.initialize(split, context);
            while (reader.nextKeyValue()) {
                // The key is the byte offset of the record's start tag, so "offset:text" checks
                // both the position and the content.
                records.add(reader.getCurrentKey().get() + ":" + reader.getCurrentValue());
            }
            reader.close();
        }
        return records;
    }

    @Test
    public void recordsAreReadOnceAcrossSplits() throws Exception {
        String a = "<ToPushAppMsgInfo><openid>a</openid></ToPushAppMsgInfo>";
        String b = "<ToPushAppMsgInfo><openid>bb</openid>\n<x>微信</x></ToPushAppMsgInfo>";
        // "<ToPush" in the noise is a start tag cut short and must not open a record, and the
        // trailing record has no end tag, so it yields nothing.
        File file = write(new File(tmp.getRoot(), "a.xml"), "<?xml?>junk\n" + a + "\nnoise<ToPush\n" + b + "\n<ToPushAppMsgInfo>cut");
        // Everything before b is ASCII, so the char count equals the byte offset: 12 + 55 + 14 =
        // 81.
        int bAt = ("<?xml?>junk\n" + a + "\nnoise<ToPush\n").length();
        List<String> expected = new ArrayList<String>();
        expected.add("12:" + a);
        expected.add(bAt + ":" + b);
        // One split, then splits of 7 and of 40 bytes cutting through tags and records; the last record has no end tag.
        for (long size : new long[] {1 << 20, 7, 40}) {
            assertEquals("split size " + size, expected, read(file, size));
        }
    }
}
