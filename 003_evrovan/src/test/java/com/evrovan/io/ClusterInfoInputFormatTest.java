/*
 * Writes a file of length-prefixed records to a temporary input folder, runs a map-only local job
 * over it with ClusterInfoInputFormat and the identity mapper, and compares the text output. A
 * 16-byte read buffer makes records and length prefixes cross refills. A zero length ends reading,
 * so the record after it never appears.
 */
package com.evrovan.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClusterInfoInputFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a four-byte little-endian length, then the UTF-8 bytes; the length is taken as given,
     * so an invalid one can be written.
     */
    private static void record(ByteArrayOutputStream out, int length, String data) {
        out.write(length);
        out.write(length >> 8);
        out.write(length >> 16);
        out.write(length >> 24);
        byte[] b = data.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }

    @Test
    public void readsLengthPrefixedRecordsAcrossBufferRefills() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        record(data, 5, "alpha");                          // offset 0
        record(data, 33, "a record longer than the buffer..");  // offset 9, spans three buffers
        record(data, 3, "xyz");                            // offset 46, its prefix split over a refill
        record(data, 0, "");                               // an invalid length ends the file
        record(data, 4, "lost");
        File in = tmp.newFolder("in");
        Files.write(new File(in, "clusters").toPath(), data.toByteArray());
        File out = new File(tmp.getRoot(), "out");

        Configuration conf = new Configuration();
        // Records start at 0, 9 (0 + 4 + 5) and 46 (9 + 4 + 33), so with 16-byte refills the third
        // prefix, bytes 46 to 49, crosses the 48-byte boundary.
        conf.setInt("io.file.buffer.size", 16);
        // The client polls for job completion every 100 ms.
        conf.setInt("mapreduce.client.completion.pollinterval", 100);
        Job job = Job.getInstance(conf, "clusterinfo");
        job.setInputFormatClass(ClusterInfoInputFormat.class);
        // The base Mapper passes the offset and the data through unchanged.
        job.setMapperClass(Mapper.class);
        // With no reduce step, the map output goes straight to part-m-00000.
        job.setNumReduceTasks(0);
        job.setOutputKeyClass(LongWritable.class);
        job.setOutputValueClass(Text.class);
        FileInputFormat.addInputPath(job, new Path(in.getPath()));
        FileOutputFormat.setOutputPath(job, new Path(out.getPath()));
        assertTrue(job.waitForCompletion(false));

        String result = new String(Files.readAllBytes(new File(out, "part-m-00000").toPath()), StandardCharsets.UTF_8);
        // Text output writes the key, a tab and the value; "lost" is absent because reading
        // stopped at the zero length.
        assertEquals("0\talpha\n9\ta record longer than the buffer..\n46\txyz\n", result);
    }
}
