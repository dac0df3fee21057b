/*
 * Starts the page-filtering servers of the pfe package on background threads and sends them pages
 * framed the way the fetcher sends them. The tests check the fixed-size answer to each page and
 * the log lines the daemon writes, which are its only report of what it decided. Each frame
 * carries a DER-encoded record holding the deflated HTML. The log is caught by an appender on
 * LogPrint.logger and polled, since the daemon logs from its own threads after answering. The
 * second test copies the daemon's config and data from dist, pointing them at a free port and at
 * the copied data file.
 */
package com.evrovan.web.selector.pfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.galvivik.DerEncoder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UrlSelectionDaemonTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The log lines of the daemon, which are its output. */
    static class Lines extends AppenderSkeleton {
        /**
         * Filled by the daemon's threads and read by the test thread, hence the synchronized
         * methods.
         */
        final List<String> lines = new ArrayList<String>();

        @Override
        protected synchronized void append(LoggingEvent event) {
            lines.add(event.getRenderedMessage());
        }

        /**
         * Prefix match, so a test names only the start of a line and any trailing fields are
         * ignored.
         */
        synchronized boolean has(String line) {
            for (String l : lines) {
                if (l.startsWith(line)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void close() {
        }

        /**
         * No layout is needed, since only the rendered message is kept.
         */
        @Override
        public boolean requiresLayout() {
            return false;
        }
    }

    /** A page as the fetcher sends it: an 8-byte header with the length (little-endian), then the BER record. */
    static byte[] frame(String url, String httpHeader, byte[] html) throws IOException {
        // The HTML is deflated in one call into a buffer 64 bytes longer than itself; zlen is the
        // compressed length.
        Deflater deflater = new Deflater();
        deflater.setInput(html);
        deflater.finish();
        byte[] zipped = new byte[html.length + 64];
        int zlen = deflater.deflate(zipped);
        // Ten fields inside one sequence, each preceded by encodeImplicit with the next value
        // counting up from Integer.MIN_VALUE: four integers, five byte strings, then the
        // compressed HTML.
        DerEncoder enc = new DerEncoder();
        int seq = enc.encodeSequence();
        enc.encodeImplicit(Integer.MIN_VALUE);
        enc.encodeInteger(200);
        enc.encodeImplicit(Integer.MIN_VALUE + 1);
        enc.encodeInteger(1700000000L);
        enc.encodeImplicit(Integer.MIN_VALUE + 2);
        enc.encodeInteger(0L);
        enc.encodeImplicit(Integer.MIN_VALUE + 3);
        enc.encodeInteger(BigInteger.valueOf(0x7F000001L));
        // The fourth string gives the uncompressed HTML length; the last is the HTTP header, empty
        // when a test passes none.
        String[] texts = { url, "", "", "Original-Size: " + html.length, httpHeader };
        for (int i = 0; i < texts.length; i++) {
            enc.encodeImplicit(Integer.MIN_VALUE + 4 + i);
            enc.encodeOctetString(texts[i].getBytes(StandardCharsets.ISO_8859_1));
        }
        enc.encodeImplicit(Integer.MIN_VALUE + 9);
        enc.encodeOctetString(zipped, 0, zlen);
        // Closes the sequence opened at seq; fields written after this would fall outside the
        // record.
        enc.endOf(seq);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        enc.writeTo(body);
        // The length field counts only the BER body, but the frame is padded with zeros to at
        // least 1008 bytes; a 300-byte body still gives 1008 bytes, with 300 in the first four.
        ByteBuffer frame = ByteBuffer.allocate(8 + Math.max(1000, body.size())).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(body.size()).putInt(0).put(body.toByteArray());
        return frame.array();
    }

    /**
     * Runs a main reflectively on a named daemon thread, so a server that never returns does not
     * keep the JVM alive; the cast passes args as the one String[] argument rather than spreading
     * it as varargs, and exceptions are only printed.
     */
    static Thread start(final String mainClass, final String... args) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, mainClass);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static Socket connect(int port) throws Exception {
        // Retries every 100 ms while the server is not yet listening; the 101st failure is thrown.
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", port);
            } catch (IOException notYet) {
                if (i == 100) {
                    throw notYet;
                }
                Thread.sleep(100);
            }
        }
    }

    static void awaitLines(Lines log, String... expected) throws InterruptedException {
        // One 30-second deadline covers all lines, which are awaited in order; once it has passed,
        // each remaining line is checked once and fails the assertion if it is absent.
        long end = System.currentTimeMillis() + 30000;
        for (String line : expected) {
            while (!log.has(line) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(line + " not in " + log.lines, log.has(line));
        }
    }

    static Lines capture() {
        Lines log = new Lines();
        // INFO level, so the daemon's informational lines reach the appender; each test removes
        // the appender at its end.
        LogPrint.logger.addAppender(log);
        LogPrint.logger.setLevel(Level.INFO);
        return log;
    }

    @Test
    public void simpleByPeterTakesPagesOnPort9999() throws Exception {
        Lines log = capture();
        start("com.evrovan.web.selector.pfe.SimpleByPeter");
        // This server uses port 9999, while the daemon below takes its port from its config.
        Socket sock = connect(9999);
        sock.getOutputStream().write(frame("http://www.example.com/a.html", "",
                "<html><body><p>hello</p></body></html>".getBytes(StandardCharsets.UTF_8)));
        // An answer is the 8-byte header plus 1000 bytes, and its first byte must be 1.
        byte[] answer = new byte[1008];
        new DataInputStream(sock.getInputStream()).readFully(answer);
        assertEquals(1, answer[0]);
        sock.close();
        awaitLines(log, "[REV] [URL]http://www.example.com/a.html", "[PROCURL]http://www.example.com/a.html ");
        LogPrint.logger.removeAppender(log);
    }

    @Test
    public void selectsLinksOfPagesSentOverTheSocket() throws Exception {
        // dist is resolved against the working directory, so the test runs from the project root.
        File dist = new File("dist");
        String data = new String(Files.readAllBytes(new File(dist, "filterpage.data").toPath()),
                StandardCharsets.ISO_8859_1);
        int port;
        // Binding port 0 picks a free port; the probe is closed so the daemon can bind that port.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        File conf = tmp.newFile("filterpage.conf");
        File dataFile = tmp.newFile("filterpage.data");
        // ISO-8859-1 maps each byte to one char and back, so the data file is copied byte for
        // byte.
        Files.write(dataFile.toPath(), data.getBytes(StandardCharsets.ISO_8859_1));
        // Points the copied config at the probed port and at the copied data file.
        String confText = new String(Files.readAllBytes(new File(dist, "filterpage.conf").toPath()),
                StandardCharsets.ISO_8859_1).replace("PortNum=9998", "PortNum=" + port)
                .replace("./dist/filterpage.data", dataFile.getPath());
        Files.write(conf.toPath(), confText.getBytes(StandardCharsets.ISO_8859_1));

        Lines log = capture();
        start("com.evrovan.web.selector.pfe.UrlSelectionDaemon", conf.getPath());

        // A page with the WAP doctype; its root-relative link resolves against m.example.com.
        String wap = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" "
                + "\"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n<html><head><title>m</title>\n"
                + "</head><body>\n<a href=\"/news/2.html\">news two</a>\n</body></html>\n";
        // Encoded as GBK below, matching the charset named in its header; its relative link
        // resolves to /news/list.html?page=2.
        String gbk = "<html><head><title>\u65b0\u95fb</title></head><body>\n"
                + "<p>\u4eca\u5929\u7684\u65b0\u95fb</p>\n<a href=\"list.html?page=2\">\u4e0b\u4e00\u9875</a>\n"
                + "</body></html>\n";
        // five blocks of eight similar links, parted by short texts: list blocks for the FILTER
        StringBuilder list = new StringBuilder("<html><head><title>\u5217\u8868</title></head><body>\n");
        // n counts from 0 to 39 across the blocks; each link text is two CJK characters and the
        // number, and &amp; in the href decodes to &, so the last link is id=39&cat=4&t=2.
        for (int b = 0, n = 0; b < 5; b++) {
            list.append("<div>\n");
            for (int i = 0; i < 8; i++, n++) {
                list.append("<a href=\"http://www.example.com/list.php?id=").append(n).append("&amp;cat=").append(b)
                        .append("&amp;t=2\">").append((char) ('\u4e00' + n)).append((char) ('\u4e50' + b)).append(n)
                        .append("</a>\n");
            }
            list.append("</div>\n<p>\u7b2c").append(b).append("\u680f</p>\n");
        }
        list.append("</body></html>\n");
        Socket sock = connect(port);
        OutputStream out = sock.getOutputStream();
        out.write(frame("http://m.example.com/news/", "Content-Type: text/html; charset=utf-8",
                wap.getBytes(StandardCharsets.UTF_8)));
        out.write(frame("http://www.example.com/news/list.html", "Content-Type: text/html; charset=GBK",
                gbk.getBytes("GBK")));
        out.write(frame("http://www.example.com/logo.JPG", "", "x".getBytes(StandardCharsets.UTF_8)));
        // The page itself is t=1, while all of its links carry t=2.
        out.write(frame("http://www.example.com/list.php?id=0&cat=0&t=1", "",
                list.toString().getBytes(StandardCharsets.UTF_8)));
        out.flush();
        // one answer for each page: 8-byte header 01 00 00 00 03 00 00 00, then 1000 bytes
        DataInputStream in = new DataInputStream(sock.getInputStream());
        // One answer comes back per frame: byte 0 is 1 and byte 4 is 3, and the rest is not
        // checked.
        for (int i = 0; i < 4; i++) {
            byte[] answer = new byte[1008];
            in.readFully(answer);
            assertEquals(1, answer[0]);
            assertEquals(3, answer[4]);
        }
        sock.close();

        // Expected results: both WAP URLs tagged WAPPAGE, the GBK page's next-page link tagged
        // PAGELIST, the image URL filtered, and the last list link tagged FILTER.
        awaitLines(log, "[FEATURE]http://m.example.com/news/2.html\t[WAPPAGE]",
                "[FEATURE]http://m.example.com/news/\t[WAPPAGE]",
                "[FEATURE]http://www.example.com/news/list.html?page=2\t[PAGELIST][find_2]",
                "[FILTURL]http://www.example.com/logo.JPG",
                "[FEATURE]http://www.example.com/list.php?id=39&cat=4&t=2\t[FILTER]");
        // the Chinese link text is no foreign page
        assertTrue(!log.lines.toString().contains("list.html?page=2\t[FOREIGN]"));
        // Detached so later tests do not add to this log.
        LogPrint.logger.removeAppender(log);
    }
}
