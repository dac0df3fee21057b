/*
 * Runs three dead-link jobs, SplitBlackUrls, Filter_with_whitelist and List_to_track, through
 * ToolRunner on local files and compares the sorted output lines. Inputs are encoded as GBK and
 * outputs decoded the same way. The whitelist tests create protect.txt in the working folder, and
 * it is deleted after every test, including tests that never wrote it.
 */
package com.evrovan.antispam.deadlinkforquery;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The dead link jobs through ToolRunner; protect.txt is their side file in the working folder. */
public class DeadlinkJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This relative path resolves against the JVM working folder, where the jobs look for it.
     */
    private final File protect = new File("protect.txt");

    @After
    public void cleanUp() {
        protect.delete();
    }

    /**
     * Creates parent folders under the temporary root and returns the file, so a test can pass
     * either the file itself or its parent folder.
     */
    File input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("gbk"));
        return f;
    }

    /**
     * Gathers every part- file in the job's output folder and ignores other files there; empty
     * lines are dropped and the rest are sorted, so the result does not depend on partitioning.
     */
    static List<String> lines(File dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("part-")) {
                for (String line : new String(Files.readAllBytes(f.toPath()), "gbk").split("\n")) {
                    if (line.length() > 0) lines.add(line);
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void splitBlackUrlsGroupsRecordsByUrlWithTheirFile() throws Exception {
        File a = input("spam/a.txt", "sp:http://x.com/\tr1\nhttp://y.com/\n");
        File b = input("dead/b.txt", "http://x.com/\tr2\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new SplitBlackUrls(),
                new String[] { a.getPath(), b.getPath(), out.getPath(), "1" }));
        List<String> got = lines(out);
        Collections.sort(got);
        // The middle column is the input's folder and file name; the "sp:" prefix is stripped from
        // x.com, and y.com, which has no tab, gets an empty third column.
        assertEquals("[http://x.com/\tdead/b.txt\tr2, http://x.com/\tspam/a.txt\tr1, http://y.com/\tspam/a.txt\t]", got.toString());
    }

    @Test
    public void filterWithWhitelistDropsProtectedUrls() throws Exception {
        // With the fourth argument 2 this two-line whitelist is accepted, whereas in the next test
        // one line against 5 makes the run return 1.
        Files.write(protect.toPath(), "http://www.evrovan.com/\nhttp://keep.com/\n".getBytes());
        File in = input("in/u.txt", "http://keep.com/\nhttp://dead.com/\nhttp://dead.com/\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new Filter_with_whitelist(),
                new String[] { in.getPath(), out.getPath(), "1", "2" }));
        // keep.com is removed and dead.com, listed twice, comes out as a single row
        // "0\turl\t-100".
        assertEquals("[0\thttp://dead.com/\t-100]", lines(out).toString());
    }

    @Test
    public void filterWithWhitelistFailsOnAShortWhitelist() throws Exception {
        Files.write(protect.toPath(), "http://www.evrovan.com/\n".getBytes());
        File in = input("in/u.txt", "http://dead.com/\n");
        assertEquals(1, ToolRunner.run(new Configuration(), new Filter_with_whitelist(),
                new String[] { in.getPath(), new File(tmp.getRoot(), "out").getPath(), "1", "5" }));
    }

    @Test
    public void listToTrackTagsUnprotectedLinesWithTheirFile() throws Exception {
        // The protect line has a tab and a second column, yet keep.com is still treated as
        // protected.
        Files.write(protect.toPath(), "http://keep.com/\tx\n".getBytes());
        File in = input("in/u.txt", "http://keep.com/\nhttp://dead.com/\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new List_to_track(),
                new String[] { in.getPath(), out.getPath(), "0" }));
        // The tag is "file:" followed by the input's parent folder, ":" and the file name.
        assertEquals("[http://dead.com/\tfile:" + in.getParent() + ":u.txt]", lines(out).toString());
    }
}
