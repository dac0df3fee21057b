/*
 * Tests the extensive-domain tools: two Hadoop jobs, GetEDomainFeature and GetHostTitle, run
 * through ToolRunner with side files shipped by the generic -files option, and three command-line
 * mains (Test, Test2, TrainningDataPrepare) that use fixed paths under "D:". JobOutput helpers
 * write inputs, optionally in GBK, read part files and capture stdout. The "D:" folder is removed
 * recursively after each test.
 */
package com.evrovan.antispam.extensive.domain;

import static com.evrovan.antispam.JobOutput.stdout;
import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The extensive-domain tools; the command-line ones read and write fixed files under "D:" in the working folder. */
public class ExtensiveDomainToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final File drive = new File("D:");
    static final Charset GBK = Charset.forName("GBK");

    @After
    public void cleanUp() throws Exception {
        FileUtils.deleteDirectory(drive);
    }

    /**
     * Writes side/prefix.txt and side/delimiter, whose delimiters are _, - and |, and returns
     * their comma-joined paths for -files; newFolder("side") can be called only once per test.
     */
    String sideFiles() throws Exception {
        File side = tmp.newFolder("side");
        return write(new File(side, "prefix.txt"), "bad\n") + "," + write(new File(side, "delimiter"), "_\n-\n|\n");
    }

    @Test
    public void homePageTitleFeatures() throws Exception {
        // GBK rows: url, title, segmented title, content title, segmented content title; only home pages count.
        File in = write(new File(tmp.newFolder(), "p"), "http://www.a.com/\t美女_美女_图片-美女\t美女 美女 图片 美女\tx\ty\n"
                + "http://www.a.com/x/1.html\t美女\t美女\tx\ty\nshort\n", GBK);
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new GetEDomainFeature(),
                new String[] {"-files", sideFiles(), in.getPath(), out.getPath(), "0"}));
        // The title is split by three delimiters, giving DelimiterNum:3, and the segmented title
        // has 美女 three times and 图片 once, giving all_terms:2; the inner page and the short row
        // produce no output.
        assertEquals("http://www.a.com/\ttitle:美女_美女_图片-美女\tbj_title:美女_美女_图片-美女\tsegment_title:美女 美女 图片 美女"
                + "\tdouble_length:2\tdouble_terms:1\ttriple_length:2\ttriple_terms:1\tall_terms:2"
                + "\tall_terms_describe:美女:3 图片:1 \thostnum:0\tDelimiterNum:3\n", text(out, "part-"));
    }

    @Test
    public void hostTitlesCountHostNamesPerDomain() throws Exception {
        // Full-width host names count after qj2bj; a title with one host name is left out.
        File in = write(new File(tmp.newFolder(), "p"), "http://www.a.com/1\twww.b.com ｗｗｗ．ｃ．ｃｏｍ\n"
                + "http://x.a.com/2\tabc.com a.cn q.net\nhttp://d.com/\tone.com\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new GetHostTitle(),
                new String[] {"-files", sideFiles(), in.getPath(), out.getPath(), "1"}));
        String result = text(out, "part-");
        // Only the prefix is checked, because the sample url text is not fixed.
        assertTrue(result, result.startsWith("a.com\thost_url_count:2\thost_num_count:5\tratio:2.5\tsample url:"));
        assertEquals(1, result.split("\n").length);
    }

    @Test
    public void testWritesTheDomainsOfHttpUrls() throws Exception {
        write(new File(drive, "workdir/url2domain.txt"), "http://www.a.com/1\tx\nftp://b.com/\nhttps://c.b.org/2\n", GBK);
        assertEquals("a.com\nb.org\n", stdout(() -> com.evrovan.antispam.extensive.domain.Test.main(new String[0])));
        assertEquals("a.com\nb.org\n", new String(Files.readAllBytes(new File(drive, "workdir/bad.domain").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void test2CountsHalfWidthDelimiters() throws Exception {
        // Test2 reads no files, and this text and the 0 are all it prints.
        assertEquals("人妻斩1930n》人妻斩1930n最新发布》人妻斩1930n在线影院\n0\n", stdout(() -> Test2.main(new String[0])));
    }

    @Test
    public void trainingDataWeightsTopicsPerLabelledDomain() throws Exception {
        // Topic rows hold an id and a name; the short row is skipped.
        write(new File(drive, "edomain/topic.lst"), "0\tsex\tx\n1\tbet\tx\nshort\n", GBK);
        // Each feature row is a domain and two columns followed by topic:...:count entries.
        write(new File(drive, "edomain/feature.lst"), "a.com\t1\t2\tsex:0:0:3\tbet:0:0:1\nb.com\t1\t2\tbet:0:0:2\n"
                + "c.com\t1\t2\tsex:0:0:1\n");
        // Type 1 marks a bad domain (Y), a higher type a good one (N); c.com is not labelled.
        write(new File(drive, "edomain/labeled2.txt"), "1\t2\thttp://www.a.com/\t4\t5\t6\t1\n1\t2\thttp://b.com/x\t4\t5\t6\t2\nbad\n");
        TrainningDataPrepare.main(new String[0]);
        String[] out = new String(Files.readAllBytes(new File(drive, "edomain/output.txt").toPath()),
                StandardCharsets.UTF_8).split("\n");
        assertEquals(4, out.length);
        assertEquals("a.com", out[0]);
        // Trace for a.com: sex 3 and bet 1 give 3/4=0.75 and 1/4=0.25, with 0.0 for the topics it
        // lacks, and label Y.
        assertTrue(out[1], out[1].startsWith("0.75,0.25,0.0,") && out[1].endsWith(",Y"));
        assertEquals("b.com", out[2]);
        assertTrue(out[3], out[3].startsWith("0.0,1.0,0.0,") && out[3].endsWith(",N"));
        String arff = new String(Files.readAllBytes(new File(drive, "edomain/trainset.arff").toPath()), StandardCharsets.UTF_8);
        String[] data = arff.substring(arff.indexOf("@data")).trim().split("\n");
        // The section holds the "@data" line and one row for each labelled domain, with whole
        // numbers written without .0 and the label as 1 or 0.
        assertEquals(3, data.length);
        assertTrue(data[1], data[1].startsWith("0.75,0.25,0,") && data[1].endsWith(",1"));
        assertTrue(data[2], data[2].startsWith("0,1,0,") && data[2].endsWith(",0"));
    }
}
