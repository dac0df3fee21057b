/*
 * Runs CombinFastPage through ToolRunner on four folders: deleted docids, indexed urls, added
 * pages and base pages, writing to one output folder. It checks which page urls reach the output
 * and which docid goes to the gap list. It also checks the counters written to a log file in the
 * working folder, which is removed after each test.
 */
package com.evrovan.antispam.offsum.fastoffline;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.web.selector.urllib.DocId;

/**
 * CombinFastPage through ToolRunner (2048 reducers, about 40 s): new pages replace base pages,
 * deleted docids drop out, indexed urls without a page go to the gap list.
 */
public class CombinFastPageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the job writes its counters to ./log/merge.count
    private final File log = new File("log");

    @After
    public void cleanUp() {
        FileUtil.fullyDelete(log);
    }

    /**
     * The record ends with a newline after the compressed bytes, so several records can be written
     * one after another in one part file.
     */
    static byte[] record(String url, String body) throws Exception {
        byte[] s = ("HTTP/1.1 200 OK\r\n\r\n<html><body>" + body + "</body></html>").getBytes();
        Deflater d = new Deflater();
        d.setInput(s);
        d.finish();
        // One deflate call into 1024 bytes, so the short page body must compress to fit.
        byte[] buf = new byte[1024];
        int n = d.deflate(buf);
        ByteArrayOutputStream rec = new ByteArrayOutputStream();
        rec.write((url + "\nFetch-Time: 2020-01-02 03:04:05\nContent-Type: snapshot, " + n + ";\nOriginal-Size: snapshot, "
                + s.length + ";\n\n").getBytes());
        rec.write(buf, 0, n);
        rec.write('\n');
        return rec.toByteArray();
    }

    /**
     * Concatenates the given records into name/part-0 and returns the folder for use as a job
     * argument.
     */
    String dir(String name, byte[]... contents) throws Exception {
        File f = new File(tmp.getRoot(), name + "/part-0");
        f.getParentFile().mkdirs();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] c : contents) all.write(c);
        Files.write(f.toPath(), all.toByteArray());
        return f.getParent();
    }

    static List<String> lines(File dir, boolean firstLineOnly) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.isFile() && f.getName().contains("-r-") && !f.getName().startsWith(".") && f.length() > 0) {
                // Read as ISO-8859-1 so the compressed bytes pass through without decoding errors.
                String text = new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
                for (String line : text.split("\n")) {
                    if (line.length() > 0) lines.add(line.trim());
                    // With firstLineOnly set, only the first line of each file is kept, which is
                    // the url of the first record in that file.
                    if (firstLineOnly) break;
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void mergesNewPagesIntoTheBaseAndListsGaps() throws Exception {
        // Page d's docid is deleted, although page d is in the base.
        String del = dir("del", (new DocId("http://www.d.com/3.htm").getDocId() + "\n").getBytes());
        // Four indexed urls: a and b have new pages, c only a base page, and e no page at all.
        String idx = dir("idx", "http://www.a.com/new.htm\nhttp://www.b.com/1.htm\nhttp://www.c.com/2.htm\nhttp://www.e.com/9.htm\n".getBytes());
        String add = dir("page_add", record("http://www.a.com/new.htm", "new a"), record("http://www.b.com/1.htm", "new b"));
        String base = dir("page_base", record("http://www.b.com/1.htm", "old b"), record("http://www.c.com/2.htm", "old c"),
                record("http://www.d.com/3.htm", "old d"));
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new CombinFastPage(), new String[] { del, idx, add, base, out.getPath() }));
        // a and b come from the new pages, with b replacing its base page; c is kept from the
        // base, and d is dropped as deleted.
        assertEquals("[http://www.a.com/new.htm, http://www.b.com/1.htm, http://www.c.com/2.htm]", lines(out, true).toString());
        // e is indexed but has no page, so its docid is listed in the gap output.
        assertEquals("[" + new DocId("http://www.e.com/9.htm").getDocId() + "]", lines(new File(out, "gap"), false).toString());
        List<String> counts = new ArrayList<String>(Files.readAllLines(new File(log, "merge.count").toPath()));
        Collections.sort(counts);
        // Base counts 1 because only c is taken from the base pages: b is replaced and d is
        // deleted.
        assertEquals("[Base\t1, Delete\t1, Gap\t1, Index\t4, New\t2]", counts.toString());
    }
}
