/*
 * Runs the url lookup job, the url-to-sender job and the Url2Seed driver on small text inputs
 * against a page table in the shared HBase test cluster, and checks their output files and submit
 * folders. The table is created once for the class and holds a single url row, so that url is the
 * only one the lookup can find. Outputs are compared as sorted, non-empty lines, so the order in
 * which part files are written does not matter. Url2Seed ends by calling System.exit. A security
 * manager installed only for that call turns the exit into an exception, so the test can assert
 * the exit status.
 */
package com.evrovan.antispam.pipeline;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.utilapps.GetUrlFromHBase;
import com.evrovan.antispam.utilapps.UrlToSender;
import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

/** Url2Seed and its two jobs against a webkit table in the HBase minicluster. */
public class Url2SeedTest {
    /**
     * One folder serves all tests, because the helpers and the BeforeClass method are static. Each
     * test writes under its own subfolder (g, s, base, failed) so their inputs never mix.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The jobs get this name through the "table" setting or a -Dtable argument. The failing
     * Url2Seed test passes another name, which is never created.
     */
    static final String TABLE = "h_aslist_webkitdb";

    @BeforeClass
    public static void pages() throws Exception {
        HTableDescriptor d = new HTableDescriptor(TableName.valueOf(TABLE));
        d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Attributes));
        HBaseTestCluster.get().getHBaseAdmin().createTable(d);
        Table t = HBaseTestCluster.get().getConnection().getTable(TableName.valueOf(TABLE));
        Put p = new Put(DocId256.url2docId("http://www.a.com/1.htm"));
        p.addColumn(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, Bytes.toBytes("http://www.a.com/1.htm"));
        t.put(p);
        t.close();
    }

    /**
     * Writes text under the class folder and returns the file, so a caller can pass its parent as
     * a job's input directory.
     */
    static File input(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // Names carry subfolders such as "g/in/part-0", so parent directories must exist before
        // the write.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /** Lines of the files under dir whose names start with prefix, sorted. */
    static List<String> lines(File dir, String prefix) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.getName().startsWith(prefix)) {
                // Blank lines are dropped, so a blank line inside a file adds nothing to the
                // result.
                for (String line : new String(Files.readAllBytes(f.toPath())).split("\n")) {
                    if (line.length() > 0) lines.add(line);
                }
            }
        }
        // Sorting makes the comparison independent of which part file or reducer wrote a line.
        Collections.sort(lines);
        return lines;
    }

    /**
     * Four lines: the a.com url followed by a tab and an extra field, the c.com url, the a.com url
     * again, and a line that is not a url. Across the tests, the duplicate, the extra field and
     * the non-url line all disappear from the outputs.
     */
    static final String URLS = "http://www.a.com/1.htm\tx\nhttp://www.c.com/3.htm\nhttp://www.a.com/1.htm\nnot a url\n";

    @Test
    public void getUrlFromHBaseSplitsUrlsByTheirPageInTheTable() throws Exception {
        File in = input("g/in/part-0", URLS);
        File out = new File(tmp.getRoot(), "g/out");
        Configuration conf = HBaseTestCluster.conf();
        conf.set("table", TABLE);
        // The arguments are the output URI, the value 2 and the input directory URI, and the tool
        // must return 0.
        assertEquals(0, ToolRunner.run(conf, new GetUrlFromHBase(), new String[] { out.toURI().toString(), "2", in.getParentFile().toURI().toString() }));
        // The a.com url has a row in the table, so it goes to the files named with the JOIN
        // prefix. The c.com url has no row, so it goes to the PASS files. "not a url" appears in
        // neither.
        assertEquals("[http://www.a.com/1.htm]", lines(out, GetUrlFromHBase.JOIN).toString());
        assertEquals("[http://www.c.com/3.htm]", lines(out, GetUrlFromHBase.PASS).toString());
    }

    @Test
    public void urlToSenderWritesEachUrlOnce() throws Exception {
        // The input is named like a JOIN output. It repeats the a.com url, gives c.com a tab
        // suffix, and adds a bare "x".
        File in = input("s/in/join-r-0", "http://www.a.com/1.htm\nhttp://www.c.com/3.htm\tx\nhttp://www.a.com/1.htm\nx\n");
        File out = new File(tmp.getRoot(), "s/out");
        // This job needs no HBase: it gets a fresh Configuration and plain file paths instead of
        // URIs.
        assertEquals(0, ToolRunner.run(new Configuration(), new UrlToSender(), new String[] { out.getPath(), "2", in.getParent() }));
        assertEquals("[http://www.a.com/1.htm, http://www.c.com/3.htm]", lines(out, "part-").toString());
    }

    /**
     * Both checkPermission overrides have empty bodies, so every permission is allowed and only an
     * exit is stopped.
     */
    static class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // The tests compare this message, so it must stay in the form "exit <status>".
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * process takes only the argument array, so the table and the test cluster's ZooKeeper quorum
     * and client port are passed as -D options, copied from the cluster configuration. Returns the
     * exit message, or null if process returns without exiting.
     */
    static String url2Seed(String table, File base) throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        String[] args = { "-Dtable=" + table, "-Dhbase.zookeeper.quorum=" + conf.get("hbase.zookeeper.quorum"),
                "-Dhbase.zookeeper.property.clientPort=" + conf.get("hbase.zookeeper.property.clientPort"),
                base.toURI().toString(), "1", "2" };
        // The previous manager is put back in the finally block, even if process throws something
        // other than the exit exception.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new ExitTrap());
        String exit = null;
        try {
            new Url2Seed().process(args);
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            System.setSecurityManager(old);
        }
        return exit;
    }

    @Test
    public void url2SeedTakesFinishedSubmitDirsToSeeds() throws Exception {
        File base = new File(tmp.getRoot(), "base");
        input("base/submit/s1/part-0", URLS);
        // The empty s1.ok file marks s1 as finished, so s1 is the only folder taken into the
        // seeds.
        input("base/submit/s1.ok", "");
        input("base/submit/s2/part-0", "http://www.d.com/4.htm\n");   // no s2.ok: not finished, left alone
        assertEquals("exit 0", url2Seed(TABLE, base));
        // Seeds hold the lookup's results without duplicates. The s1 folder is gone afterwards,
        // while the unfinished s2 is untouched.
        assertEquals("[http://www.a.com/1.htm, http://www.c.com/3.htm]", lines(new File(base, "seed_output"), "part-").toString());
        assertEquals(true, new File(base, "submit/s2/part-0").exists());
        assertEquals(false, new File(base, "submit/s1").exists());
    }

    @Test
    public void url2SeedKeepsTheSubmitDirsOfAFailedLookup() throws Exception {
        File base = new File(tmp.getRoot(), "failed");
        input("failed/submit/s1/part-0", URLS);
        input("failed/submit/s1.ok", "");
        // no such table: the lookup job fails, the batch stays for the next run
        assertEquals("exit 2", url2Seed("h_aslist_missing", base));
        // Exit status 2 here, and the finished batch s1 is still in place.
        assertEquals(true, new File(base, "submit/s1/part-0").exists());
    }
}
