/*
 * Runs DayflowGetInputUrls end to end through ToolRunner on a local temporary folder and checks
 * the one reducer file it writes. Each input is a folder that holds a single part file. Side files
 * are written to the JVM working folder before the run and removed after each test. The output is
 * decoded as GBK and sorted, so the check does not depend on the order in which rows are emitted.
 */
package com.evrovan.antispam.dayflow;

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

/**
 * DayflowGetInputUrls through ToolRunner: each input's kind comes from its folder names; the reducer
 * reads domainrank, domainindex and rule.lst from the working folder.
 */
public class DayflowGetInputUrlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are relative paths, so they resolve against the working folder and not the temporary
     * folder, which is why cleanUp has to delete them.
     */
    private final File[] sideFiles = { new File("domainrank"), new File("domainindex"), new File("rule.lst") };

    @After
    public void cleanUp() {
        for (File f : sideFiles) {
            // The result of delete is ignored, so a side file that a failed test never wrote
            // causes no error.
            f.delete();
        }
    }

    /**
     * Returns the folder rather than the part file, so the tool receives folder paths whose names
     * it inspects; for example, dir("new_ni/d", ...) yields <tmp>/new_ni/d.
     */
    String dir(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path + "/part-0");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f.getParent();
    }

    @Test
    public void selectsUrlsFromResinNewIndexerAndBlacklist() throws Exception {
        // a.com gets rank 1500 and index 77, which show up as the last two columns of its row
        // ("1500.00\t77"); urls from unlisted domains get 0.00 and 0.
        Files.write(sideFiles[0].toPath(), "a.com\t1500\n".getBytes());
        Files.write(sideFiles[1].toPath(), "a.com\t77\n".getBytes());
        Files.write(sideFiles[2].toPath(), "b.com\tsite\texclusive\n".getBytes());
        File out = new File(tmp.getRoot(), "out");
        // The eight input folders come first, then the output folder and "1", and exit code 0 is
        // expected; the ftp urls in the resin and new_ni inputs produce no rows.
        assertEquals(0, ToolRunner.run(new Configuration(), new DayflowGetInputUrls(), new String[] {
                dir("cnc-web-resin/d/h", "urllist:q#u1#http://www.a.com/1\t[sec]http://www.b.com/2\tftp://x/\n"),
                dir("tc-web-resin/d/h", "leadresult: other\n"),
                dir("sjs-web-resin/d/h", ""),
                dir("zw-web-resin/d/h", ""),
                dir("uigs-web/d/h", ""),
                dir("uigs-webapp/d/h", ""),
                dir("new_ni/d", "http://www.c.com/3\t2\t0\nftp://y/\t1\t1\n"),
                dir("blacklist", "xx:http://www.d.com/4\tz\n"),
                out.getPath(), "1" }));
        List<String> lines = new ArrayList<String>();
        for (String line : new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), "gbk").split("\n")) {
            lines.add(line);
        }
        // Sorting also puts the three expected rows in url order for the string comparison.
        Collections.sort(lines);
        // b.com is excluded by rule.lst; the blacklisted url is always written
        assertEquals("[http://www.a.com/1\t1\t0\t0\t0\t0\t1500.00\t77, http://www.c.com/3\t0\t0\t0\t2\t0\t0.00\t0, "
                + "http://www.d.com/4\t0\t0\t0\t0\t0\t0.00\t0]", lines.toString());
    }
}
