/*
 * Starts a qdb.QdbServer on a free local port in a daemon thread, serving two gbk page records
 * stored under their docids. DumpHomePage runs against it through ToolRunner, with host and port
 * set in the Configuration. OffsumSnapshot runs against it through its main method, with its
 * standard output captured. Both tests depend on the server that startStore launched once for the
 * class.
 */
package com.evrovan.antispam.offsum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.util.WebUtils;

/** DumpHomePage and OffsumSnapshot against the qdb stand-in holding parsable page records. */
public class OffsumStorePagesTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set once by startStore and read by both tests.
     */
    static int port;

    /** An offline summary page record whose snapshot is the given HTTP response. */
    static byte[] record(String url, String response) throws Exception {
        // The whole response, headers included, is encoded as gbk and then deflated.
        byte[] snapshot = response.getBytes("gbk");
        Deflater d = new Deflater();
        d.setInput(snapshot);
        d.finish();
        // A single deflate call fills this buffer, so the compressed snapshot must fit in 4096
        // bytes.
        byte[] buf = new byte[4096];
        int n = d.deflate(buf);
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // Header lines: url, fetch time, the stored (compressed) size, the original size, and a
        // blank line. The compressed bytes follow it.
        rec.write((url + "\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: snapshot, " + n + ";\nOriginal-Size: snapshot, "
                + snapshot.length + ";\n\n").getBytes());
        rec.write(buf, 0, n);
        return rec.toByteArray();
    }

    @BeforeClass
    public static void startStore() throws Exception {
        File pages = tmp.newFolder("pages");
        for (String url : new String[] { "http://www.a.com/", "http://www.a.com/in/1.htm" }) {
            // Each record is stored in a file named by its url's docid.
            Files.write(new File(pages, WebUtils.getDocId(url)).toPath(),
                    record(url, "HTTP/1.1 200 OK\r\n\r\n<html><head><title>t</title></head><body><p>page " + url + "</p></body></html>"));
        }
        // Opening port 0 and closing it again picks a port the OS considers free for the server.
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        final String[] args = { String.valueOf(port), pages.getPath() };
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    qdb.QdbServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Daemon, so the server thread does not keep the JVM alive after the tests.
        server.setDaemon(true);
        server.start();
        // Gives the server time to start listening before the first test connects.
        Thread.sleep(500);
    }

    @Test
    public void dumpHomePageDumpsOnlyTopHomePages() throws Exception {
        File urls = tmp.newFile("urls.txt");
        // A home page with an extra tab field, an inner page, and a home page on b.com that the
        // server does not hold.
        Files.write(urls.toPath(), "http://www.a.com/\tx\nhttp://www.a.com/in/1.htm\nhttp://www.b.com/\n".getBytes());
        Configuration conf = new Configuration();
        // The dump tool finds the server through the "host" and "port" settings.
        conf.set("host", "127.0.0.1");
        conf.setInt("port", port);
        File out = new File(tmp.getRoot(), "home");
        assertEquals(0, ToolRunner.run(conf, new DumpHomePage(), new String[] { urls.getPath(), out.getPath(), "1" }));
        // Read as ISO-8859-1 so that every byte maps to one char, whatever the page's encoding.
        String dumped = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), "ISO-8859-1");
        assertTrue(dumped, dumped.startsWith("http://www.a.com/\n"));
        // Only home pages are dumped, so the inner page's url must not appear in the output.
        assertEquals(-1, dumped.indexOf("/in/1.htm"));
    }

    @Test
    public void offsumSnapshotPrintsThePageWithItsBase() throws Exception {
        // Standard output is redirected to a buffer and restored in finally, even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            OffsumSnapshot.main(new String[] { "http://www.a.com/in/1.htm", "127.0.0.1", String.valueOf(port), "77" });
        } finally {
            System.setOut(old);
        }
        String html = buf.toString();
        // The printed page carries a base tag pointing at the site root, so relative links would
        // resolve against it.
        assertTrue(html, html.contains("<base href=\"http://www.a.com/\">"));
        assertTrue(html, html.contains("page http://www.a.com/in/1.htm"));
    }
}
