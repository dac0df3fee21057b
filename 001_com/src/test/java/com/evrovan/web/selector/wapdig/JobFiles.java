package com.evrovan.web.selector.wapdig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** Input records and job runs for the tests of the WAP, WAP coverage and template jobs. */
public class JobFiles {

    /**
     * The result is in zlib format, which Deflater makes by default. The 64 spare bytes cover the
     * header, the checksum and the growth of short or incompressible input, so a single deflate
     * call is expected to take the whole input.
     */
    static byte[] deflate(byte[] b) {
        Deflater d = new Deflater();
        d.setInput(b);
        d.finish();
        byte[] buf = new byte[b.length + 64];
        int n = d.deflate(buf);
        // end frees the native zlib memory now rather than at garbage collection.
        d.end();
        // Only the first n bytes of buf hold output, so the record's Store-Size matches the bytes
        // actually written.
        byte[] out = new byte[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    /** An original page record with a deflated body; extra attribute and header lines (each ending in a newline) as given. */
    public static byte[] originPage(String url, String attrs, String headers, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        byte[] stored = deflate(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A Fetch-Time default is added only when attrs has none. Original-Size counts UTF-8
        // bytes, not characters. The first blank line ends the attributes; the one after the
        // headers ends the HTTP head, and the deflated body follows directly.
        out.write((url + "\n" + attrs + (attrs.contains("Fetch-Time") ? "" : "Fetch-Time: 2020-01-02 03:04:05\n") + "Original-Size: " + body.length
                + "\nStore-Size: " + stored.length + "\n\nHTTP/1.1 200 OK\n" + headers + "\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(stored);
        return out.toByteArray();
    }

    /** An offline summary record with one snapshot item (the HTTP response with the html) per html. */
    public static byte[] offsumPage(String url, String... htmls) throws IOException {
        String types = "", sizes = "";
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        for (String html : htmls) {
            byte[] snap = ("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n" + html).getBytes(StandardCharsets.UTF_8);
            byte[] stored = deflate(snap);
            // The two lists keep the items' order, e.g. two pages give "snapshot, 40;snapshot,
            // 52;" with stored sizes in Content-Type and unpacked sizes in Original-Size.
            types += "snapshot, " + stored.length + ";";
            sizes += "snapshot, " + snap.length + ";";
            items.write(stored);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((url + "\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: " + types + "\nOriginal-Size: " + sizes
                + "\n\n").getBytes(StandardCharsets.UTF_8));
        items.writeTo(out);
        return out.toByteArray();
    }

    /** A page-view log line: the url and ten counters of pv. */
    public static String pvLine(String url, int pv) {
        StringBuilder sb = new StringBuilder(url);
        // Each of the ten columns holds pv, so a job that sums the columns sees ten times pv:
        // pvLine(u, 10) counts 100.
        for (int i = 0; i < 10; i++)
            sb.append('\t').append(pv);
        return sb.append('\n').toString();
    }

    public static void write(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the tool on the local runner with the given input and output folders and "name=value" settings. */
    public static int run(Tool tool, String in, File out, String... settings) throws Exception {
        Configuration conf = new Configuration();
        // May be a comma-separated list of paths, as crawls returns.
        conf.set("mapreduce.input.fileinputformat.inputdir", in);
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.getPath());
        for (String s : settings) {
            // Splits at the first '=', so a value may itself hold '='. A setting without '=' makes
            // substring throw.
            int eq = s.indexOf('=');
            conf.set(s.substring(0, eq), s.substring(eq + 1));
        }
        // All settings travel in conf, so no arguments are passed.
        return ToolRunner.run(conf, tool, new String[0]);
    }

    public interface Main {
        void run() throws Exception;
    }

    /** What m prints to System.out. */
    public static String out(Main m) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush, so nothing stays buffered when the stream is swapped back. The finally
        // restores System.out even if m throws.
        System.setOut(new PrintStream(buf, true));
        try {
            m.run();
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
