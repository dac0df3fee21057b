/*
 * Runs the selector's command-line test mains and checks what they print. Each test passes small
 * Hadoop MapFiles, built in the temporary folder, to a main through system properties as file
 * URIs. It captures the main's output with out and clears the properties in a finally block, so a
 * failing test leaves nothing set for the next one. mapFile writes its arguments as alternating
 * Text keys and values. Keys must come in ascending order, because MapFile.Writer throws on a key
 * that is out of order.
 */
package com.evrovan.web.selector.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectorTestMainsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A main wrapped as a lambda, so out can run it while the streams are redirected; it may throw
     * any checked exception.
     */
    interface Main {
        void run() throws Exception;
    }

    /**
     * Sends System.out and System.err to one UTF-8 buffer, so the returned text interleaves both
     * streams in write order. Restoring them in finally keeps a failing main from leaving the
     * JVM's streams captured for later tests.
     */
    static String out(Main main) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out, stderr = System.err;
        PrintStream capture = new PrintStream(bytes, true, "UTF-8");
        System.setOut(capture);
        System.setErr(capture);
        try {
            main.run();
        } finally {
            System.setOut(stdout);
            System.setErr(stderr);
        }
        return bytes.toString("UTF-8");
    }

    /**
     * keyValues is read as key, value, key, value; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. The directory lies under the rule's root,
     * which JUnit deletes after each test.
     */
    File mapFile(String name, String... keyValues) throws Exception {
        File dir = new File(tmp.getRoot(), name);
        Configuration conf = new Configuration();
        MapFile.Writer writer = new MapFile.Writer(conf, FileSystem.getLocal(conf), dir.getPath(), Text.class, Text.class);
        for (int i = 0; i < keyValues.length; i += 2) {
            writer.append(new Text(keyValues[i]), new Text(keyValues[i + 1]));
        }
        writer.close();
        return dir;
    }

    @Test
    public void urlProcessorTesterChecksItsUrlsAgainstDomainAndPrefixRules() throws Exception {
        System.setProperty("domain.mapfile", mapFile("domain", "cartoon88.cn", "1", "x.cartoon88.cn", "2").toURI().toString());
        // the only (so the first) host of the prefix rules
        System.setProperty("prefix.mapfile", mapFile("prefix", "www.yqxs.com",
                "http://www.yqxs.com/data/\t2|^||^|http://www.yqxs.com/data/book/\t3|^||^|").toURI().toString());
        try {
            // Four URLs each print an ndup and an npup line, and -1 means no match. The first
            // three match domain rules and no prefix. The fourth matches no domain and gets 3 from
            // the longer of the two prefixes.
            assertEquals("ndup 1\nnpup -1\nndup 1\nnpup -1\nndup 1\nnpup -1\nndup -1\nnpup 3\n",
                    out(() -> UrlProcessorTester.main(new String[0])));
        } finally {
            System.clearProperty("domain.mapfile");
            System.clearProperty("prefix.mapfile");
        }
    }

    @Test
    public void infoLibTesterListsTheEntriesOfItsDomainByPattern() throws Exception {
        // The value holds tab-separated entries (id, host, path) joined by the "|^||^|" separator.
        System.setProperty("infolib.mapfile", mapFile("infolib", "hi.baidu.com",
                "2\thi.baidu.com\t/news|^||^|1\thi.baidu.com\t/|^||^|").toURI().toString());
        try {
            // The count line comes first, then each entry as stored, then the paths on their own
            // lines.
            assertEquals("hi.baidu.com entry count: 2\n2\thi.baidu.com\t/news\n1\thi.baidu.com\t/\n/\n/news\n",
                    out(() -> InfoLibTester.main(new String[0])));
        } finally {
            System.clearProperty("infolib.mapfile");
        }
    }

    @Test
    public void docIdTestPrintsTheDocidsAndDomainOfItsUrl() throws Exception {
        // The same short docid twice, then the long form, then the domain.
        assertEquals("d66395f8af781ed7-ed01a8f0991ae701\nd66395f8af781ed7-ed01a8f0991ae701\n"
                + "d66395f8af7865841ed7ed01a818a9fe-f0991ae701f5159c2396675f5e421889\nblog.example\n",
                out(() -> DocIdTest.main(new String[0])));
    }

    @Test
    public void byteTestPrintsEveryByteWithItsRemainderByEight() throws Exception {
        String[] lines = out(() -> ByteTest.main(new String[0])).split("\n");
        assertEquals(256, lines.length);
        assertEquals("0 0", lines[0]);
        assertEquals("127 7", lines[127]);
        assertEquals("-127 -7", lines[129]);
        assertEquals("-1 -1", lines[255]);
    }
}
