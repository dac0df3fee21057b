/*
 * Runs Fgrep, FastUnique and FastSelectorLowBBS through ToolRunner on GBK text files in a temp
 * folder and reads their part files back, also as GBK. DAConvert's main is run directly, with
 * stdout captured.
 */
package com.evrovan.antispam.utilapps;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.util.WebUtils;

/** The utilapps jobs through ToolRunner on small local inputs. */
public class UtilappsJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        // Inputs are GBK-encoded, matching how lines() decodes output.
        Files.write(f.toPath(), text.getBytes("gbk"));
        return f;
    }

    /** The sorted lines of the part files under dir. */
    static List<String> lines(File dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("part-")) {
                // Decodes as GBK, drops the empty strings a trailing newline leaves, and sorts
                // across part files.
                for (String line : new String(Files.readAllBytes(f.toPath()), "gbk").split("\n")) {
                    if (line.length() > 0) lines.add(line);
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void fgrepKeepsLinesWithAnyWord() throws Exception {
        // Only the middle line holds neither word.
        File in = input("in/a.txt", "one spam line\nclean line\nfree gift\n");
        String out = new File(tmp.getRoot(), "out").getPath();
        // The words come first, then the input, with the output path last.
        assertEquals(0, ToolRunner.run(new Configuration(), new Fgrep(), new String[] { "spam", "gift", in.getPath(), out }));
        List<String> got = lines(new File(out));
        assertEquals(2, got.size());
        // Each output line has a leading field up to the first colon, then the input path and the
        // matching line; the test drops that leading field.
        assertEquals(in.getPath() + "\tfree gift", got.get(0).substring(got.get(0).indexOf(':') + 1));
        assertEquals(in.getPath() + "\tone spam line", got.get(1).substring(got.get(1).indexOf(':') + 1));
    }

    @Test
    public void fastUniqueGroupsUrlAndDocidLinesAndDropsRepeats() throws Exception {
        // The docid of the URL in input a, used as the key in input b.
        String docid = WebUtils.getDocId("http://www.a.com/1.htm");
        File a = input("a/part-0", "http://www.a.com/1.htm\t1\nhttp://www.a.com/1.htm\t1\n");
        File b = input("b/part-0", docid + "\tz\n");
        String out = new File(tmp.getRoot(), "out").getPath();
        // Output path, 2, then the input folders.
        assertEquals(0, ToolRunner.run(new Configuration(), new FastUnique(),
                new String[] { out, "2", a.getParent(), b.getParent() }));
        // The repeated url line appears once, and the docid line is kept as its own record.
        assertEquals("[" + docid + "\tz, http://www.a.com/1.htm\t1]", lines(new File(out)).toString());
    }

    @Test
    public void fastSelectorLowBBSTagsUrlsWithTheMarker() throws Exception {
        // Only lines whose first field is a URL and whose text carries the marker are picked;
        // nourl is dropped despite the marker, and b.com lacks it.
        File in = input("in/r.txt", "http://a.com/\tx HIGHQUALITYBBS y\nhttp://b.com/\tother\nnourl\tHIGHQUALITYBBS\n");
        File in2 = input("in2/r.txt", "http://c.com/\tHIGHQUALITYBBS\n"), in3 = input("in3/r.txt", "http://d.com/\tHIGHQUALITYBBS\n");
        String out = new File(tmp.getRoot(), "out").getPath();
        // Output, the value 64, the marker, then three input files, all of which are read.
        assertEquals(0, ToolRunner.run(new Configuration(), new FastSelectorLowBBS(),
                new String[] { out, "64", "HIGHQUALITYBBS", in.getPath(), in2.getPath(), in3.getPath() }));
        // Each picked URL is written with 64.
        assertEquals("[http://a.com/\t64, http://c.com/\t64, http://d.com/\t64]", lines(new File(out)).toString());
    }

    @Test
    public void daConvertPrintsLinesSortedByFirstField() throws Exception {
        File in = input("words.txt", "b\t2\na\t1\nc\t3\n");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            // wordSet is static, so words left by another run in the same JVM are cleared first.
            DAConvert.wordSet.clear();
            DAConvert.main(new String[] { in.getPath() });
        } finally {
            System.setOut(old);
        }
        // The output has no newline after the last line.
        assertEquals("a\t1\nb\t2\nc\t3", buf.toString());
    }
}
