/*
 * Converts a sorted tab-separated text file into a Hadoop MapFile, storing each line's text before
 * the first tab as the key and the remainder, tabs included, as the value.
 */
package com.evrovan.web.selector.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

public class PrefixMapStepTwo {
    public static void main(String[] args) throws IOException {
        // -Dprefix.mapfile=<uri> and -Dprefix.sorted=<uri> point the map file and its sorted input elsewhere
        String uri = System.getProperty("prefix.mapfile", "hdfs://namenode.example:6230/user/jdoe/prefix/prefix_mapfile");
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(URI.create(uri), conf);

        Text key = new Text();
        Text value = new Text();

        MapFile.Writer writer = null;
        InputStream in = null;

        try {
            // The JVM allows this factory to be set only once, and a second call throws an Error;
            // it makes the hdfs URL below readable.
            URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
            in = new URL(System.getProperty("prefix.sorted", "hdfs://namenode.example:6230/user/jdoe/prefix/sorted/part-00000")).openStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);

            writer = new MapFile.Writer(conf, fs, uri, key.getClass(),
                    value.getClass(), SequenceFile.CompressionType.NONE);
            // Every key goes into the index, so a lookup can seek directly to its entry.
            writer.setIndexInterval(1);

            String line = null;
            while ((line = reader.readLine()) != null) {
                int pos_tab = line.indexOf("\t");
                // A line with no tab or an empty key is reported by a marker on standard error and
                // left out.
                if (pos_tab <= 0){
                    System.err.println("xxx");
                    continue;
                }

                key.set(line.substring(0, pos_tab));
                value.set(line.substring(pos_tab + 1));
                // Keys must arrive in non-decreasing order, or MapFile.Writer throws and the run
                // ends.
                writer.append(key, value);
            }

        } finally {
            IOUtils.closeStream(in);
            // Closing the writer flushes the data and index files; a null writer is ignored.
            IOUtils.closeStream(writer);
        }

    }
}
