/*
 * Builds a small crawl dump of deflate-compressed page records and three tab-separated side files
 * in a temporary folder, then runs PageComp2 as a separate JVM with that folder as its working
 * directory and compares its whole standard output with one expected string. The side files link
 * each sampled url to cluster c1, c1 to an xpath, and each url to a recorded text for that xpath.
 */
package multipage.maincontent;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageComp2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Lays out one record as text headers (url, original size, stored size, blank line, content
     * type, blank line), then the deflated body and a newline; the head's char count serves as its
     * byte count, which holds for the ASCII text used here.
     */
    static byte[] record(String url, String html) {
        byte[] raw = html.getBytes(StandardCharsets.UTF_8);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] buf = new byte[4096];
        // n is the number of compressed bytes deflate wrote into buf, which becomes Store-Size.
        int n = d.deflate(buf);
        String head = url + "\nOriginal-Size: " + raw.length + "\nStore-Size: " + n + "\n\nContent-Type: text/html\n\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes(StandardCharsets.UTF_8), 0, head.length());
        out.write(buf, 0, n);
        out.write('\n');
        return out.toByteArray();
    }

    void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), bytes);
    }

    @Test
    public void countsPagesWhoseXpathTextMatchesTheRecordedText() throws Exception {
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        pages.write(record("http://a.com/1.html", "<html><body><div id='main'><p>Hello main text</p></div></body></html>"));
        pages.write(record("http://a.com/2.html", "<html><body><div id='main'>Other</div></body></html>"));
        // b.com is in no side file and appears in no expected output line.
        pages.write(record("http://b.com/", "<html><body>no cluster</body></html>"));
        write("pages1", pages.toByteArray());
        write("sample_url.txt", "http://a.com/1.html\tc1\nhttp://a.com/2.html\tc1\n".getBytes(StandardCharsets.UTF_8));
        write("cluster_maincontent.txt", "c1\t/html/body/div[@id='main']\n".getBytes(StandardCharsets.UTF_8));
        write("webkit_maincontent.txt", ("http://a.com/1.html\t/html/body/div[@id='main']\tHellomaintext\n"
                + "http://a.com/2.html\t/html/body/div[@id='main']\ta text longer by more than ten\n").getBytes(StandardCharsets.UTF_8));

        // PageComp2 reads its side files from the working folder
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), PageComp2.class.getName())
                .directory(tmp.getRoot()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // All of stdout is read before waitFor, so the child cannot stall on a full output pipe.
        InputStream in = p.getInputStream();
        String out = new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        // Page 1's text "Hello main text" was recorded as "Hellomaintext". Only page 2, whose
        // recorded text differs from "Other", is printed with both texts.
        assertEquals("1\thttp://a.com/2.html\t/html/body/div[@id='main']\na text longer by more than ten\nOther\n\n1\t1\n", out);
    }
}
