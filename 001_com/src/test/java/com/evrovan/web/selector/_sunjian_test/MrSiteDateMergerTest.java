/*
 * Runs MrSiteDateMerger in-process through ToolRunner over two input folders and checks the single
 * reducer output file. One folder holds URL-and-count lines; the other holds three-column lines
 * keyed by site.
 */
package com.evrovan.web.selector._sunjian_test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MrSiteDateMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsOnlineAndOfflineCountsPerSite() throws Exception {
        File online = tmp.newFolder("sysop_platform");
        File offline = tmp.newFolder("offline");
        Files.write(new File(online, "part-0").toPath(),
                "http://a.com\t1500\nhttps://b.com\t-1\nc.com\t5\nd.com\t7\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(offline, "part-0").toPath(),
                "x\ta.com\t1200\nx\tb.com\t2000\nx\tc.com\t999\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");

        Configuration conf = new Configuration();
        // Both folders go in as one comma-separated input list, so one job reads them together.
        conf.set("mapreduce.input.fileinputformat.inputdir", online + "," + offline);
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new MrSiteDateMerger(), new String[0]));

        // a.com: online capped at offline; b.com: negative online masked to 32 bits;
        // c.com: offline under 1000 dropped; d.com: online only, dropped.
        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        assertEquals("a.com\t1200\t1200\nb.com\t2000\t4294967295\n", result);
    }
}
