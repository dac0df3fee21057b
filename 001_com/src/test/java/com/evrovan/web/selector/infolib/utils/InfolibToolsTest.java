/*
 * Drives the infolib Hadoop tools end to end on small text inputs in a temporary folder. The
 * MapReduce jobs run in this JVM through ToolRunner. Tools that install a URL stream handler
 * factory, which a JVM accepts only once, run in a child JVM whose stdout is captured. Map file
 * outputs are read back with MapFile.Reader and flattened to key TAB value lines for comparison.
 * One test puts a rule row into an HBase table on the shared test cluster and compares what the
 * tool prints.
 */
package com.evrovan.web.selector.infolib.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.security.MessageDigest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.testutil.HBaseTestCluster;

public class InfolibToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder name is fixed, so a test can build only one input this way; the text goes to a
     * single part file that the job reads.
     */
    File input(String text) throws Exception {
        File dir = tmp.newFolder("in");
        Files.write(new File(dir, "part-0").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** The tools that set the JVM's URL stream handler factory run in a child JVM each; returns its stdout. */
    String runInChild(String[] props, Class<?> tool, String... args) throws Exception {
        // Reuses the java binary and class path of the running JVM, so the child sees the same
        // classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        // Properties come before the class name and so become system properties of the child; args
        // follow it and reach main.
        cmd.addAll(Arrays.asList(props));
        cmd.add(tool.getName());
        cmd.addAll(Arrays.asList(args));
        File out = new File(tmp.getRoot(), "stdout");
        // Stdout goes to a file in the temporary folder and stderr to the test's own, so a failing
        // child still shows its trace.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Waits for the child to exit before reading its output file; any non-zero exit fails the
        // test.
        assertEquals(0, p.waitFor());
        return read(out);
    }

    /** The records of a map file, as key TAB value lines. */
    public static String mapFile(File dir) throws Exception {
        // Opens the map file on the local file system; next walks the records in their stored key
        // order.
        Configuration conf = new Configuration();
        MapFile.Reader reader = new MapFile.Reader(FileSystem.getLocal(conf), dir.getPath(), conf);
        StringBuilder sb = new StringBuilder();
        Text key = new Text(), value = new Text();
        while (reader.next(key, value)) {
            sb.append(key).append('\t').append(value).append('\n');
        }
        reader.close();
        return sb.toString();
    }

    @Test
    public void mapFileJobGroupsEntriesByReversedHostInPatternOrder() throws Exception {
        Configuration conf = new Configuration();
        // Four lines of id TAB host TAB path; the last has no tab and adds nothing to the output.
        conf.set("mapreduce.input.fileinputformat.inputdir", input("1\twww.a.com\t/news\n2\twww.a.com\t/\n3\tb.com\t/x\nnotab\n").getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").getPath());
        assertEquals(0, ToolRunner.run(conf, new InfolibMapFile(), new String[0]));
        // One line per host, keyed by the host with its dot-separated labels reversed; its entries
        // follow in the order shown, '/' before '/news', each ending in |^||^|.
        assertEquals("moc.a.www\t2\twww.a.com\t/|^||^|1\twww.a.com\t/news|^||^|\nmoc.b\t3\tb.com\t/x|^||^|\n",
                read(new File(tmp.getRoot(), "out/part-00000")));
    }

    @Test
    public void runtimeStepOneKeysRuntimeTypesBySiteInfoidxAndTypeAndPadsTo35Fields() throws Exception {
        Configuration conf = new Configuration();
        // Keys are reversed host||infoidx||type; only the first line reaches the output, since the
        // third has no type field and the fourth has no tab.
        conf.set("com.evrovan.web.selector.infolib.runtime.raw", input("moc.a.www||7||16\t1\t2\t3\nmoc.a.www||7||99\t1\n"
                + "moc.a.www||7\t1\nbad\n").getPath());
        conf.set("com.evrovan.web.selector.infolib.runtime.sorted", new File(tmp.getRoot(), "out").getPath());
        assertEquals(0, ToolRunner.run(conf, new InfolibRuntimeStepOneV2(), new String[0]));
        StringBuilder zeros = new StringBuilder();
        // Starting at 3 adds 32 zero fields after the three input values, 35 fields in all.
        for (int i = 3; i < 35; i++) {
            zeros.append("\t0");
        }
        // domain id, host id, infoidx 7, type 16 (0x10), 16 zero bytes; type 99 is no runtime type
        assertEquals("b3655bd7aad5651330f4a7bbefe70d75" + "0000000000000007" + "00000010" + "00000000000000000000000000000000"
                + "\t1\t2\t3" + zeros + "\n", read(new File(tmp.getRoot(), "out/part-r-00000")));
    }

    /**
     * Keys are already ascending, as MapFile.Writer requires; the tab-less middle line must be
     * skipped.
     */
    static final String SORTED = "k1\tv1\nnotab\nk2\tv2\n";

    /**
     * Both paths are passed as -D name=value arguments holding file: URIs.
     */
    static String[] stepTwoArgs(File in, File out) {
        return new String[] {"-D", "com.evrovan.web.selector.infolib.runtime.sorted=" + in.toURI(),
                "-D", "com.evrovan.web.selector.infolib.runtime.output=" + out.toURI()};
    }

    @Test
    public void runtimeStepTwoWritesTheSortedLinesAsAMapFile() throws Exception {
        File in = tmp.newFile("sorted");
        Files.write(in.toPath(), SORTED.getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "mapfile");
        // The printed counter line is compared exactly, then the two records are read back.
        assertEquals("read: 0\twritten: 0\n", runInChild(new String[0], InfolibRuntimeStepTwo.class, stepTwoArgs(in, out)));
        assertEquals("k1\tv1\nk2\tv2\n", mapFile(out));
    }

    @Test
    public void runtimeStepTwoV2WritesTheSortedLinesAsARecordCompressedMapFile() throws Exception {
        File in = tmp.newFile("sorted");
        Files.write(in.toPath(), SORTED.getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "mapfile");
        // Only the map file is checked here, not what the child prints.
        runInChild(new String[0], InfolibRuntimeStepTwoV2.class, stepTwoArgs(in, out));
        assertEquals("k1\tv1\nk2\tv2\n", mapFile(out));
    }

    @Test
    public void mapFile2WritesTheSortedLinesWithEveryKeyIndexed() throws Exception {
        File in = tmp.newFile("sorted");
        Files.write(in.toPath(), SORTED.getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "mapfile");
        // This tool reads both paths from system properties and takes no arguments.
        runInChild(new String[] {"-Dinfolib.sorted=" + in.toURI(), "-Dinfolib.mapfile=" + out.toURI()}, InfolibMapFile2.class);
        assertEquals("k1\tv1\nk2\tv2\n", mapFile(out));
    }

    @Test
    public void utilityMainBuildsTheLibraryOfItsSampleValue() throws Exception {
        // Its sample run prints 21 lines; the text from 53945502 up to 53945511 must be exactly
        // these two lines.
        String out = runInChild(new String[0], InfolibUtility.class);
        assertEquals(21, out.split("\n").length);
        assertEquals("53945502\t/html\n53945501\t/\n", out.substring(out.indexOf("53945502"), out.indexOf("53945511")));
    }

    @Test
    public void infolibTestFindsThePatternOfItsUrlInTheSitesRuleRow() throws Exception {
        TableName name = TableName.valueOf("url_lib");
        // Any url_lib table left by another test is dropped, so the tool sees only the row put
        // here.
        if (HBaseTestCluster.get().getHBaseAdmin().tableExists(name)) {
            HBaseTestCluster.get().deleteTable(name);
        }
        String host = "www.site-sample.example";
        // the site's rule row (type 0), as the loader's site header scan reads it
        HBaseTestCluster.get().createTable(name, new byte[][] {Bytes.toBytes("i"), Bytes.toBytes("io")})
                .put(new Put(InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), host, 0, 0)).addColumn(
                        Bytes.toBytes("i"), Bytes.toBytes("rule"), Bytes.toBytes("1\t" + host + "\t/|^||^|2\t" + host
                                + "\t/zifei|^||^|3\t" + host + "\t/zifei/[a-z]+\\.asp|^||^|")));
        try {
            // its url zifei/Debates.asp?page_no=32 falls under pattern 3; then an empty line for each pattern
            assertEquals("ScanSiteHeader useOfflineRules: false\n3\n\n\n\n",
                    HBaseTestCluster.runMain(tmp.getRoot(), InfolibTest.class));
        } finally {
            HBaseTestCluster.get().deleteTable(name); // the other url_lib tests make their own
        }
    }
}
