/*
 * Runs tools of the util package end to end. CheckCov runs through ToolRunner over a view file
 * system that mounts /user on the temp folder and falls back to the local disk for every other
 * path. The two map-file steps each run in a child JVM, and their MapFile output is read back with
 * InfolibToolsTest.mapFile. write creates parent folders, so inputs can sit at the fixed relative
 * paths the tools expect under the temp root.
 */
package com.evrovan.web.selector.util;

import static com.evrovan.web.selector.infolib.utils.InfolibToolsTest.mapFile;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Parent folders are created first, so nested paths such as user/.../coverage/p can be written
     * directly.
     */
    File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void checkCovJoinsClicksCoverageAndDeletesPerUrl() throws Exception {
        // its folders are fixed under /user/jdoe: a view of the file system puts /user in the temp folder
        write("user/jdoe/private_filter/p", "http://a.com/1\tx\tx\tx\tx\n");
        // The two coverage records for a.com/1 carry clicks 10 and 5, which sum to 15; a.com/2
        // appears once, with 10; the notab line has no fields to split.
        write("user/jdoe/coverage/p", "q\t1\t10\tx\thttp://a.com/1\thttp://a.com/2\nq\t3\t5\tx\thttp://a.com/1\tnone\nnotab\n");
        Configuration conf = new Configuration();
        conf.set("fs.defaultFS", "viewfs://cc/");
        conf.set("fs.viewfs.mounttable.cc.link./user", new File(tmp.getRoot(), "user").toURI().toString());
        conf.set("fs.viewfs.mounttable.cc.linkFallback", "file:///");
        assertEquals(0, ToolRunner.run(conf, new CheckCov(), new String[0]));
        StringBuilder out = new StringBuilder();
        File dir = new File(tmp.getRoot(), "user/jdoe/checkcov_result");
        assertEquals(110 * 2 + 2, dir.list().length); // 110 parts, their .crc files, _SUCCESS and its .crc
        // The job spreads its records over 110 reducers, so all the parts are read and
        // concatenated.
        for (int i = 0; i < 110; i++) {
            out.append(new String(Files.readAllBytes(new File(dir, String.format("part-r-%05d", i)).toPath()),
                    StandardCharsets.UTF_8));
        }
        String[] lines = out.toString().split("\n");
        // Which part a URL lands in depends on partitioning, so the lines are sorted before being
        // compared.
        java.util.Arrays.sort(lines);
        // covered if any record is, clicks summed, deleted when in the 5-column list
        assertEquals("http://a.com/1\t1\t15\t1,http://a.com/2\t1\t10\t0", String.join(",", lines));
    }

    /** Runs a map-file tool in a child JVM (it sets the JVM's URL stream handler factory). */
    void runInChild(Class<?> tool, String name, File sorted, File mapfile) throws Exception {
        // The child uses the same Java home and class path, and gets the input and output URIs as
        // <name>.sorted and <name>.mapfile system properties; inheritIO shows its output in the
        // test log.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-D" + name + ".sorted=" + sorted.toURI(), "-D" + name + ".mapfile=" + mapfile.toURI(),
                "-cp", System.getProperty("java.class.path"), tool.getName()).inheritIO().start();
        // A non-zero exit code from the child fails the test.
        assertEquals(0, p.waitFor());
    }

    @Test
    public void domainMapStepTwoWritesTheSortedRulesAsAMapFile() throws Exception {
        File out = new File(tmp.getRoot(), "domain_mapfile");
        // The line with an empty key is dropped and the two keyed lines are kept in order.
        runInChild(DomainMapStepTwo.class, "domain", write("sorted", "a.com\t1\n\tnokey\nb.a.com\t2\n"), out);
        assertEquals("a.com\t1\nb.a.com\t2\n", mapFile(out));
    }

    @Test
    public void prefixMapStepTwoWritesTheSortedPrefixesAsAMapFile() throws Exception {
        File out = new File(tmp.getRoot(), "prefix_mapfile");
        // The notab line has no tab-separated value and does not reach the map file.
        runInChild(PrefixMapStepTwo.class, "prefix", write("sorted", "www.a.com\thttp://www.a.com/x/\t2|^||^|\nnotab\n"), out);
        assertEquals("www.a.com\thttp://www.a.com/x/\t2|^||^|\n", mapFile(out));
    }
}
