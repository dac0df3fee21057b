/*
 * Runs each WAP mining tool on a tiny input. Some tools are mains that read fixed side files in
 * the working folder and print their result or write more files there. The others are MapReduce
 * tools run through JobFiles.run, and their output is read back from part-r-00000. Crawl-based
 * jobs get two folders, pcua for the pc crawl and wapua for the wap crawl, each holding one file
 * of originPage records built by page. The side files are listed in SIDE and deleted after every
 * test, since they live outside the temp folder and would otherwise leak into later tests.
 */
package com.evrovan.web.selector.wapdig;

import static com.evrovan.web.selector.wapdig.JobFiles.originPage;
import static com.evrovan.web.selector.wapdig.JobFiles.out;
import static com.evrovan.web.selector.wapdig.JobFiles.pvLine;
import static com.evrovan.web.selector.wapdig.JobFiles.read;
import static com.evrovan.web.selector.wapdig.JobFiles.run;
import static com.evrovan.web.selector.wapdig.JobFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The WAP mining tools, each on a small input, and the rules they rest on. */
public class WapDigJobsTest {
    /**
     * Holds job inputs, the two crawl folders and the out folder; it is discarded after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // side files the tools read and write in the working folder
    static final String[] SIDE = { "history_urls.txt", "link2url.txt", "site.txt", "t.txt", "new_site.txt",
            "adaption_info.txt", "adaption4.txt", "added_redirect.txt", "filtered_redirect_rules.txt",
            "site_level_rule.txt", "urls.txt", "adaption3.txt", "guessed_urls.txt", "mno.txt", "renren.txt", "t.htm",
            "adaption.txt", "redirect_all.txt" };

    @After
    public void removeSideFiles() {
        for (String f : SIDE)
            new File(f).delete();
    }

    /**
     * G is one day after F, so a record fetched at G counts as the later crawl.
     */
    static final String F = "Fetch-Time: Thu Jan 02 03:04:05 2020\n";
    static final String G = "Fetch-Time: Fri Jan 03 03:04:05 2020\n";
    /**
     * The User-Agent header added to most wap crawl records.
     */
    static final String NOKIA = "User-Agent: Nokia\n";

    /** Writes the pc crawl (a folder named pcua) and the wap crawl (wapua); returns both as job input. */
    String crawls(byte[][] pc, byte[][] wap) throws Exception {
        // newFolder fails on an existing name, so crawls can be called only once per test.
        File p = tmp.newFolder("pcua"), w = tmp.newFolder("wapua");
        // Each pair is a folder and its records, and the records are concatenated into a single
        // file named pages.
        for (Object[] d : new Object[][] { { p, pc }, { w, wap } }) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] r : (byte[][]) d[1])
                b.write(r);
            Files.write(new File((File) d[0], "pages").toPath(), b.toByteArray());
        }
        // The comma-joined paths serve as a list of input folders.
        return p + "," + w;
    }

    /**
     * Builds a record with no extra HTTP headers.
     */
    static byte[] page(String url, String attrs, String html) throws Exception {
        return originPage(url, attrs, "", html);
    }

    File outDir() {
        return new File(tmp.getRoot(), "out");
    }

    String part() throws Exception {
        return read(new File(outDir(), "part-r-00000"));
    }

    @Test
    public void testerMatchesAMobileSiteTitle() throws Exception {
        // The tool checks a built-in title and prints its verdict.
        assertEquals("true\n", out(() -> Tester.main(new String[0])));
    }

    @Test
    public void wapUrlGuesserTriesTheUsualMobileAddresses() throws Exception {
        // The built-in host is a www host, so the output has 15 guesses and none of the
        // m.<parent>/<label>/ form.
        String[] lines = out(() -> WapUrlGuesser.main(new String[0])).split("\n");
        assertEquals(15, lines.length); // a www host: no m.<parent>/<label>/ guesses
        // The first guess puts m. in front of the whole host.
        assertEquals("http://m.www.yahui.cc/", lines[0]);
        // The tenth guess drops the www label before adding m.
        assertEquals("http://m.yahui.cc/", lines[9]);
        // For bbs.a.com, the 16th and 17th guesses move the first label into the path under m. and
        // wap. of the parent domain.
        assertEquals(Arrays.asList("http://m.a.com/bbs/", "http://wap.a.com/bbs/"),
                WapUrlGuesser.guessWapUrl("http://bbs.a.com/").subList(15, 17));
    }

    @Test
    public void prefixEndsAtTheFirstSeparatorOfThePath() throws Exception {
        assertEquals("http://www.nsw88.com/Article\n", out(() -> UrlPrefixUtils.main(new String[0])));
        // getPrefixV2 cuts at the slash that follows the first path segment.
        assertEquals("http://a.com/news", UrlPrefixUtils.getPrefixV2("http://a.com/news/1.html"));
        // getPrefix cuts at the dash just as it would at a slash.
        assertEquals("http://a.com/news", UrlPrefixUtils.getPrefix("http://a.com/news-1.html"));
        // no separator after the path start: the site only; no path at all: null
        assertEquals("http://a.com/", UrlPrefixUtils.getPrefixV2("http://a.com/news"));
        assertEquals(null, UrlPrefixUtils.getPrefixV2("http://a.com"));
    }

    @Test
    public void redirectTargetsAreErrorOrHomePages() {
        // A last segment named 404 or NotFound counts as an error page with any extension, and the
        // query string does not change that.
        assertTrue(UrlUtils.urlIsErrorPage("http://m.a.com/404.html"));
        assertTrue(UrlUtils.urlIsErrorPage("http://m.a.com/x/NotFound.aspx?u=1"));
        assertFalse(UrlUtils.urlIsErrorPage("http://m.a.com/404/list.html")); // only the last segment counts
        // Only the path counts, so a host named error is not an error page.
        assertFalse(UrlUtils.urlIsErrorPage("http://error.a.com/"));
        // Only the bare root path counts as a home page.
        assertTrue(UrlUtils.urlIsHomepage("http://m.a.com/"));
        assertFalse(UrlUtils.urlIsHomepage("http://m.a.com/t/1"));
    }

    @Test
    public void newValidLinkFilterReadsBothLists() throws Exception {
        // Both inputs are in place so that the reading of both lists is exercised.
        write(new File("history_urls.txt"), "http://a.com/1\n");
        write(new File("link2url.txt"), "http://a.com/1\tw\n");
        assertEquals("", out(() -> NewValidLinkFilter.main(new String[0]))); // it writes nothing
    }

    @Test
    public void isNewWapSiteWritesUrlsOfUnknownSites() throws Exception {
        // site.txt lists known hosts; each t.txt line has an id and a URL, and the port stays in
        // the written URL.
        write(new File("site.txt"), "m.old.com\n");
        write(new File("t.txt"), "x\thttp://m.old.com/a\ny\thttp://m.new.com:8080/b\n");
        IsNewWapSite.main(new String[0]);
        assertEquals("http://m.new.com:8080/b\n", read(new File("new_site.txt")));
    }

    @Test
    public void statSiteWritesRedirectsOfSitesNotYetAdapted() throws Exception {
        // m.a.com is adapted by prefix and m.b.com by site, so only the redirect of m.c.com,
        // listed under another kind, goes to added_redirect.txt.
        write(new File("adaption_info.txt"), "prefix\thttp://m.a.com/news\nsite\tm.b.com\nother\tm.c.com\n");
        write(new File("adaption4.txt"), "http://m.a.com/x\t1\nhttp://m.b.com/y\nhttp://m.c.com/z\t2\n");
        StatSite.main(new String[0]);
        assertEquals("http://m.c.com/z\n", read(new File("added_redirect.txt")));
    }

    void web2wapRules() throws Exception {
        // The rule file holds a # comment line, one rule with a {1_d} placeholder and a malformed
        // line that must not stop the tool.
        write(new File("filtered_redirect_rules.txt"),
                "# rules\nhttp://bbs.cool-de.com/thread-{1_d}-1-1.html\thttp://m.cool-de.com/t/{1_d}\t1\nbad line\n");
        // A site rule maps a whole pc host onto a wap root.
        write(new File("site_level_rule.txt"), "www.a.com\thttp://m.a.com/\n");
    }

    @Test
    public void web2WapGeneratorFillsTheRulesPlaceholder() throws Exception {
        web2wapRules();
        // The built-in thread URL fills {1_d} with 150466.
        assertEquals("http://m.cool-de.com/t/150466\n", out(() -> Web2WapGenerator.main(new String[0])));
        // The constructor takes the file names of the placeholder rules and the site rules.
        Web2WapGenerator g = new Web2WapGenerator("filtered_redirect_rules.txt", "site_level_rule.txt");
        assertEquals("http://m.a.com/news/1.html", g.web2wap("http://www.a.com/news/1.html")); // site rule
        assertEquals("", g.web2wap("http://bbs.cool-de.com/forum-2-1.html")); // no rule matches
        assertEquals("", g.web2wap("http://other.com/x"));
    }

    @Test
    public void mrWeb2WapGroupsPcUrlsByTheirWapUrl() throws Exception {
        web2wapRules();
        File in = tmp.newFile("pc");
        // The same pc URL appears twice, once with a count and once without; other.com matches no
        // rule.
        write(in, "http://bbs.cool-de.com/thread-150466-1-1.html\t5\nhttp://www.a.com/news/1.html\n"
                + "http://www.a.com/news/1.html\t2\nhttp://other.com/x\n");
        assertEquals(0, run(new MrWeb2WapGenenerator(), in.getPath(), outDir()));
        assertEquals("http://m.a.com/news/1.html\thttp://www.a.com/news/1.html\thttp://www.a.com/news/1.html\t\n"
                + "http://m.cool-de.com/t/150466\thttp://bbs.cool-de.com/thread-150466-1-1.html\t\n", part());
    }

    @Test
    public void getHomepageKeepsSitesWithAHundredPv() throws Exception {
        File in = tmp.newFile("pv");
        // pvLine repeats the count ten times, so a.com totals 10*10 + 1*10 = 110 and is kept;
        // b.com's 10 is not; c.com's line has no counters.
        write(in, pvLine("http://a.com/", 10) + pvLine("http://a.com/x/1.html", 1) + pvLine("http://b.com/index.html", 1)
                + "http://c.com/\n");
        assertEquals(0, run(new MrGetHomepage(), in.getPath(), outDir()));
        assertEquals("http://a.com/\t110\ta.com\n", part());
        // default.aspx counts as a home page, but index.php with a query does not.
        assertTrue(MrGetHomepage.TokenizerMapper.urlIsHomepage("http://b.com/default.aspx"));
        assertFalse(MrGetHomepage.TokenizerMapper.urlIsHomepage("http://b.com/index.php?x=1"));
    }

    @Test
    public void urlDiffWritesCrawledUrlsMissingFromTheMainSearch() throws Exception {
        File in = tmp.newFolder("in");
        // Both files sit in one input folder: la_urls is the search list and crawl.txt holds the
        // crawled URLs.
        write(new File(in, "la_urls"), "http://a.com/1\nhttp://a.com/2\n");
        write(new File(in, "crawl.txt"), "http://a.com/2\nhttp://a.com/3\n");
        assertEquals(0, run(new MrUrlDiff(), in.getPath(), outDir()));
        // a.com/2 is in both files and a.com/1 only in la_urls, so only a.com/3 is written.
        assertEquals("http://a.com/3\n", part());
    }

    @Test
    public void wapSiteMinerFindsRedirectsOnlyTheWapAgentGets() throws Exception {
        // a.com's later wap record redirects to M.a.com, which is written in lower case; b.com is
        // written with both its wap and pc targets; c.com has a pc error and no wap record; d.com
        // uses another agent and has no pc record, so it is not written.
        String in = crawls(new byte[][] { page("http://a.com/", F, "pc"),
                page("http://b.com/", F + "Final-Redirect: http://www.b.com/\n", "pc"),
                page("http://c.com/", F + "Error-Reason: timeout\n", "x") },
                new byte[][] { page("http://a.com/", F + NOKIA, "w"), // the earlier crawl loses
                        page("http://a.com/", G + NOKIA + "Final-Redirect: http://M.a.com/\n", "w"),
                        page("http://b.com/", F + NOKIA + "Final-Redirect: http://wap.b.com/\n", "w"),
                        page("http://d.com/", F + "User-Agent: Android 4\nFinal-Redirect: http://m.d.com/\n", "w") });
        assertEquals(0, run(new WapSiteMiner(), in, outDir()));
        assertEquals("http://a.com/\thttp://m.a.com/\nhttp://b.com/\thttp://wap.b.com/\thttp://www.b.com/\n", part());
    }

    @Test
    public void adaptionMinerComparesThePcAndWapTags() throws Exception {
        // The pc host A.com is matched to the wap host a.com, and c.com, crawled for wap only, is
        // not written.
        String in = crawls(new byte[][] {
                page("http://A.com/", F, "<html><head><title>A</title></head><body><div><p>x</p></div></body></html>"),
                page("http://b.com/", F, "<html><head><meta name=\"k\" content=\"v\"></head><body><p>x</p></body></html>") },
                new byte[][] { page("http://a.com/", F + NOKIA, "<html><head><title>A</title></head><body><p>x</p></body></html>"),
                        page("http://b.com/", F + NOKIA, "<html><head><meta name=\"k\" content=\"v\"></head><body><p>x</p></body></html>"),
                        page("http://c.com/", F + NOKIA, "<html><body>only wap</body></html>") });
        assertEquals(0, run(new AdaptionMiner(), in, outDir()));
        // tag distance, meta distance, 3 = no metas on either side
        assertEquals("http://a.com/\t" + (9.0 / 59) + "\t0.0\t3\nhttp://b.com/\t0.0\t0.0\t0\n", part());
    }

    @Test
    public void adaptionMinerTakesAWapPageWithoutUserAgent() throws Exception {
        String html = "<html><body><p>x</p></body></html>";
        // The wap record has no User-Agent header and is still paired with its pc page.
        String in = crawls(new byte[][] { page("http://a.com/", F, html) }, new byte[][] { page("http://a.com/", F, html) });
        assertEquals(0, run(new AdaptionMiner(), in, outDir()));
        assertEquals("http://a.com/\t0.0\t0.0\t3\n", part());
    }

    @Test
    public void adaptionDetailPageMinerFlagsWapErrorsAndRedirects() throws Exception {
        // Only URLs in urls.txt are mined, so z.com/1 is not written even though it is in both
        // crawls.
        write(new File("urls.txt"), "http://a.com/1\nhttp://b.com/1\n");
        String html = "<html><body><p>x</p></body></html>";
        String in = crawls(new byte[][] { page("http://a.com/1", F, html), page("http://b.com/1", F, html),
                page("http://z.com/1", F, html) },
                new byte[][] { page("http://a.com/1", F + NOKIA + "Final-Redirect: http://m.a.com/1\n", html),
                        page("http://b.com/1", F + NOKIA, "<html><body>您访问的页面无手机页面</body></html>"),
                        page("http://z.com/1", F + NOKIA, html) });
        assertEquals(0, run(new AdaptionDetailPageMiner(), in, outDir()));
        String[] lines = part().split("\n");
        assertEquals(2, lines.length);
        // a.com/1's wap fetch redirects, so the last field is 1.
        assertTrue(lines[0], lines[0].matches("http://a.com/1\t0.0\t0.0\t3\t0\t1"));
        // b.com/1's wap body is the error text, so the field before the last is 1.
        assertTrue(lines[1], lines[1].matches("http://b.com/1\t[0-9.]+\t0.0\t3\t1\t0"));
    }

    @Test
    public void adaptionDetailPageFilterListsPrefixesMostlyAdapted() throws Exception {
        // Only sites listed in adaption3.txt are considered, so c.com is left out.
        write(new File("adaption3.txt"), "http://a.com/\nhttp://b.com/\n");
        StringBuilder t = new StringBuilder();
        // Eleven news pages, each with distance 0.5 and all flags at 0, make /news a prefix with 1
        // and 11 in the output.
        for (int i = 1; i <= 11; i++)
            t.append("http://a.com/news/").append(i).append(".html\t0.5\t0.5\t0\t0\t0\n");
        t.append("http://a.com/blog/1.html\t0.05\t0.5\t0\t0\t0\n"); // too like the pc page
        t.append("http://a.com/news/x/1.html\t0.5\t0.5\t0\t0\t1\n"); // a redirect: pc only
        // b.com's row has 2 in its first flag field and c.com is not listed, so neither produces a
        // line.
        t.append("http://b.com/x/1\t0.5\t0.5\t2\t0\t0\nhttp://c.com/1\t0.5\t0.5\t0\t0\t0\n");
        write(new File("t.txt"), t.toString());
        AdaptionDetailPageFilter.main(new String[0]);
        assertEquals("prefix\thttp://a.com/news\t1\t11\n", read(new File("adaption_info.txt")));
    }

    @Test
    public void guessedWapSiteMinerKeepsGuessesThatLookLikeWapSites() throws Exception {
        write(new File("guessed_urls.txt"), "http://www.a.com/\thttp://m.a.com/\nhttp://www.a.com/\thttp://www.a.com/m/\n");
        String in = crawls(new byte[][] { page("http://www.a.com/", F,
                "<html><head><title>A site</title></head><body><div><table><tr><td><a href='/n/1.html'>n</a></td></tr></table></div></body></html>") },
                new byte[][] { page("http://m.a.com/", F + NOKIA,
                        "<html><head><title>A 手机版</title></head><body><a href='/n/1.html'>1</a><a href='http://m.a.com/n/2.html'>2</a></body></html>"),
                        page("http://www.a.com/m/", F + NOKIA, "<html><head><title>A</title></head><body><a href='/x'>1</a></body></html>") });
        assertEquals(0, run(new GuessedWapSiteMiner(), in, outDir()));
        // The job writes its output in GBK, so it is decoded in that charset, and the space in the
        // title is gone.
        assertEquals("http://m.a.com/\tA手机版\thttp://www.a.com/\n",
                new String(Files.readAllBytes(new File(outDir(), "part-r-00000").toPath()), "GBK"));
    }

    @Test
    public void guessedWapSiteMinerForDebugPrintsTheThreeTestsForItsHosts() throws Exception {
        write(new File("guessed_urls.txt"), "http://www.huoche.net/\thttp://m.huoche.net/\nhttp://www.other.com/\thttp://m.other.com/\n");
        // An empty pc array still creates the pcua folder with an empty pages file.
        String in = crawls(new byte[0][], new byte[][] {
                page("http://m.huoche.net/", F + NOKIA,
                        "<html><head><title>Huoche site</title></head><body><a href='/n/1.html'>1</a><a href='/n/2.html'>2</a></body></html>"),
                page("http://m.other.com/", F + NOKIA, "<html><head><title>x</title></head><body></body></html>") });
        assertEquals(0, run(new GuessedWapSiteMinerForDebug(), in, outDir()));
        // Only the tool's built-in host is printed, with its title without spaces and its three
        // test results; m.other.com is left out.
        assertEquals("http://m.huoche.net/\tHuochesite\ttrue\ttrue\tfalse\n", part());
    }

    @Test
    public void debuggerPrintsBothMetaStringsOfItsHosts() throws Exception {
        String in = crawls(new byte[][] { page("http://home.bato.cn/", F, "<html><head><meta name=\"k\" content=\"pc\"></head></html>"),
                page("http://x.cn/", F, "<html></html>") },
                new byte[][] { page("http://home.bato.cn/", F + NOKIA, "<html><head><meta name=\"viewport\" content=\"w\"></head></html>"),
                        page("http://x.cn/", F + NOKIA, "<html></html>") });
        assertEquals(0, run(new Debugger(), in, outDir()));
        // Only the built-in host is printed: the pc meta string, the ^o^ separator and the wap
        // meta string, each meta written as name and content followed by a space.
        assertEquals("http://home.bato.cn/\tk pc \t^o^\tviewport w \n", part());
    }

    byte[][] wapRedirects() throws Exception {
        // Three thread pages redirect to numbered wap threads; the others go to the home page,
        // carry an error reason or have no redirect.
        return new byte[][] { page("http://bbs.a.com/thread-101-1-1.html", F + "Final-Redirect: http://m.a.com/t/101\n", "x"),
                page("http://bbs.a.com/thread-102-1-1.html", F + "Final-Redirect: http://m.a.com/t/102\n", "x"),
                page("http://bbs.a.com/thread-9-1-1.html", F + "Final-Redirect: http://m.a.com/t/9\n", "x"),
                page("http://bbs.a.com/x", F + "Final-Redirect: http://m.a.com/\n", "x"), // to the home page
                page("http://bbs.a.com/y", F + "Final-Redirect: http://m.a.com/y\nError-Reason: RULE 12\n", "x"),
                page("http://bbs.a.com/z", F, "x") };
    }

    @Test
    public void redirectPairGetterWritesWapRedirects() throws Exception {
        // The pc crawl also redirects thread-9 to the same wap URL.
        String in = crawls(new byte[][] { page("http://bbs.a.com/thread-9-1-1.html", F + "Final-Redirect: http://m.a.com/t/9\n", "x") },
                wapRedirects());
        assertEquals(0, run(new RedirectPairGetter(), in, outDir()));
        // thread-9 is written even though its pc page redirects too; the home, error and
        // non-redirect records are not.
        assertEquals("http://bbs.a.com/thread-101-1-1.html\thttp://m.a.com/t/101\n"
                + "http://bbs.a.com/thread-102-1-1.html\thttp://m.a.com/t/102\n"
                + "http://bbs.a.com/thread-9-1-1.html\thttp://m.a.com/t/9\n", sorted(part()));
    }

    static String sorted(String lines) {
        // Split, sort and join again with a trailing newline, so the lines are compared in any
        // order.
        String[] l = lines.split("\n");
        Arrays.sort(l);
        return String.join("\n", l) + "\n";
    }

    @Test
    public void redirectRuleMinerMakesARuleOfTheWapOnlyRedirects() throws Exception {
        String in = crawls(new byte[][] { page("http://bbs.a.com/thread-9-1-1.html", F + "Final-Redirect: http://m.a.com/t/9\n", "x") },
                wapRedirects());
        assertEquals(0, run(new RedirectRuleMiner(), in, outDir()));
        // thread-9's redirect also happens on pc, so the rule rests on threads 101 and 102 only,
        // giving count 2, with the thread number replaced by {3_d} on both sides.
        assertEquals("http://bbs.a.com/thread-{3_d}-1-1.html\thttp://m.a.com/t/{3_d}\t2\n", part());
    }

    @Test
    public void siteLevelRuleNeedsNineteenOfTwenty() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Nineteen of b.com's twenty pairs keep the same path on m.b.com, which is enough for a
        // site rule with 19 of 20.
        for (int i = 1; i <= 19; i++)
            sb.append("http://www.b.com/news/").append(i).append(".html\thttp://m.b.com/news/").append(i).append(".html\t1\n");
        sb.append("http://www.b.com/x.html\thttp://m.b.com/y.html\t1\n");
        for (int i = 1; i <= 18; i++)
            sb.append("http://www.c.com/").append(i).append("\thttp://m.c.com/").append(i).append("\t1\n");
        // c.com's last pair counts 2, so its matching pairs are 18 of 20.
        sb.append("http://www.c.com/a\thttp://m.c.com/b\t2\n"); // 18 of 20: no rule
        File in = tmp.newFile("pairs");
        write(in, sb.toString());
        assertEquals(0, run(new SiteLevelRedirectRuleMiner(), in.getPath(), outDir()));
        assertEquals("www.b.com\thttp://m.b.com/\t19\t20\n", part());
    }

    /**
     * Three thread pages whose numbers differ, with their matching wap URLs.
     */
    static final String PAIRS = "http://bbs.a.com/thread-101-1-1.html\thttp://m.a.com/t/101\n"
            + "http://bbs.a.com/thread-102-1-1.html\thttp://m.a.com/t/102\n"
            + "http://bbs.a.com/thread-103-1-1.html\thttp://m.a.com/t/103\n";

    @Test
    public void siteRedirectRuleMinerV2FoldsTheNumbers() throws Exception {
        // The V2 miner reads the pairs from mno.txt and prints its rule.
        write(new File("mno.txt"), PAIRS);
        assertEquals("http://bbs.a.com/thread-{3_d}-1-1.html\thttp://m.a.com/t/{3_d}\t3\n",
                out(() -> SiteRedirectRuleMinerV2.main(new String[0])));
    }

    @Test
    public void siteRedirectRuleMinerFoldsTheNumbers() throws Exception {
        // The older miner reads the same pairs from its own side file and gives the same rule.
        write(new File("renren.txt"), PAIRS);
        assertEquals("http://bbs.a.com/thread-{3_d}-1-1.html\thttp://m.a.com/t/{3_d}\t3\n",
                out(() -> SiteRedirectRuleMiner.main(new String[0])));
    }

    @Test
    public void outlinkHandlerResolvesLinksAgainstThePage() throws Exception {
        // The page has an absolute-path link, a relative link, a link to another site and a
        // javascript link.
        write(new File("t.htm"), "<html><body><a href=\"/a/1.html\">1</a><a href=\"b/2.html\">2</a>"
                + "<a href=\"http://x.com/\">x</a><a href=\"javascript:void(0)\">j</a></body></html>");
        // Links are resolved against the tool's built-in page URL: the leading slash keeps the
        // host only, while the relative link also keeps the page's folder; the javascript link is
        // dropped.
        assertEquals("http://x.com/\nhttp://m.ettoday.net/a/1.html\nhttp://m.ettoday.net/travel/b/2.html\n",
                out(() -> OutlinkHandler.main(new String[0])));
    }

    @Test
    public void adaptionUrlGeneratorSumsPvOfAdaptedUrls() throws Exception {
        // m.a.com is adapted as a site and /news on b.com as a prefix.
        write(new File("adaption.txt"), "site\tm.a.com\nprefix\thttp://b.com/news\n");
        File in = tmp.newFile("pv");
        // Two ten-counter lines of m.a.com/1 sum to 20; the b.com line has one counter and is
        // written with 0; c.com is not adapted, and the header line has no tab.
        write(in, pvLine("http://m.a.com/1", 1) + pvLine("http://m.a.com/1", 1) + "http://b.com/news/2.html\t1\n"
                + pvLine("http://c.com/x", 1) + "header\n");
        assertEquals(0, run(new MrAdaptionUrlGenerator(), in.getPath(), outDir()));
        assertEquals("http://b.com/news/2.html\t0\nhttp://m.a.com/1\t20\n", part());
    }

    @Test
    public void sampleWapSiteUrlCountsTheListedSitesUrls() throws Exception {
        // The # line is a comment, and m.a.com is the only listed site.
        write(new File("redirect_all.txt"), "# sites\nhttp://m.a.com/\n");
        File in = tmp.newFile("pv");
        // m.a.com has two distinct URLs (/1 twice and /2 once), and c.com is not listed.
        write(in, pvLine("http://m.a.com/1", 1) + pvLine("http://m.a.com/1", 2) + pvLine("http://m.a.com/2", 3)
                + pvLine("http://c.com/x", 1));
        assertEquals(0, run(new MrSampleWapSiteUrl(), in.getPath(), outDir()));
        // trim removes the trailing newline, so the last field splits cleanly.
        String[] f = part().trim().split("\t");
        assertEquals("m.a.com", f[0]);
        assertEquals("2", f[1]); // distinct urls
        assertEquals(5, f.length); // site, urls, their pv, the two urls
    }
}
