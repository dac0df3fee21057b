/*
 * Runs each log statistics tool of this package on small hand-written inputs in a JUnit temporary
 * folder and compares its reducer output. Jobs that need only their input run in-process through
 * run, which puts input and output paths into a fresh Configuration. Tools that read side files
 * such as sites.txt from the working folder run in a child JVM started there by runInFolder.
 * Counter checks capture what Hadoop's Job class logs, using jobLog, and the HBase test uses the
 * shared minicluster. Every job writes to the same out folder, so a test that runs several jobs
 * deletes it between runs.
 */
package com.evrovan.web.selector._sunjian_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.urllib.DocId256;

public class SunjianToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates missing parent folders, so a nested path such as in/p can be written in one call; an
     * existing file is overwritten.
     */
    File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the job over the input folder; returns its part-r-00000. */
    String run(Tool tool, String input, String... settings) throws Exception {
        // settings must hold key, value pairs in turn, so it needs an even number of entries.
        Configuration conf = new Configuration();
        for (int i = 0; i < settings.length; i += 2) {
            conf.set(settings[i], settings[i + 1]);
        }
        conf.set("mapreduce.input.fileinputformat.inputdir", new File(tmp.getRoot(), input).getPath());
        conf.set("mapreduce.output.fileoutputformat.outputdir", new File(tmp.getRoot(), "out").getPath());
        // ToolRunner returns the tool's exit code; anything but 0 fails before the output is read.
        assertEquals(0, ToolRunner.run(conf, tool, new String[0]));
        // Only part-r-00000 is read, which holds all output when the job has a single reducer.
        return read(new File(tmp.getRoot(), "out/part-r-00000"));
    }

    /** The tools that read side files from the working folder run there, in a child JVM; returns stdout. */
    String runInFolder(Class<?> tool, String... args) throws Exception {
        // The five fixed slots are the java binary, the tmp root property, -cp, the class path and
        // the main class; tool arguments follow them.
        String[] cmd = new String[5 + args.length];
        cmd[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Hadoop's tmp dir (test core-site.xml) lies under test.tmp.root
        cmd[1] = "-Dtest.tmp.root=" + System.getProperty("test.tmp.root");
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = tool.getName();
        System.arraycopy(args, 0, cmd, 5, args.length);
        File out = new File(tmp.getRoot(), "stdout");
        // The child's stderr shows in the test's own output, while its stdout goes to a file that
        // is read back after exit.
        Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectOutput(out)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // waitFor blocks until the child ends, and exit code 0 is required.
        assertEquals(0, p.waitFor());
        return read(out);
    }

    /** Spider status line: 42 fields "Fi(base+i/100)" after the marker. */
    static String status(int base) {
        // With base 0 the line reads checkStatus Robot,F1(1/100),F2(2/100) and so on up to
        // F42(42/100).
        StringBuilder sb = new StringBuilder("checkStatus Robot");
        for (int i = 1; i <= 42; i++) {
            sb.append(",F").append(i).append('(').append(base + i).append("/100)");
        }
        return sb.append('\n').toString();
    }

    @Test
    public void spiderNodeStatAveragesStatusFieldsPerNode() throws Exception {
        // Node 003 gets two status lines, base 0 and base 10, so each expected value is their
        // mean: field 1 gives (1+11)/2 = 6. The line without the marker is ignored. The twelve
        // columns are fields 1, 5, 6, 7, 9, 10, 12, 13, 19, 40, 41 and 42.
        write("in/log.spider003.20130910", status(0) + status(10) + "other line\n");
        write("in/log.spider004.20130910", status(100));
        assertEquals("003\t6\t10\t11\t12\t14\t15\t17\t18\t24\t45\t46\t47\n"
                + "004\t101\t105\t106\t107\t109\t110\t112\t113\t119\t140\t141\t142\n", run(new MrSpiderNodeStat(), "in"));
    }

    @Test
    public void spiderRxSpeedStatSumsNodeAveragesPerHour() throws Exception {
        String name = "spider.checkstatus.20130910.hr-";
        write("in/" + name + "08.node-001.log", status(0) + status(10));
        write("in/" + name + "08.node-002.log", status(100));
        // Hour 09 has one node with base 5, so its sum is field 19 alone: 19 + 5 = 24.
        write("in/" + name + "09.node-001.log", status(5));
        // hour 08: (19+29)/2 + 119
        assertEquals("08\t143\n09\t24\n", run(new MrSpiderRxSpeedStat(), "in"));
    }

    @Test
    public void weixinMonitorCountsResultsPerNodeAndListedSite() throws Exception {
        // sites.txt is read from the working folder, which is why this tool goes through
        // runInFolder. One entry is a host plus a path.
        write("sites.txt", "weixin.qq.com\nmp.weixin.qq.com/s\n");
        write("in/log.spider007.20130910", "GET http://weixin.qq.com/a SUCCESS p=100; x\nGET http://weixin.qq.com/b FAILURE p=300; x\n"
                + "RECV http://weixin.qq.com/c SUCCEED\nRECV http://weixin.qq.com/d TIMEOUT\nGET http://other.com/ SUCCESS p=5;\n"
                + "GET http://mp.weixin.qq.com/s?x SUCCESS p=50;\n");
        // Generic -D options set the input and output paths relative to the child's working
        // folder.
        runInFolder(MrSpiderWeixinMonitor.class, "-D", "mapreduce.input.fileinputformat.inputdir=in",
                "-D", "mapreduce.output.fileoutputformat.outputdir=out");
        // recv succ, recv fail, mean p, succ, fail, fail rate; the mp line counts for both sites
        assertEquals("007\tmp.weixin.qq.com/s\t0\t0\t50\t1\t0\t0.0\n007\tweixin.qq.com\t1\t1\t150\t2\t1\t0.3333333333333333\n",
                read(new File(tmp.getRoot(), "out/part-r-00000")));
    }

    /** Collects what Hadoop's Job logs (its counters) while the block runs. */
    static String jobLog(Runnable block) {
        StringWriter log = new StringWriter();
        // Job logs its counters at INFO, so the level is raised for the block. The old level is
        // restored and the appender removed in finally, even if the block throws.
        Logger logger = Logger.getLogger(Job.class);
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
        Level level = logger.getLevel();
        logger.setLevel(Level.INFO);
        logger.addAppender(appender);
        try {
            block.run();
        } finally {
            logger.removeAppender(appender);
            logger.setLevel(level);
        }
        return log.toString();
    }

    @Test
    public void statSiteNumCountsUrlsPerTagAndSite() throws Exception {
        // The lonely line has no URL and is not counted, and b.com:80 appears without its port.
        write("in/p", "dup http://a.com/1\ndup http://a.com/2\nnotdup http://b.com:80/1\nlonely\n");
        // A one-element array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        String[] result = new String[1];
        String log = jobLog(() -> {
            try {
                result[0] = run(new MrStatSiteNum(), "in");
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped and still fail the
                // test.
                throw new RuntimeException(e);
            }
        });
        assertEquals("dup\ta.com\t2\nnotdup\tb.com\t1\n", result[0]);
        // Both dup URLs share a.com, giving 1 site and 2 urls under dup.
        assertTrue(log, log.contains("dupsites=1") && log.contains("dupurls=2") && log.contains("notdupurls=1"));
    }

    @Test
    public void statUrlNumCountsInputLines() throws Exception {
        write("in/p", "u1\nu2\nu3\n");
        String log = jobLog(() -> {
            try {
                // The job writes no records; its only result is the url_num counter.
                assertEquals("", run(new MrStatUrlNum(), "in"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(log, log.contains("url_num=3"));
    }

    /**
     * The site list and the prefix list are shared by both wap tests, and the tools read them by
     * name from the working folder.
     */
    static final String SITES = "wap.a.com\n#x.com\nm.b.com\n";
    static final String LEVELSITES = "http://wap.c.com/news/\n";

    @Test
    public void statWapSiteCountsUrlsOfListedSitesAndPrefixes() throws Exception {
        write("site.txt", SITES);
        write("levelsite.txt", LEVELSITES);
        // wap.c.com/news/2 matches the listed prefix but wap.c.com/o does not. m.b.com:8080 counts
        // under m.b.com, z.com is unlisted, and the two-column line is dropped.
        write("in/p", "http://wap.a.com/1\tx\tpat1 y\nhttp://wap.c.com/news/2\tx\tp\nhttp://wap.c.com/o\tx\tp\n"
                + "http://m.b.com:8080/x\tx\tp\nhttp://z.com/\tx\tp\nshort\tx\n");
        runInFolder(MrStatWapSite.class, "-D", "mapreduce.input.fileinputformat.inputdir=in",
                "-D", "mapreduce.output.fileoutputformat.outputdir=out");
        assertEquals("m.b.com\t1\nwap.a.com\t1\nwap.c.com\t1\n", read(new File(tmp.getRoot(), "out/part-r-00000")));
    }

    @Test
    public void wapSiteUrlTagsPrefixUrlsZeroAndListedSitesOne() throws Exception {
        write("site.txt", SITES);
        write("levelsite.txt", LEVELSITES);
        write("in.txt", "http://wap.a.com/1\nhttp://wap.c.com/news/2\nhttp://wap.c.com/o\nhttp://m.b.com:8080/x\nhttp://z.com/\n");
        runInFolder(GetWapSiteUrl.class, "in.txt", "out.txt");
        // Each kept URL is tagged 1 for a listed site and 0 for a prefix match. The unmatched
        // wap.c.com/o and z.com are not written.
        assertEquals("http://wap.a.com/1\t1\nhttp://wap.c.com/news/2\t0\nhttp://m.b.com:8080/x\t1\n",
                read(new File(tmp.getRoot(), "out.txt")));
    }

    /**
     * The third field is the batch. The expected outputs count RECV SUCCEED, RECV FAIL, SUCCESS
     * and FAILURE, and give no count for the line whose third field is a URL or for the
     * three-field line.
     */
    static final String EVENTS = "d t b1 RECV x SUCCEED\nd t b1 RECV x FAIL y\nd t b2 SUCCESS u\nd t b2 FAILURE u\n"
            + "d t http://x SUCCESS u\nd t b1\n";

    @Test
    public void webkitBatchStatCountsOutcomesPerBatchAndInAll() throws Exception {
        write("in/p", EVENTS);
        // Each value holds four counts in this order: RECV success, RECV failure, success,
        // failure. _all sums every batch.
        assertEquals("_all\t1 1 1 1\nb1\t1 1 0 0\nb2\t0 0 1 1\n", run(new MrWebkitBatchStat(), "in"));
    }

    @Test
    public void webkitNodeStatAveragesStatusFieldsPerSpiderAndNode() throws Exception {
        write("in/log.spider003.nodewebkit1.log", status(0) + status(10) + "noise\n");
        write("in/log.spider004.nodewebkit1.log", status(100));
        // Same averaging as the spider node stat, keyed by the name after node followed by the
        // spider number, for example webkit1 and 003 give webkit1003.
        assertEquals("webkit1003\t6\t10\t11\t12\t14\t15\t17\t18\t24\t45\t46\t47\n"
                + "webkit1004\t101\t105\t106\t107\t109\t110\t112\t113\t119\t140\t141\t142\n", run(new MrWebkitNodeStat(), "in"));
    }

    @Test
    public void webkitNodeStat2CountsOutcomesPerSpiderAndNode() throws Exception {
        write("in/log.spider003.nodewebkit1.log", EVENTS);
        write("in/log.spider004.nodewebkit2.log", "d t b2 FAILURE u\n");
        // Spider 004 on webkit2 has a single FAILURE line, so only the fourth count is 1.
        assertEquals("webkit1003\t1 1 1 1\nwebkit2004\t0 0 0 1\n", run(new MrWebkitNodeStat2(), "in"));
    }

    @Test
    public void webkitNodeStatSkipsShortStatusLines() throws Exception {
        write("in/log.spider003.nodewebkit1.log", status(0) + "checkStatus Robot,F1(1/100)\n");
        // The second status line has only one field and is skipped, so the values come from base 0
        // alone: 1, 5, 6 and so on.
        assertEquals("webkit1003\t1\t5\t6\t7\t9\t10\t12\t13\t19\t40\t41\t42\n", run(new MrWebkitNodeStat(), "in"));
    }

    @Test
    public void webkitStatsKeepCountsWhenTheCombinerRunsAgainOverSpills() throws Exception {
        StringBuilder events = new StringBuilder();
        // 2000 identical lines make enough map output to fill the tiny sort buffer many times.
        for (int i = 0; i < 2000; i++) {
            events.append("d t b1 RECV http://www.a.com/1 SUCCEED\n");
        }
        write("in/log.spider003.nodewebkit1.log", events.toString());
        // a small sort buffer spills often, and the spills are merged through the combiner
        String[] spills = {"mapreduce.task.io.sort.mb", "1", "mapreduce.map.sort.spill.percent", "0.01"};
        // The count must stay 2000, so the combiner's output has to be valid combiner input when
        // merged spills pass through it again.
        assertEquals("webkit1003\t2000 0 0 0\n", run(new MrWebkitNodeStat2(), "in", spills));
        // Each run writes to the same out folder, which must not exist when the next job starts.
        FileUtil.fullyDelete(new File(tmp.getRoot(), "out"));
        assertEquals("www.a.com\t2000 0 0 0\n", run(new MrWebkitSiteStat(), "in", spills));
        FileUtil.fullyDelete(new File(tmp.getRoot(), "out"));
        assertEquals("_all\t2000 0 0 0\nb1\t2000 0 0 0\n", run(new MrWebkitBatchStat(), "in", spills));
    }

    @Test
    public void webkitSiteStatCountsOutcomesPerHost() throws Exception {
        write("in/p", "d t b1 RECV http://www.a.com/1 SUCCEED\nd t b1 RECV http://news.a.com/2 FAIL y\n"
                + "d t b2 SUCCESS http://b.com/ ok\nd t b2 FAILURE 404 x http://b.com/9\nd t b2 SUCCESS https://c.com/\n"
                + "d t b2 FAILURE short\n");
        // The host is taken from the URL wherever it sits: after RECV, after SUCCESS, or as the
        // last field after a FAILURE status. The https line and the short FAILURE line give no
        // count.
        assertEquals("b.com\t0 0 1 1\nnews.a.com\t0 1 0 0\nwww.a.com\t1 0 0 0\n", run(new MrWebkitSiteStat(), "in"));
    }

    @Test
    public void jsoupTesterPrintsTheHtmlOfEveryElementOfItsSample() throws Exception {
        // The written file's text does not appear in the expected output, which comes from the
        // tool's own sample markup.
        write("sina.htm", "ignored\n");
        String out = runInFolder(JSoupTester.class);
        // root, html, head, body, two divs, a: the inner html of each
        assertTrue(out, out.startsWith("<html>\n <head></head>\n <body>\n  bo dy \n"));
        assertTrue(out, out.endsWith("div2\ntest\n"));
    }

    @Test
    public void web2wapToolsPrintThePcUrlsOfWapUrls() throws Exception {
        TableName name = TableName.valueOf("wap2web");
        // The table is dropped and made again so that rows from an earlier run cannot leak in,
        // because all HBase tests in this JVM share one minicluster.
        if (HBaseTestCluster.get().getHBaseAdmin().tableExists(name)) {
            HBaseTestCluster.get().deleteTable(name);
        }
        Table table = HBaseTestCluster.get().createTable(name, Bytes.toBytes("data"));
        // The row key is the md5-based doc id of the WAP URL, and data:pc_urls holds its PC URL.
        table.put(new Put(DocId256.url2docId("http://wap.a.com/1", MessageDigest.getInstance("md5")))
                .addColumn(Bytes.toBytes("data"), Bytes.toBytes("pc_urls"), Bytes.toBytes("http://www.a.com/1.html")));
        // Both tools take their configuration from a static field, set here to the minicluster's
        // so that their mains connect to it.
        GetHBaseWeb2wap.hbaseConfig = new HBaseConfiguration(HBaseTestCluster.conf());
        GetHBaseWeb2wapForHttp.hbaseConfig = GetHBaseWeb2wap.hbaseConfig;
        File urls = write("urls.txt", "http://wap.a.com/1\nhttp://wap.none.com/\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            GetHBaseWeb2wap.main(new String[] {urls.getPath()});
            GetHBaseWeb2wapForHttp.main(new String[] {"http://wap.a.com/1"});
        } finally {
            System.setOut(stdout);
        }
        // The first tool prints the wap and pc URLs for each listed URL it finds, and wap.none.com
        // prints nothing. The second prints only the pc URL.
        assertEquals("http://wap.a.com/1\thttp://www.a.com/1.html\nhttp://www.a.com/1.html\n", bytes.toString("UTF-8"));
    }
}
