/*
 * Builds a Hadoop MapFile from an already sorted tab-separated text file, one entry per line, with
 * the text before the first tab as the key and the rest as the value.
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

public class DomainMapStepTwo {

    public static void main(String[] args) throws IOException {
        // -Ddomain.mapfile=<uri> and -Ddomain.sorted=<uri> point the map file and its sorted input elsewhere
        String uri = System.getProperty("domain.mapfile", "hdfs://namenode.example:6230/user/jdoe/domain/domain_mapfile");
        Configuration conf = new Configuration();
        FileSystem fs = FileSystem.get(URI.create(uri), conf);

        Text key = new Text();
        Text value = new Text();

        MapFile.Writer writer = null;
        InputStream in = null;

        try {
            // setURLStreamHandlerFactory throws an Error if a factory is already set in this JVM;
            // it is what lets the hdfs URL below open through Hadoop.
            URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
            in = new URL(System.getProperty("domain.sorted", "hdfs://namenode.example:6230/user/jdoe/domain/sorted/part-00000")).openStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);

            writer = new MapFile.Writer(conf, fs, uri, key.getClass(),
                    value.getClass(), SequenceFile.CompressionType.NONE);
            // Indexes every key, so lookups seek straight to an entry instead of scanning forward
            // from an earlier index point.
            writer.setIndexInterval(1);

            String line = null;
            while ((line = reader.readLine()) != null) {
                int pos_tab = line.indexOf("\t");
                // Lines without a tab or with an empty key are skipped; MapFile.Writer rejects
                // out-of-order keys, which is why the input must be sorted.
                if (pos_tab <= 0)
                    continue;
                key.set(line.substring(0, pos_tab));
                value.set(line.substring(pos_tab + 1));
                writer.append(key, value);
            }

        } finally {
            IOUtils.closeStream(in);
            // Closing the writer completes the data and index files; closeStream tolerates a null
            // left by an earlier failure.
            IOUtils.closeStream(writer);
        }
    }
}
