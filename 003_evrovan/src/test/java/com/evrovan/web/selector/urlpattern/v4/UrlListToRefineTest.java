/*
 * Runs UrlListToRefine through ToolRunner on one site's URL list and checks its single reduce
 * output. The list has 60 numbered news pages and 5 copies of one about page, compressed with
 * LzopCodec into two .lzo files. The input and output directories are passed only through the
 * standard FileInputFormat and FileOutputFormat configuration keys.
 */
package com.evrovan.web.selector.urlpattern.v4;

import static org.junit.Assert.assertEquals;

import com.hadoop.compression.lzo.LzopCodec;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlListToRefineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refinesOneSiteFromLzoInputWithOriginChecksOn() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Writes ids 0 to 59 for the pages /news/1000.html through /news/1059.html; the about page
        // then takes ids 60 to 64.
        for (int i = 0; i < 60; i++) {
            sb.append(i).append("\thttp://www.foo.com/news/").append(1000 + i).append(".html\n");
        }
        for (int i = 0; i < 5; i++) {
            sb.append(60 + i).append("\thttp://www.foo.com/about.html\n");
        }
        File in = tmp.newFolder("in");
        Configuration conf = new Configuration();
        LzopCodec codec = new LzopCodec();
        codec.setConf(conf);
        // two files: two map tasks in the local runner's one JVM, each setting the URL stream handler factory
        int half = sb.indexOf("\n", sb.length() / 2) + 1;
        for (String[] part : new String[][] { { "part-0.lzo", sb.substring(0, half) }, { "part-1.lzo", sb.substring(half) } }) {
            OutputStream lzo = codec.createOutputStream(Files.newOutputStream(new File(in, part[0]).toPath()));
            lzo.write(part[1].getBytes(StandardCharsets.UTF_8));
            // Closing the codec stream finishes the compressed data; a file left open could not be
            // read back as complete input.
            lzo.close();
        }

        File out = new File(tmp.getRoot(), "out");
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new UrlListToRefine(), new String[0]));

        // about.html (5 of 65) is not significant and folds into the site's own count
        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        // The root count 65 is 60 news pages plus 5 about pages. Both the news directory and the
        // number pattern under it count 60.
        assertEquals("RESULT\t|^||^|65\t65\t1\t65\twww.foo.com\t/|^||^|60\t60\t1\t60\twww.foo.com\t//news|^||^|"
                + "60\t0\t60\t60\twww.foo.com\t//news/[0-9]+\\.html|^||^|\n", result);
    }
}
