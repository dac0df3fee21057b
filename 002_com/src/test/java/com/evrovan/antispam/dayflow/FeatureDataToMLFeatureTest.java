/*
 * Exercises FeatureDataToMLFeature in two ways: its main run locally over a meta, tag and feature
 * file with System.out captured, and its Tool run through ToolRunner over a folder of part files.
 * The meta file lists the feature names in order, and that order fixes each output index: a
 * becomes 1 and b becomes 2, whatever their order in the input line.
 */
package com.evrovan.antispam.dayflow;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FeatureDataToMLFeature: locally with a tag file, and as a job. */
public class FeatureDataToMLFeatureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes());
        return f.getPath();
    }

    @Test
    public void localRunTagsUrlsFromTheTagFile() throws Exception {
        // The trailing blank line in meta adds no third index to the output.
        String meta = file("meta.txt", "a\nb\n\n");
        // Column two is the url without its scheme and column four the grade; grade 3 is written
        // as label 1 and grade 2 as -1, and the "bad" row does not stop the run.
        String tags = file("tag.txt", "x\twww.a.com/1\tx\t3\nx\twww.b.com/2\tx\t2\nbad\n");
        // For b.com the value "1:x" is kept whole and the missing b becomes 2:0; the "notab" line
        // produces nothing.
        String features = file("feature.txt", "http://www.a.com/1\tb:5\ta:2\nhttp://www.b.com/2\ta:1:x\nhttp://www.c.com/3\ta:1\nnotab\n");
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Stdout is swapped for a buffer and restored in finally, so a failing main does not leave
        // the test runner's output redirected.
        System.setOut(new PrintStream(buf, true));
        try {
            FeatureDataToMLFeature.main(new String[] { meta, tags, features });
        } finally {
            System.setOut(old);
        }
        // c.com has no tag and is left out
        assertEquals("1 qid:0 1:2 2:5 #url=http://www.a.com/1\n-1 qid:0 1:1:x 2:0 #url=http://www.b.com/2\n", buf.toString());
    }

    @Test
    public void jobWritesOneRowPerUrl() throws Exception {
        String meta = file("meta.txt", "a\nb\n");
        File in = new File(tmp.getRoot(), "in/part-0");
        in.getParentFile().mkdirs();
        Files.write(in.toPath(), "http://www.a.com/1\tb:5\ta:2\nnotab\n".getBytes());
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(new Configuration(), new FeatureDataToMLFeature(),
                new String[] { meta, out.getPath(), "1", in.getParent() }));
        // The job keys each row by url and writes no label, unlike the local run; "notab" yields
        // no row.
        assertEquals("http://www.a.com/1\tqid:0 1:2 2:5 #url=http://www.a.com/1\n",
                new String(Files.readAllBytes(new File(out, "part-r-00000").toPath())));
    }
}
