/*
 * Runs the WAP coverage tools from JUnit in three groups: local tools started through main,
 * MapReduce text jobs started through the JobFiles run helper, and page jobs fed hand-built page
 * records, plus one job that reads an HBase test table. Each test writes the rule and dictionary
 * files it needs, runs one tool, and compares exact expected text with captured standard output, a
 * side file, or an output part file. Side files are written relative to the process working folder
 * rather than the temporary folder, so they survive a test unless removeSideFiles deletes them.
 * Where line order is not asserted, results pass through sorted before comparing.
 */
package com.evrovan.web.selector.wapcoverage;

import static com.evrovan.web.selector.wapdig.JobFiles.offsumPage;
import static com.evrovan.web.selector.wapdig.JobFiles.originPage;
import static com.evrovan.web.selector.wapdig.JobFiles.out;
import static com.evrovan.web.selector.wapdig.JobFiles.pvLine;
import static com.evrovan.web.selector.wapdig.JobFiles.read;
import static com.evrovan.web.selector.wapdig.JobFiles.run;
import static com.evrovan.web.selector.wapdig.JobFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.testutil.HBaseTestCluster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WAP coverage tools, each on a small input, and the rules they rest on. */
public class WapCoverageJobsTest {
    /**
     * Gives each test a fresh root for input folders, dictionaries and the out folder, and JUnit
     * deletes it after the test; the SIDE files are not under this root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // side files the tools read and write in the working folder
    static final String[] SIDE = { "redirect_rule.txt", "redirect_err.txt", "sample_urls2.txt",
            "check_crawl_invalid_parms.txt", "invalid_parm_sample_urls.txt", "invalid_parms_input_data.txt",
            "invalid_parms.txt", "redirect_urls.txt", "site_speed.txt", "site_num.txt", "site_spider_num.txt",
            "invalid_parms2.txt", "site.txt", "levelsite.txt", "adaption.txt", "filtered_redirect_rules.txt",
            "site_level_rule.txt", "invalid_parm_urls2.txt" };

    /**
     * Runs after every test so rules written by one test never reach the next one. File.delete
     * only returns false for a name that was never written, so SIDE may list more files than any
     * single test creates. A new side file that a tool reads or writes must be added to SIDE, or
     * it carries over between tests.
     */
    @After
    public void removeSideFiles() {
        for (String f : SIDE)
            new File(f).delete();
    }

    /**
     * Not created here: Hadoop's file output format refuses an output folder that already exists,
     * so it must stay absent until a job runs.
     */
    File outDir() {
        return new File(tmp.getRoot(), "out");
    }

    /**
     * Reads one output file by name, such as part-r-00000 for the reducer's output or part-m-00000
     * for a map-only job.
     */
    String part(String name) throws Exception {
        return read(new File(outDir(), name));
    }

    /**
     * String.split drops trailing empty strings, so "b\na\n" sorts to "a\nb\n". The one newline
     * added at the end matches expected strings that end in "\n", and an empty input comes back as
     * "\n".
     */
    static String sorted(String lines) {
        String[] l = lines.split("\n");
        Arrays.sort(l);
        return String.join("\n", l) + "\n";
    }

    /** Input folders two levels under a folder named for the source (displayweb2wap, newweb2wap, history). */
    String source(String name, String text) throws Exception {
        // Returns the day folder itself; callers join several such paths with commas into one
        // input argument.
        File d = new File(tmp.getRoot(), "in/" + name + "/day");
        d.mkdirs();
        write(new File(d, "part-0"), text);
        return d.getPath();
    }

    // ---- local tools

    @Test
    public void invalidParmsUtilsFindsAndTrimsQueryParameters() throws Exception {
        // hasInvalidParm must match a whole parameter name, so xmobile does not count as mobile.
        // trimParm removes the parameter whether it comes last or first, and when it is the only
        // parameter the '?' goes too.
        assertEquals("true\n", out(() -> InvalidParmsUtils.main(new String[0])));
        assertFalse(InvalidParmsUtils.hasInvalidParm("http://a.com/l?xmobile=yes", "mobile"));
        assertEquals("http://a.com/l?fid=2", InvalidParmsUtils.trimParm("http://a.com/l?fid=2&mobile=yes", "mobile"));
        assertEquals("http://a.com/l?fid=2", InvalidParmsUtils.trimParm("http://a.com/l?mobile=yes&fid=2", "mobile"));
        assertEquals("http://a.com/l", InvalidParmsUtils.trimParm("http://a.com/l?mobile=yes", "mobile"));
        // getSampleUrl keys each parameter to the url without that parameter; copying it into a
        // TreeMap fixes the key order that toString prints.
        assertEquals("{a=http://a.com/l?b=2, b=http://a.com/l?a=1}",
                new java.util.TreeMap<String, String>(InvalidParmsUtils.getSampleUrl("http://a.com/l?a=1&b=2")).toString());
        // $1 and $2 become {1_.} and {2_.}, and ${1} becomes {1_w}; a "${9" with no closing brace
        // is left as it stands.
        assertEquals("http://a.com/{1_.}-{2_.}?x=${9", PatternNormalizer.normalizePattern("http://a.com/$1-$2?x=${9"));
        assertEquals("http://a.com/{1_w}", PatternNormalizer.normalizePattern("http://a.com/${1}"));
    }

    @Test
    public void trimParmLeavesParametersThatEndInItsName() throws Exception {
        // With both mobile and xmobile present, only the exact mobile parameter is removed, and
        // the remaining order is kept.
        assertEquals("http://a.com/l?xmobile=yes&fid=2",
                InvalidParmsUtils.trimParm("http://a.com/l?mobile=yes&xmobile=yes&fid=2", "mobile"));
        assertEquals("http://a.com/l?xmobile=yes", InvalidParmsUtils.trimParm("http://a.com/l?xmobile=yes&mobile=yes", "mobile"));
    }

    @Test
    public void checkRedirectRulePrintsRedirectsTheRuleGetsWrong() throws Exception {
        // Rule fields: source pattern, two numbers, target pattern.
        write(new File("redirect_rule.txt"), "http://b.com/{1_.}.html\t20\t20\thttp://m.b.com/{1_.}\n");
        // The url 7 redirects to m.b.com/7, which the rule predicts, so it prints nothing. The url
        // 8 redirects to m.b.com/x8 where the rule gives m.b.com/8. The z.com line has two fields
        // and matches no rule.
        write(new File("redirect_urls.txt"), "http://b.com/{1_.}.html\thttp://b.com/7.html\t20\thttp://m.b.com/7\n"
                + "http://b.com/{1_.}.html\thttp://b.com/8.html\t20\thttp://m.b.com/x8\nhttp://z.com/{1_.}\thttp://z.com/1\n");
        // For the mismatch, the input line is echoed, then a line of url, actual redirect,
        // predicted redirect and rule target.
        assertEquals("http://b.com/{1_.}.html\thttp://b.com/8.html\t20\thttp://m.b.com/x8\n"
                + "http://b.com/8.html\thttp://m.b.com/x8\thttp://m.b.com/8\thttp://m.b.com/{1_.}\n",
                out(() -> CheckRedirectRule.main(new String[0])));
    }

    /** Ten sampled urls with two parameters, one redirected pattern, one error pattern. */
    void samples() throws Exception {
        // The first sample line holds a pattern, a placeholder field, then ten urls that differ
        // only in fid.
        StringBuilder sb = new StringBuilder("http://a.com/list.php?fid=$1&mobile=yes\tx");
        for (int i = 1; i <= 10; i++)
            sb.append("\thttp://a.com/list.php?fid=").append(i).append("&mobile=yes");
        // b.com's pattern has a single url; e.com's single url carries one parameter.
        sb.append("\nhttp://b.com/$1.html\tx\thttp://b.com/1.html\nhttp://e.com/$1\tx\thttp://e.com/?a=1\n");
        write(new File("sample_urls2.txt"), sb.toString());
        // The redirect target adds ?v=1, so a redirected url can be told apart from the url itself
        // in the sampler's output.
        write(new File("redirect_rule.txt"), "http://b.com/{1_.}.html\thttp://m.b.com/{1_.}?v=1\n");
        write(new File("redirect_err.txt"), "http://e.com/{1_.}\n");
    }

    @Test
    public void checkCrawlOfInvalidParmsListsParametersOfTenUrls() throws Exception {
        // The sorted output has one line per a.com parameter, each with the count 10 and its urls;
        // e.com gives no line either.
        samples();
        CheckCrawlOfInvalidParms.main(new String[0]);
        String[] lines = sorted(read(new File("check_crawl_invalid_parms.txt"))).split("\n");
        assertEquals(2, lines.length); // b.com's one redirected url has too few
        assertTrue(lines[0].startsWith("http://a.com/list.php?fid=$1&mobile=yes\tx\tfid\t10\thttp://a.com/list.php?fid="));
        assertTrue(lines[1].startsWith("http://a.com/list.php?fid=$1&mobile=yes\tx\tmobile\t10\t"));
    }

    @Test
    public void invalidParmsUrlSamplerWritesEachUrlWithoutEachParameter() throws Exception {
        samples();
        InvalidParmsUrlSampler.main(new String[0]);
        String[] lines = read(new File("invalid_parm_sample_urls.txt")).split("\n");
        assertEquals(31, lines.length); // 10 urls and their 2 samples each, and the redirected b.com url
        // The b.com url appears in its redirected form, the rule's target with ?v=1.
        assertTrue(Arrays.asList(lines).contains("http://m.b.com/1?v=1"));
        // The a.com url 3 without mobile.
        assertTrue(Arrays.asList(lines).contains("http://a.com/list.php?fid=3"));
        // The a.com url without fid keeps only mobile=yes.
        assertTrue(Arrays.asList(lines).contains("http://a.com/list.php?mobile=yes"));
    }

    @Test
    public void invalidParmsFilterCountsTheVotesPerParameter() throws Exception {
        samples();
        // Each line is a url followed by parameter and vote pairs. Url 1 votes mobile true and fid
        // false, and url 2 votes mobile true. zz.com is not among the samples, and no output line
        // holds it.
        write(new File("invalid_parms_input_data.txt"), "http://a.com/list.php?fid=1&mobile=yes\tmobile\ttrue\tfid\tfalse\n"
                + "http://a.com/list.php?fid=2&mobile=yes\tmobile\ttrue\nhttp://zz.com/\tmobile\ttrue\n");
        InvalidParmsFilter.main(new String[0]);
        // Per pattern and parameter, the expected line holds the true count, the false count, the
        // urls that voted true, a "|||" separator, then the urls that voted false. Here fid gets 0
        // and 1, and mobile gets 2 and 0.
        assertEquals("http://a.com/list.php?fid=$1&mobile=yes\tfid\t0\t1\t|||\thttp://a.com/list.php?fid=1&mobile=yes\n"
                + "http://a.com/list.php?fid=$1&mobile=yes\tmobile\t2\t0\thttp://a.com/list.php?fid=1&mobile=yes\t"
                + "http://a.com/list.php?fid=2&mobile=yes\t|||\n", sorted(read(new File("invalid_parms.txt"))));
    }

    @Test
    public void dispatcherGivesBigSitesUrlsANode() throws Exception {
        // The big-sites file maps a site to a number. The listed site's record is keyed "4" with a
        // node value; the unlisted site's is keyed "2" with null.
        File big = tmp.newFile("big"), seeds = tmp.newFile("seeds");
        write(big, "big.com\t4\n");
        write(seeds, "http://big.com/1\nhttp://small.com/2\n");
        assertEquals("{\"url\":\"http://big.com/1\",\"sa\":{\"4\":\"102\"},\"rb\":true,\"dd\":false}\n"
                + "{\"url\":\"http://small.com/2\",\"sa\":{\"2\":null},\"rb\":true,\"dd\":false}\n",
                out(() -> Dispatcher.main(new String[] { big.getPath(), seeds.getPath() })));
    }

    @Test
    public void spiderNodeNumberComesFromTheSitesOrItsDomainsSpeed() throws Exception {
        // The speed file is keyed by site, and the count file by site and url count.
        write(new File("site_speed.txt"), "a.com\t64\nx.com\t32\n");
        write(new File("site_num.txt"), "a.com\t2700\nnews.x.com\t2700\nb.com\t10000000\n");
        SpiderNodeNumCalculator.main(new String[0]);
        // news.x.com takes x.com's speed; b.com the default, capped at 128 spiders
        assertEquals("a.com\t2700\t1350\t4\nnews.x.com\t2700\t2700\t2\nb.com\t10000000\t1350\t128\n",
                read(new File("site_spider_num.txt")));
    }

    @Test
    public void url2SpiderNodePrintsTheNodeOfItsUrl() throws Exception {
        // A single-site table: the test expects a base_num line followed by one node number.
        write(new File("site_spider_num.txt"), "m.doc88.com\t100\t1350\t4\n");
        assertEquals("base_num:  12\n13\n", out(() -> Url2SpiderNode.main(new String[0])));
    }

    @Test
    public void newUrlGeneratorRedirectsAndTrimsAWapUrl() throws Exception {
        // With empty redirect, error and levelsite files, only trimming and the wap site list act
        // on the url.
        write(new File("redirect_rule.txt"), "");
        write(new File("redirect_err.txt"), "");
        // The pattern marks m as the parameter to trim, so the expected url has lost m=biz.
        write(new File("invalid_parms2.txt"), "http://wap.aibang.com/biz.d?m=biz&id=$1-$2\tm\n");
        write(new File("site.txt"), "wap.aibang.com\n");
        write(new File("levelsite.txt"), "");
        // The expected output is "true" followed by the trimmed url.
        assertEquals("true\nhttp://wap.aibang.com/biz.d?id=1953160838-409542570\n",
                out(() -> NewUrlGenerator.main(new String[0])));
    }

    @Test(expected = java.io.IOException.class)
    public void newUrlGeneratorFailsWithoutItsSiteList() throws Exception {
        // site.txt is not written, and the @After step removed any earlier copy, so
        // NewUrlGenerator must fail reading it.
        write(new File("redirect_rule.txt"), "");
        write(new File("redirect_err.txt"), "");
        write(new File("invalid_parms2.txt"), "");
        NewUrlGenerator.main(new String[0]);
    }

    // ---- text jobs

    @Test
    public void mrDispatcherWritesOneRecordPerDistinctUrl() throws Exception {
        // small.com is in the table yet is still expected with key "2" and null.
        write(new File("site_spider_num.txt"), "m.doc88.com\t100\t1350\t4\nsmall.com\t1\t1\t1\n");
        File in = tmp.newFile("urls");
        write(in, "http://m.doc88.com/1\nhttp://m.doc88.com/1\nhttp://small.com/2\n");
        // The repeated url 1 appears once in the output.
        assertEquals(0, run(new MrDispatcher(), in.getPath(), outDir()));
        assertEquals("{\"url\":\"http://m.doc88.com/1\",\"sa\":{\"4\":\"15\"},\"rb\":true,\"dd\":false}\n"
                + "{\"url\":\"http://small.com/2\",\"sa\":{\"2\":null},\"rb\":true,\"dd\":false}\n", part("part-r-00000"));
    }

    /** Rules and dictionaries of the schedulers: redirect, error and trim rules, wap sites. */
    void wapRules() throws Exception {
        // levelsite lists the roots of a.com, b.com and e.com; site.txt starts with a '#' line
        // before the wap host m.c.com.
        write(new File("redirect_rule.txt"), "http://b.com/{1_.}.html\thttp://m.b.com/{1_.}\n");
        write(new File("redirect_err.txt"), "http://e.com/{1_.}\n");
        write(new File("invalid_parms2.txt"), "http://a.com/list.php?fid=$1&mobile=yes\tmobile\n");
        write(new File("site.txt"), "# wap sites\nm.c.com\n");
        write(new File("levelsite.txt"), "http://a.com/\nhttp://b.com/\nhttp://e.com/\n");
    }

    @Test
    public void wapSchedulerKeepsNewWapUrlsWithinTheSitesQuota() throws Exception {
        wapRules();
        write(new File("site_spider_num.txt"), "a.com\t1\t1\t1\n"); // a.com: one url
        // Trace: a.com fid=1 is kept with mobile trimmed, and fid=2 exceeds a.com's single url.
        // b.com/7 becomes m.b.com/7 by the redirect rule. e.com/9 matches the error rule and is
        // dropped, as is pc.com, which matches no listed site.
        String d = source("displayweb2wap", "http://a.com/list.php?fid=1&mobile=yes\t1\thttp://a.com/list.php?fid=$1&mobile=yes x\n"
                + "http://a.com/list.php?fid=2&mobile=yes\t1\thttp://a.com/list.php?fid=$1&mobile=yes x\n"
                + "http://b.com/7.html\t1\thttp://b.com/$1.html\nhttp://e.com/9\t1\thttp://e.com/$1\n"
                + "http://m.c.com/new\nhttp://m.c.com/old\nhttp://pc.com/x\t1\thttp://pc.com/$1\n");
        // m.c.com/old is in history, so only m.c.com/new of the wap site is kept.
        String h = source("history", "http://m.c.com/old\n");
        assertEquals(0, run(new WapScheduler(), d + "," + h, outDir()));
        assertEquals("http://a.com/list.php?fid=1\nhttp://m.b.com/7\nhttp://m.c.com/new\n", part("part-r-00000"));
    }

    @Test
    public void wapSchedulerV2TakesTheHighScoresFirst() throws Exception {
        write(new File("site_spider_num.txt"), "m.doc88.com\t100\t1\t2\nsmall.com\t1\t1\t1\n"); // quotas 1 and 0
        File in = tmp.newFile("scores");
        // Trace: m.doc88.com's one slot goes to url 2 (score 9) over url 1 (score 5). small.com's
        // quota is 0, so its url is dropped. other.com is not in the table and is kept. "bad" has
        // no score field and is dropped.
        write(in, "http://m.doc88.com/1\t5\nhttp://m.doc88.com/2\t9\nhttp://small.com/2\t0\nhttp://other.com/3\t0\nbad\n");
        assertEquals(0, run(new WapSchedulerV2(), in.getPath(), outDir()));
        assertEquals("http://m.doc88.com/2\nhttp://other.com/3\n", part("part-r-00000"));
    }

    @Test
    public void wapNewUrlGeneratorAddsUpScoresOfUrlsNotInHistory() throws Exception {
        wapRules();
        write(new File("invalid_parms2.txt"), "http://a.com/list.php?fid=$1&mobile=yes\tmobile\n");
        // Display lines carry url, score, placeholder and pattern; the pc.com line matches no
        // listed site and is absent from the result.
        String d = source("displayweb2wap", "http://a.com/list.php?fid=1&mobile=yes\t4\tx\thttp://a.com/list.php?fid=$1&mobile=yes y\n"
                + "http://m.c.com/1\t0\nhttp://pc.com/x\t3\tx\thttp://pc.com/$1\n");
        // The newweb2wap b.com url has no score field and is expected with 0 after the redirect.
        String n = source("newweb2wap", "http://m.c.com/1\tx\thttp://m.c.com/$1\nhttp://b.com/7.html\tx\thttp://b.com/$1.html\n"
                + "http://m.c.com/old\n");
        String h = source("history", "http://m.c.com/old\n");
        assertEquals(0, run(new WapNewUrlGenerator(), d + "," + n + "," + h, outDir()));
        // m.c.com/old is in history and is not written; the other urls come out with the totals 5,
        // 0 and 1.
        assertEquals("http://a.com/list.php?fid=1\t5\nhttp://m.b.com/7\t0\nhttp://m.c.com/1\t1\n", part("part-r-00000"));
    }

    @Test
    public void noPatternWapUrlsAreSampledPerSite() throws Exception {
        wapRules();
        File in = tmp.newFile("urls");
        // The duplicate m.c.com/1 counts once. a.com/x has a score but no pattern. pc.com is no
        // listed site. a.com/p carries a pattern, and so a.com still counts 1.
        write(in, "http://m.c.com/1\nhttp://m.c.com/1\nhttp://a.com/x\t1\nhttp://pc.com/y\nhttp://a.com/p\tx\tpat\n");
        assertEquals(0, run(new MrGetNoPatternWapUrl(), in.getPath(), outDir()));
        // Each line holds site, url count and one sample url.
        assertEquals("a.com\t1\thttp://a.com/x\nm.c.com\t1\thttp://m.c.com/1\n", part("part-r-00000"));
    }

    @Test
    public void aBlankLevelsiteLineMakesNoUrlWap() throws Exception {
        wapRules();
        // A blank line in levelsite must not act as a root that matches every url, so pc.com stays
        // out.
        write(new File("levelsite.txt"), "http://a.com/\n\n");
        File in = tmp.newFile("urls");
        write(in, "http://a.com/x\nhttp://pc.com/y\n");
        assertEquals(0, run(new MrGetNoPatternWapUrl(), in.getPath(), outDir()));
        assertEquals("a.com\t1\thttp://a.com/x\n", part("part-r-00000"));
    }

    @Test
    public void wapSiteUrlsAreSampledPerPattern() throws Exception {
        wapRules();
        File in = tmp.newFile("urls");
        // m.c.com/1 and /2 share one pattern (the first has text after a space), giving a count of
        // 2. a.com/q gives 1. pc.com is no listed site, and m.c.com/3 has no pattern.
        write(in, "http://m.c.com/1\tx\thttp://m.c.com/$1 y\nhttp://m.c.com/2\tx\thttp://m.c.com/$1\n"
                + "http://a.com/q\tx\thttp://a.com/$1\nhttp://pc.com/y\tx\thttp://pc.com/$1\nhttp://m.c.com/3\n");
        assertEquals(0, run(new MrSampleWapSiteUrl(), in.getPath(), outDir()));
        String[] lines = part("part-r-00000").split("\n");
        assertEquals("http://a.com/$1\t1\thttp://a.com/q", lines[0]);
        // The sample url picked for m.c.com is not asserted, only its pattern and count.
        assertTrue(lines[1].startsWith("http://m.c.com/$1\t2\t"));
        assertEquals(2, lines.length);
    }

    @Test
    public void wapUrlUniqDropsHistoryAndAddsScores() throws Exception {
        // m.c.com/old is dropped by history even though display has it.
        String d = source("displayweb2wap", "http://m.c.com/1\t3\nhttp://m.c.com/old\t1\n");
        String n = source("newweb2wap", "http://m.c.com/1\t4\nhttp://m.c.com/2\t0\n");
        String h = source("history", "http://m.c.com/old\n");
        assertEquals(0, run(new WapUrlUniq(), d + "," + n + "," + h, outDir()));
        // m.c.com/1 adds 3 from display and 4 from newweb2wap, giving 7.
        assertEquals("http://m.c.com/1\t7\nhttp://m.c.com/2\t0\n", part("part-r-00000"));
    }

    /** The web2wap dictionaries in a folder (web2wap_path) and the rules in the working folder. */
    String web2wap() throws Exception {
        File dict = tmp.newFolder("dict");
        // These dictionaries are written empty so that each expected file exists.
        for (String f : new String[] { "city.list", "lashoucate.lst", "mapweb2wap.lst", "soweb2wap.lst", "pattern_sogou.xml",
                "url_sogou.xml" })
            write(new File(dict, f), "");
        // Fields are separated by ###: a pc pattern, its mobile pattern with from=pc, the pc host,
        // then further fields.
        write(new File(dict, "tc2wap.list"), "http://www.d.com/news/{1_d}.html###http://m.d.com/n/{1_d}?from=pc###www.d.com###9###x###1###y\n");
        write(new File("site.txt"), "m.d.com\nm.e.com\n");
        write(new File("levelsite.txt"), "");
        // from is marked invalid on the mobile pattern, which is why the mapped url loses
        // ?from=pc.
        write(new File("invalid_parms2.txt"), "http://m.d.com/n/{1_d}?from=pc\tfrom\n");
        write(new File("redirect_rule.txt"), "");
        write(new File("redirect_err.txt"), "");
        write(new File("adaption.txt"), "site\twww.ada.com\n");
        write(new File("filtered_redirect_rules.txt"), "http://www.e.com/a/{1_d}.html\thttp://m.e.com/a/{1_d}\t1\n");
        write(new File("site_level_rule.txt"), "");
        File in = tmp.newFolder("pc");
        // Besides the pv line, the input holds a plain count line, an adaption site url, an
        // unmapped site, a line that is not a url, and a redirect-rule url.
        write(new File(in, "part-0"), pvLine("http://www.d.com/news/12.html", 1) + "http://www.d.com/news/12.html\t5\n"
                + "http://www.ada.com/x\nhttp://www.zz.com/\nnot a url\nhttp://www.e.com/a/3.html\n");
        // Returned with a trailing slash; the V2 failure test strips it.
        return dict.getPath() + "/";
    }

    @Test
    public void web2WapGeneratorMapsPcUrlsByTheTcRules() throws Exception {
        String dict = web2wap();
        assertEquals(0, run(new MrWeb2WapGenerator(), new File(tmp.getRoot(), "pc").getPath(), outDir(), "type=Display",
                "web2wap_path=" + dict));
        // the mapped url is trimmed of the invalid parameter; display pv sums the ten counts
        assertEquals("http://m.d.com/n/12\t10\nhttp://www.ada.com/x\t0\n", part("part-r-00000"));
    }

    @Test
    public void web2WapGeneratorV2AlsoMapsByTheRedirectRules() throws Exception {
        String dict = web2wap();
        assertEquals(0, run(new MrWeb2WapGeneratorV2(), new File(tmp.getRoot(), "pc").getPath(), outDir(), "type=Display",
                "web2wap_path=" + dict));
        // The filtered redirect rule adds m.e.com/a/3 with 0, in order between the other two urls.
        assertEquals("http://m.d.com/n/12\t10\nhttp://m.e.com/a/3\t0\nhttp://www.ada.com/x\t0\n", part("part-r-00000"));
    }

    @Test
    public void web2WapGeneratorV2FailsWhenTheDictionariesAreNotFound() throws Exception {
        String dict = web2wap();
        // The same folder path without its trailing slash is expected to make the tool exit with
        // 1.
        assertEquals(1, run(new MrWeb2WapGeneratorV2(), new File(tmp.getRoot(), "pc").getPath(), outDir(), "type=Display",
                "web2wap_path=" + dict.substring(0, dict.length() - 1)));
    }

    @Test
    public void copyOfWeb2WapGeneratorMapsPcUrlsByTheTcRules() throws Exception {
        String dict = web2wap();
        assertEquals(0, run(new CopyOfMrWeb2WapGenerator(), new File(tmp.getRoot(), "pc").getPath(), outDir(), "type=Display",
                "web2wap_path=" + dict));
        // Only the url mapped by the tc rule is expected; the adaption site url does not appear.
        assertEquals("http://m.d.com/n/12\t10\n", part("part-r-00000"));
    }

    @Test
    public void copy2OfWeb2WapGeneratorOnlyCountsTheLines() throws Exception {
        String dict = web2wap();
        assertEquals(0, run(new Copy_2_of_MrWeb2WapGenerator(), new File(tmp.getRoot(), "pc").getPath(), outDir(),
                "type=Display", "web2wap_path=" + dict));
        // The job still writes its part file, and the test expects it to be empty.
        assertEquals("", part("part-r-00000"));
    }

    // ---- page jobs

    @Test
    public void checkCrawlerListsTheSampledUrlsThatWereCrawled() throws Exception {
        // One pattern with two sampled urls; url 3 is not sampled.
        write(new File("sample_urls2.txt"), "pat1\tx\thttp://a.example/1\thttp://a.example/2\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Url 1 is fetched twice but is expected once.
        b.write(originPage("http://a.example/1", "", "", "x"));
        b.write(originPage("http://a.example/1", "", "", "y"));
        b.write(originPage("http://a.example/3", "", "", "z"));
        b.write("http://a.example/2\nStore-Size: 999\n\n\ncut short".getBytes(StandardCharsets.UTF_8)); // broken: skipped
        Files.write(new File(in, "pages").toPath(), b.toByteArray());
        assertEquals(0, run(new CheckCrawler(), in.getPath(), outDir()));
        assertEquals("pat1\thttp://a.example/1\n", part("part-r-00000"));
    }

    String redirectPages() throws Exception {
        // Two sampled urls: 42 redirects and 43 does not. a.com/z redirects but is not sampled.
        write(new File("sample_urls2.txt"), "http://a.com/p/$1.html\tx\thttp://a.com/p/42.html\thttp://a.com/p/43.html\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(originPage("http://a.com/p/42.html", "Final-Redirect: http://m.a.com/p/42\n", "", "x"));
        b.write(originPage("http://a.com/p/43.html", "", "", "y"));
        b.write(originPage("http://a.com/z", "Final-Redirect: http://m.a.com/z\n", "", "z"));
        Files.write(new File(in, "pages").toPath(), b.toByteArray());
        return in.getPath();
    }

    @Test
    public void getRedirectUrlWritesTheRedirectsOfSampledUrls() throws Exception {
        assertEquals(0, run(new GetRedirectUrl(), redirectPages(), outDir()));
        // Only the redirected sample is written, with $1 shown as {1_.}.
        assertEquals("http://a.com/p/{1_.}.html\thttp://a.com/p/42.html\thttp://m.a.com/p/42\n", part("part-r-00000"));
    }

    @Test
    public void getRedirectUrl2WritesTheRedirectPattern() throws Exception {
        assertEquals(0, run(new GetRedirectUrl2(), redirectPages(), outDir()));
        // The second job also writes 43 without a redirect, and adds the redirect's own pattern
        // for 42.
        assertEquals("http://a.com/p/{1_.}.html\thttp://a.com/p/42.html\thttp://m.a.com/p/{1_.}\thttp://m.a.com/p/42\n"
                + "http://a.com/p/{1_.}.html\thttp://a.com/p/43.html\n", sorted(part("part-r-00000")));
    }

    @Test
    public void redirectRuleMinerCountsTheRedirectPatterns() throws Exception {
        // Traced: 2 sampled urls of the pattern were fetched, 1 was redirected, and its one
        // redirect pattern was seen once.
        assertEquals(0, run(new RedirectRuleMiner(), redirectPages(), outDir()));
        // urls, redirected urls, then each redirect pattern with its count
        assertEquals("http://a.com/p/{1_.}.html\t2\t1\thttp://m.a.com/p/{1_.}\t1\n", part("part-r-00000"));
    }

    /**
     * Builds the xmlpage item, holding only a title and a fuzzy signature.
     */
    static String xml(String title, String sig) {
        return "<?xml version=\"1.0\"?><doc><title>" + title + "</title><fuzzy-sig>" + sig + "</fuzzy-sig></doc>";
    }

    /** An offsum record with a snapshot and an xmlpage item. */
    static byte[] offsum(String url, String attrs, String html, String xml) throws Exception {
        // The record is the url line, any extra attributes, header lines, a blank line, then the
        // two deflated bodies back to back. Content-Type gives their compressed lengths in the
        // same order, and Original-Size their uncompressed lengths.
        byte[] snap = ("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n" + html).getBytes(StandardCharsets.UTF_8);
        // The xmlpage item is encoded as UTF-16LE, unlike the UTF-8 snapshot.
        byte[] x = xml.getBytes(StandardCharsets.UTF_16LE);
        byte[] zs = deflate(snap), zx = deflate(x);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((url + "\n" + attrs + "Fetch-Time: 2020-01-02 03:04:05\nContent-Type: snapshot, " + zs.length + ";xmlpage, "
                + zx.length + ";\nOriginal-Size: snapshot, " + snap.length + ";xmlpage, " + x.length + ";\n\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(zs);
        out.write(zx);
        return out.toByteArray();
    }

    /**
     * Uses Deflater's default zlib format in a single deflate call.
     */
    static byte[] deflate(byte[] b) {
        Deflater d = new Deflater();
        d.setInput(b);
        d.finish();
        // The 64 extra bytes leave room for the zlib header and for small inputs that grow when
        // compressed.
        byte[] buf = new byte[b.length + 64];
        int n = d.deflate(buf);
        return Arrays.copyOf(buf, n);
    }

    @Test
    public void badPatternMinerMeasuresHowAlikeAPatternsPagesAre() throws Exception {
        // Three sampled urls under one pattern.
        write(new File("sample_urls2.txt"), "http://a.com/p/$1.html\tx\thttp://a.com/p/1.html\thttp://a.com/p/2.html\thttp://a.com/p/3.html\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Pages 1 and 2 share title, signature and text; page 3 differs in all three. Each page
        // has the same single "more" link.
        String[][] pages = { { "T", "S1", "hello world" }, { "T", "S1", "hello world" }, { "U", "S2", "hello there" } };
        for (int i = 0; i < 3; i++)
            b.write(offsum("http://a.com/p/" + (i + 1) + ".html", "", "<html><body><p>" + pages[i][2]
                    + "</p><a href='/x'>more</a></body></html>", xml(pages[i][0], pages[i][1])));
        // b.com is not sampled and is expected to add nothing.
        b.write(offsumPage("http://b.com/", "x"));
        Files.write(new File(in, "pages").toPath(), b.toByteArray());
        // Traced: only page 2 matches the page before it in title and signature, giving 1/3 each.
        // The one nonzero text distance, 5/11, is divided by 3, and the anchors never differ,
        // giving 0.0.
        assertEquals(0, run(new BadPatternMiner(), in.getPath(), outDir()));
        // pages, same title as the one before, same signature, text distance, anchor distance (each over 3)
        assertEquals("http://a.com/p/$1.html\t3\t" + 1.0 / 3 + "\t" + 1.0 / 3 + "\t" + 5.0 / 11 / 3 + "\t0.0\n",
                part("part-r-00000"));
    }

    String invalidParmPages() throws Exception {
        // The line holds the original url, then each parameter name followed by the url without
        // it.
        write(new File("invalid_parm_urls2.txt"),
                "http://a.com/l.php?id=1&from=x\tfrom\thttp://a.com/l.php?id=1\tid\thttp://a.com/l.php?from=x\n");
        File in = tmp.newFolder("in");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The original and its variant without from have the same html and signature.
        b.write(offsum("http://a.com/l.php?id=1&from=x", "", "<html><body><p>item one</p></body></html>", xml("T", "S1")));
        b.write(offsum("http://a.com/l.php?id=1", "", "<html><body><p>item one</p></body></html>", xml("T", "S1")));
        // The variant without id redirects and has other text and signature S9.
        b.write(offsum("http://a.com/l.php?from=x", "Final-Redirect: http://a.com/list\n",
                "<html><body><p>all items</p></body></html>", xml("T", "S9")));
        // z.com is not in the list and is expected to add nothing.
        b.write(offsumPage("http://z.com/", "x"));
        Files.write(new File(in, "pages").toPath(), b.toByteArray());
        return in.getPath();
    }

    @Test
    public void invalidParmsMinerComparesEachVariantWithTheOriginal() throws Exception {
        assertEquals(0, run(new InvalidParmsMinerFromOffsumV2(), invalidParmPages(), outDir()));
        // without "from" the page is the same; without "id" it is another page
        assertEquals("http://a.com/l.php?id=1&from=x\tfrom\ttrue\t0.0\t0.0\tid\tfalse\t" + 6.0 / 9 + "\t0.0\n",
                part("part-r-00000"));
    }

    @Test
    public void invalidParmsMinerForDebugComparesTheSignatures() throws Exception {
        assertEquals(0, run(new InvalidParmsMinerFromOffsumForDebug(), invalidParmPages(), outDir()));
        // The debug job writes only each parameter's name and verdict, without the two numbers.
        assertEquals("http://a.com/l.php?id=1&from=x\tfrom\ttrue\tid\tfalse\n", part("part-r-00000"));
    }

    @Test
    public void hbaseScanerWritesTheUrlAtTheHeadOfEachPage() throws Exception {
        TableName name = TableName.valueOf("wc_pages");
        // The rows are written to the cluster shared through HBaseTestCluster, in family
        // "contents".
        Table t = HBaseTestCluster.get().createTable(name, Bytes.toBytes("contents"));
        String[][] rows = { { "00112233445566778899aabbccddeeff", "http://a.com/page1\nbody" }, // a page
                { "0011", "http://short.key/\nbody" }, // not a 128-bit key
                { "10112233445566778899aabbccddeeff", "nourl" } }; // no url line
        for (String[] r : rows) {
            Put p = new Put(Bytes.fromHex(r[0]));
            // The value sits under an empty qualifier in the "contents" family.
            p.addColumn(Bytes.toBytes("contents"), Bytes.toBytes(""), Bytes.toBytes(r[1]));
            t.put(p);
        }
        t.close();
        Configuration conf = HBaseTestCluster.conf();
        // Sends the job output to the local file system, where part() reads it.
        conf.set("fs.defaultFS", "file:///");
        conf.set("com.evrovan.web.selector.wap.tablename", "wc_pages");
        // The end time is the largest long value.
        conf.set("com.evrovan.web.selector.wap.endtime", String.valueOf(Long.MAX_VALUE));
        // No arguments are passed, so the output folder is given here; ToolRunner hands this conf
        // to the tool.
        conf.set("mapreduce.output.fileoutputformat.outputdir", outDir().getPath());
        assertEquals(0, ToolRunner.run(conf, new HbaseScaner(), new String[0]));
        // Map-only output: of the three rows, only the 16-byte key with a url line yields its url.
        assertEquals("http://a.com/page1\n", part("part-m-00000"));
    }
}
