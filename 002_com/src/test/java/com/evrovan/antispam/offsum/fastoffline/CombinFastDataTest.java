/*
 * Runs CombinFastData through ToolRunner on five one-file inputs: base, fast select, modified,
 * protected and gap docids. It checks the docids written to the add and delete outputs and the
 * counters the job writes to a log file in the working folder. That log folder sits outside the
 * temporary root, so it is deleted after each test.
 */
package com.evrovan.antispam.offsum.fastoffline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.web.selector.urllib.DocId;

/** CombinFastData through ToolRunner: which docids the fast offline index adds and deletes. */
public class CombinFastDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // the job writes its counters to ./log/combine.count
    private final File log = new File("log");

    @After
    public void cleanUp() {
        // Removes the log folder from the working folder so later runs start without an old count
        // file.
        FileUtil.fullyDelete(log);
    }

    String input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Creates the named subfolder and returns it, since the job takes folders rather than
        // files.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f.getParent();
    }

    static List<String> lines(File dir) throws Exception {
        List<String> lines = new ArrayList<String>();
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                // Only reducer output files are read; hidden checksum files starting with "." are
                // skipped.
                if (f.getName().contains("-r-") && !f.getName().startsWith(".")) {   // MultipleOutputs names them "-r-NNNNN"
                    for (String line : new String(Files.readAllBytes(f.toPath())).split("\n")) {
                        if (line.trim().length() > 0) lines.add(line.trim());
                    }
                }
            }
        }
        Collections.sort(lines);
        return lines;
    }

    @Test
    public void addsNewModifiedAndGapDocidsAndDeletesDroppedOnes() throws Exception {
        // The docid of the site named in the protect list, placed in base, fast and modified.
        String p = new DocId("http://www.p.com/").getDocId();
        String out = new File(tmp.getRoot(), "out").getPath();
        // Argument order: base, fast select, modified, protected, gap, then the output folder.
        assertEquals(0, ToolRunner.run(new Configuration(), new CombinFastData(), new String[] {
                input("base/part-0", "d1\nd2\nd3\n" + p + "\n"),
                input("fast.selectdoc/part-0", "d1\td\nd4\n" + p + "\n"),
                input("modify/part-0", "d1\nd3\n" + p + "\n"),
                input("protect/part-0", "xxhttp://www.p.com/\n"),
                input("gap/part-0", "d5\n"),
                out }));
        // d1 is in fast and modified, d4 is new in fast, and d5 comes from the gap list. The
        // protected docid is not added although it is in fast and modified.
        assertEquals("[d1, d4, d5]", lines(new File(out, "add")).toString());
        // d2 and d3 are in base but missing from fast, so they are deleted. The protected docid is
        // in base yet is deleted neither.
        assertEquals("[d2, d3]", lines(new File(out, "delete")).toString());
        List<String> counts = new ArrayList<String>(Files.readAllLines(new File(log, "combine.count").toPath()));
        Collections.sort(counts);
        // One count per category except deletes, which count both d2 and d3.
        assertEquals("[Add Url\t1, Delete Url\t2, Gap Url\t1, Modified Url\t1, Protect Url\t1]", counts.toString());
    }
}
