/*
 * Tests the site.video jobs in three groups: jobs that scan the shared page table, jobs that read
 * OffsumPages page records, and jobs that read tab-separated text. It also tests local tools run
 * through their main methods, with standard output or standard error captured. List and
 * configuration files the tools open by bare name are written into the working directory by side()
 * and deleted after each test; every other input goes to the per-test temporary folder. A job's
 * result is the text of the part files in tmp/out, joined in name order. The page table is filled
 * once per class by webkitdb and read by every HBase test.
 */
package com.evrovan.antispam.site.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.testutil.OffsumPages;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.testutil.HBaseTestCluster;
import com.evrovan.web.selector.maincontent.Element;
import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;
import com.evrovan.web.selector.urllib.DocId256;

import weka.classifiers.Classifier;
import weka.classifiers.functions.Logistic;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 * The site.video jobs. The HBase ones scan the page table antispam:webkitdb (its fixed name) of the
 * test HBase and read topic.lst / feature.lst from the working folder.
 */
public class SiteVideoJobsTest {
    /**
     * topic.lst, feature.lst and the .conf files are written in GBK. The other lists use UTF-8.
     */
    static final Charset GBK = Charset.forName("GBK");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the files side() wrote during the current test, so removeSideFiles can delete them
     * afterwards.
     */
    final List<File> side = new ArrayList<File>();
    /**
     * Static because JUnit makes a new instance for each test, yet the rows need to be written
     * only once for the class.
     */
    static boolean tableMade;

    @After
    public void removeSideFiles() {
        for (File f : side)
            f.delete();
    }

    File side(String name, String text, Charset cs) throws Exception {
        // The relative name places the file in the working directory, not in tmp, because the
        // tools open it by that bare name.
        File f = new File(name);
        Files.write(f.toPath(), text.getBytes(cs));
        side.add(f);
        return f;
    }

    File in(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String output(File dir) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Only part- files are joined, and sorting the names fixes their order.
        File[] parts = dir.listFiles((d, n) -> n.startsWith("part-"));
        Arrays.sort(parts);
        for (File p : parts)
            sb.append(new String(Files.readAllBytes(p.toPath()), StandardCharsets.UTF_8));
        return sb.toString();
    }

    String run(Tool tool, Configuration conf, String... args) throws Exception {
        File out = new File(tmp.getRoot(), "out");
        // The copy has two extra slots, filled next with the output folder and the value 1.
        String[] all = Arrays.copyOf(args, args.length + 2);
        all[args.length] = out.getPath();
        all[args.length + 1] = "1";
        assertEquals(0, ToolRunner.run(conf, tool, all));
        return output(out);
    }

    /** 100 topics (影视, 彩票, 色情, 仿冒, t4..t99) and words that weigh 1 on one topic. */
    void topicFiles() throws Exception {
        StringBuilder t = new StringBuilder();
        String[] names = {"影视", "彩票", "色情", "仿冒"};
        // Each topic line is index, name and 1. Indexes 0 to 3 carry the four named topics.
        for (int i = 0; i < 100; i++)
            t.append(i).append('\t').append(i < 4 ? names[i] : "t" + i).append("\t1\n");
        side("topic.lst", t.toString(), GBK);
        StringBuilder f = new StringBuilder();
        // Each pair is a word and its topic index: 电影 and 电视剧 belong to 影视 (0), and 彩票 to 彩票 (1).
        String[][] words = {{"电影", "0"}, {"电视剧", "0"}, {"彩票", "1"}};
        for (String[] w : words) {
            f.append(w[0]);
            for (int i = 0; i < 100; i++)
                f.append('\t').append(i == Integer.parseInt(w[1]) ? "1" : "0");
            f.append('\n');
        }
        side("feature.lst", f.toString(), GBK);
    }

    // ---- HBase jobs ----

    static final String LIST = "<ul webkit_style=\"display:block\">"
            + "<li webkit_style=\"display:block\"><a webkit_style=\"display:block\" href=\"/m/1.html\">最新电影 流浪地球</a></li>"
            + "<li webkit_style=\"display:block\"><a webkit_style=\"display:block\" href=\"/m/2.html\">电视剧 三体</a></li>"
            + "<li webkit_style=\"display:block\"><a webkit_style=\"display:block\" href=\"/m/3.html\">电影 星际穿越</a></li>"
            + "<li webkit_style=\"display:block\"><a webkit_style=\"display:block\">彩票 开奖</a></li></ul>";
    /**
     * The list has four items: three with href links and one without. The 4 and 3 in the expected
     * outputs come from these.
     */
    static final String PAGE = "<html><head><title>电影天堂</title></head><body><div id=\"main\">" + LIST
            + "<p>这里是电影在线观看的网站，提供最新电影和电视剧的免费观看服务，每天更新大量的影视资源，欢迎大家收藏本站。</p></div></body></html>";

    static void put(Table table, String url, String html) throws Exception {
        // The html is stored compressed in zlib format with the Deflater defaults. Only the
        // compressed bytes are written.
        Deflater d = new Deflater();
        d.setInput(html.getBytes(StandardCharsets.UTF_8));
        d.finish();
        byte[] buf = new byte[65536];
        // One deflate call after finish has to hold the whole page, so a page must compress to
        // 65536 bytes or less.
        int n = d.deflate(buf);
        // The row key is the url's DocId256 doc id, and the same url goes in the attributes
        // column.
        Put p = new Put(DocId256.url2docId(url));
        p.addColumn(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url, Bytes.toBytes(url));
        p.addColumn(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html, Arrays.copyOf(buf, n));
        table.put(p);
    }

    /**
     * Fills antispam:webkitdb with a top home page, a sub-domain home page and an inner page. Other
     * tests make the same table: it is made here only if missing (then dropped after the class),
     * else emptied.
     */
    static synchronized Configuration webkitdb() throws Exception {
        Admin admin = HBaseTestCluster.get().getHBaseAdmin();
        if (!tableMade) {
            // truncateTable requires a disabled table. Passing false means the region split points
            // are not kept.
            if (admin.tableExists(Meta.TN_WEBKITDB)) {
                admin.disableTable(Meta.TN_WEBKITDB);
                admin.truncateTable(Meta.TN_WEBKITDB, false);
            } else {
                // The table name lies in the antispam namespace, so the namespace must exist
                // before createTable.
                admin.createNamespace(NamespaceDescriptor.create("antispam").build());
                HTableDescriptor d = new HTableDescriptor(Meta.TN_WEBKITDB);
                d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Attributes));
                d.addFamily(new HColumnDescriptor(Meta.CF_WEBKITDB_Body));
                admin.createTable(d);
                // The table is dropped after the class only when this class created it.
                dropAfter = true;
            }
            Table table = HBaseTestCluster.get().getConnection().getTable(Meta.TN_WEBKITDB);
            // The three rows are the www home page, the bbs sub-domain home page and an inner
            // page, all with the same html.
            put(table, "http://www.ap2-v.com/", PAGE);
            put(table, "http://bbs.ap2-v.com/", PAGE);
            put(table, "http://www.ap2-v.com/m/1.html", PAGE);
            table.close();
            // The flag is set only after the rows are written, so if any step above throws, the
            // next test tries again.
            tableMade = true;
        }
        Configuration conf = HBaseTestCluster.conf();
        // The cluster configuration is reused, but fs.defaultFS is set to the local filesystem so
        // output paths in tmp are local.
        conf.set("fs.defaultFS", "file:///");
        return conf;
    }

    static boolean dropAfter;

    /**
     * The table is disabled before it is deleted. The namespace is removed last, because HBase
     * refuses to delete a namespace that still holds tables.
     */
    @AfterClass
    public static void dropTable() throws Exception {
        if (dropAfter) {
            Admin admin = HBaseTestCluster.get().getHBaseAdmin();
            admin.disableTable(Meta.TN_WEBKITDB);
            admin.deleteTable(Meta.TN_WEBKITDB);
            admin.deleteNamespace("antispam");
        }
    }

    @Test
    public void digVideoCollectionScoresTheTopHomePagesListLinks() throws Exception {
        topicFiles();
        String out = run(new DigVideoCollection(), webkitdb());
        // 4 li; hits 电影, 电视剧, 电影 (影视) and 彩票: 影视 3 * 0.75*3/4, 彩票 1 * 0.75*1/4
        StringBuilder expect = new StringBuilder("ap2-v.com\t4\t影视:1.6875\t彩票:0.1875");
        // The output has ten topic fields: the two that were hit, then eight more at 0.0 in topic
        // list order, from 色情 to t9.
        for (String t : new String[] {"色情", "仿冒", "t4", "t5", "t6", "t7", "t8", "t9"})
            expect.append('\t').append(t).append(":0.0");
        assertEquals(expect + "\n", out);
    }

    @Test
    public void digKnockOffCountsLinksAndTopicHits() throws Exception {
        topicFiles();
        // Only the www home page is written, under its domain. The fields are li count 4, links 3,
        // hits 4, then topic:index:hits:unique words. For 影视, the hits 电影, 电视剧 and 电影 make 3 hits
        // of 2 unique words.
        assertEquals("ap2-v.com\t4\t3\t4\t影视:0:3:2\t彩票:1:1:1\n", run(new DigKnockOff(), webkitdb()));
    }

    @Test
    public void digPornSiteCountsLiAndTopicHits() throws Exception {
        topicFiles();
        // The same record as DigKnockOff's, but without the link count.
        assertEquals("ap2-v.com\t4\t4\t影视:0:3:2\t彩票:1:1:1\n", run(new DigPornSite(), webkitdb()));
    }

    @Test
    public void digGambleSiteKeysSubDomainHomePagesByHost() throws Exception {
        topicFiles();
        // The www home page is written under its domain, and the bbs home page under its full url.
        assertEquals("ap2-v.com\t4\t4\t影视:0:3:2\t彩票:1:1:1\nhttp://bbs.ap2-v.com/\t4\t4\t影视:0:3:2\t彩票:1:1:1\n",
                run(new DigGambleSite(), webkitdb()));
    }

    @Test
    public void topicProcessorsKeepPagesWithAWordOfNoTopic() throws Exception {
        // Only 电影 and 星际穿越 are in the trie. 电视剧 is not, so it is never hit.
        Trie<String> trie = new PrefixTrie<String>();
        HashMap<String, List<Float>> feature = new HashMap<String, List<Float>>();
        List<String> topic = new ArrayList<String>();
        for (int i = 0; i < 100; i++)
            topic.add("t" + i);
        for (String w : new String[] {"电影", "星际穿越"}) {   // 星际穿越 weighs 0 on every topic
            trie.put(w, "");
            List<Float> v = new ArrayList<Float>();
            for (int i = 0; i < 100; i++)
                v.add(i == 0 && w.equals("电影") ? 1f : 0f);
            feature.put(w, v);
        }
        String url = "http://www.ap2-v.com/";
        List<Element> blocks = new RuleBasedMainContentExtractor().extractMainContent(url, PAGE);
        // In the page, 最新电影 and 电影 星际穿越 give 电影 two hits and 星际穿越 one, 3 in all. The topic-less
        // word is reported with an empty name and index -1.
        String expect = "\t3\tt0:0:2:1\t:-1:1:1";   // li count, (knock-off: same-site links,) hits, topics
        assertEquals("4" + expect, new ProcessPornMainBlock().Process(url, blocks, PAGE, trie, topic, feature, -1));
        assertEquals("4\t3" + expect, new ProcessKnockOffMainBlock().Process(url, blocks, PAGE, trie, topic, feature, -1));
        assertEquals("4" + expect, new ProcessGambleMainBlock().Process(url, blocks, PAGE, trie, topic, feature, -1));
    }

    @Test
    public void digXpathForInnerPageWritesTheMainBlockOfEveryPage() throws Exception {
        String out = run(new DigXpathForInnerPage(), webkitdb());
        // Every row, home page or inner page, gets the path of its div#main block. The line for
        // each url is the url, this path and an empty last field.
        String x = "\t/html--[0]/body--[1]/div-main-[1]\t\n";
        assertEquals("http://bbs.ap2-v.com/" + x + "http://www.ap2-v.com/" + x + "http://www.ap2-v.com/m/1.html" + x, out);
    }
    @Test
    public void processUrlScansTheRowOfThatUrlOnly() throws Exception {
        Configuration conf = webkitdb();
        conf.set("processUrl", "http://www.ap2-v.com/m/1.html");   // start row = stop row
        assertEquals("http://www.ap2-v.com/m/1.html\t/html--[0]/body--[1]/div-main-[1]\t\n", run(new DigXpathForInnerPage(), conf));
    }

    // ---- page record jobs ----

    @Test
    public void digBlankPageWritesTheBodysDivTemplate() throws Exception {
        // Only div elements directly under body appear, each as class, id and two counts. The
        // empty div gets 0 and 0, and the p outside them is left out.
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.a.com/",
                "<html><body><div class=\"top\" id=\"t\"><p>hi <span>x</span></p></div><p>y</p><div class=\"e\"></div></body></html>");
        assertEquals("http://www.a.com/\t<body><div:top:t:4:2><div:e::0:0>\n", run(new DigBlankPage(), new Configuration(), pages.getPath()));
    }

    @Test
    public void digTianYanChaCompanyTakesNameAndSiteOfCompanyPages() throws Exception {
        String info = "<html><body><div class=\"company_info_text\"><span>北京某某科技有限公司</span><span>电话：123</span>"
                + "<span>网址：<a href=\"http://x.com\">www.x.com</a></span></div></body></html>";
        // The same company page is stored under a tianyancha company url and under another host,
        // and only the first one is written.
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.tianyancha.com/company/1", info,
                "http://www.a.com/company/1", info);
        // The name comes from the first span, and the site from the link's text, not its href.
        assertEquals("北京某某科技有限公司\twww.x.com\n", run(new DigTianYanChaCompany(), new Configuration(), pages.getPath()));
    }

    @Test
    public void digTianYanChaCompanyWritesACompanyWithoutASiteLink() throws Exception {
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.tianyancha.com/company/2",
                "<html><body><div class=\"company_info_text\"><span>某某公司</span><span>网址：暂无</span></div></body></html>");
        // With no link after 网址, the site field is empty, but the company is still written.
        assertEquals("某某公司\t\n", run(new DigTianYanChaCompany(), new Configuration(), pages.getPath()));
    }

    @Test
    public void baikeBookTagListsEntriesTaggedAsBooks() throws Exception {
        // Entry 1 is tagged 小说 and 书籍, entry 2 only 人物, and the third page uses the lemma_tag
        // class with 图书. Entries 1 and 3 are written.
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"),
                "http://baike.baidu.com/view/1.htm", "<html><body><span class=\"taglist\">小说</span><span class=\"taglist\">书籍</span></body></html>",
                "http://baike.baidu.com/view/2.htm", "<html><body><span class=\"taglist\">人物</span></body></html>",
                "http://baike.evrovan.com/v3.htm", "<html><body><span class=\"lemma_tag\">图书</span></body></html>");
        assertEquals("http://baike.baidu.com/view/1.htm\t\nhttp://baike.evrovan.com/v3.htm\t\n",
                run(new BaikeBookTag(), new Configuration(), pages.getPath()));
    }

    /**
     * The title holds 官方 and 有限公司, and the nav holds 首页. The list links to the same site twice
     * (one absolute, one relative) and to another host once. The footer holds 版权 and 所有.
     */
    static final String STUFFED = "<html><head><title>某某官方网站-某某有限公司</title></head><body><div class=\"nav\"><a href=\"/a\">首页</a></div>"
            + "<ul><li><a href=\"http://www.ls.com/1\">a</a></li><li><a href=\"/2\">b</a></li><li><a href=\"http://other.com/3\">c</a></li></ul>"
            + "<div class=\"footer\">版权所有 2020</div></body></html>";

    void linkStuffFiles() throws Exception {
        // Each list file holds one word, for title, footer noun, footer verb and company-in-title
        // matching.
        side("title.conf", "官方\n", GBK);
        side("foot_nonu.conf", "版权\n", GBK);
        side("foot_verb.conf", "所有\n", GBK);
        side("title_fake.conf", "有限公司\n", GBK);
    }

    @Test
    public void linkStuffHomePageJudgesOnlyTheHomePage() throws Exception {
        linkStuffFiles();
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.ls.com/", STUFFED,
                "http://www.ls.com/x.html", STUFFED);
        // 2 same-site links in the list, title word, no menu word, footer noun and verb, company word
        assertEquals("ls.com\t2\t1\t0\t1\t1\n", run(new LinkStuffHomePage(), new Configuration(), pages.getPath()));
    }

    @Test
    public void linkStuffHomePageTestTracesThePagesOfOneDomain() throws Exception {
        linkStuffFiles();
        File pages = OffsumPages.write(new File(tmp.getRoot(), "in/pages"), "http://www.ls.com/", STUFFED,
                "http://www.other.com/", STUFFED);
        // The domain to trace comes before the pages path.
        String out = run(new LinkStuffHomePageTest(), new Configuration(), "ls.com", pages.getPath());
        // other.com's page is judged but not written
        assertEquals(Arrays.asList("http://www.ls.com/\t2\t1\t0\t1\t1",
                "ls.com\tDump the http://www.ls.com/", "ls.com\tParser the http://www.ls.com/"), sorted(out));
    }

    static List<String> sorted(String out) {
        // Sorting lets the assertion ignore the order in which lines are written.
        List<String> lines = new ArrayList<String>(Arrays.asList(out.split("\n")));
        java.util.Collections.sort(lines);
        return lines;
    }

    // ---- text jobs ----

    @Test
    public void digBadTopicSiteWritesSitesLedByABadTopic() throws Exception {
        // These two lists are UTF-8, unlike the GBK topic.lst.
        side("badTopic.lst", "仿冒\n色情\n", StandardCharsets.UTF_8);
        side("healthyTopic.lst", "影视\n", StandardCharsets.UTF_8);
        // Each line is domain, two counts, then topic:index:hits:unique fields. A written site
        // gets its bad topic and unique word count, for example 11 for bad.com.
        File in = in("in/topics.txt", "bad.com\t30\t20\t仿冒:3:12:11\t影视:0:5:2\n"
                + "ok.com\t30\t20\t影视:0:15:12\t仿冒:3:12:11\n" // a healthy topic ranks first
                + "few.com\t30\t20\t仿冒:3:5:4\n" // too few unique words
                + "short.com\t1\t1\n");
        assertEquals("bad.com\t仿冒\t11\n", run(new DigBadTopicSite(), new Configuration(), in.getPath()));
    }

    @Test
    public void digBadTopicSiteWeighsTheTopRankedMatchOfEachKind() throws Exception {
        side("badTopic.lst", "仿冒\n色情\n", StandardCharsets.UTF_8);
        side("healthyTopic.lst", "影视\n彩票\n", StandardCharsets.UTF_8);
        File in = in("in/topics.txt", "top.com\t30\t20\t仿冒:3:20:13\t影视:0:5:12\t色情:2:5:11\n" // bad, healthy, bad
                + "low.com\t30\t20\t影视:0:15:14\t色情:2:5:13\t彩票:1:5:12\n"); // healthy, bad, healthy
        assertEquals("top.com\t仿冒\t13\n", run(new DigBadTopicSite(), new Configuration(), in.getPath()));
    }

    @Test
    public void digBadVideoCollectionWantsKeyAndBadTopicAndManyAnchors() throws Exception {
        side("keyTopic.lst", "影视\n", StandardCharsets.UTF_8);
        side("badTopic.lst", "仿冒\n", StandardCharsets.UTF_8);
        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < 8; i++)
            rest.append("\tt").append(i).append(":0");
        // Each line is a domain, an anchor count and ten topic fields. vc.com has 25 anchors, the
        // key topic and the bad topic. small.com has only 5 anchors, and clean.com lacks the bad
        // topic.
        File in = in("in/vc.txt", "vc.com\t25\t影视:1\t仿冒:2" + rest + "\nsmall.com\t5\t影视:1\t仿冒:2" + rest
                + "\nclean.com\t25\t影视:1\tt8:0" + rest + "\n");
        assertEquals("vc.com\t\n", run(new DigBadVideoCollection(), new Configuration(), in.getPath()));
    }

    @Test
    public void digBadVideoCollectionSkipsAShortRecord() throws Exception {
        side("keyTopic.lst", "影视\n", StandardCharsets.UTF_8);
        side("badTopic.lst", "仿冒\n", StandardCharsets.UTF_8);
        StringBuilder rest = new StringBuilder();
        for (int i = 0; i < 8; i++)
            rest.append("\tt").append(i).append(":0");
        // DigVideoCollection writes a domain alone when its page could not be scored
        File in = in("in/vc.txt", "empty.com\t\nvc.com\t25\t影视:1\t仿冒:2" + rest + "\n");
        // The record empty.com with only a tab is skipped, and the job still exits with 0.
        assertEquals("vc.com\t\n", run(new DigBadVideoCollection(), new Configuration(), in.getPath()));
    }

    @Test
    public void digTemplateJoinsTemplatesToListedDomains() throws Exception {
        File tpl = new File(tmp.getRoot(), "in_tpl/t.txt");
        tpl.getParentFile().mkdirs();
        // The template file is written in GB18030. b.com has a template but is not listed, so
        // nothing is written for it.
        Files.write(tpl.toPath(), "http://www.a.com/x\t<div><ul>\nhttp://www.b.com/\t<table>\n".getBytes("GB18030"));
        File url = in("in_url/u.txt", "http://www.a.com/y\nc.com\n");
        // a.com is listed and has a template; c.com is listed without one
        assertEquals("<div><ul>\t\n\t\n", run(new DigTemplate(), new Configuration(), "tpl", "url",
                tpl.getParent(), url.getParent(), new File(tmp.getRoot(), "missing").getPath()));
    }

    @Test
    public void fakeInnerPageAnchorCountsTopicHitsOfInnerTitles() throws Exception {
        topicFiles();
        // a.com's titles hit 电影, 电视剧 and the 彩票 in 彩票投注, 3 in all. b.com is written with no hits.
        // c.com has no title field and is not written.
        File in = in("in/titles.txt", "a.com\t最新电影 电视剧 彩票投注\nb.com\t新闻\nc.com\n");
        Configuration conf = new Configuration();
        // The settings name the side files by bare name, since those files sit in the working
        // directory.
        conf.set("topic", "topic.lst");
        conf.set("feature", "feature.lst");
        assertEquals("a.com\t100\t3\t影视:0:2:2\t彩票:1:1:1\nb.com\t100\t0\n", run(new FakeInnerPageAnchor(), conf, in.getPath()));
    }

    // ---- local tools ----

    static String stdout(boolean err, Runnable r) {
        // Swaps in a buffer for standard error or standard output and restores the original in
        // finally. The bytes are decoded with the platform's default charset.
        PrintStream old = err ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(buf, true);
        if (err)
            System.setErr(ps);
        else
            System.setOut(ps);
        try {
            r.run();
        } finally {
            if (err)
                System.setErr(old);
            else
                System.setOut(old);
        }
        return new String(buf.toByteArray());
    }

    interface Main {
        /**
         * Like Runnable, but main may throw a checked exception, which print wraps in a
         * RuntimeException.
         */
        void main() throws Exception;
    }

    static String print(boolean err, Main m) {
        return stdout(err, () -> {
            try {
                m.main();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void digBadTopicSiteDebuggerPrintsSitesLedByABadTopic() throws Exception {
        String bad = in("bad.lst", "仿冒\n").getPath(), good = in("good.lst", "影视\n").getPath();
        // lines without topic fields are skipped
        String sites = in("sites.txt", "short.com\t1\nempty.com\t30\t20\nbad.com\t30\t20\t仿冒:3:12:11\t影视:0:5:2\nok.com\t30\t20\t影视:0:15:12\t仿冒:3:12:11\n").getPath();
        // The debugger writes to standard error, and only its lines containing ".com" are
        // compared.
        String err = print(true, () -> DigBadTopicSiteDebugger.main(new String[] {sites, bad, good}));
        assertEquals(Arrays.asList("bad.com\t仿冒\t11"), lines(err, ".com"));
    }

    static List<String> lines(String text, String having) {
        List<String> l = new ArrayList<String>();
        for (String s : text.split("\n"))
            if (s.contains(having))
                l.add(s);
        return l;
    }

    @Test
    public void filterKnockOffSitePrintsBigShallowSitesOnTheTopics() throws Exception {
        String topics = in("topics.lst", "仿冒\n").getPath();
        String data = in("sites.txt", "a.com\t50\t2\t仿冒:1\nb.com\t5\t2\t仿冒:1\nc.com\t50\t9\t仿冒:1\nd.com\t50\t2\t影视:1\n").getPath();
        // With 10 and 3, only a.com (50, 2, 仿冒) is printed. b.com fails on its 5, c.com on its 9,
        // and d.com has no listed topic.
        assertEquals("a.com\n", print(false, () -> FilterKnockOffSite.main(new String[] {topics, data, "10", "3"})));
    }

    @Test
    public void predictKnockOffSitePrintsSitesWithoutLinksOnTheTopics() throws Exception {
        String topics = in("topics.lst", "仿冒\n").getPath();
        String data = in("sites.txt", "a.com\t0\t0\t3\t仿冒:3:3:1\nb.com\t4\t3\t3\t仿冒:3:3:1\nc.com\t4\t0\t3\t影视:0:3:1\n").getPath();
        // a.com, with 0 and 0 in the second and third fields, is printed. b.com has 4 and 3 there,
        // and c.com's topic is not in the list.
        assertEquals("a.com\n", print(false, () -> PredictKnockOffSite.main(new String[] {topics, data})));
    }

    /** A DigVideoCollection line: domain, li count, ten topic:score fields. */
    static String videoLine(String domain, int li, String first) {
        StringBuilder sb = new StringBuilder(domain + "\t" + li + "\t" + first);
        // The nine fillers t4 to t12 plus first make ten topic fields.
        for (int i = 4; i < 13; i++)
            sb.append("\tt").append(i).append(":0.0");
        return sb.append('\n').toString();
    }

    @Test
    public void filterTrainningDataWeighsTopicsByAnchorsForLabelledSites() throws Exception {
        topicFiles();
        String features = in("features.txt", videoLine("a.com", 20, "影视:10.0") + videoLine("b.com", 2, "影视:1.0")).getPath();
        // url in field 2, type in field 6
        String train = in("train.txt", "x\tx\thttp://www.a.com/\tx\tx\tx\t2\tx\nx\tx\thttp://www.b.com/\tx\tx\tx\t0\tx\n").getPath();
        File out = new File(tmp.getRoot(), "rows.txt");
        // The last argument is 5. a.com's row holds 0.5 for 影视 (10.0 over 20 anchors) and ends
        // with type 2 from the training file. b.com, with 2 anchors, is not written.
        String arff = print(false, () -> FilterTrainningData.main(new String[] {"topic.lst", features, train, out.getPath(), "5"}));
        StringBuilder row = new StringBuilder("a.com\t0.5,");
        for (int i = 1; i < 100; i++)
            row.append("0.0,");
        assertEquals(row + "2\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // The printed ARFF text must contain exactly one row with 0.5.
        assertEquals(1, lines(arff, "0.5,").size());
    }

    @Test
    public void filterTrainningDataSkipsTopicsNotInTheTopicList() throws Exception {
        topicFiles();
        // 不明 is not in topic.lst and is skipped, so the 影视 share is still 0.5.
        String features = in("features.txt", videoLine("a.com", 20, "影视:10.0\t不明:1.0")).getPath();
        String train = in("train.txt", "x\tx\thttp://www.a.com/\tx\tx\tx\t2\tx\n").getPath();
        File out = new File(tmp.getRoot(), "rows.txt");
        print(false, () -> FilterTrainningData.main(new String[] {"topic.lst", features, train, out.getPath(), "5"}));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("a.com\t0.5,0.0,"));
    }

    @Test
    public void filterBadTopicTrainningDataSharesUniqueWordsAmongTopics() throws Exception {
        topicFiles();
        // a.com's unique words, 3 for 影视 and 1 for 彩票, are shared out of 4, giving 0.75 and 0.25.
        // Type 3 gives the label N. c.com has no training line and is not written.
        String features = in("features.txt", "a.com\t4\t4\t影视:0:3:3\t彩票:1:1:1\nc.com\t4\t4\t影视:0:3:3\n").getPath();
        String train = in("train.txt", "x\tx\thttp://www.a.com/\tx\tx\tx\t3\tx\n").getPath();
        File out = new File(tmp.getRoot(), "rows.txt");
        print(false, () -> FilterBadTopicTrainningData.main(new String[] {"topic.lst", features, train, out.getPath()}));
        StringBuilder row = new StringBuilder("a.com\n0.75,0.25,");
        for (int i = 2; i < 100; i++)
            row.append("0.0,");
        assertEquals(row + "N\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void filterBadTopicTrainningDataSkipsTopicsNotInTheTopicList() throws Exception {
        topicFiles();
        // The unique words of 不明 are left out of the total, so 影视 gets 3 of 3, which is 1.0.
        String features = in("features.txt", "a.com\t4\t4\t影视:0:3:3\t不明:9:1:1\n").getPath();
        String train = in("train.txt", "x\tx\thttp://www.a.com/\tx\tx\tx\t3\tx\n").getPath();
        File out = new File(tmp.getRoot(), "rows.txt");
        print(false, () -> FilterBadTopicTrainningData.main(new String[] {"topic.lst", features, train, out.getPath()}));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("a.com\n1.0,0.0,"));
    }

    @Test
    public void predictTopicTrainningDataClassifiesSitesByTheirTopicShares() throws Exception {
        topicFiles();
        FastVector atts = new FastVector();
        for (int i = 0; i < 100; i++)
            atts.addElement(new Attribute("Topic" + (i + 1)));
        FastVector classes = new FastVector();
        classes.addElement("0");
        classes.addElement("1");
        atts.addElement(new Attribute("Type", classes));
        Instances data = new Instances("AnchorTextClassify", atts, 0);
        data.setClassIndex(100);
        // Ten training instances alternate between the two classes so the logistic model can fit
        // both.
        for (int k = 0; k < 10; k++) {
            double[] v = new double[101];
            v[k % 2] = 1;        // topic 1 only: class 0; topic 2 only: class 1
            v[100] = k % 2;
            data.add(new Instance(1.0, v));
        }
        Classifier model = new Logistic();
        model.buildClassifier(data);
        File modelFile = new File(tmp.getRoot(), "model");
        // The model is written with Weka's SerializationHelper, and its path becomes the tool's
        // first argument.
        weka.core.SerializationHelper.write(modelFile.getPath(), model);
        // a.com (影视 only) is predicted class 0 and b.com (彩票 only) class 1. Each is printed with
        // its third field. c.com has only an unlisted topic and is not printed.
        String sites = in("sites.txt", "a.com\t4\t17\t影视:0:3:3\nb.com\t4\t9\t彩票:1:2:2\nc.com\t4\t1\t不明:9:1:1\n").getPath();
        // The fourth argument is passed as "unused".
        String out = print(false, () -> PredictTopicTrainningData.main(new String[] {modelFile.getPath(), "topic.lst", sites, "unused"}));
        assertEquals("a.com\t0\t17\nb.com\t1\t9\n", out);
    }
}
