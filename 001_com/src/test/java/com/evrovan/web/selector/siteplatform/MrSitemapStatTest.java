package com.evrovan.web.selector.siteplatform;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MrSitemapStatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the reducer reads its prefix lists from the working folder
    final File prefix1 = new File("prefix1.txt");
    final File prefix2 = new File("prefix2.txt");

    @After
    public void removeSideFiles() {
        prefix1.delete();
        prefix2.delete();
    }

    @Test
    public void countsEachSitemapsUrlsAndTheirKnownPrefixes() throws Exception {
        Files.write(prefix1.toPath(), "http://a.com/news\n".getBytes(StandardCharsets.UTF_8));
        Files.write(prefix2.toPath(), "http://a.com/blog\nhttp://a.com/news\n".getBytes(StandardCharsets.UTF_8));
        File in = tmp.newFolder("in");
        Files.write(new File(in, "part-0").toPath(), ("http://a.com/news/1.html\tx\tx\tsm1\n"
                + "http://a.com/blog-2\tx\tx\tsm1\nhttp://b.com/video/9\tx\tx\tsm2\nshort\tline\n")
                .getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapreduce.input.fileinputformat.inputdir", in.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new MrSitemapStat(), new String[0]));
        assertEquals("sm1\t2\t1\t2\nsm2\t1\t0\t0\n",
                new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8));
    }
}
