/*
 * Exercises the webkit page table tools on the minicluster table that WebkitRows creates once for
 * the class and drops after it. bulkLoad is the common path: it writes page records to a temp
 * file, runs a bulk Tool to produce HFiles, loads them with WebkitHFileLoader and fetches the row
 * keyed by DocId256.url2docId of the url. The two bulk tests differ in the cell timestamp they
 * expect: load time for OriginalPageToHBaseBulk, the parsed Fetch-Time for
 * PreOriginalPageToHBaseBulk. The remaining tests run the AdTestFromHbase and HbaseUtil mains on
 * the same shared table, so each check filters or counts only what it put in.
 */
package com.evrovan.antispam.hbase.webkitdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.testutil.AdModel;
import com.evrovan.antispam.testutil.WebkitRows;
import com.evrovan.antispam.utilapps.AdTestFromHbase;
import com.evrovan.antispam.utilapps.DigHbaseRedirect;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

/**
 * The webkit page table jobs in the minicluster: page records to HFiles, bulk loaded by
 * WebkitHFileLoader, then scanned by DigHbaseRedirect (the table as the page tests share it;
 * BuildTableTest makes BuildTable's own).
 */
public class WebkitdbJobsTest {
    /**
     * The folder is static and shared by every test of the class, so each bulkLoad caller passes
     * its own name to keep inputs and HFile outputs apart.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void table() throws Exception {
        WebkitRows.ensureTable();
    }

    @AfterClass
    public static void dropTable() throws Exception {
        WebkitRows.drop();
    }

    /**
     * Builds one record: the url on its own line, header lines, a blank line, then a raw HTTP
     * response whose body is the five bytes of "hello", matching Store-Size 5.
     */
    static String page(String url, String fetchTime, String redirect) {
        return url + "\nFetch-Time: " + fetchTime + "\nFinal-Redirect: " + redirect + "\nError-Reason: moved\nStore-Size: 5\n\n"
                + "HTTP/1.1 200 OK\nContent-Type: text/html\n\nhello";
    }

    /** Runs the bulk job on the records, loads its HFiles, returns the row of url. */
    static Result bulkLoad(org.apache.hadoop.util.Tool job, String name, String records, String url) throws Exception {
        // The job is given the pages folder, not this file, so every file written there is input.
        File in = new File(tmp.getRoot(), name + "/pages/p1");
        in.getParentFile().mkdirs();
        Files.write(in.toPath(), records.getBytes());
        // Given as a file: URI so the HFiles land in the local temp folder whatever file system
        // the cluster configuration names.
        String out = new File(tmp.getRoot(), name + "/hfiles").toURI().toString();
        Configuration conf = HBaseTestCluster.conf();
        conf.set("fs.defaultFS", "file:///");   // the job checks its inputs on the default file system
        assertEquals(0, ToolRunner.run(conf, job, new String[] { in.getParentFile().toURI().toString(), out }));
        // The loader takes the HFile folder and the table name as text arguments.
        HBaseTestCluster.runMain(tmp.getRoot(), WebkitHFileLoader.class, out, Meta.TN_WEBKITDB.getNameAsString());
        Table t = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB);
        // Rows are keyed by the url's DocId256 id, so the lookup derives the key the same way.
        Result r = t.get(new Get(DocId256.url2docId(url)));
        t.close();
        return r;
    }

    static final String FETCH = "Thu Jan 02 03:04:05 2020";   // GMT+8: 2020-01-01 19:04:05 UTC
    static final long FETCH_MS = 1577905445000L;

    @Test
    public void originalPagesLoadAtLoadTimeAndDigHbaseRedirectReadsThem() throws Exception {
        // Taken before the job runs, so a cell stamped at load time must be at least this value.
        long start = System.currentTimeMillis();
        Result r = bulkLoad(new OriginalPageToHBaseBulk(), "orig",
                page("http://www.e.com/5.htm", FETCH, "http://www.e.com/6.htm")
                + "\n" + page("http://www.f.com/7.htm", "Thu Jan 02 03:04:05 2009", "http://x/"), "http://www.e.com/5.htm");
        assertEquals("http://www.e.com/5.htm", Bytes.toString(r.getValue(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url)));
        // The page's own Fetch-Time is in 2020, long before start, so passing here shows the cell
        // carries the load time instead.
        assertTrue(r.getColumnLatestCell(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url).getTimestamp() >= start);

        File out = new File(tmp.getRoot(), "dig");
        // The scan covers the whole shared table, which other tests of the class may also fill, so
        // only the e.com and f.com lines are kept below.
        assertEquals(0, ToolRunner.run(HBaseTestCluster.conf(), new DigHbaseRedirect(), new String[] { out.toURI().toString(), "1" }));
        List<String> lines = new ArrayList<String>();
        for (String line : new String(Files.readAllBytes(new File(out, "part-r-00000").toPath())).split("\n")) {
            if (line.contains("e.com") || line.contains("f.com")) lines.add(line);
        }
        // the 2009 page is older than the job's 2010 limit and was dropped
        assertEquals("[http://www.e.com/5.htm\thttp://www.e.com/6.htm\tmoved]", lines.toString());
    }

    @Test
    public void preOriginalPagesLoadAtTheirFetchTime() throws Exception {
        Result r = bulkLoad(new PreOriginalPageToHBaseBulk(), "pre",
                page("http://www.g.com/8.htm", FETCH, "http://www.g.com/9.htm"), "http://www.g.com/8.htm");
        // This job stamps cells with the parsed Fetch-Time instead, so the timestamp equals
        // FETCH_MS exactly.
        assertEquals(FETCH_MS, r.getColumnLatestCell(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url).getTimestamp());
        // Header fields such as Final-Redirect are stored as qualifiers of their own in the
        // attributes family.
        assertEquals("http://www.g.com/9.htm", Bytes.toString(r.getValue(Meta.CF_WEBKITDB_Attributes, Bytes.toBytes("Final-Redirect"))));
    }

    @Test
    public void adTestFromHbaseFindsTheAdBlocksOfAStoredPage() throws Exception {
        File model = new File(tmp.getRoot(), "adblock.model");
        // The model is trained from files made under train; the page is then written straight into
        // the shared table, with no bulk load.
        AdModel.make(new File(tmp.getRoot(), "train"), model);
        WebkitRows.put("http://www.ads.com/1.html", AdModel.fiveAdsPage());
        String out = HBaseTestCluster.runMain(tmp.getRoot(), AdTestFromHbase.class, model.getPath(), "http://www.ads.com/1.html");
        // The output starts with the url, a space and 5, the ad block count of fiveAdsPage.
        assertTrue(out, out.startsWith("http://www.ads.com/1.html 5\n"));
    }

    @Test
    public void hbaseUtilMainPrintsTheRegionNameAndIdOfTheWebkitTableWithItsServer() throws Exception {
        // The server name contains dots and commas, so the patterns below quote it with \Q and \E
        // instead of matching it as a regex.
        String server = HBaseTestCluster.get().getHBaseCluster().getRegionServer(0).getServerName().getServerName();
        String out = HBaseTestCluster.runMain(tmp.getRoot(), HbaseUtil.class);
        String[] lines = out.split("\n");
        // Exactly two lines: the table has a single region here.
        assertEquals(out, 2, lines.length);
        // An HBase region name is table, start key, region id, then a dot, the encoded name and a
        // dot; the start key is empty for the only region.
        assertTrue(out, lines[0].matches("antispam:webkitdb,,\\d+\\.[0-9a-f]+\\.\t\\Q" + server + "\\E"));
        assertTrue(out, lines[1].matches("\\d+\t\\Q" + server + "\\E"));
    }
}
