/*
 * Checks that DBWriter.main, given a store address, a cluster id and a folder, applies each data
 * file dropped there to the store as a put or a delete keyed by the URL's id, and then removes
 * both the data file and its ".done" marker. The test seeds two entries, drops three files and
 * runs the writer on its own thread until the folder is empty or 10 s have passed. It then reads
 * the store through its own adapter on the same address and cluster. "bigmap.dir" is pointed at a
 * fresh temporary folder before that adapter is built.
 */
package com.evrovan.web.selector.pushplatform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.evrovan.bigmap.dpserver.exceptions.ClientOpException;
import com.evrovan.bigmap.javaclient.BigMapDbAdapter;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DBWriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Seeding and checking must derive keys the same way as the writer: an MD5-based doc id from
     * url2docId, then getUrlId on it, with a new digest for each call.
     */
    static byte[] urlId(String url) throws Exception {
        return DocId256.getUrlId(DocId256.url2docId(url, MessageDigest.getInstance("md5")));
    }

    /**
     * The data is fully written before its empty marker exists, so the writer never sees a marker
     * for a half-written file.
     */
    static void drop(File dir, String name, String content) throws Exception {
        Files.write(new File(dir, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
        new File(dir, name + ".done").createNewFile();
    }

    @Test
    public void putsAndDeletesWhatTheDoneFilesName() throws Exception {
        System.setProperty("bigmap.dir", tmp.newFolder("store").getPath());
        BigMapDbAdapter store = new BigMapDbAdapter("127.0.0.1:7000", "c1", 5, true);
        store.put(urlId("http://b.com/old.html"), "old".getBytes(StandardCharsets.UTF_8), 1000L);
        store.put(urlId("http://c.com/old.html"), "old".getBytes(StandardCharsets.UTF_8), 1000L);

        File data = tmp.newFolder("data");
        // A data file holds three lines: the URL, the operation ("put" or "delete"), then the
        // value, which is stored as-is for a put.
        drop(data, "f1", "http://a.com/x.html\nput\n<doc>x</doc>");
        drop(data, "f2", "http://b.com/old.html\ndelete\n-");
        drop(data, "f3", "http://c.com/old.html\ndelete\n"); // a delete with no value line
        writeUntilConsumed(data);

        // Each of the three data files and each marker must be gone, so the listing has to be
        // empty.
        assertFalse("the data and done files are consumed", data.list().length > 0);
        assertArrayEquals("<doc>x</doc>".getBytes(StandardCharsets.UTF_8), store.get(urlId("http://a.com/x.html"), 1000L));
        for (String url : new String[] { "http://b.com/old.html", "http://c.com/old.html" }) {
            // A get of a deleted key must throw ClientOpException; a returned value means the
            // delete was not applied.
            try {
                store.get(urlId(url), 1000L);
                fail("deleted: " + url);
            } catch (ClientOpException expected) {
            }
        }
    }

    /** Runs DBWriter on the folder until its files are consumed (at most 10 s), then stops it. */
    private static void writeUntilConsumed(File data) throws InterruptedException {
        // An interrupt ends the writer quietly, because that is how the test stops it; any other
        // exception ends the thread wrapped in a RuntimeException.
        Thread writer = new Thread(() -> {
            try {
                DBWriter.main(new String[] { "127.0.0.1:7000", "c1", data.getPath() });
            } catch (InterruptedException e) {
                // stopped by the test
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // The poll runs at most 100 times 100 ms, so about 10 s, and stops early once the folder
        // is empty.
        for (int i = 0; i < 100 && data.list().length > 0; i++) {
            Thread.sleep(100);
        }
        // Interrupting and then joining means the writer has stopped before the caller checks the
        // store.
        writer.interrupt();
        writer.join();
    }
}
