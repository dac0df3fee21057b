/*
 * Checks three command-line tools by what they print. Tester prints the stored value for a URL, or
 * a usage line when it gets no arguments. Test2 runs in a child JVM, because it reads t.txt from
 * its working folder, and prints each line followed by its bytes. LogTester writes plain lines to
 * stdout and timestamped ones to stderr. outAndErr swaps both System.out and System.err for UTF-8
 * buffers around one run and returns the pair {stdout, stderr}.
 */
package com.evrovan.web.selector.pushplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.bigmap.javaclient.BigMapDbAdapter;
import com.evrovan.web.selector.urllib.DocId256;

public class PushPlatformToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This interface exists so that lambdas calling a main method can throw checked exceptions.
     */
    interface Main {
        void run() throws Exception;
    }

    static String[] outAndErr(Main main) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        PrintStream stdout = System.out, stderr = System.err;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return new String[] {out.toString("UTF-8"), err.toString("UTF-8")};
    }

    @Test
    public void testerPrintsWhatTheStoreHoldsForAUrl() throws Exception {
        System.setProperty("bigmap.dir", tmp.newFolder("store").getPath());
        new BigMapDbAdapter("127.0.0.1:7000", "c1", 5, true).put(
                DocId256.getUrlId(DocId256.url2docId("http://a.com/x.html", MessageDigest.getInstance("md5"))),
                "<doc>x</doc>".getBytes(StandardCharsets.UTF_8), 1000L);
        // With no arguments Tester prints its usage text, spelling included, to stdout and not to
        // stderr.
        assertEquals("<doc>x</doc>\n", outAndErr(() -> Tester.main(new String[] {"127.0.0.1:7000", "c1", "http://a.com/x.html"}))[0]);
        assertEquals("useage ip:port clusterid url\n", outAndErr(() -> Tester.main(new String[0]))[0]);
    }

    @Test
    public void test2PrintsEachLineOfTxtWithItsBytes() throws Exception {
        Files.write(new File(tmp.getRoot(), "t.txt").toPath(), "中文\nab\n".getBytes(StandardCharsets.UTF_8));
        // it reads t.txt from its working folder
        File out = new File(tmp.getRoot(), "stdout");
        // The child uses the same java binary and classpath, runs in the temporary folder so the
        // relative t.txt resolves, and forces UTF-8 so the Chinese line prints as UTF-8.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), Test2.class.getName()).directory(tmp.getRoot())
                .redirectOutput(out).start();
        assertEquals(0, p.waitFor());
        // Each line is printed with a newline and its bytes follow as signed decimals, each
        // trailed by a space and with no newline after them. For example "ab" gives "97 98 ", and
        // the next line starts right after the previous byte list.
        assertEquals("中文\n-28 -72 -83 -26 -106 -121 ab\n97 98 ",
                new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void logTesterWritesItsMessagesWithATimeStamp() throws Exception {
        String[] printed = outAndErr(() -> LogTester.main(new String[0]));
        // "out2" is resolved against this JVM's working folder and printed twice. On stderr only
        // the first message must match a strict yyyy-MM-dd HH:mm:ss stamp; the second matches any
        // digits, dashes, spaces and colons; the last two lines carry no stamp.
        assertEquals("sadfddd\n" + new File("out2").getAbsolutePath() + "\n" + new File("out2").getAbsolutePath() + "\n", printed[0]);
        assertTrue(printed[1], printed[1].matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] test whdd\n"
                + "\\[[-0-9 :]+\\] test sdfasd\nsadf\nsadfdd\n"));
    }
}
