/*
 * Builds offsum page records by hand and checks three HBase tools against tables on the shared
 * test cluster. One stores pages read from a file, one dumps the query and offsum snapshots of
 * listed URLs to HTML files, and one prints table rows. Each table is dropped and recreated first,
 * so rows from earlier tests cannot leak in. The page and docid helpers are public and static, so
 * other tests can build the same records and row keys.
 */
package com.evrovan.web.selector.offsum;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.Deflater;

import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

public class OffsumHBaseToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An offsum page record holding the given items (type, raw bytes), deflated. */
    public static byte[] page(String url, String... typeAndRaw) throws Exception {
        OffsumPageWritableV2 opw = new OffsumPageWritableV2();
        opw.url = url;
        for (int i = 0; i < typeAndRaw.length; i += 2) {
            OffsumPageWritableV2.ContentItem ci = new OffsumPageWritableV2.ContentItem();
            ci.type = typeAndRaw[i];
            // Arguments come in type and text pairs; xmlpage text is encoded as UTF-16LE and any
            // other type as UTF-8 before deflating.
            byte[] raw = typeAndRaw[i].equals("xmlpage") ? typeAndRaw[i + 1].getBytes(StandardCharsets.UTF_16LE)
                    : typeAndRaw[i + 1].getBytes(StandardCharsets.UTF_8);
            Deflater d = new Deflater();
            d.setInput(raw);
            d.finish();
            // A single deflate call writes into a buffer 64 bytes longer than the input; storeSize
            // records the compressed length, content keeps the whole buffer and originalSize the
            // raw length.
            byte[] buf = new byte[raw.length + 64];
            ci.storeSize = d.deflate(buf);
            ci.content = buf;
            ci.originalSize = raw.length;
            opw.contentItems.add(ci);
        }
        // The serialized record, which tests store as a cell value or parse back.
        return opw.getOffsumPageBytes();
    }

    static Table table(String name, String... families) throws Exception {
        // Drops the table if present and creates it with the given column families, so every test
        // starts empty.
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

    public static byte[] docid(String url) throws Exception {
        // The row key of a URL as DocId256 derives it with MD5.
        return DocId256.url2docId(url, MessageDigest.getInstance("MD5"));
    }

    @Test
    public void putHBaseStoresEachPageUnderItsDocidAndTodaysColumn() throws Exception {
        Table table = table("zhidao_page", "page");
        File file = tmp.newFile("pages");
        byte[] a = page("http://www.a.com/1.html", "snapshot", "HTTP/1.1 200 OK\r\n\r\n<html>a</html>");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(a);
        // A second, text-only record follows the binary one in the same file: a URL, a Type:
        // deleted line and an empty line.
        all.write("http://www.c.com/\nType: deleted\n\n".getBytes(StandardCharsets.UTF_8));
        Files.write(file.toPath(), all.toByteArray());
        // Pointed at the test cluster before main runs.
        OffsumPutHBase.hbaseConfig = new HBaseConfiguration(HBaseTestCluster.conf());
        OffsumPutHBase.main(new String[] {file.getPath()});

        // The expected column qualifier is the current date in yyyyMMdd form.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The cell holds the record bytes unchanged.
        assertEquals(Bytes.toString(a), Bytes.toString(table.get(new Get(docid("http://www.a.com/1.html")))
                .getValue(Bytes.toBytes("page"), Bytes.toBytes(today))));
        // the deleted page has no content to store
        assertEquals(1, HBaseTestCluster.get().countRows(table));
    }

    @Test
    public void consistHBaseTestDumpsTheQueryAndOffsumSnapshotsOfEachUrl() throws Exception {
        Table table = table("web_consist", "query", "offsum");
        String url = "http://www.a.com/1.html";
        // This URL has both a query and an offsum snapshot; the query snapshot carries text before
        // its doctype.
        table.put(new Put(docid(url))
                .addColumn(Bytes.toBytes("query"), Bytes.toBytes("20130910"),
                        page(url, "snapshot", "HTTP/1.1 200 OK\r\n\r\njunk<!DOCTYPE html><html>q</html>"))
                .addColumn(Bytes.toBytes("offsum"), Bytes.toBytes("20130910"),
                        page(url, "snapshot", "HTTP/1.1 200 OK\r\n\r\n<html>o</html>")));
        // only the query page: skipped
        table.put(new Put(docid("http://www.b.com/")).addColumn(Bytes.toBytes("query"), Bytes.toBytes("20130910"),
                page("http://www.b.com/", "snapshot", "b")));
        File dir = tmp.getRoot();
        new File(dir, "html/query").mkdirs();
        new File(dir, "html/offsum").mkdirs();
        // One URL per line: the full one, an empty line, the query-only one, and one with no row
        // at all.
        Files.write(new File(dir, "query_url").toPath(),
                (url + "\n\nhttp://www.b.com/\nhttp://www.none.com/\n").getBytes(StandardCharsets.UTF_8));
        // consist.dir names the folder holding query_url and the html output directories.
        System.setProperty("consist.dir", dir.getPath());
        assertEquals(0, ToolRunner.run(HBaseTestCluster.conf(), new ConsistHBaseTest(), new String[0]));

        // query_0.html keeps the snapshot as stored, HTTP header included; its .bak copy starts at
        // the doctype, without the header or the text before it.
        assertEquals("HTTP/1.1 200 OK\r\n\r\njunk<!DOCTYPE html><html>q</html>",
                read(new File(dir, "html/query/query_0.html")));
        assertEquals("<!DOCTYPE html><html>q</html>", read(new File(dir, "html/query/query_0.html.bak")));
        // The offsum .bak holds only the HTML after the header.
        assertEquals("<html>o</html>", read(new File(dir, "html/offsum/offsum_0.html.bak")));
        // Only query_0.html and its .bak exist, so the other three lines wrote nothing.
        assertEquals(2, new File(dir, "html/query").list().length);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void testInputFormatPrintsTheRowsOfTheOffsumTable() throws Exception {
        Table table = table("offsum", "c");
        // row1 holds a URL line and then a body; row2 has no newline at all.
        table.put(new Put(Bytes.toBytes("row1")).addColumn(Bytes.toBytes("c"), Bytes.toBytes("page"),
                Bytes.toBytes("http://www.a.com/\nhello")));
        table.put(new Put(Bytes.toBytes("row2")).addColumn(Bytes.toBytes("c"), Bytes.toBytes("page"),
                Bytes.toBytes("noline")));
        // Rows print in key order as KEY and VAL lines, each value verbatim whether or not it
        // contains a newline.
        assertEquals("KEY: row1\nVAL: http://www.a.com/\nhello\nKEY: row2\nVAL: noline\n",
                HBaseTestCluster.runMain(tmp.getRoot(), OffsumHBaseTestInputFormat.class));
    }
}
