/*
 * Runs WeixinArticalXmlParser through ToolRunner with its inputs and output folder set in the
 * Configuration, then reads the Total-r-00000 file it writes. Each line pairs an article URL from
 * the XML records with a count URL built from its openid and message ids. The openid and title
 * follow, then the read count from the read-number files, which stays empty when none matches.
 */
package com.evrovan.antispam.weixin.hourly;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WeixinArticalXmlParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes URL/title pairs in turn, so the array must hold an even count; "&" in URLs is written
     * as &amp; so the XML parses, while titles go in as given.
     */
    static String record(String openid, String... urlsAndTitles) {
        StringBuilder sb = new StringBuilder("<ToPushAppMsgInfo>\n<openid>" + openid + "</openid>\n<baseAppMsgInfo>\n");
        for (int i = 0; i < urlsAndTitles.length; i += 2) {
            sb.append("<list><content_url>").append(urlsAndTitles[i].replace("&", "&amp;"))
              .append("</content_url><title>").append(urlsAndTitles[i + 1]).append("</title></list>\n");
        }
        // Closes the message list and the record.
        return sb.append("</baseAppMsgInfo>\n</ToPushAppMsgInfo>\n").toString();
    }

    @Test
    public void joinsArticlesFromXmlRecordsWithReadCounts() throws Exception {
        File xml = tmp.newFolder("xml");
        File read = tmp.newFolder("read");
        // Junk between records is skipped; the second record uses the appmsgid/itemidx spelling;
        // the third has a non-weixin link and yields nothing.
        Files.write(new File(xml, "a.xml").toPath(), ("<?xml version=\"1.0\"?>junk\n"
                + record("oid1", "http://mp.weixin.qq.com/s?mid=100&idx=1", "时时彩", "http://mp.weixin.qq.com/s?mid=100&idx=2", "天气")
                + "noise\n" + record("oid2", "http://mp.weixin.qq.com/s?appmsgid=7&itemidx=3", "红烧肉")
                + record("oid3", "http://other.com/s?mid=1&idx=1", "x")).getBytes(StandardCharsets.UTF_8));
        // Read lines are URL, count and another field; the nowhere URL has no article, and the
        // last line has no tabs.
        Files.write(new File(read, "r").toPath(),
                "http://mp.weixin.qq.com/s?mid=100&idx=1\t523\tx\nhttp://nowhere/a\t5\tx\nbad line\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");

        Configuration conf = new Configuration();
        // The keys the tool reads for the job name, both inputs and the output folder.
        conf.set("mapred.job.name", "weixin");
        conf.set("weixin.artical.input", xml.getPath());
        conf.set("weixin.artical_read_num.input", read.getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new WeixinArticalXmlParser(), new String[0]));

        // The read-count URL with no article still appears, with an empty count-URL field and its
        // count of 5.
        String total = new String(Files.readAllBytes(new File(out, "Total-r-00000").toPath()), StandardCharsets.UTF_8);
        // mid=100&idx=1 of oid1 becomes count/oid1/100/1 with 523 from the read file;
        // appmsgid=7&itemidx=3 of oid2 maps the same way to count/oid2/7/3.
        assertEquals("http://mp.weixin.qq.com/s?appmsgid=7&itemidx=3\thttp://mp.weixin.qq.com/count/oid2/7/3\toid2\t红烧肉\t\n"
                + "http://mp.weixin.qq.com/s?mid=100&idx=1\thttp://mp.weixin.qq.com/count/oid1/100/1\toid1\t时时彩\t523\n"
                + "http://mp.weixin.qq.com/s?mid=100&idx=2\thttp://mp.weixin.qq.com/count/oid1/100/2\toid1\t天气\t\n"
                + "http://nowhere/a\t\t5\n", total);
    }

    @Test
    public void anArticleWithoutAnInnerUrlSkipsOnlyItself() throws Exception {
        // The first pair's non-weixin link is dropped, yet the second pair of the same record is
        // still written; the read folder is empty, so its count field is blank.
        File xml = tmp.newFolder("xml");
        Files.write(new File(xml, "a.xml").toPath(), record("oid3", "http://other.com/s?mid=1&idx=1", "x",
                "http://mp.weixin.qq.com/s?mid=5&idx=1", "天气").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = new Configuration();
        conf.set("mapred.job.name", "weixin");
        conf.set("weixin.artical.input", xml.getPath());
        conf.set("weixin.artical_read_num.input", tmp.newFolder("read").getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        assertEquals(0, ToolRunner.run(conf, new WeixinArticalXmlParser(), new String[0]));
        assertEquals("http://mp.weixin.qq.com/s?mid=5&idx=1\thttp://mp.weixin.qq.com/count/oid3/5/1\toid3\t天气\t\n",
                new String(Files.readAllBytes(new File(out, "Total-r-00000").toPath()), StandardCharsets.UTF_8));
    }
}
