/*
 * Loads recommendation data into an HBase test cluster and reads it back. Merged_to_HBase and
 * Merged_to_HBase_Exhaust read tab-separated lines from stdin and store the text after the first
 * tab under keys built by MR_Merge_Infoidx.MergeKey and MergeKeyExhaust, in families "pat" and
 * "pate". URL_CoOcc_To_HBase stores each URL pair's count as a 4-byte integer.
 * URL_CoOcc_To_HBase_Bulk writes HFiles with MapReduce, which are then bulk-loaded. table()
 * recreates the table for each test, so row counts see only that test's writes.
 */
package com.evrovan.web.selector.recommend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.testutil.HBaseTestCluster;

public class RecommendHBaseToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Dropping a table that already exists is needed because two tests share
     * "recommend_url_coocc"; without it, rows left from the other test would break the row counts.
     */
    static Table table(String name, String... families) throws Exception {
        TableName t = TableName.valueOf(name);
        if (HBaseTestCluster.get().getHBaseAdmin().tableExists(t)) {
            HBaseTestCluster.get().deleteTable(t);
        }
        byte[][] fs = new byte[families.length][];
        for (int i = 0; i < fs.length; i++) {
            fs[i] = Bytes.toBytes(families[i]);
        }
        return HBaseTestCluster.get().createTable(t, fs);
    }

    /**
     * The tool reads its lines from System.in, which is swapped for UTF-8 bytes and restored in
     * finally; the tool must return 0.
     */
    static void runWithStdin(Tool tool, String stdin) throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals(0, ToolRunner.run(HBaseTestCluster.conf(), tool, new String[0]));
        } finally {
            System.setIn(in);
        }
    }

    /**
     * toStringBinary shows non-printable bytes as \xHH, so tabs read as \x09 and integers as four
     * escaped bytes.
     */
    static String value(Table table, byte[] row, String family, String qualifier) throws Exception {
        return Bytes.toStringBinary(table.get(new Get(row)).getValue(Bytes.toBytes(family), Bytes.toBytes(qualifier)));
    }

    @Test
    public void mergedLinesLoadUnderTheirHostAndInfoidxKeys() throws Exception {
        Table table = table("recommend", "pat", "pate");
        // The second line has an empty key and the third has no tab; neither may add a row, so the
        // table ends up with exactly one row.
        runWithStdin(new Merged_to_HBase(), "30f4a7bbefe70d75-5\t30-http://www.a.com/2.html B\t10-http://www.a.com/1.html A\t\n"
                + "\tnokey\nnotab\n");
        MR_Merge_Infoidx.MergeKey key = new MR_Merge_Infoidx.MergeKey("30f4a7bbefe70d75-5");
        // The stored value is everything after the first tab, including the trailing tab.
        assertEquals("30-http://www.a.com/2.html B\\x0910-http://www.a.com/1.html A\\x09",
                value(table, key.toBytes(), "pat", "url"));
        assertEquals(1, HBaseTestCluster.get().countRows(table));

        runWithStdin(new Merged_to_HBase_Exhaust(), "30f4a7bbefe70d75-5-0-2-3-4-1-5\tx\n");
        MR_Merge_Infoidx.MergeKeyExhaust ekey = new MR_Merge_Infoidx.MergeKeyExhaust("30f4a7bbefe70d75-5-0-2-3-4-1-5");
        // urlDepth comes out as 3, the only 3 among the dash-separated fields of the key.
        assertEquals(3, ekey.eResult.urlDepth);
        assertEquals("x", value(table, ekey.toBytes(), "pate", "url"));
    }

    /**
     * Each line is URL, tab, URL, tab, count. The zero count, the non-numeric count "x" and the
     * line "bad" should leave no rows, so the direct load ends with two rows.
     */
    static final String COOCC = "http://a.com/1\thttp://a.com/2\t5\nhttp://a.com/1\thttp://a.com/3\t0\n"
            + "http://a.com/1\thttp://b.com/3\t7\nhttp://a.com/1\thttp://a.com/4\tx\nbad\n";

    @Test
    public void coOccurrenceCountsLoadPerUrlPair() throws Exception {
        Table table = table("recommend_url_coocc", "abc");
        runWithStdin(new URL_CoOcc_To_HBase(), COOCC);
        // The count is stored as a big-endian int, so 5 becomes the bytes 00 00 00 05.
        assertEquals("\\x00\\x00\\x00\\x05", value(table, Bytes.toBytes("http://a.com/1\thttp://a.com/2"), "abc", "o"));
        assertEquals("\\x00\\x00\\x00\\x07", value(table, Bytes.toBytes("http://a.com/1\thttp://b.com/3"), "abc", "o"));
        assertEquals(2, HBaseTestCluster.get().countRows(table));
    }

    @Test
    public void coOccurrenceBulkWritesHFilesOfSameSitePairs() throws Exception {
        Table table = table("recommend_url_coocc", "abc");
        File in = tmp.newFolder("in");
        Files.write(new File(in, "part-0").toPath(), COOCC.getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = HBaseTestCluster.conf();
        // MapReduce runs in the local framework, with input and output given as file URIs so they
        // are not resolved against the cluster's filesystem.
        conf.set("mapreduce.framework.name", "local");
        conf.set("mapreduce.input.fileinputformat.inputdir", in.toURI().toString());
        conf.set("mapreduce.output.fileoutputformat.outputdir", out.toURI().toString());
        assertEquals(0, ToolRunner.run(conf, new URL_CoOcc_To_HBase_Bulk(), new String[0]));

        // The HFiles in the output folder are loaded into the table through its region locator.
        new LoadIncrementalHFiles(conf).doBulkLoad(new Path(out.toURI()), HBaseTestCluster.get().getHBaseAdmin(), table,
                HBaseTestCluster.get().getConnection().getRegionLocator(table.getName()));
        // the pair across sites is left out
        assertEquals("\\x00\\x00\\x00\\x05", value(table, Bytes.toBytes("http://a.com/1\thttp://a.com/2"), "abc", "o"));
        // Result.getRow is null when no row exists, so this shows the a.com to b.com pair was
        // never written.
        assertNull(table.get(new Get(Bytes.toBytes("http://a.com/1\thttp://b.com/3"))).getRow());
        // Only the a.com pair with count 5 remains; the pair with a zero count is absent here too.
        assertEquals(1, HBaseTestCluster.get().countRows(table));
    }
}
