/*
 * Runs the normdb jobs end to end against one shared arp:normdb. createNormdb makes the table with
 * two regions if it is absent. Each test writes small inputs to a temporary folder and runs a tool
 * through run(). For tools that write HFiles, the test then bulk-loads the output with load()
 * before reading rows by doc id. The static connection and table are shared by all tests and
 * closed in dropNormdb. Rows stay across tests, which is why the hosts differ.
 */
package com.evrovan.web.normdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;
import com.evrovan.web.selector.urllib.DocId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The normdb bulk loads and putters through ToolRunner against the minicluster's arp:normdb, made
 * here with BuildTable's families plus si (DeprecatedToBulk writes it), uncompressed (BuildTableTest
 * makes BuildTable's own). Each test uses its own URLs.
 */
public class NormdbBulkJobsTest {
    /**
     * putInEveryFamily writes one cell into each of these families, and the delete tests count
     * cells against this length.
     */
    private static final String[] FAMILIES = {"sd", "pi", "xp", "sp", "rt", "si"};
    /**
     * Set only when this class made the table, so dropNormdb never drops a table that something
     * else made.
     */
    private static boolean created;
    private static Connection connection;
    private static Table table;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void createNormdb() throws Exception {
        connection = ConnectionFactory.createConnection(HBaseTestCluster.conf());
        try (Admin admin = connection.getAdmin()) {
            try {
                admin.getNamespaceDescriptor("arp");
            } catch (NamespaceNotFoundException e) {
                admin.createNamespace(NamespaceDescriptor.create("arp").build());
            }
            if (!admin.tableExists(Meta.TN_NORMDB)) {
                HTableDescriptor d = new HTableDescriptor(Meta.TN_NORMDB);
                for (String f : FAMILIES) {
                    // Three versions per family and no compression. The jobs under test only need
                    // the families to exist.
                    d.addFamily(new HColumnDescriptor(f).setMaxVersions(3));
                }
                // The single split key 0x80 gives two regions: rows whose first doc id byte is
                // below 0x80, and rows at or above it. Bulk loads therefore have to fit the region
                // boundaries.
                admin.createTable(d, new byte[][] {{(byte) 0x80}});
                created = true;
            }
        }
        table = connection.getTable(Meta.TN_NORMDB);
    }

    @AfterClass
    public static void dropNormdb() throws Exception {
        // The table is closed before the connection it came from.
        table.close();
        if (created) {
            try (Admin admin = connection.getAdmin()) {
                admin.disableTable(Meta.TN_NORMDB);
                admin.deleteTable(Meta.TN_NORMDB);
            }
        }
        connection.close();
    }

    private File input(String name, byte[] content) throws Exception {
        File dir = tmp.newFolder(name);
        Files.write(new File(dir, "part-0").toPath(), content);
        return dir;
    }

    /**
     * Leading "-D key=value" pairs are set on the configuration and removed; the rest go to the
     * tool. For example, ("-D", "a=b=c", "x") sets a to "b=c", because the split is limited to two
     * parts, and passes ["x"]. The loop stops at the first argument that is not "-D".
     */
    private static int run(Tool tool, String... args) throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        // The local framework runs the MapReduce job in this JVM, while the HBase settings still
        // point at the minicluster.
        conf.set("mapreduce.framework.name", "local");
        int i = 0;
        for (; i < args.length && args[i].equals("-D"); i += 2) {
            String[] kv = args[i + 1].split("=", 2);
            conf.set(kv[0], kv[1]);
        }
        return ToolRunner.run(conf, tool, Arrays.copyOfRange(args, i, args.length));
    }

    private static void load(File out) throws Exception {
        try (Admin admin = connection.getAdmin()) {
            // doBulkLoad moves the HFiles under out into the table's regions. The region locator
            // gives it the current region boundaries.
            new LoadIncrementalHFiles(HBaseTestCluster.conf()).doBulkLoad(new Path(out.toURI()), admin, table,
                connection.getRegionLocator(Meta.TN_NORMDB));
        }
    }

    private static String uri(File f) {
        return f.toURI().toString();
    }

    /**
     * Rows are keyed by the binary doc id of the URL, and docid() gives the string form that the
     * text inputs use.
     */
    private static byte[] row(String url) {
        return new DocId(url).getDocIdBytes();
    }

    private static String docid(String url) {
        return new DocId(url).getDocId();
    }

    /**
     * Inflates in one call into a fixed 4096-byte buffer, which is large enough for the small
     * snapshots these tests deflate. ISO-8859-1 maps each byte to one char, so the result compares
     * exactly with page()'s input.
     */
    private static String inflate(byte[] b) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(b);
        byte[] out = new byte[4096];
        int n = inflater.inflate(out);
        inflater.end();
        return new String(out, 0, n, StandardCharsets.ISO_8859_1);
    }

    // ---- select docs ----

    @Test
    public void docToHBaseBulkJoinsTheThreePartsOfEachDoc() throws Exception {
        // Doc a has all three parts. Doc b has docsig select tag 0 and a selectdoc line with one
        // field after its id.
        String a = docid("http://sd.example.com/a"), b = docid("http://sd.example.com/b");
        // a line whose first field is no docid is counted (DOCID-LENGTH-ERROR) and skipped, as one without a tab
        File docsig = input("docsig", (a + "\t5\tabcd\t100\t200\t300\t1\t2\t1\n" + b + "\t6\tef\t1\t2\t3\t4\t5\t0\nnotab\n"
            + "not-a-docid\t7\tgh\t1\t2\t3\t4\t5\t1\n")
            .getBytes(StandardCharsets.UTF_8));
        File selectdoc = input("selectdoc", (a + "\t9\t8\t0.5\t3\t12\tmd5a\n" + b + "\tbad\n").getBytes(StandardCharsets.UTF_8));
        File title = input("title", (a + "\t标题\tctitle\n" + b + "\tt\tc\n").getBytes(Charset.forName("GBK")));
        File out = new File(tmp.getRoot(), "out");
        // The time is taken before the job so the check below can show that cells are stamped with
        // the job's time, not with a field such as lastModifyTime 300.
        long before = System.currentTimeMillis();
        assertEquals(0, run(new DocToHBaseBulk(), uri(docsig), uri(selectdoc), uri(title), uri(out)));
        load(out);

        Result r = table.get(new Get(row("http://sd.example.com/a")));
        MsgLA.MsgNormDbSelectDoc doc = MsgLA.MsgNormDbSelectDoc.parseFrom(
            r.getValue(Meta.CF_NORMDB_SelectDoc, Meta.QF_NORMDB_SelectDoc_SelectDoc));
        assertEquals(9, doc.getPageRank());
        assertEquals(5, doc.getSiteRank());
        assertEquals("abcd", doc.getSig());
        assertEquals(300L, doc.getLastModifyTime());
        assertEquals("md5a", doc.getTitleMD5());
        assertEquals("标题", doc.getTitle());
        assertTrue(r.rawCells()[0].getTimestamp() >= before);
        // b's selectdoc line does not parse: without a selectdoc part the doc is not written
        assertTrue(table.get(new Get(row("http://sd.example.com/b"))).isEmpty());
    }

    @Test
    public void docFilterToHBaseBulkWritesEachRecordAtTheTaskTime() throws Exception {
        long before = System.currentTimeMillis();
        File in = tmp.newFolder("filtered");
        // A minimal MsgNormDbSelectDoc with pageRank 4. It is stored in the same SequenceFile
        // layout that DocFilterBySelectionTest reads back: an ImmutableBytesWritable doc id key
        // and a BytesWritable value.
        byte[] value = MsgLA.MsgNormDbSelectDoc.newBuilder().setPageRank(4).setTitle("t").build().toByteArray();
        Configuration local = new Configuration();
        try (SequenceFile.Writer w = SequenceFile.createWriter(local,
            SequenceFile.Writer.file(new Path(new File(in, "part-r-00000").toURI())),
            SequenceFile.Writer.keyClass(ImmutableBytesWritable.class), SequenceFile.Writer.valueClass(BytesWritable.class))) {
            w.append(new ImmutableBytesWritable(row("http://filter.example.com/")), new BytesWritable(value));
        }
        File out = new File(tmp.getRoot(), "out");
        // This tool takes its input and output from -D configuration keys, with no positional
        // arguments.
        assertEquals(0, run(new DocFilterToHBaseBulk(), "-D", "mapreduce.input.fileinputformat.inputdir=" + in.toURI(),
            "-D", "mapreduce.output.fileoutputformat.outputdir=" + out.toURI()));
        load(out);

        Cell[] cells = table.get(new Get(row("http://filter.example.com/"))).rawCells();
        // Exactly one cell shows that the record became a single column.
        assertEquals(1, cells.length);
        assertTrue(cells[0].getTimestamp() >= before);
        assertEquals(4, MsgLA.MsgNormDbSelectDoc.parseFrom(Bytes.copy(cells[0].getValueArray(), cells[0].getValueOffset(),
            cells[0].getValueLength())).getPageRank());
    }

    // ---- offline pages ----

    private static OffsumPageWritableV2.ContentItem item(String type, byte[] content, int originalSize) {
        // storeSize is the stored length (deflated for the snapshot) and originalSize is the
        // length before compression. The xmlpage item is stored raw with originalSize 0.
        OffsumPageWritableV2.ContentItem ci = new OffsumPageWritableV2.ContentItem();
        ci.type = type;
        ci.content = content;
        ci.storeSize = content.length;
        ci.originalSize = originalSize;
        return ci;
    }

    private static byte[] page(String url, String fetchTime, String snapshot) throws Exception {
        // Builds one serialized page. Its attributes are an optional Fetch-Time, a "Server: test"
        // header, and a line with no colon. The items are a deflated snapshot and a raw xmlpage.
        OffsumPageWritableV2 p = new OffsumPageWritableV2();
        p.url = url;
        if (fetchTime != null) {
            p.attributes.add("Fetch-Time: " + fetchTime);
        }
        p.attributes.add("Server: test");
        p.attributes.add("NoSeparator");
        byte[] raw = snapshot.getBytes(StandardCharsets.ISO_8859_1);
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        // Leaving 64 bytes beyond the raw length covers deflate's overhead on tiny inputs, so the
        // single deflate call after finish() emits the whole stream.
        byte[] buf = new byte[raw.length + 64];
        int n = d.deflate(buf);
        d.end();
        p.contentItems.add(item("snapshot", Arrays.copyOf(buf, n), raw.length));
        p.contentItems.add(item("xmlpage", ("<xml>" + url + "</xml>").getBytes(StandardCharsets.UTF_8), 0));
        return p.getOffsumPageBytes();
    }

    /** Five pages under prefix: a good one, one without Fetch-Time, one from 2008, one without a blank line, one with no body. */
    private File offsum(String prefix) throws Exception {
        // The serialized pages are concatenated into one file, and the jobs read them back as a
        // run of records.
        ByteArrayOutputStream pages = new ByteArrayOutputStream();
        pages.write(page(prefix + "good", "Mon Dec 01 10:00:00 2014", "HTTP/1.1 200 OK\r\nServer: x\r\n\r\n<html>A</html>"));
        pages.write(page(prefix + "notime", null, "HTTP/1.1 200 OK\r\n\r\nB"));
        pages.write(page(prefix + "old", "Mon Dec 01 10:00:00 2008", "HTTP/1.1 200 OK\r\n\r\nC"));
        pages.write(page(prefix + "nobody", "Tue Dec 02 11:00:00 2014", "HTTP/1.1 200 OK"));
        pages.write(page(prefix + "redirect", "Tue Dec 02 11:00:00 2014", "HTTP/1.1 302 Found\r\nLocation: /\r\n\r\n"));
        return input("offsum", pages.toByteArray());
    }

    private void assertPagesStored(String prefix) throws Exception {
        java.text.SimpleDateFormat gmt8 = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", java.util.Locale.ENGLISH);
        gmt8.setTimeZone(java.util.TimeZone.getTimeZone("GMT+8"));
        // The expected timestamp reads Fetch-Time as GMT+8. Mon Dec 01 10:00:00 2014 at GMT+8 is
        // 02:00 UTC that day, and every cell of the good row must carry it.
        long fetchTime = gmt8.parse("Mon Dec 01 10:00:00 2014").getTime();
        Result good = table.get(new Get(row(prefix + "good")));
        assertEquals(prefix + "good", Bytes.toString(good.getValue(Meta.CF_NORMDB_PageInfo, Meta.QF_NORMDB_PageInfo_Url)));
        // "Server: test" becomes a pi column named Server with value test. "NoSeparator" has no
        // colon and yields no column.
        assertEquals("test", Bytes.toString(good.getValue(Meta.CF_NORMDB_PageInfo, Bytes.toBytes("Server"))));
        assertNull(good.getValue(Meta.CF_NORMDB_PageInfo, Bytes.toBytes("NoSeparator")));
        // The header is stored without the blank line that ends it, the body after it is stored
        // separately, and both are deflated again.
        assertEquals("HTTP/1.1 200 OK\r\nServer: x",
            inflate(good.getValue(Meta.CF_NORMDB_SpiderPage, Meta.QF_NORMDB_SpiderPage_HttpHeader)));
        assertEquals("<html>A</html>", inflate(good.getValue(Meta.CF_NORMDB_SpiderPage, Meta.QF_NORMDB_SpiderPage_Content)));
        assertEquals("<xml>" + prefix + "good</xml>",
            Bytes.toString(good.getValue(Meta.CF_NORMDB_XmlPage, Meta.QF_NORMDB_XmlPage_Content)));
        for (Cell c : good.rawCells()) {
            assertEquals(fetchTime, c.getTimestamp());
        }
        // A page with no Fetch-Time and a page fetched in 2008 both leave no row at all.
        assertTrue(table.get(new Get(row(prefix + "notime"))).isEmpty());
        assertTrue(table.get(new Get(row(prefix + "old"))).isEmpty());
        // a snapshot without the blank line after its header: the page without spider page cells
        Result nobody = table.get(new Get(row(prefix + "nobody")));
        assertFalse(nobody.isEmpty());
        assertNull(nobody.getValue(Meta.CF_NORMDB_SpiderPage, Meta.QF_NORMDB_SpiderPage_Content));
        // a snapshot whose blank line ends it: the header is stored
        assertEquals("HTTP/1.1 302 Found\r\nLocation: /", inflate(table.get(new Get(row(prefix + "redirect")))
            .getValue(Meta.CF_NORMDB_SpiderPage, Meta.QF_NORMDB_SpiderPage_HttpHeader)));
    }

    @Test
    public void offpageToHBaseBulkStoresEachPageAtItsFetchTime() throws Exception {
        String prefix = "http://offbulk.example.com/";
        File out = new File(tmp.getRoot(), "out");
        // The bulk variant takes positional input and output paths, writes HFiles, and needs
        // load().
        assertEquals(0, run(new OffpageToHBaseBulk(), uri(offsum(prefix)), uri(out)));
        load(out);
        assertPagesStored(prefix);
    }

    @Test
    public void offpageToHBaseMapPutterPutsThePagesStraightIntoTheTable() throws Exception {
        String prefix = "http://offput.example.com/";
        // The putter writes into the table during the job, so no load() follows. An output
        // directory is still configured.
        assertEquals(0, run(new OffpageToHBaseMapPutter(),
            "-D", "mapreduce.input.fileinputformat.inputdir=" + offsum(prefix).toURI(),
            "-D", "mapreduce.output.fileoutputformat.outputdir=" + new File(tmp.getRoot(), "out").toURI()));
        assertPagesStored(prefix);
    }

    // ---- deletes ----

    private static void putInEveryFamily(String url) throws Exception {
        // One cell under qualifier q in each family, six cells per row.
        Put put = new Put(row(url));
        for (String f : FAMILIES) {
            put.addColumn(Bytes.toBytes(f), Bytes.toBytes("q"), Bytes.toBytes("v"));
        }
        table.put(put);
    }

    @Test
    public void deprecatedToBulkDeletesEveryFamilyOfTheListedDocs() throws Exception {
        String gone = "http://dep2.example.com/gone", kept = "http://dep2.example.com/kept";
        putInEveryFamily(gone);
        putInEveryFamily(kept);
        // The listed doc line has an extra tab field. The not-a-docid line must not stop the job
        // from returning 0.
        File list = input("deprecated", (docid(gone) + "\tx\nnot-a-docid\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new DeprecatedToBulk(), uri(list), uri(out)));
        load(out);

        assertTrue(table.get(new Get(row(gone))).isEmpty());
        // The unlisted row keeps all six of its cells.
        assertEquals(FAMILIES.length, table.get(new Get(row(kept))).rawCells().length);
    }

    @Test
    public void deprecatedDeletesThePageFamiliesOnly() throws Exception {
        String url = "http://dep1.example.com/";
        putInEveryFamily(url);
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, run(new Deprecated(), uri(input("deprecated", (docid(url) + "\n").getBytes(StandardCharsets.UTF_8))), uri(out)));
        load(out);

        Result r = table.get(new Get(row(url)));
        StringBuilder left = new StringBuilder();
        for (Cell c : r.rawCells()) {
            left.append(Bytes.toString(c.getFamilyArray(), c.getFamilyOffset(), c.getFamilyLength())).append(' ');
        }
        // Deprecated removes pi, xp and sp and leaves rt, sd and si. Cells come back sorted by
        // family, which fixes this string's order.
        assertEquals("rt sd si ", left.toString());
    }

    @Test
    public void modifyTableRaisesTheRegionSize() throws Exception {
        // This changes the shared table's settings, which later tests in the class see.
        assertEquals(0, run(new ModifyTable()));
        try (Admin admin = connection.getAdmin()) {
            // 32L << 30 is 32 GiB. The table must also be enabled again after the change.
            assertEquals(32L << 30, admin.getTableDescriptor(Meta.TN_NORMDB).getMaxFileSize());
            assertTrue(admin.isTableEnabled(Meta.TN_NORMDB));
        }
    }
}
