/*
 * Drives the url_lib bulk-load, copy and dump tools through ToolRunner in local MapReduce mode.
 * All tests share one static connection and table. conf builds each tool's settings from key/value
 * pairs. input writes a one-file input folder. Each job's HFiles under out are then either read
 * back cell by cell with hfileCells or moved into the table with load and checked by Get. Tools
 * that build their own HBase configuration are run inside withClusterSite, which serves a
 * generated hbase-site.xml through the thread's context class loader.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.utils.HBase_to_HBase_Backup;
import com.evrovan.web.selector.urllib.utils.HBase_to_HBase_New_Bulk_CF_1;
import com.evrovan.web.selector.urllib.utils.UrlLibScanToTestDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The url_lib bulk loads and copies through their ToolRunner entry, against the minicluster's
 * url_lib (made anew here: four regions split at 0x40, 0x80, 0xC0, as the partial jobs' quarters):
 * the HFiles each job writes are read back, or loaded with LoadIncrementalHFiles and read from the
 * table. Each test uses its own URLs.
 */
public class BulkLoadJobsTest {
    /**
     * Table every tool here writes to or reads from; dropped and recreated before the class and
     * dropped after it.
     */
    private static final TableName URL_LIB = TableName.valueOf("url_lib");
    /**
     * Families given to the recreated table, each keeping up to 100 versions so multi-version
     * tests see every write.
     */
    private static final String[] FAMILIES = {"0", "1", "2", "3", "i", "io"};
    /**
     * Opened in createUrlLib, closed last in dropUrlLib; the shared table handle comes from it.
     */
    private static Connection connection;
    private static Table table;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Drops any existing url_lib first so split points and family settings are this class's own;
     * the three split keys give four regions starting at first bytes 0x00, 0x40, 0x80 and 0xC0.
     */
    @BeforeClass
    public static void createUrlLib() throws Exception {
        connection = ConnectionFactory.createConnection(HBaseTestCluster.conf());
        try (Admin admin = connection.getAdmin()) {
            // other test classes of this JVM make their own url_lib when there is none
            if (admin.tableExists(URL_LIB)) {
                admin.disableTable(URL_LIB);
                admin.deleteTable(URL_LIB);
            }
            HTableDescriptor d = new HTableDescriptor(URL_LIB);
            for (String f : FAMILIES) {
                d.addFamily(new HColumnDescriptor(f).setMaxVersions(100));
            }
            admin.createTable(d, new byte[][] {{0x40}, {(byte) 0x80}, {(byte) 0xC0}});
        }
        table = connection.getTable(URL_LIB);
    }

    /**
     * Closes the shared table before dropping url_lib, and the connection last because the admin
     * comes from it.
     */
    @AfterClass
    public static void dropUrlLib() throws Exception {
        table.close();
        try (Admin admin = connection.getAdmin()) {
            admin.disableTable(URL_LIB);
            admin.deleteTable(URL_LIB);
        }
        connection.close();
    }

    /**
     * Makes a fresh folder holding a single newline-terminated part-0 file; tools take the folder
     * as input. TemporaryFolder.newFolder fails if one test uses the same name twice.
     */
    private File input(String name, String... lines) throws Exception {
        File dir = tmp.newFolder(name);
        Files.write(new File(dir, "part-0").toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * keyValues alternates key and value; an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. The framework is always forced to the local runner.
     */
    private static Configuration conf(String... keyValues) throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        conf.set("mapreduce.framework.name", "local");
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.set(keyValues[i], keyValues[i + 1]);
        }
        return conf;
    }

    /**
     * A file: URI, so tools resolve the path on the local filesystem whatever fs.defaultFS is.
     */
    private static String uri(File f) {
        return f.toURI().toString();
    }

    /**
     * Moves the HFiles under out into url_lib's regions; LoadIncrementalHFiles splits a file that
     * spans a region boundary.
     */
    private static void load(File out) throws Exception {
        try (Admin admin = connection.getAdmin()) {
            new LoadIncrementalHFiles(HBaseTestCluster.conf()).doBulkLoad(new Path(out.toURI()), admin, table,
                connection.getRegionLocator(URL_LIB));
        }
    }

    /** The cells of every HFile under out/<family>/, the files' rows sorted as written. */
    private static List<Cell> hfileCells(File out) throws Exception {
        Configuration conf = HBaseTestCluster.conf();
        FileSystem fs = FileSystem.getLocal(conf);
        List<Cell> cells = new ArrayList<Cell>();
        File[] families = out.listFiles();
        // Family folders are sorted by name so cells come family by family in a fixed order; files
        // inside a family keep listFiles order.
        java.util.Arrays.sort(families);
        for (File family : families) {
            if (!family.isDirectory()) {
                continue;
            }
            for (File f : family.listFiles()) {
                // Skips hidden files such as the .crc checksums the local filesystem writes beside
                // each HFile.
                if (f.getName().startsWith(".")) {
                    continue;
                }
                HFile.Reader reader = HFile.createReader(fs, new Path(f.toURI()), new CacheConfig(conf), conf);
                HFileScanner scanner = reader.getScanner(false, false);
                for (boolean more = scanner.seekTo(); more; more = scanner.next()) {
                    // Each cell is copied out so it stays valid after the scanner moves on and the
                    // reader is closed.
                    cells.add(KeyValueUtil.copyToNewKeyValue(scanner.getKeyValue()));
                }
                reader.close();
            }
        }
        return cells;
    }

    /**
     * Linear filter on exact row bytes; an empty list means the row was not written.
     */
    private static List<Cell> cellsOfRow(List<Cell> cells, byte[] row) {
        List<Cell> ofRow = new ArrayList<Cell>();
        for (Cell c : cells) {
            if (Bytes.equals(CellUtil.cloneRow(c), row)) {
                ofRow.add(c);
            }
        }
        return ofRow;
    }

    /**
     * Formats a cell as family:qualifier, for example io:runtime.
     */
    private static String column(Cell c) {
        return Bytes.toString(CellUtil.cloneFamily(c)) + ":" + Bytes.toString(CellUtil.cloneQualifier(c));
    }

    /** Runs the tool with a configuration from HBaseConfiguration.create() that reaches the minicluster. */
    private static <T> T withClusterSite(Callable<T> call) throws Exception {
        Configuration c = HBaseTestCluster.conf();
        File site = File.createTempFile("cluster-hbase-site", ".xml");
        // Copies only the ZooKeeper quorum and port, the HBase root dir and fs.defaultFS, the
        // settings needed to reach the minicluster.
        String xml = "<configuration><property><name>" + HConstants.ZOOKEEPER_QUORUM + "</name><value>"
            + c.get(HConstants.ZOOKEEPER_QUORUM) + "</value></property><property><name>" + HConstants.ZOOKEEPER_CLIENT_PORT
            + "</name><value>" + c.get(HConstants.ZOOKEEPER_CLIENT_PORT) + "</value></property><property><name>"
            + HConstants.HBASE_DIR + "</name><value>" + c.get(HConstants.HBASE_DIR) + "</value></property><property><name>"
            + "fs.defaultFS</name><value>" + c.get("fs.defaultFS") + "</value></property></configuration>";
        Files.write(site.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        final URL siteUrl = site.toURI().toURL();
        Thread thread = Thread.currentThread();
        ClassLoader before = thread.getContextClassLoader();
        // Answers only hbase-site.xml with the generated file and delegates every other lookup to
        // the previous loader; a Hadoop Configuration looks up its default resources through the
        // thread's context class loader.
        thread.setContextClassLoader(new ClassLoader(before) {
            @Override
            public URL getResource(String name) {
                return "hbase-site.xml".equals(name) ? siteUrl : super.getResource(name);
            }
        });
        try {
            return call.call();
        } finally {
            // Restored in finally so a failing tool does not leave later tests reading the
            // temporary site file.
            thread.setContextClassLoader(before);
            site.delete();
        }
    }

    /**
     * Wall-clock milliseconds used as job timestamps; the tools reject values too far from now, as
     * timestampOutsideTheAcceptedWindowStopsTheJob shows.
     */
    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- runtime records (family i / io) ----

    private static final String RUNTIME_RULE_TYPE = "moc.a.tr||1||0\t1\t2";

    /**
     * Input keys hold the host reversed: moc.a.tr||5||16 is looked up as host rt.a.com, infoidx 5,
     * type 16. Its three numbers 7, 70 and 700 become the click, view and index counts.
     */
    @Test
    public void runtimeBulkWritesTheRuntimeTypesUnderTheJobTimestamp() throws Exception {
        // the last two lines are malformed: no tab, and an infoidx that is not a number
        File in = input("runtime", "moc.a.tr||5||16\t7\t70\t700", "moc.b.tr||6||24\t8", RUNTIME_RULE_TYPE, "no-tab",
            "moc.c.tr||x5||16\t1");
        File out = new File(tmp.getRoot(), "out");
        long ts = now();
        assertEquals(0, ToolRunner.run(conf(Runtime_to_HBase_Bulk.INPUT_RUNTIME, uri(in),
            Runtime_to_HBase_Bulk.OUTPUT_BULK, uri(out), Runtime_to_HBase_Bulk.TIMESTAMP, Long.toString(ts)),
            new Runtime_to_HBase_Bulk(), new String[0]));
        load(out);

        // getKeyForHBase takes the digest to hash with; one MD5 instance is reused for every
        // lookup.
        MessageDigest md = MessageDigest.getInstance("MD5");
        Result a = table.get(new Get(InfolibUtility.getKeyForHBase(md, "rt.a.com", 5, 16)));
        PropBase pb = new PropBase();
        pb.fromBytes(a.getValue(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RUNTIME_PROPERTY));
        assertEquals(7, pb.baseEntry.clickNum.get());
        assertEquals(70, pb.baseEntry.viewNum.get());
        assertEquals(700, pb.baseEntry.indexNum.get());
        // Cells carry the TIMESTAMP setting, not the load time.
        assertEquals(ts, a.rawCells()[0].getTimestamp());
        assertFalse(table.get(new Get(InfolibUtility.getKeyForHBase(md, "rt.b.com", 6, 24))).isEmpty());
        // a rule type is not a runtime record
        assertTrue(table.get(new Get(InfolibUtility.getKeyForHBase(md, "rt.a.com", 1, 0))).isEmpty());
    }

    /**
     * With USE_OFFLINE true the putter writes straight into url_lib, so no load call follows; the
     * row holds only io:runtime and nothing in family i.
     */
    @Test
    public void runtimePutterPutsIntoTheOfflineFamily() throws Exception {
        File in = input("runtime", "moc.p.tr||9||17\t3\t4", RUNTIME_RULE_TYPE);
        long ts = now();
        assertEquals(0, ToolRunner.run(conf(Runtime_to_HBase_Putter.INPUT_RUNTIME, uri(in),
            Runtime_to_HBase_Putter.OUTPUT_BULK, uri(new File(tmp.getRoot(), "out")),
            Runtime_to_HBase_Putter.TIMESTAMP, Long.toString(ts), Runtime_to_HBase_Putter.USE_OFFLINE, "true"),
            new Runtime_to_HBase_Putter(), new String[0]));

        Result r = table.get(new Get(InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), "rt.p.com", 9, 17)));
        assertEquals(1, r.rawCells().length);
        assertEquals("io:runtime", column(r.rawCells()[0]));
        PropBase pb = new PropBase();
        pb.fromBytes(CellUtil.cloneValue(r.rawCells()[0]));
        assertEquals(4, pb.baseEntry.viewNum.get());
    }

    /**
     * Sixteen hosts spread their keys over the first byte. With sogou.scan.part 2, only keys whose
     * first byte is in [0x80, 0xC0) may be written, and each such key gets exactly one cell.
     */
    @Test
    public void runtimePartialWritesOnlyTheRowsOfItsQuarter() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        List<String> lines = new ArrayList<String>();
        List<byte[]> keys = new ArrayList<byte[]>();
        for (int i = 0; i < 16; i++) {
            String host = "rtq" + i + ".com";
            lines.add(new StringBuilder(host).reverse() + "||1||16\t" + i);
            keys.add(InfolibUtility.getKeyForHBase(md, host, 1, 16));
        }
        File in = input("runtime", lines.toArray(new String[0]));
        File out = new File(tmp.getRoot(), "out");
        Configuration conf = conf(Runtime_to_HBase_Bulk_Partial.INPUT_RUNTIME, uri(in),
            Runtime_to_HBase_Bulk_Partial.OUTPUT_BULK, uri(out),
            Runtime_to_HBase_Bulk_Partial.TIMESTAMP, Long.toString(now()), "sogou.scan.part", "2");
        assertEquals(0, ToolRunner.run(conf, new Runtime_to_HBase_Bulk_Partial(), new String[0]));

        List<Cell> cells = hfileCells(out);
        // one region overlaps the quarter [0x80, 0xC0): one reducer, one HFile
        assertEquals(1, new File(out, "i").listFiles((d, n) -> !n.startsWith(".")).length);
        int inQuarter = 0;
        for (byte[] key : keys) {
            // & 0xff turns the signed first byte into 0..255 before comparing it with the
            // quarter's bounds.
            boolean inside = (key[0] & 0xff) >= 0x80 && (key[0] & 0xff) < 0xC0;
            assertEquals(inside ? 1 : 0, cellsOfRow(cells, key).size());
            inQuarter += inside ? 1 : 0;
        }
        // Guards against a vacuous pass where every key falls on one side of the quarter.
        assertTrue(inQuarter > 0 && inQuarter < keys.size());
        assertEquals(inQuarter, cells.size());

        // a part outside 0..3 stops the job before it starts
        conf.setInt("sogou.scan.part", 4);
        try {
            ToolRunner.run(conf, new Runtime_to_HBase_Bulk_Partial(), new String[0]);
            fail("part 4 accepted");
        } catch (Exception e) {
            assertEquals("Error sogou.scan.part 4", e.getMessage());
        }
    }

    // ---- update records (family 1, first property) ----

    private static String upd(String url, int fetchCount, int sendTime) {
        // Builds a 19-field update line: url, three placeholders, the fetch count as field 5,
        // fixed times and sizes (field 7, 1600000000, is printed as first_fetch_time by the dump
        // test), and the send time as field 17. The send time in seconds becomes the cell version
        // in milliseconds, so 1700000500 gives 1700000500000.
        return url + "\t-\t-\t-\t" + fetchCount + "\t1\t1600000000\t1600000100\t1600000050\t2048\t4096\t12345\t0\t0\t0\t0\t"
            + sendTime + "\t0\t1";
    }

    /**
     * Two updates of one URL become two versions of the first property, and the three-field line
     * yields nothing; getColumnCells lists versions newest first, so index 0 is the fetch count 4
     * update.
     */
    @Test
    public void updBulkKeepsEveryUpdateAsAVersionAtItsSendTime() throws Exception {
        String url = "http://upd.example.com/a.html";
        File in = input("upd", upd(url, 3, 1700000000), upd(url, 4, 1700000500), "too\tfew\tfields");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(conf(UPD_to_HBase_Bulk.INPUT_UPDATE, uri(in), UPD_to_HBase_Bulk.OUTPUT_BULK, uri(out),
            UPD_to_HBase_Bulk.TIMESTAMP, Long.toString(now())), new UPD_to_HBase_Bulk(), new String[0]));
        load(out);

        // setMaxVersions() with no argument asks for every stored version, not only the newest.
        Result r = table.get(new Get(DocId256.url2docId(url)).setMaxVersions());
        List<Cell> versions = r.getColumnCells(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY);
        assertEquals(2, versions.size());
        assertEquals(1700000500000L, versions.get(0).getTimestamp());
        assertEquals(4, FirstProperty.getFromBytes(CellUtil.cloneValue(versions.get(0))).getFetchCount());
        assertEquals(3, FirstProperty.getFromBytes(CellUtil.cloneValue(versions.get(1))).getFetchCount());
    }

    /**
     * quarters collects (first byte & 0xff) >> 6, which is 0 to 3, the region each docid falls in;
     * with no part set there must be one HFile per distinct region hit.
     */
    @Test
    public void updPartialWithoutAPartWritesEveryRegion() throws Exception {
        List<String> lines = new ArrayList<String>();
        java.util.Set<Integer> quarters = new java.util.HashSet<Integer>();
        for (int i = 0; i < 16; i++) {
            String url = "http://updp" + i + ".com/";
            lines.add(upd(url, 1, 1700000000 + i));
            quarters.add((DocId256.url2docId(url)[0] & 0xff) >> 6);
        }
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(conf(UPD_to_HBase_Bulk_Partial.INPUT_UPDATE, uri(input("upd", lines.toArray(new String[0]))),
            UPD_to_HBase_Bulk_Partial.OUTPUT_BULK, uri(out), UPD_to_HBase_Bulk_Partial.TIMESTAMP, Long.toString(now())),
            new UPD_to_HBase_Bulk_Partial(), new String[0]));
        List<Cell> cells = hfileCells(out);
        // Sixteen URLs, one first-property cell each.
        assertEquals(16, cells.size());
        // no part set: a reducer for each of the four regions, one HFile for each region with rows
        File[] files = new File(out, "1").listFiles((d, n) -> !n.startsWith("."));
        assertEquals(quarters.size(), files.length);
        assertTrue(quarters.size() > 1);
    }

    /**
     * Two hours ahead is outside the window the tool accepts; ToolRunner passes the tool's
     * exception through, and its message starts with TIMESTAMP ILLEGAL.
     */
    @Test
    public void timestampOutsideTheAcceptedWindowStopsTheJob() throws Exception {
        try {
            ToolRunner.run(conf(UPD_to_HBase_Bulk.INPUT_UPDATE, uri(input("upd", upd("http://x.example.com/", 1, 1))),
                UPD_to_HBase_Bulk.OUTPUT_BULK, uri(new File(tmp.getRoot(), "out")), UPD_to_HBase_Bulk.TIMESTAMP,
                Long.toString(now() + 2 * 3600 * 1000L)), new UPD_to_HBase_Bulk(), new String[0]);
            fail("a timestamp two hours ahead was accepted");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("TIMESTAMP ILLEGAL "));
        }
    }

    // ---- page analysis (families 0 and 1) ----

    @Test
    public void laDaemonBulkTakesTheNewestFetchAndDropsInvalidPages() throws Exception {
        String url = "http://lad.example.com/x.html";
        String bad = "http://lad.example.com/bad.html";
        // Fields are url, fetch time in seconds, title, title2 and three hex page codes. The
        // 1700000000 fetch of url wins over the 1600000000 one. The bad URL's second code
        // 0000000000000008 is the invalid-page flag, and short has too few fields.
        File in = input("la_daemon",
            url + "\t1700000000\tNew title\tNew title2\t00000000000000ff\t0000000000000001\t0123456789abcdef",
            url + "\t1600000000\tOld title\tOld title2\t0000000000000001\t0000000000000001\t0000000000000001",
            bad + "\t1700000000\tBad\tBad\t0000000000000002\t0000000000000008\t0000000000000002",
            "short");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(conf(LA_Daemon_to_HBase_Bulk.INPUT_LA_DAEMON, uri(in),
            LA_Daemon_to_HBase_Bulk.OUTPUT_BULK, uri(out)), new LA_Daemon_to_HBase_Bulk(), new String[0]));
        // one HFile set with both families of the row
        assertTrue(new File(out, "0").isDirectory() && new File(out, "1").isDirectory());
        load(out);

        Result r = table.get(new Get(DocId256.url2docId(url)));
        PaProperty pa = PaProperty.getFromBytes(r.getValue(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_PA_PROPERTY));
        assertEquals("New title", pa.getTitle());
        assertEquals("New title2", pa.getTitle2());
        assertArrayEquals(Bytes.fromHex("00000000000000ff"), pa.getPC1());
        assertEquals(url, Bytes.toString(r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL)));
        // The fetch time in seconds becomes the cell timestamp in milliseconds.
        assertEquals(1700000000000L, r.rawCells()[0].getTimestamp());
        // pc2 0x08 flags an invalid page
        assertTrue(table.get(new Get(DocId256.url2docId(bad))).isEmpty());
    }

    @Test
    public void paBulkJoinsTitlesAndPageCodesByDocid() throws Exception {
        String url = "http://pa.example.com/x.html";
        String pcOnly = "http://pa.example.com/pc-only.html";
        // notab has no tab and so gives no title.
        File titles = input("pa_title", url + "\tA title", "notab");
        // Page-code lines are docid hex, pc1, pc2; zz makes pcOnly's first line unusable, so its
        // second line, 2 and 3, is the one stored.
        File pcs = input("pa_pc", DocId256.bytesToDocid(DocId256.url2docId(url)) + "\tff\t10",
            DocId256.bytesToDocid(DocId256.url2docId(pcOnly)) + "\t1\tzz",
            DocId256.bytesToDocid(DocId256.url2docId(pcOnly)) + "\t2\t3");
        File out = new File(tmp.getRoot(), "out");
        long ts = now();
        assertEquals(0, ToolRunner.run(conf(PA_to_HBase_Bulk.INPUT_URL_TITLE, uri(titles), PA_to_HBase_Bulk.INPUT_DOCID_PC, uri(pcs),
            PA_to_HBase_Bulk.OUTPUT_BULK, uri(out), PA_to_HBase_Bulk.TIMESTAMP, Long.toString(ts)),
            new PA_to_HBase_Bulk(), new String[0]));
        load(out);

        Result r = table.get(new Get(DocId256.url2docId(url)));
        PaProperty pa = PaProperty.getFromBytes(r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_PA_PROPERTY));
        assertEquals("A title", pa.getTitle());
        // the page codes are numbers, stored least significant byte first
        assertArrayEquals(Bytes.fromHex("ff00000000000000"), pa.getPC1());
        assertArrayEquals(Bytes.fromHex("1000000000000000"), pa.getPC2());
        assertEquals(url, Bytes.toString(r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL)));
        assertEquals(ts, r.rawCells()[0].getTimestamp());
        // a docid with page codes only: the property, no URL; the line with a bad code is skipped
        Result p = table.get(new Get(DocId256.url2docId(pcOnly)));
        assertEquals(1, p.rawCells().length);
        assertArrayEquals(Bytes.fromHex("0200000000000000"),
            PaProperty.getFromBytes(p.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_PA_PROPERTY)).getPC1());
    }

    // ---- copies of the table ----

    /** A URL whose docid ends in a zero byte, the rows the test-db and CF_1 copies keep. */
    private static String zeroEndingUrl(String prefix) {
        // Tries prefix0, prefix1 and so on until a docid's last byte is 0; the loop ends only when
        // one is found.
        for (int i = 0;; i++) {
            String url = prefix + i;
            if (DocId256.url2docId(url)[31] == 0) {
                return url;
            }
        }
    }

    /**
     * Row withUrl gets its url at version 100, three versions each of first and user properties,
     * and a family 2 column. Row noUrl gets only a family 0 cell. The backup runs inside
     * withClusterSite and takes the table name as its argument.
     */
    @Test
    public void backupKeepsTheNewestVersionsOfRowsWithAUrl() throws Exception {
        byte[] withUrl = DocId256.url2docId("http://bak.example.com/a");
        byte[] noUrl = DocId256.url2docId("http://bak.example.com/b");
        Put put = new Put(withUrl).addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, 100L, Bytes.toBytes("http://bak.example.com/a"));
        for (long v = 1; v <= 3; v++) {
            put.addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, v, Bytes.toBytes("first" + v));
            put.addColumn(MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY, v, Bytes.toBytes("user" + v));
        }
        put.addColumn(MetaConst.CF_URL_LIB_2, Bytes.toBytes("other"), 1L, Bytes.toBytes("not copied"));
        table.put(put);
        table.put(new Put(noUrl).addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, Bytes.toBytes("f")));
        final File out = new File(tmp.getRoot(), "out");
        assertEquals(Integer.valueOf(0), withClusterSite(() -> ToolRunner.run(
            conf("mapreduce.output.fileoutputformat.outputdir", uri(out)), new HBase_to_HBase_Backup(), new String[] {"url_lib"})));

        List<Cell> cells = hfileCells(out);
        List<String> got = new ArrayList<String>();
        // Order follows hfileCells: families sorted, then cells as stored in the HFile, newest
        // version first within a column.
        for (Cell c : cellsOfRow(cells, withUrl)) {
            got.add(column(c) + "@" + c.getTimestamp() + "=" + Bytes.toString(CellUtil.cloneValue(c)));
        }
        // one version of first, the user versions (up to 90), no uncopied column
        assertEquals("[1:first@3=first3, 1:url@100=http://bak.example.com/a, 3:user@3=user3, 3:user@2=user2, 3:user@1=user1]",
            got.toString());
        assertTrue(cellsOfRow(cells, noUrl).isEmpty());
    }

    @Test
    public void testDbCopyKeepsInfoRowsAndZeroEndingUrlRows() throws Exception {
        // Info keys are 44 bytes, built from host, infoidx and type; docids are 32 bytes.
        byte[] info = InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), "tdb.example.com", 3, 16);
        byte[] zero = DocId256.url2docId(zeroEndingUrl("http://tdb.example.com/z"));
        byte[] other = DocId256.url2docId("http://tdb.example.com/other");
        assertEquals(44, info.length);
        // other must not end in zero, or the filter could not be told apart from copying
        // everything.
        assertTrue(other[31] != 0);
        for (byte[] row : new byte[][] {info, zero, other}) {
            table.put(new Put(row).addColumn(MetaConst.CF_URL_LIB_I, Bytes.toBytes("x"), 1L, Bytes.toBytes("v1"))
                .addColumn(MetaConst.CF_URL_LIB_I, Bytes.toBytes("x"), 2L, Bytes.toBytes("v2")));
        }
        File out = new File(tmp.getRoot(), "out");
        // This tool runs without withClusterSite or arguments, and its output folder comes from
        // the standard FileOutputFormat key.
        assertEquals(0, ToolRunner.run(conf("mapreduce.output.fileoutputformat.outputdir", uri(out)),
            new UrlLibScanToTestDB(), new String[0]));

        List<Cell> cells = hfileCells(out);
        // every version is copied
        assertEquals(2, cellsOfRow(cells, info).size());
        assertEquals(2, cellsOfRow(cells, zero).size());
        assertTrue(cellsOfRow(cells, other).isEmpty());
    }

    @Test
    public void cf1CopiesTheFirstUrlAndPaCellsOfZeroEndingRowsFromTheSnapshot() throws Exception {
        String url = zeroEndingUrl("http://cf1.example.com/z");
        byte[] zero = DocId256.url2docId(url);
        byte[] other = DocId256.url2docId("http://cf1.example.com/other");
        for (byte[] row : new byte[][] {zero, other}) {
            table.put(new Put(row).addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL, Bytes.toBytes(url))
                .addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY, Bytes.toBytes("first"))
                .addColumn(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_PA_PROPERTY, Bytes.toBytes("pa"))
                .addColumn(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY, Bytes.toBytes("fetch")));
        }
        // Flushes the rows into store files before the copy reads them from the snapshot.
        HBaseTestCluster.get().flush(URL_LIB);
        final File out = new File(tmp.getRoot(), "out");
        // This tool takes its output folder from sogou.output.dir rather than the FileOutputFormat
        // key.
        final Configuration conf = conf("sogou.output.dir", uri(out));
        assertEquals(Integer.valueOf(0), withClusterSite(() -> ToolRunner.run(conf, new HBase_to_HBase_New_Bulk_CF_1(), new String[0])));

        List<String> got = new ArrayList<String>();
        for (Cell c : cellsOfRow(hfileCells(out), zero)) {
            got.add(column(c) + "=" + Bytes.toString(CellUtil.cloneValue(c)));
        }
        // Both rows hold the same url value; only the zero-ending row's first, pa and url cells
        // are copied, and the family 0 fetch cell is not.
        assertEquals("[1:first=first, 1:pa=pa, 1:url=" + url + "]", got.toString());
        assertTrue(cellsOfRow(hfileCells(out), other).isEmpty());
    }

    // ---- HFile dump ----

    @Test
    public void hfileDumperPrintsEveryCellItKnows() throws Exception {
        String url = "http://dump.example.com/";
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(conf(UPD_to_HBase_Bulk.INPUT_UPDATE, uri(input("upd", upd(url, 5, 1700000000))),
            UPD_to_HBase_Bulk.OUTPUT_BULK, uri(out), UPD_to_HBase_Bulk.TIMESTAMP, Long.toString(now())),
            new UPD_to_HBase_Bulk(), new String[0]));
        // Takes the first non-hidden file under family 1, where the update job writes its first
        // property.
        File hfile = new File(out, "1").listFiles((d, n) -> !n.startsWith("."))[0];

        // Resets URL's static stream handler factory to null before and after the run, which lets
        // a factory be set during it and leaves none behind; URL.setURLStreamHandlerFactory throws
        // once a factory is already set.
        Field factory = URL.class.getDeclaredField("factory");
        factory.setAccessible(true);
        factory.set(null, null);
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            // Captures stdout with autoflush into buf; restored in finally so a failure does not
            // leave System.out redirected.
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            assertEquals(0, ToolRunner.run(conf(HFileDumper.PATH, uri(hfile)), new HFileDumper(), new String[0]));
        } finally {
            System.setOut(stdout);
            factory.set(null, null);
        }
        // the file's only cell is its first one
        String printed = buf.toString("UTF-8");
        // first_fetch_time 1600000000 is field 7 of upd's line, and fetch_count 5 is its field 5.
        assertTrue(printed, printed.startsWith("first_fetch_time:1600000000 ,"));
        assertTrue(printed, printed.contains("fetch_count:5,"));
    }
}
