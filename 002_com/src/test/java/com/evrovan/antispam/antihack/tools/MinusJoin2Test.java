/*
 * Runs MinusJoin2 on local files and checks that a url of the full set that is missing from the
 * minus set is written once as a rule line.
 */
package com.evrovan.antispam.antihack.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MinusJoin2Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsFullSetKeysMissingFromTheMinusSetOnce() throws Exception {
        File all = tmp.newFolder("all");
        File minus = tmp.newFolder("minus");
        // a.com occurs twice, with values 1 and 3.
        Files.write(new File(all, "p").toPath(),
                "http://a.com/\t1\nhttp://b.com/\t2\nhttp://a.com/\t3\n".getBytes(StandardCharsets.UTF_8));
        // The minus set's key is its second field.
        Files.write(new File(minus, "p").toPath(), "x\thttp://b.com/\n".getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        // Argument order: output folder, 1, minus folder, full folder.
        assertEquals(0, ToolRunner.run(new Configuration(), new MinusJoin2(),
                new String[] {out.getPath(), "1", minus.getPath(), all.getPath()}));
        String result = new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8);
        // b.com is removed; a.com comes out once, with its values replaced by INCLUSIVE and
        // DISALLOWED.
        assertEquals("http://a.com/\tINCLUSIVE\tDISALLOWED\n", result);
    }
}
