/*
 * Runs ComputeRulesInfo and StaticSpamRulesInfo through ToolRunner on small local files in a temp
 * folder. It compares the sorted lines of their part files with expected tab-separated records.
 */
package com.evrovan.antispam.umis;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rule statistics jobs of umis through ToolRunner. */
public class UmisRulesJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes text under the temp folder and makes parent folders, so each input sits in its own
     * directory.
     */
    File input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * Gathers the nonempty lines of every part- file under dir and sorts them, so the result does
     * not depend on how lines are spread across part files.
     */
    static List<String> lines(File dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith("part-")) {
                for (String line : new String(Files.readAllBytes(f.toPath())).split("\n")) {
                    if (line.length() > 0) lines.add(line);
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void computeRulesInfoCountsUsersOfUrlsHoldingTheRule() throws Exception {
        // Lines are rule, user, a third field and url; u3's url lacks "spam" and the last line has
        // no tabs, so neither counts.
        File in = input("in/p", "spam\tu1\tx\thttp://a.com/spam/1\nspam\tu1\tx\thttp://a.com/spam/2\n"
                + "spam\tu2\tx\thttp://b.com/spam\nspam\tu3\tx\thttp://c.com/ok\nbroken line\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new ComputeRulesInfo(),
                new String[] { in.getPath(), out.getPath(), "1" }));
        // Two users hold the rule, listed after their count as 2|u1|u2.
        assertEquals("[spam\t1.5\t2|u1|u2]", lines(out).toString());
    }

    @Test
    public void staticSpamRulesInfoComparesOldAndNewUsers() throws Exception {
        // Each line is rule, a number, then the user count and users; b is the only user on both
        // sides of r1, and 15.0 lies midway between 10 and 20.
        File old = input("old/p", "r1\t10\t2|a|b\nr2\t4\t1|a\n");
        File nw = input("new/p", "r1\t20\t2|b|c\n");
        File out = new File(tmp.getRoot(), "out");
        // The parent folders are passed as input paths, old before new, then the output.
        assertEquals(0, ToolRunner.run(new Configuration(), new StaticSpamRulesInfo(),
                new String[] { old.getParent(), nw.getParent(), out.getPath(), "1" }));
        // r2 has no new side and is left out
        assertEquals("[r1\t15.0\t2\t2\t0.5]", lines(out).toString());
    }
}
