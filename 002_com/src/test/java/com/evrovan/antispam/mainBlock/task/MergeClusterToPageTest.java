/*
 * Runs MergeClusterToPage on one cluster base line and three page lines. It checks that only the
 * inner page of a cluster that has a base line is written. The base line and a node count are
 * placed in front of that page's original line.
 */
package com.evrovan.antispam.mainBlock.task;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergeClusterToPageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void joinsClusterBaseLineToItsInnerPages() throws Exception {
        // Two input folders, each with one part file; the job takes them as separate arguments.
        File total = tmp.newFolder("total");
        File xpath = tmp.newFolder("xpath");
        Files.write(new File(total, "part-0").toPath(),
                "c1\t/html/body/div\t10\t0.8\nshort\tline\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(xpath, "part-0").toPath(),
                ("c1\thttp://a.com/p/1.html\t3\t0.5\ta.com\t7\n"
                        + "c1\thttp://a.com/\t3\t0.5\ta.com\t9\n"
                        // c2 has no base line: its page is not joined with c1's
                        + "c2\thttp://a.com/p/2.html\t3\t0.5\ta.com\t7\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");

        // Argument order: output folder, "1", the base-line folder, then the page folder.
        String[] args = {out.getPath(), "1", total.getPath(), xpath.getPath()};
        assertEquals(0, ToolRunner.run(new Configuration(), new MergeClusterToPage(), args));

        // the home page is dropped; the inner page gets the base line and its node count (field 5)
        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        // Url, the c1 base line's fields, the page's last field as the number 7.0, then the whole
        // page line unchanged.
        assertEquals("http://a.com/p/1.html\tc1\t/html/body/div\t10\t0.8\t7.0\t"
                + "c1\thttp://a.com/p/1.html\t3\t0.5\ta.com\t7\n", result);
    }
}
