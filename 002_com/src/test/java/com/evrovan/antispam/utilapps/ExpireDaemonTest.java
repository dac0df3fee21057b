/*
 * Runs ExpireDaemon on a free port against a local qdb server that serves one stored page. It then
 * asks the daemon over a socket about that page and about an unknown one. The stored page should
 * yield a flag plus the matching host line, and the unknown URL should yield "no page".
 */
package com.evrovan.antispam.utilapps;

import static org.junit.Assert.assertEquals;

import com.evrovan.antispam.blacklist.ListDaemonsTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.util.WebUtils;

/** ExpireDaemon against the qdb stand-in on 127.0.0.1:9012 (the port UtilTools.getOffsum uses). */
public class ExpireDaemonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // side files the extractors read from the working folder
    private final File keywords = new File("host.keyword.list");
    private final File hosts = new File("host.dis.list");

    @After
    public void cleanUp() {
        keywords.delete();
        hosts.delete();
    }

    /**
     * Daemon threads do not keep the JVM alive once the test ends.
     */
    private static void start(final Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Sends a request line and the URL, then reads until the daemon closes the connection, so the
     * answer is everything it wrote.
     */
    private static String ask(int port, String url) throws Exception {
        Socket sock = ListDaemonsTest.connect(port);
        OutputStream out = sock.getOutputStream();
        out.write(("request\n" + url + "\n").getBytes());
        out.flush();
        InputStream in = sock.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            answer.write(b);
        }
        sock.close();
        return answer.toString();
    }

    @Test
    public void answersExpiryAndHostRuleForAStoredPage() throws Exception {
        File pages = tmp.newFolder("pages");
        // An HTTP header block and a page whose text holds the phrase listed for the host.
        byte[] snapshot = "HTTP/1.1 200 OK\r\n\r\n<html><body><div>this offer has expired</div></body></html>".getBytes();
        Deflater d = new Deflater();
        d.setInput(snapshot);
        d.finish();
        byte[] buf = new byte[1024];
        // After finish, one deflate into 1024 bytes is enough for this short snapshot; n is the
        // compressed length.
        int n = d.deflate(buf);
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        // The header names the compressed length and the raw length and ends with a blank line;
        // the compressed bytes follow it.
        rec.write(("http://www.a.com/1.htm\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: snapshot, " + n
                + ";\nOriginal-Size: snapshot, " + snapshot.length + ";\n\n").getBytes());
        rec.write(buf, 0, n);
        // Named by the URL's doc id so the page for this URL can be found.
        Files.write(new File(pages, WebUtils.getDocId("http://www.a.com/1.htm")).toPath(), rec.toByteArray());
        // Keyword line: host, rule type, phrase.
        Files.write(keywords.toPath(), "www.a.com\thost\thas expired\n".getBytes());
        Files.write(hosts.toPath(), "www.a.com\thost\n".getBytes());
        System.setProperty("qdb.host", "127.0.0.1");
        qdb.QdbTestServer.serve(pages);
        // Binds port 0 to get a free port, then closes it so the daemon can take it.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        start(new Runnable() {
            public void run() {
                try {
                    ExpireDaemon.main(new String[] { String.valueOf(port) });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // The stored page yields the flag and host line; a URL with no stored page yields "no
        // page".
        assertEquals("truehost regression:\twww.a.com", ask(port, "http://www.a.com/1.htm"));
        assertEquals("no page", ask(port, "http://www.c.com/3.htm"));
    }
}
