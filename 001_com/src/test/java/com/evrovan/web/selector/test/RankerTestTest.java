/*
 * Checks that RankerTest.main ranks every url_lib row of one site and no other. The test writes
 * three rows into the shared HBase test cluster: two on SITE, a regular one and a failed one, and
 * one on another host. The tool builds its own HBase configuration from the class path, so the
 * test rewrites hbase-site.xml to name the cluster's ZooKeeper, runs main with stdout captured,
 * and restores the file's original bytes in finally. It then parses lines whose second field is a
 * url and checks each weight.
 */
package com.evrovan.web.selector.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

/**
 * RankerTest ranks the url_lib rows of one site: one line per url with its weight.
 */
public class RankerTestTest {
    static final String SITE = "rankertest.example.com";

    /**
     * Row keys come from DocId256.url2docId(url). The url and FirstProperty go in CF_URL_LIB_1 and
     * FetchProperty in CF_URL_LIB_0, each serialized into an array sized by getToBytesLength.
     * fetchCount must fit a short and group a byte, because of the casts.
     */
    static Put row(String url, int lastFetch, int group, int fetchCount) {
        FirstProperty first = FirstProperty.createLastestVersion();
        first.setFetchCount((short) fetchCount);
        FetchProperty fetch = FetchProperty.createLastestVersion();
        fetch.setLastFetchTime(lastFetch);
        fetch.setFailureReasonGroup((byte) group);
        byte[] fb = new byte[first.getToBytesLength()];
        first.toBytes(fb, 0);
        byte[] tb = new byte[fetch.getToBytesLength()];
        fetch.toBytes(tb, 0);
        return new Put(DocId256.url2docId(url))
                .addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, Bytes.toBytes(url))
                .addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, fb)
                .addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, tb);
    }

    @Test
    public void ranksEveryUrlOfTheSite() throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        TableName name = TableName.valueOf("url_lib");
        HBaseTestCluster.urlLib().close();
        // Seconds since the epoch, as an int, so 10 * 86400 places the last fetch 864000 seconds,
        // or ten days, in the past.
        int now = (int) (System.currentTimeMillis() / 1000);
        try (Table t = HBaseTestCluster.get().getConnection().getTable(name)) {
            t.put(row("http://" + SITE + "/a.html", now - 10 * 86400, 0, 2));
            // Failure group 2 marks b.html as failed, unlike a.html's 0.
            t.put(row("http://" + SITE + "/b.html", now - 10 * 86400, 2, 2));
            t.put(row("http://other.example.com/c.html", now - 10 * 86400, 0, 2));
        }

        // the tool reads HBaseConfiguration.create(): point the class path's hbase-site.xml at the
        // minicluster for the run
        File site = new File(getClass().getResource("/hbase-site.xml").toURI());
        // The exact original bytes are kept so the finally block can restore the file even if main
        // throws.
        byte[] original = Files.readAllBytes(site.toPath());
        String withCluster = new String(original, StandardCharsets.UTF_8).replace("</configuration>",
                "<property><name>" + HConstants.ZOOKEEPER_QUORUM + "</name><value>" + conf.get(HConstants.ZOOKEEPER_QUORUM)
                        + "</value></property><property><name>" + HConstants.ZOOKEEPER_CLIENT_PORT + "</name><value>"
                        + conf.get(HConstants.ZOOKEEPER_CLIENT_PORT) + "</value></property></configuration>");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            Files.write(site.toPath(), withCluster.getBytes(StandardCharsets.UTF_8));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            RankerTest.main(new String[] {SITE});
        } finally {
            System.setOut(out);
            Files.write(site.toPath(), original);
        }
        List<String> urls = new ArrayList<String>();
        for (String line : buf.toString("UTF-8").split("\n")) {
            String[] f = line.split("\t");
            // Only lines with at least three fields and a url in the second are counted, which
            // skips any other printed text.
            if (f.length > 2 && f[1].startsWith("http")) {
                urls.add(f[1]);
                if (f[1].endsWith("/a.html")) {
                    // regular url fetched twice, 10 days ago: 10 * 10 / 14
                    assertEquals(100.0 / 14, Double.parseDouble(f[2]), 1e-3);
                } else {
                    // failed url, no update model loaded: ranked as an error
                    assertEquals("2.2250738585072014E-308", f[2]);
                }
            }
        }
        // Exactly two urls means other.example.com's row was left out. 100.0 / 14 is about 7.1429,
        // checked to within 1e-3.
        assertEquals(2, urls.size());
        assertTrue(urls.contains("http://" + SITE + "/b.html"));
    }
}
