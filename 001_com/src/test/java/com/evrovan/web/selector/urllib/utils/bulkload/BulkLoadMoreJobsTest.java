/*
 * Runs bulk-load jobs into url_lib and checks what lands in the table. runAndLoad copies key/value
 * pairs into a cluster Configuration, runs the Tool with no arguments, and bulk-loads the HFiles
 * the job wrote under out. Tests then read rows back, by DocId256 docid for URL rows or by ruleKey
 * for rule rows. The last tests drive the line handlers, either through their main methods with
 * System.in and System.out swapped, or through their handle methods and return codes.
 */
package com.evrovan.web.selector.urllib.utils.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The LA, rule, user and ZZ bulk loads into url_lib (through ToolRunner, their HFiles loaded with
 * LoadIncrementalHFiles and read back from the table), the rule putter, and the line handlers they
 * rest on. Rows use the hosts *.bulk2-*.com.
 */
public class BulkLoadMoreJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the lines, each ending in a newline, to part-0 of a new folder. newFolder fails if
     * the name is already used, so each test gives its inputs distinct names.
     */
    private File input(String name, String... lines) throws Exception {
        File dir = tmp.newFolder(name);
        Files.write(new File(dir, "part-0").toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    private static String uri(File f) {
        return f.toURI().toString();
    }

    /** Runs the job on url_lib (made when missing) and loads the HFiles it wrote under out. */
    private static Table runAndLoad(Tool tool, File out, String... keyValues) throws Exception {
        Table table = HBaseTestCluster.urlLib();
        Configuration conf = HBaseTestCluster.conf();
        for (int i = 0; i < keyValues.length; i += 2) {
            conf.set(keyValues[i], keyValues[i + 1]);
        }
        // No arguments: each job reads all of its inputs and settings from conf.
        assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
        // A null out means the job writes to the table itself, as the rule putter does, and there
        // are no HFiles to load.
        if (out != null) {
            try (Admin admin = HBaseTestCluster.get().getConnection().getAdmin()) {
                // The region locator tells LoadIncrementalHFiles which region each HFile belongs
                // in before it moves the files into the table.
                new LoadIncrementalHFiles(HBaseTestCluster.conf()).doBulkLoad(new Path(out.toURI()), admin, table,
                    HBaseTestCluster.get().getConnection().getRegionLocator(TableName.valueOf("url_lib")));
            }
        }
        return table;
    }

    /**
     * Current time in milliseconds. The LA test checks that the loaded cell carries exactly this
     * timestamp.
     */
    private static String ts() {
        return Long.toString(System.currentTimeMillis());
    }

    @Test
    public void laBulkMergesRanksAndIndexFlagsOfEachDocid() throws Exception {
        String ranked = "http://www.bulk2-la.com/ranked.html";
        String flagged = "http://www.bulk2-la.com/flagged.html";
        String h = Bytes.toHex(DocId256.url2docId(ranked));
        // The prurbr input names a docid as its hex split after the 16th and the 32nd characters,
        // joined with dashes.
        String docid = h.substring(0, 16) + "-" + h.substring(16, 32) + "-" + h.substring(32);
        // Only the first line is a full record. "no-tab" and the two-field record give nothing
        // that reaches the row, since the assertions find the six-field values.
        File prurbr = input("prurbr", docid + "\t12|34|0.5|1|0|0.25", "no-tab", docid + "\t1|2");
        // the ranked URL is also in both url lists, whose records carry no ranks; the lists are the
        // larger inputs here, which brings their records to the reducer after the ranked one
        String[] listed = {flagged, ranked, flagged + "?1", flagged + "?2", flagged + "?3", flagged + "?4"};
        File norm = input("normurl", listed);
        File fast = input("fasturl", listed);
        File out = new File(tmp.getRoot(), "out");
        String ts = ts();
        Table table = runAndLoad(new LA_to_HBase_Bulk(), out, LA_to_HBase_Bulk.INPUT_PRURBR, uri(prurbr),
            LA_to_HBase_Bulk.INPUT_NORMURL, uri(norm), LA_to_HBase_Bulk.INPUT_FASTURL, uri(fast),
            LA_to_HBase_Bulk.OUTPUT_BULK, uri(out), LA_to_HBase_Bulk.TIMESTAMP, ts);

        Result r = table.get(new Get(DocId256.url2docId(ranked)));
        LaProperty la = LaProperty.getFromBytes(r.getValue(MetaConst.CF_URL_LIB_2, MetaConst.QF_URL_LIB_2_LA_PROPERTY));
        assertEquals(12, la.getPageRank());
        assertEquals(34, la.getUserRank());
        assertEquals(0.5, la.getBrowserRank(), 0);
        assertEquals(0.25, la.getInvalidRank(), 0);
        // Only the docid with a prurbr record gets isNormSelect. The flagged URL, listed in both
        // lists but with no ranks, shows the other two flags alone.
        assertTrue(la.isNormSelect() && la.isNormIndex() && la.isFastIndex());
        assertEquals(Long.parseLong(ts), r.rawCells()[0].getTimestamp());
        // the NORMURL and FASTURL lines of one URL: both flags, no ranks
        LaProperty f = LaProperty.getFromBytes(table.get(new Get(DocId256.url2docId(flagged)))
            .getValue(MetaConst.CF_URL_LIB_2, MetaConst.QF_URL_LIB_2_LA_PROPERTY));
        assertTrue(f.isNormIndex() && f.isFastIndex() && !f.isNormSelect());
        assertEquals(0, f.getPageRank());
    }

    private static byte[] ruleKey(String host, int infoidx, int type) throws Exception {
        // The rule row key: an MD5-based key of the host, the numeric id widened to a long, and a
        // type.
        return InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), host, InfolibUtility.idIntToLong(infoidx), type);
    }

    @Test
    public void ruleBulkMergesTheRulesOfAHostSortedByPattern() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // The input is out of order (102 before 101), and id 0 is dropped. The stored value lists
        // the rules sorted by pattern, each followed by the separator, with patterns as the job
        // rewrote them.
        File in = input("rule", "102\twww.bulk2-r.com\thttp://www.bulk2-r.com/z$!(x)", "101\twww.bulk2-r.com\thttp://www.bulk2-r.com/a",
            "103\t.bulk2-r.com\thttp://*.bulk2-r.com/", "0\twww.bulk2-r.com\tzero-id-is-dropped");
        File out = new File(tmp.getRoot(), "out");
        Table table = runAndLoad(new Rule_to_HBase_Bulk(), out, Rule_to_HBase_Bulk.INPUT_RULE_MYSQL, uri(in),
            Rule_to_HBase_Bulk.OUTPUT_BULK, uri(out), Rule_to_HBase_Bulk.TIMESTAMP, ts());

        assertEquals("101\twww.bulk2-r.com\thttp://www.bulk2-r.com/a|^||^|102\twww.bulk2-r.com\thttp://www.bulk2-r.com/zxx_x_|^||^|",
            Bytes.toString(table.get(new Get(ruleKey("www.bulk2-r.com", 0, 0)))
                .getValue(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RULE_PROPERTY)));
        // a host starting with '.': type 1 under the host's default id
        assertEquals("103\t.bulk2-r.com\thttp://*.bulk2-r.com/|^||^|",
            Bytes.toString(table.get(new Get(ruleKey(".bulk2-r.com", InfolibUtility.getDefaultID(md, ".bulk2-r.com"), 1)))
                .getValue(MetaConst.CF_URL_LIB_I, MetaConst.QF_URL_LIB_I_RULE_PROPERTY)));
    }

    @Test
    public void rulePutterPutsOnlyHostsWhoseRulesBuildALibrary() throws Exception {
        // Host p's patterns are given unsorted and in mixed case. Host q has /a/b but no /a.
        File in = input("rule", "201\twww.bulk2-p.com\t/", "203\twww.bulk2-p.com\t/News/Sports", "202\twww.bulk2-p.com\t/news",
            "301\twww.bulk2-q.com\t/", "302\twww.bulk2-q.com\t/a/b");
        Table table = runAndLoad(new Rule_to_HBase_Putter(), null, Rule_to_HBase_Putter.INPUT_RULE_MYSQL, uri(in),
            Rule_to_HBase_Putter.OUTPUT_BULK, uri(new File(tmp.getRoot(), "out")), Rule_to_HBase_Putter.TIMESTAMP, ts(),
            Rule_to_HBase_Putter.USE_OFFLINE, "true");

        Result p = table.get(new Get(ruleKey("www.bulk2-p.com", 0, 0)));
        assertEquals(1, p.rawCells().length);
        // The putter writes a single cell in the family "io", not through the HFile path.
        assertEquals("io", Bytes.toString(CellUtil.cloneFamily(p.rawCells()[0])));
        // the patterns as the library build left them (lower case)
        assertEquals("201\twww.bulk2-p.com\t/|^||^|202\twww.bulk2-p.com\t/news|^||^|203\twww.bulk2-p.com\t/news/sports|^||^|",
            Bytes.toString(CellUtil.cloneValue(p.rawCells()[0])));
        // "/a/b" has no parent "/a": the host is not written
        assertTrue(table.get(new Get(ruleKey("www.bulk2-q.com", 0, 0))).isEmpty());
    }

    @Test
    public void userBulkSumsTheLogsOfEachUrl() throws Exception {
        String a = "http://www.bulk2-u.com/a.html";
        String b = "http://www.bulk2-u.com/b.html";
        // Click positions 3, 4 and 0 give three clicks summing to 7, and 7 / 3 truncates to 2. The
        // "short" line is dropped.
        File click = input("click", "q\tx\t" + a + "\t3", "q\tx\t" + a + "\t4", "q\tx\t" + a + "\t0", "short");
        // handleView rejects the XXX line with -2, so only the URL line's 10 views at 25 count.
        // The expected position of 2 matches 25 / 10 truncated.
        File view = input("view", "URL\t" + a + "\t10\t25", "XXX\t" + a + "\t1\t1");
        File meta = input("meta", a + "\t2\tk\t2\tk\t1\t3.0\tk\t10\tk\t2\t1.0", b + "\t9\tk\t4\tk\t2\t5.5");
        // The bing line for a is rejected with -3 and the zero count with -4, so a keeps 7. The
        // second engine's line names b in its last field, not its fifth.
        File bg = input("bg", "baidu\tx\t7\tx\t" + a + "\t-", "google\tx\t5\tx\tignored\t" + b, "bing\tx\t1\tx\t" + a + "\t-",
            "baidu\tx\t0\tx\t" + a + "\t-");
        // An empty folder: the SR input adds nothing.
        File sr = tmp.newFolder("sr");
        File out = new File(tmp.getRoot(), "out");
        Table table = runAndLoad(new User_to_HBase_Bulk(), out, User_to_HBase_Bulk.INPUT_CLICK, uri(click),
            User_to_HBase_Bulk.INPUT_VIEW, uri(view), User_to_HBase_Bulk.INPUT_META, uri(meta), User_to_HBase_Bulk.INPUT_SR, uri(sr),
            User_to_HBase_Bulk.INPUT_BG_CLICK, uri(bg), User_to_HBase_Bulk.INPUT_BG_CLICK_SIG, uri(bg),
            User_to_HBase_Bulk.OUTPUT_BULK, uri(out), User_to_HBase_Bulk.TIMESTAMP, ts());

        UserProperty ua = UserProperty.getFromBytes(table.get(new Get(DocId256.url2docId(a)))
            .getValue(MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY));
        // three clicks at 3, 4, 0: average position 7 / 3
        assertEquals(3, ua.getClickCnt());
        assertEquals(2, ua.getClickPos());
        assertEquals(10, ua.getViewCnt());
        assertEquals(2, ua.getViewPos());
        // baidu 2 at 3.0 and google 10 at 1.0: the mean of the two averages
        assertEquals(12, ua.getMetaCnt());
        assertEquals(2, ua.getMetaPos());
        assertEquals(7, ua.getBaiduClkCnt());
        UserProperty ub = UserProperty.getFromBytes(table.get(new Get(DocId256.url2docId(b)))
            .getValue(MetaConst.CF_URL_LIB_3, MetaConst.QF_URL_LIB_3_USER_PROPERTY));
        // an overstated entry count stops at the last whole entry; a click URL in field 5 wins
        assertEquals(4, ub.getMetaCnt());
        // b's meta line gives 4 at 5.5, and the stored position is 5.
        assertEquals(5, ub.getMetaPos());
        assertEquals(5, ub.getGoogleClkCnt());
        assertEquals(0, ub.getClickCnt());
    }

    @Test
    public void zz0BulkKeepsEveryFetchTimeAsAVersion() throws Exception {
        String url = "http://www.bulk2-z.com/0.html";
        // "no-tab" and the three-field line are dropped, so only the two fetch times of the URL
        // give cells.
        File in = input("zz", url + "\t170000000012", url + "\t170000050099", "no-tab", url + "\t1\t2");
        File out = new File(tmp.getRoot(), "out");
        Table table = runAndLoad(new ZZ_to_HBase_Bulk_0(), out, ZZ_to_HBase_Bulk_0.INPUT_PLAIN, uri(in),
            ZZ_to_HBase_Bulk_0.OUTPUT_BULK, uri(out));

        List<Cell> versions = table.get(new Get(DocId256.url2docId(url)).setMaxVersions())
            .getColumnCells(MetaConst.CF_URL_LIB_0, MetaConst.QF_URL_LIB_0_FETCH_PROPERTY);
        // Versions come back newest first. 170000050099 loses its last two digits to 1700000500 s,
        // which is 1700000500000 ms, plus 2000.
        assertEquals(2, versions.size());
        // the last two digits dropped, seconds to ms plus 2 s
        assertEquals(1700000502000L, versions.get(0).getTimestamp());
        assertEquals(1700000500, FetchProperty.getFromBytes(CellUtil.cloneValue(versions.get(0))).getLastFetchTime());
        assertEquals(1700000002000L, versions.get(1).getTimestamp());
    }

    @Test
    public void zz1BulkWritesTheUrlAndAFirstFetchOf2000() throws Exception {
        String url = "http://www.bulk2-z.com/1.html";
        File out = new File(tmp.getRoot(), "out");
        Table table = runAndLoad(new ZZ_to_HBase_Bulk_1(), out, ZZ_to_HBase_Bulk_1.INPUT_PLAIN,
            uri(input("zz", url + "\t170000000012", "no-tab")), ZZ_to_HBase_Bulk_1.OUTPUT_BULK, uri(out));

        Result r = table.get(new Get(DocId256.url2docId(url)));
        assertEquals(url, Bytes.toString(r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_URL)));
        FirstProperty first = FirstProperty.getFromBytes(r.getValue(MetaConst.CF_URL_LIB_1, MetaConst.QF_URL_LIB_1_FIRST_PROPERTY));
        assertEquals(1, first.getFetchCount());
        // The job writes a fixed first fetch time. The row's cell timestamp is that time in
        // milliseconds plus 1.
        assertEquals(946656000, first.getFirstFetchTime());
        assertEquals(946656000001L, r.rawCells()[0].getTimestamp());
    }

    // ---- the line handlers and their debug mains ----

    private static String main(String handler, String stdin) throws Exception {
        InputStream in = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream((stdin + "\n").getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buf, true, "UTF-8"));
            switch (handler) {
              case "rule": RuleHandler.main(new String[0]); break;
              case "runtime": RuntimeHandler.main(new String[0]); break;
              default: UpdHandler.main(new String[0]);
            }
        } finally {
            System.setIn(in);
            System.setOut(stdout);
        }
        return buf.toString("UTF-8");
    }

    @Test
    public void ruleHandlerMainPrintsTheKeyOfEachReversedHost() throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        // Hosts are given reversed. The line without a tab prints nothing, so the output holds
        // exactly two lines.
        String out = main("rule", "moc.r-2klub.www\trule one\nmoc.r-2klub.\trule two\nno-tab");
        assertEquals(Bytes.toHex(ruleKey("www.bulk2-r.com", 0, 0)) + "\trule one\n"
            + Bytes.toHex(ruleKey(".bulk2-r.com", InfolibUtility.getDefaultID(md, ".bulk2-r.com"), 1)) + "\trule two\n", out);
    }

    @Test
    public void runtimeHandlerMainPrintsTheKeyAndRuntimeOfEachLine() throws Exception {
        // The key is built from the host (reversed back), id 5 and type 16. The three numbers
        // after the tab are printed back in order.
        String out = main("runtime", "moc.rt-2klub||5||16\t7\t70\t700");
        String[] f = out.trim().split("\t");
        assertEquals(Bytes.toHex(InfolibUtility.getKeyForHBase(MessageDigest.getInstance("MD5"), "bulk2-tr.com", 5, 16)), f[0]);
        assertEquals("7 70 700", f[1] + " " + f[2] + " " + f[3]);
    }

    @Test
    public void updHandlerMainPrintsTheFirstPropertyAtTheFixedSendTime() throws Exception {
        String out = main("upd", "http://www.bulk2-a.com/u.html\t-\t-\t-\t3\t1\t1600000000\t1600000100\t1600000050\t2048\t4096\t12345\t0\t0\t0\t0"
            + "\t1700000000\t0\t1");
        assertTrue(out, out.startsWith("http://www.bulk2-a.com/u.html\tfirst_fetch_time:1600000000 ,"));
        // The counts come from the fifth and sixth fields. send_time is the same fixed value
        // whatever the line holds.
        assertTrue(out, out.contains("fetch_count:3,modified_count:1,origin:1,send_time:1319904000 ,"));
    }

    @Test
    public void ruleFromOriginRejectsBadLinesByCode() throws Exception {
        RuleHandler.HandleResult r = new RuleHandler.HandleResult();
        // Return codes: -1 for fewer than three fields, -2 for an id that is not a number, -3 for
        // a zero id, and 0 for success.
        assertEquals(-1, RuleHandler.handleRuleFromOrigin("1\tonly-two", r));
        assertEquals(-2, RuleHandler.handleRuleFromOrigin("x\twww.bulk2-r.com\tpat", r));
        assertEquals(-3, RuleHandler.handleRuleFromOrigin("0\twww.bulk2-r.com\tpat", r));
        // the id of the line only has to be non-zero: a plain host keys under id 0
        assertEquals(0, RuleHandler.handleRuleFromOrigin("77\twww.bulk2-r.com\tpat", r));
        assertEquals(Bytes.toHex(ruleKey("www.bulk2-r.com", 0, 0)), Bytes.toHex(r.key));
        assertEquals("77\twww.bulk2-r.com\tpat", r.rule);
    }

    @Test
    public void runtimeLinesOfOtherTypesOrWithoutATabAreRejected() throws Exception {
        RuntimeHandler.HandleResult r = new RuntimeHandler.HandleResult();
        // -1 for no tab, or for a key with only two "||" parts. -2 for type 1. Type 26 is accepted
        // here, and type 16 in the main test above.
        assertEquals(-1, RuntimeHandler.handleRuntime("moc.rt-2klub||5||16", r));
        assertEquals(-1, RuntimeHandler.handleRuntime("moc.rt-2klub||16\t1", r));
        assertEquals(-2, RuntimeHandler.handleRuntime("moc.rt-2klub||5||1\t1", r));
        assertEquals(0, RuntimeHandler.handleRuntime("moc.rt-2klub||5||26\t1", r));
    }

    @Test
    public void backgroundClicksNeedAKnownEngineAndAPositiveCount() {
        User_to_HBase_Bulk.Map.HandleResult r = new User_to_HBase_Bulk.Map.HandleResult();
        // Codes: -1 for a short line, -2 for a count that is not a number, -3 for an engine name
        // not accepted, and -4 for a zero count.
        assertEquals(-1, UserLogHandler.handleBgClick(new Text("baidu\tx\t7"), r));
        assertEquals(-2, UserLogHandler.handleBgClick(new Text("baidu\tx\tNaN\tx\tu\t-"), r));
        assertEquals(-3, UserLogHandler.handleBgClick(new Text("bing\tx\t7\tx\tu\t-"), r));
        assertEquals(-4, UserLogHandler.handleBgClick(new Text("google\tx\t0\tx\tu\t-"), r));
        assertEquals(-2, UserLogHandler.handleView(new Text("XXX\tu\t1\t1"), r));
        // The rejected lines leave the engine counters of r at zero.
        assertFalse(r.user.google_click > 0);
    }
}
