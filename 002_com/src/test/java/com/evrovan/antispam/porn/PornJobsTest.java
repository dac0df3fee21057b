/*
 * Runs the porn word jobs through ToolRunner on small UTF-8 files in a per-test temporary folder,
 * and runs PreTireTest's main with standard output captured. The page input comes from
 * OffsumPages: three site home pages and one inner page of pa.com, all with Chinese titles. Every
 * job writes to tmp/out, and run joins that folder's part files in name order into one string for
 * an exact comparison.
 */
package com.evrovan.antispam.porn;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.testutil.OffsumPages;

public class PornJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File in(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        // UTF-8 is explicit because the word lists and titles are Chinese.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Asserts exit status 0, then reads tmp/out. Each caller passes out() as the output argument,
     * so the folder read here is the one the tool wrote.
     */
    String run(Tool tool, String... args) throws Exception {
        assertEquals(0, ToolRunner.run(new Configuration(), tool, args));
        File out = new File(tmp.getRoot(), "out");
        StringBuilder sb = new StringBuilder();
        // Only part- files are read, and other files in the folder are skipped. Sorting the names
        // keeps part-00000 before part-00001.
        File[] parts = out.listFiles((d, n) -> n.startsWith("part-"));
        Arrays.sort(parts);
        for (File p : parts)
            sb.append(new String(Files.readAllBytes(p.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }

    String out() {
        return new File(tmp.getRoot(), "out").getPath();
    }

    File pages() throws Exception {
        // The pa.com home page also has a keywords meta tag with 美女, and the job output shows it
        // appended to that page's title.
        return OffsumPages.write(new File(tmp.getRoot(), "pages/p"),
                "http://www.pa.com/", "<html><head><title>美女图片 视频</title><meta name=\"keywords\" content=\"美女\"></head><body>x</body></html>",
                "http://www.pb.com/", "<html><head><title>淫秽</title></head><body>x</body></html>",
                "http://www.pc.com/", "<html><head><title>美女</title></head><body>x</body></html>",
                "http://www.pa.com/x.html", "<html><head><title>美女图片 视频</title></head><body>x</body></html>");
    }

    @Test
    public void pornWordJudgeCountsTitleWordsOfHomePagesAndTheirVisits() throws Exception {
        // The single list holds one word, 淫. The double list holds 美女, 美女图片, 图片 and 视频.
        File single = in("single.txt", "淫\n"), dbl = in("double.txt", "美女\n美女图片\n图片\n视频\n");
        File log = in("log/base.txt", "tp=base\tyyid=1\turl=http%3A%2F%2Fwww.pa.com%2Fa.html\nother\n"
                + "tp=base\tyyid=2\turl=http%3A%2F%2Fwww.pa.com%2F\n");
        // pa.com: 3 distinct double words (4 hits; 美女图片 starts with 美女 and is not kept), visited twice;
        // pb.com: a single word; pc.com: one double word only; pa.com/x.html is no home page
        assertEquals("pa.com\t2\tD:\t4\t美女|图片|视频|美女|\npb.com\t0\tS:\t1\t淫|\n", run(new PornWordJudge(), single.getPath(),
                dbl.getPath(), pages().getPath(), log.getPath(), new File(tmp.getRoot(), "missing").getPath(), out(), "1"));
    }

    @Test
    public void pornWordJudgeTestListsTitlesOfOneDomain() throws Exception {
        // Only pa.com pages are listed, each url followed by its title. The home page's title has
        // its keyword 美女 added.
        assertEquals("http://www.pa.com/\t美女图片 视频 美女\nhttp://www.pa.com/x.html\t美女图片 视频\n",
                run(new PornWordJudgeTest(), pages().getPath(), "pa.com", out(), "1"));
    }

    @Test
    public void pornWordLcsWritesLongCommonSubstringsOfWordsSharingAWindow() throws Exception {
        File words = in("words.txt", "www.sexabc1.com\t5\nwww.sexabc2.net\t3\nabcdefgh\nxxefgh\n");
        // The third argument, 4, is the length a shared substring is compared against; the comment
        // below compares the shared 10 with 4.
        String out = run(new PornWordLCS(), words.getPath(), out(), "4", "1");
        // The set keeps each text before the first tab once and in order. Counting the lines
        // separately proves that no substring was written twice.
        TreeSet<String> prefixes = new TreeSet<String>();
        for (String line : out.split("\n"))
            prefixes.add(line.substring(0, line.indexOf('\t')));
        // the two hosts share "www.sexabc" (10 > 4), written once (from its first window); abcdefgh
        // and xxefgh share only their last window, written with no longer substring
        assertEquals("[efgh, www.sexabc]", prefixes.toString());
        assertEquals(2, out.split("\n").length);
    }

    @Test
    public void preTireTestFindsAListedWord() throws Exception {
        // The word list is a line of two U+FFFD characters followed by "ab". The tool must report
        // a match for it.
        File words = in("words.txt", "\ufffd\ufffd\nab\n");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream flushes on each write. The original System.out is restored in finally even if
        // main throws.
        System.setOut(new PrintStream(buf, true));
        try {
            PreTireTest.main(new String[] {words.getPath()});
        } finally {
            System.setOut(old);
        }
        // An exact match, so the tool must print "Right!" and nothing else.
        assertEquals("Right!\n", buf.toString());
    }
}
