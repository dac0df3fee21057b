/*
 * Runs the sample package's Hadoop tools through ToolRunner on page files from OffsumPages or
 * plain text, and calls two mains whose console output is captured. run adds the output folder to
 * the arguments, reads the part- files in name order with the charset the tool writes, and joins
 * them. SampleUrl_WithNode gets its own argument list. stdout swaps System.out for a buffer around
 * a call and restores it even on failure. HtmlParser is also called directly to list a page's
 * resources.
 */
package com.evrovan.antispam.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.testutil.OffsumPages;

public class SampleJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A page with one classed div that holds a three-item list. Pages2Template turns it into the
     * template DIV(a), and HtmlParser's main prints the same.
     */
    static final String LIST_PAGE = "<html><head><title>新闻</title></head><body><div class=\"a\"><ul><li><a href=\"/1\">一</a></li>"
            + "<li><a href=\"/2\">二</a></li><li><a href=\"/3\">三</a></li></ul></div><p>正文内容</p></body></html>";

    String run(Tool tool, String charset, String... args) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // Copies args into an array one slot longer and puts the output path last.
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = out.getPath();
        // SampleUrl_WithNode takes input, output and "1", so only the first given argument is
        // kept.
        if (tool instanceof SampleUrl_WithNode)
            all = new String[] {args[0], out.getPath(), "1"};
        assertEquals(0, ToolRunner.run(new Configuration(), tool, all));
        StringBuilder sb = new StringBuilder();
        File[] parts = out.listFiles((d, n) -> n.startsWith("part-"));
        // listFiles returns files in no set order. Sorting by path puts part-r-00000 before
        // part-r-00001, so the joined text is stable.
        Arrays.sort(parts);
        for (File p : parts)
            sb.append(new String(Files.readAllBytes(p.toPath()), charset));
        return sb.toString();
    }

    static String stdout(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure printed text reaches buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            // Restored in finally, so a failing call does not leave later tests printing into the
            // buffer.
            System.setOut(old);
        }
        // Decoded with the platform default charset; the expected output is ASCII.
        return buf.toString();
    }

    @Test
    public void pages2TemplateWritesEachPagesTemplate() throws Exception {
        String items = "<div class=\"item\">一</div><div class=\"item\">二</div><div class=\"item\">三</div>";
        // new String(new char[1995]) is 1995 NUL characters turned into x. The template DIV( +
        // 1995 + ) is then 4 + 1995 + 1 = 2000 characters, and no line for 4.html is expected.
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.t.com/1.html", LIST_PAGE,
                "http://www.t.com/2.html", "<html><body><div class=\"top\"></div><div class=\"list\">" + items + "</div><p>x</p></body></html>",
                "http://www.t.com/3.html", "<!DOCTYPE html><html><head><title>t</title></head><body><p>x</p></body></html>",
                "http://www.t.com/4.html", "<html><body><div class=\"" + new String(new char[1995]).replace('\0', 'x') + "\"></div></body></html>");
        // repeated item divs are generalized to one repeated unit; a page without div or table
        // (here with a doctype, which has no child) gets an empty template; a template of 2000
        // characters is rejected
        assertEquals("http://www.t.com/1.html\tDIV(a)\nhttp://www.t.com/2.html\tDIV(top)DIV(list|[DIV(item)]*)\n"
                + "http://www.t.com/3.html\t\n",
                run(new Pages2Template(Pages2Template.p2tReducer.class), "GBK", pages.getPath()));
    }

    @Test
    public void misfitOfArticleAndTitleListsPagesWithThreeMarksInTheTitle() throws Exception {
        // The titles hold runs of U+FFFD: three in /3, four in /4 and none in /0. Only the page
        // with exactly three is listed.
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"),
                "http://www.m.com/3", "<html><head><title>x\ufffd\ufffd\ufffdy</title></head><body>b</body></html>",
                "http://www.m.com/4", "<html><head><title>x\ufffd\ufffd\ufffd\ufffdy</title></head><body>b</body></html>",
                "http://www.m.com/0", "<html><head><title>xy</title></head><body>b</body></html>");
        assertEquals("http://www.m.com/3\t\n", run(new MisfitOfArticleAndTitle(MisfitOfArticleAndTitle.p2tReducer.class), "UTF-8",
                pages.getPath()));
    }

    @Test
    public void sampleUrlWithNodeTakesOnePageOfEachTemplateUnderADirectory() throws Exception {
        File in = tmp.newFile("urls.txt");
        // The b page's template field is one space. The no-tab line has no template field at all
        // and produces no output line.
        Files.write(in.toPath(), ("http://www.s.com/a/1.html\tT1\nhttp://www.s.com/a/2.html\tT1\nhttp://www.s.com/a/3.html\tT2\n"
                + "http://www.s.com/b/1.html\t \nno-tab\n").getBytes());
        String out = run(new SampleUrl_WithNode(), "GBK", in.getPath());
        String[] lines = out.split("\n");
        Arrays.sort(lines);
        // one of the two T1 pages (at random), the T2 page, and the blank template as Unknown
        assertTrue(out, lines.length == 3 && lines[0].matches("http://www\\.s\\.com/a/[12]\\.html\tT1"));
        assertEquals("http://www.s.com/a/3.html\tT2", lines[1]);
        assertEquals("http://www.s.com/b/1.html\tUnknown", lines[2]);
    }

    @Test
    public void templateGeneralizesARepeatedRun() {
        // Template.main prints its input sequence, then the generalized form, in which the
        // repeated a,b run in the middle becomes [ab]*.
        assertEquals("[a, b, c, a, b, a, b, c, a]\nabc[ab]*ca\n", stdout(() -> {
            try {
                Template.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    @Test
    public void htmlParserResourcesLeaveOutTheSitesDomainUnderASecondLevelSuffix() {
        // The first image is on abc.net.cn itself, the page's own domain.
        HtmlParser hp = new HtmlParser("<html><body><img src=\"http://abc.net.cn/logo.jpg\"><img src=\"http://img.other.net.cn/ad.jpg\"></body></html>");
        // the domain of news.abc.net.cn is abc.net.cn, so only the other site's image is listed
        assertEquals("http://news.abc.net.cn/1.html\thttp://img.other.net.cn/ad.jpg\tIMG\n", hp.GetResource("http://news.abc.net.cn/1.html"));
    }

    @Test
    public void htmlParserPrintsTheTemplateOfItsSampleFile() throws Exception {
        File sample = new File("D:\\temp\\temp.html");   // the name it opens, in the working folder
        Files.write(sample.toPath(), LIST_PAGE.getBytes(StandardCharsets.UTF_8));
        try {
            String out = stdout(() -> {
                try {
                    HtmlParser.main(new String[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            String[] lines = out.split("\n");
            // The first printed line is start, and the page's template is the fifth line.
            assertEquals("start", lines[0]);
            assertEquals("DIV(a)", lines[4]);
        } finally {
            // The sample file sits in the working folder, so it is removed even when an assertion
            // fails.
            sample.delete();
        }
    }
}
