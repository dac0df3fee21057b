/*
 * Stores four compressed pages in the fixed page table of the shared test HBase, runs
 * HostMerge_HostCheck with a url list and a bad-title word list given through -files, and checks
 * which listed home pages it writes. The test method creates the antispam namespace and the table
 * only when they are absent, and removes only what it created. A table that another test in the
 * same JVM set up is therefore left alone. check does the loading and the run in between.
 */
package com.evrovan.antispam.antihack.tools;

import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

/** HostMerge_HostCheck scans the page table antispam:webkitdb (its fixed name) of the test HBase. */
public class HostMergeHostCheckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The row key is the url's DocId256 docid; the url goes in the attributes family and the
     * deflate-compressed html in the body family. The page must compress to at most 4096 bytes,
     * since one deflate call fills at most buf.
     */
    static void put(Table table, String url, String html) throws Exception {
        Deflater deflater = new Deflater();
        deflater.setInput(html.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        byte[] buf = new byte[4096];
        // n is the compressed length, so copyOf keeps just those bytes.
        int n = deflater.deflate(buf);
        Put p = new Put(DocId256.url2docId(url));
        p.addColumn(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, Bytes.toBytes(url));
        p.addColumn(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html, Arrays.copyOf(buf, n));
        table.put(p);
    }

    @Test
    public void homePagesOfTheListAreJudgedByTheirTitles() throws Exception {
        // The table's name is fixed; another test of this JVM may hold it already. What this test makes it drops.
        HBaseAdmin admin = HBaseTestCluster.get().getHBaseAdmin();
        boolean ownNamespace = false;
        try {
            // Throws NamespaceNotFoundException when the namespace is absent; that exception is
            // the existence test.
            admin.getNamespaceDescriptor("antispam");
        } catch (NamespaceNotFoundException e) {
            admin.createNamespace(NamespaceDescriptor.create("antispam").build());
            ownNamespace = true;
        }
        // True only when this test creates the table, so the finally block deletes nothing it did
        // not make.
        boolean ownTable = !admin.tableExists(Meta.TN_WEBKITDB);
        if (ownTable) {
            HBaseTestCluster.get().createTable(Meta.TN_WEBKITDB, new byte[][] {Meta.CF_WEBKITDB_Attributes, Meta.CF_WEBKITDB_Body});
        }
        try {
            check();
        } finally {
            // The table is dropped before the namespace, because HBase will not delete a namespace
            // that still holds tables.
            if (ownTable) {
                HBaseTestCluster.get().deleteTable(Meta.TN_WEBKITDB);
            }
            if (ownNamespace) {
                admin.deleteNamespace("antispam");
            }
        }
    }

    void check() throws Exception {
        // Closed after the four puts, before the job reads the table.
        Table table = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB);
        // a.com's title contains the bad word, and b.com's does not.
        put(table, "http://www.a.com/", "<html><head><title>彩票投注网</title></head></html>");
        put(table, "http://www.b.com/", "<html><head><title>新闻</title></head></html>");
        put(table, "http://www.c.com/x.html", "<html><head><title>投注</title></head></html>");
        put(table, "http://www.d.com/", "<html><head><title>投注</title></head></html>");
        table.close();
        // d.com is not listed; c.com's page is not a home page.
        File side = tmp.newFolder("side");
        // The url list is written as GBK; both side files go in one comma-joined -files value.
        String files = write(new File(side, "nohit"), "http://www.a.com/\nhttp://www.b.com/\nhttp://www.c.com/x.html\n",
                Charset.forName("GBK")) + "," + write(new File(side, "badtitlewords.txt"), "投注\n");
        File out = new File(tmp.getRoot(), "out");
        // The cluster configuration lets the job reach the HBase table.
        Configuration conf = HBaseTestCluster.conf();
        // The minicluster's file system is HDFS; the output goes to the local one.
        conf.set("fs.defaultFS", "file:///");
        assertEquals(0, ToolRunner.run(conf, new HostMerge_HostCheck(), new String[] {"-files", files, out.getPath(), "1"}));
        // Only listed home pages come out: a.com, whose title holds the word, as INCLUSIVE, and
        // b.com as EXCLUSIVE, both DISALLOWED.
        assertEquals("http://www.a.com/\tINCLUSIVE\tDISALLOWED\nhttp://www.b.com/\tEXCLUSIVE\tDISALLOWED\n", text(out, "part-"));
    }
}
