/*
 * Runs each anti-hack tool on tiny inputs in a temporary folder and checks what it writes. A tool
 * runs either through ToolRunner with a fresh Configuration, which must exit with 0, or through
 * its main, with stdout or a local output file captured. Inputs are folders holding a single file
 * p, made by in. Job output always goes to the out folder and is read back by JobOutput's text and
 * lines helpers, given a file-name prefix such as part- or a named output. Rows for a.com/1 and
 * b.com/2 are compared against the docid constants DOC_A1 and DOC_B2.
 */
package com.evrovan.antispam.antihack.tools;

import static com.evrovan.antispam.JobOutput.lines;
import static com.evrovan.antispam.JobOutput.stdout;
import static com.evrovan.antispam.JobOutput.text;
import static com.evrovan.antispam.JobOutput.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evrovan.antispam.util.UtilTools;

/** The anti-hack tools package: one test a tool, through its own main or ToolRunner. */
public class AntihackToolsJobsTest {
    /**
     * Each test method gets a new, empty root that is deleted afterwards, so every test can reuse
     * the same in and out folder names.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Charset of the local files that the main-based tools read and write; gbkFile decodes with
     * it.
     */
    static final Charset GBK = Charset.forName("GBK");
    static final String DOC_A1 = "b3655bd7aad56513-b3655bd7aad56513-876f242d9b656eebbb807dad46e1c720";
    static final String DOC_B2 = "79a290670239a8b1-79a290670239a8b1-e7e820209ddf75ce818502f22d1215ed";

    /**
     * Writes text to <root>/<name>/p and returns the folder, because the tools take input
     * directories; different names give separate inputs within one test.
     */
    File in(String name, String text) throws Exception {
        return write(new File(tmp.getRoot(), name + "/p"), text).getParentFile();
    }

    /**
     * Same as in, but encodes the text in the given charset, for tools that read GB18030 input.
     */
    File in(String name, String text, Charset cs) throws Exception {
        return write(new File(tmp.getRoot(), name + "/p"), text, cs).getParentFile();
    }

    /**
     * Only names the folder; the job creates it, and every test here runs one job into it.
     */
    File out() {
        return new File(tmp.getRoot(), "out");
    }

    /**
     * Turns every argument into text with toString, so a File becomes its path and 1 or 0.1
     * becomes "1" or "0.1"; a non-zero exit code fails the test right here.
     */
    void run(Tool tool, Object... args) throws Exception {
        String[] a = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            a[i] = args[i].toString();
        }
        assertEquals(0, ToolRunner.run(new Configuration(), tool, a));
    }

    static String iframeRow(String url, int sta1) {
        return "domain:x.com\turl:" + url + "\tz\tS1:" + sta1 + "\tS2:0\tS3:0\tS4:0\tS5:0\t9\t10\t11\t12\n";
    }

    @Test
    public void siteIsTheUrlUpToItsHost() {
        // getSite keeps the scheme and host and cuts the path; a url without a scheme gives the
        // bare host.
        assertEquals("http://www.a.com", UtilTools.getSite("http://www.a.com/x/1.html"));
        assertEquals("www.a.com", UtilTools.getSite("www.a.com/x"));
    }

    @Test
    public void domainMergeIframeKeepsDomainsWithManyIframeHomePages() throws Exception {
        // Three x.com home pages with an iframe flag; an inner page and a y.com page without one don't count.
        File rows = in("in", iframeRow("http://a.x.com/", 1) + iframeRow("http://b.x.com/", 1) + iframeRow("http://c.x.com/", 1)
                + iframeRow("http://d.x.com/p.html", 1) + iframeRow("http://www.y.com/", 0).replace("x.com\t", "y.com\t"));
        run(new DomainMerge_IFrame(), rows, out(), 1, 2);
        // Only x.com is written; its value is empty, so the line ends with the key-value tab.
        assertEquals("x.com\t\n", text(out(), "part-"));
    }

    @Test
    public void minusJoinSampleUrlDropsTheMinusSet() throws Exception {
        // Arguments start with the output folder, then 2, the minus folder and the full folder.
        // b.com is removed, the blank last line gives no row, and the kept url is written without
        // its second field.
        run(new MinusJoinSampleUrl(), out(), 2, in("minus", "http://b.com/\n"), in("full", "http://a.com/\t1\nhttp://b.com/\t2\n\n"));
        assertEquals("http://a.com/\n", text(out(), "part-"));
    }

    @Test
    public void url2DocidMarksAddedForeverAndDeletedUrls() throws Exception {
        // The forever list is a single file, not a folder made by in.
        File forever = write(new File(tmp.getRoot(), "f/forever"), "http://c.com/3\n");
        run(new Url2Docid(), in("add", "http://a.com/1\tx\nnotaurl\n"), in("delete", "http://b.com/2\n"), forever, out(), 1);
        List<String> result = lines(out(), "part-");
        // Three rows come out, and only the first two are checked; the last field is 0 for the url
        // from the delete folder and 1 for the one from the add folder.
        assertEquals(3, result.size());
        assertEquals(DOC_B2 + "\t2:(6,6)\t0", result.get(0));
        assertEquals(DOC_A1 + "\t2:(6,6)\t1", result.get(1));
    }

    @Test
    public void url2DocidDiffTakesOnlyAddAndDeleteFolders() throws Exception {
        File forever = write(new File(tmp.getRoot(), "f/forever"), "http://c.com/3\n");
        run(new Url2DocidDiff(), in("add", "http://a.com/1\n"), in("delete", "http://b.com/2\n"), forever, out(), 1);
        // Only the add and delete urls appear, not the forever file's c.com, and they come in the
        // same order as in the Url2Docid test, DOC_B2 first.
        assertEquals(DOC_B2 + "\t2:(6,6)\t0\n" + DOC_A1 + "\t2:(6,6)\t1\n", text(out(), "part-"));
    }

    @Test
    public void url2docidDaemonPrintsTheDocid() throws Exception {
        // The argument carries spaces on both sides, yet the printed docid matches the one for the
        // bare url.
        assertEquals(DOC_A1 + "\n", stdout(() -> url2docidDaemon.main(new String[] {" http://a.com/1 "})));
    }

    @Test
    public void likelyTitlePrefixesStartAfterTheSite() throws Exception {
        // main needs no arguments; the expected output is four prefixes of one sample url, each
        // ending at a _, / or - past the site, then size:4 and the first prefix again.
        assertEquals("http://www.sample-site.example/news_\nhttp://www.sample-site.example/news_detail/\n"
                + "http://www.sample-site.example/news_detail/sample-\nhttp://www.sample-site.example/news_detail/sample-97171-\n"
                + "size:4\nhttp://www.sample-site.example/news_\n", stdout(() -> GETLIKELYTITLE_OP.main(new String[0])));
    }

    @Test
    public void hostMergeSecondPrefixBaseFlagsHostsWithBadSecondPrefixes() throws Exception {
        StringBuilder base = new StringBuilder();
        // i % 2 + 1 runs 2, 1, 2, 1, 2, 1, so bad1/ and bad2/ get three pages each while ok1/ to
        // ok6/ get one: 12 a.com urls under 8 second prefixes.
        for (int i = 1; i <= 6; i++) {
            base.append("http://www.a.com/bad").append(i % 2 + 1).append("/p").append(i).append(".html\n");
            base.append("http://www.a.com/ok").append(i).append("/p.html\n");
        }
        base.append("http://www.b.com/x/1\nhttp://www.b.com/x/2\n");
        // 2 of a.com's 8 second prefixes are rules (0.25 > 0.1); b.com has too few base urls.
        run(new HostMerge_SecondPrefixBase(), in("rule", "http://www.a.com/bad1/\nhttp://www.a.com/bad2/\n"),
                in("base", base.toString()), out(), 1, 0.1, 20);
        // a.com is written with an empty value.
        assertEquals("http://www.a.com/\t\n", text(out(), "part-"));
        // b.com goes to the DISCARD output instead, with 2, its number of base urls.
        assertEquals("http://www.b.com/\t2\n", text(out(), "DISCARD"));
    }

    @Test
    public void lowQualityDataFormatMarksIndexedUrls() throws Exception {
        // The norm rows separate their fields with spaces, the lq rows with tabs.
        run(new LowQualityDataFormat(), in("norm", "http://a.com/1 x y\nhttp://b.com/2 z\n"),
                in("lq", "http://a.com/1\tlow\nhttp://c.com/3\tlow\n"), out(), 2);
        // The rows are sorted before comparing, so their order across part files does not matter.
        // a.com/1 is in both inputs and ends in 1, b.com/2 is only in norm and ends in 0, and
        // c.com/3 is only in lq and gives no row.
        List<String> result = lines(out(), "part-");
        Collections.sort(result);
        assertEquals(Arrays.asList(DOC_B2 + "\t2:(6,6)\t0", DOC_A1 + "\t2:(6,6)\t1"), result);
    }

    @Test
    public void prefixMergeHostDegreeMergesRulesUpTheTree() throws Exception {
        // Two of bad/'s three children are rules (> 0.5): bad/ replaces them; 4 base urls.
        run(new PrefixMerge_HostDegree(), in("rule", "http://www.a.com/bad/x1/\nhttp://www.a.com/bad/x2/\n"),
                in("base", "http://www.a.com/bad/x1/p.html\nhttp://www.a.com/bad/x2/p.html\nhttp://www.a.com/bad/x3/p.html\n"
                        + "http://www.a.com/good/p.html\n"), out(), 1, 0.5);
        // x1/ and x2/ no longer appear on their own; only the merged bad/ is written.
        assertEquals("http://www.a.com/bad/\t4\n", text(out(), "part-"));
    }

    @Test
    public void srcBlacklistHitWritesRowsWhoseSourceDomainIsBlack() throws Exception {
        // 33 tab-separated fields, with field 31 replaced by the src url; both full rows have this
        // shape, and the line short has no field 31.
        String[] f = new String[33];
        for (int i = 0; i < f.length; i++) {
            f[i] = "f" + i;
        }
        f[31] = "src:http://www.bad.com/x";
        String bad = String.join("\t", f);
        f[31] = "src:http://ok.com/";
        File src = in("src", bad + "\n" + String.join("\t", f) + "\nshort\n", Charset.forName("GB18030"));
        run(new Src_Blacklist_Hit(), src, in("bl", "bad.com\tINCLUSIVE\tDISALLOWED\nok.com\tALLOWED\n"), out(), 1);
        // The row comes back whole, followed by the hit reason and an empty value.
        assertEquals(bad + "\tBLACKLIST_DOMAIN_HIT:bad.com\t\n", text(out(), "part-"));
    }

    @Test
    public void resinParserSelectsUrlsByClicksRulesAndBlacklist() throws Exception {
        File root = tmp.getRoot();
        // Rows are url, a click count and 0; a.com/2 with 0 clicks and the line bad give no row of
        // their own.
        File ni = write(new File(root, "new_ni/d/p"), "http://a.com/1\t3\t0\nhttp://a.com/2\t0\t0\nbad\n").getParentFile();
        File black = write(new File(root, "blacklist/p"), "xx:http://b.com/2\tz\n").getParentFile();
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            results.append(i == 0 ? "" : "...::::").append(i).append(":http%3A%2F%2Fwww.r.com%2F").append(i).append(":t").append(i);
        }
        // The resin log is encoded as GB18030.
        File resin = write(new File(root, "cnc-web-resin/x/y/p"), "newurllist: a query=%E6%B5%8B,b results=" + results + "\n",
                Charset.forName("GB18030")).getParentFile();
        // The tc and uigs inputs are empty files and add no rows.
        File tc = write(new File(root, "tc-web-resin/x/y/p"), "").getParentFile();
        File uigs = write(new File(root, "uigs-web/x/y/p"), "").getParentFile();
        // -files ships the three side lists as one comma-joined value, read by ToolRunner's
        // generic options; domainrank gives a.com 2000 and r.com 5000, and domainindex gives a.com
        // 50.
        String files = write(new File(root, "side/domainrank"), "a.com\t2000\nr.com\t5000\n") + ","
                + write(new File(root, "side/domainindex"), "a.com\t50\n") + ","
                + write(new File(root, "side/rule.lst"), "r.com\tsite\tinclusive\nb.com\tsite\texclusive\n");
        run(new ResinParser(), "-files", files, ni, black, resin, tc, uigs, out(), 1);
        List<String> result = lines(out(), "part-");
        // a.com/1 has Baidu clicks; b.com/2 is blacklisted; r.com's ten results are reserved by rank and rule.
        assertEquals(12, result.size());
        // a.com's rank 2000 is printed with two decimals, followed by its index 50.
        assertEquals("http://a.com/1\t0\t0\t0\t3\t0\t2000.00\t50", result.get(0));
        // b.com is in neither side list, so it gets 0.00 and 0.
        assertEquals("http://b.com/2\t0\t0\t0\t0\t0\t0.00\t0", result.get(1));
        // The first r.com row has 1 in its second column and r.com's rank 5000.00.
        assertEquals("http://www.r.com/0\t1\t0\t0\t0\t0\t5000.00\t0", result.get(2));
    }

    @Test
    public void blackUrlHitBaiduNiJoinsClickedBlackUrls() throws Exception {
        File ni = in("ni", "http://a.com/1\t7\nhttp://c.com/3\t2\n");
        // d.com is only on the black list and c.com only in ni, so neither of them joins.
        File black = in("black", "http://a.com/1\tx\nhttp://d.com/\n");
        run(new BlackUrlHitBaiduNi(), ni, black, out(), 1);
        String user = "reviewer@mail.example";
        // The expected row is the ni row, the black url, the same fixed user twice, then each
        // input's file path with a file: prefix.
        assertEquals("http://a.com/1\t7\thttp://a.com/1\t" + user + "\t" + user + "\t" + "file:" + ni + "/p\tfile:" + black + "/p\n",
                text(out(), "part-"));
    }

    @Test
    public void blackUrlHitResinJoinsSearchedBlackUrls() throws Exception {
        File resin = in("resin", "http://a.com/1\t7\nhttp://c.com/3\t2\n");
        File black = in("black", "http://a.com/1\tx\n");
        run(new BlackUrlHitResin(), resin, black, out(), 1);
        String result = text(out(), "part-");
        // The first argument is only the failure message; the paths after the first "\tfile:" are
        // left unchecked.
        assertEquals(result, "http://a.com/1\t7\thttp://a.com/1\treviewer@mail.example\treviewer@mail.example",
                result.substring(0, result.indexOf("\tfile:")));
    }

    @Test
    public void lowqualityBaseDiffSplitsAddedAndDeletedRules() throws Exception {
        // r2 is in both inputs and goes to neither output.
        run(new lowqualityBaseDiff(), in("base", "r1\nr2\n"), in("today", "r2\nr3\n"), out(), 1);
        // Rows land in the named outputs add and delete, each line ending with the tab before an
        // empty value.
        assertEquals("r3\t\n", text(out(), "add"));
        assertEquals("r1\t\n", text(out(), "delete"));
    }

    @Test
    public void baiduClickFormatCountsSearchEngineReferrals() throws Exception {
        // A baidu result page, a google search, a baidu redirect link (no wd=), and a non-http url.
        File clicks = in("in", "http://a.com/1\thttp://www.baidu.com/s?wd=x\nhttp://a.com/1\thttps://www.google.com/search?q=x\n"
                + "http://a.com/1\thttp://www.baidu.com/link?url=1\nftp://x\thttp://www.baidu.com/s?wd=1\n");
        run(new BaiduClickFormat(), clicks, out(), 1);
        // There is one row for a.com/1, with two counts of 1; the ftp url gives no row.
        assertEquals("http://a.com/1\t1\t1\n", text(out(), "part-"));
    }

    /**
     * Reads a whole local file as GBK, for tools that write a plain file rather than job output.
     */
    String gbkFile(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), GBK);
    }

    @Test
    public void lowQualityPvSampleWeighsUrlsByPv() throws Exception {
        // Fields are url, pv, list, user, rule and one more; the second row has an empty rule
        // field, and bad has only one field.
        File lq = write(new File(tmp.getRoot(), "lq.txt"), "http://a.com/1\t3\tbl\tuser\trule1\t2020\n"
                + "http://b.com/2\t1\tbl\tuser\t\t2020\nbad\n", GBK);
        File sample = new File(tmp.getRoot(), "sample");
        // Arguments are the input, the sample file and a sample pv size of 5.
        String printed = stdout(() -> LowQualityPVSample.main(new String[] {lq.getPath(), sample.getPath(), "5"}));
        // The reported total pv is 3, which is a.com/1's pv alone, and one url is sampled; trim
        // and newline removal make the check ignore line breaks.
        assertEquals(sample + ":\tblacklist_total_pv：3\tsample pv number:5\tsample url number:1", printed.trim().replace("\n", ""));
        // The sample row repeats the url, adds 1 and a fixed GBK label, and moves the rule to the
        // end.
        assertEquals("http://a.com/1\t3\thttp://a.com/1\tbl\t1\t普通\tuser\t2020\trule1\n", gbkFile(sample));
    }

    @Test
    public void pvSampleSamplesByPv() throws Exception {
        File pv = write(new File(tmp.getRoot(), "pv.txt"), "http://a.com/1\t2\tbl\tu\tr\tt\nhttp://b.com/2\t1\tbl\tu\tr\tt\nshort\n", GBK);
        File sample = new File(tmp.getRoot(), "sample");
        // Three pv in all and a sample of three: every pv is kept.
        assertEquals("sample pv number:3\nsample url number:2\nblacklist pv:3\n",
                stdout(() -> PVSample.main(new String[] {pv.getPath(), sample.getPath(), "3"})));
        // The order of the sample rows is not fixed, so they are sorted.
        List<String> rows = Arrays.asList(gbkFile(sample).split("\n"));
        Collections.sort(rows);
        assertEquals(2, rows.size());
        // Only the start up to bl is checked: the url, its pv 2, and the url twice more.
        assertEquals("http://a.com/1\t2\thttp://a.com/1\thttp://a.com/1\tbl", rows.get(0).substring(0, rows.get(0).indexOf("\tbl\t") + 3));
        // The b.com row ends with the input's own last three fields.
        assertEquals("\tu\tr\tt", rows.get(1).substring(rows.get(1).indexOf("\tu\t")));
    }

    @Test
    public void pvSampleLargerThanTheInputWritesEveryRow() throws Exception {
        File pv = write(new File(tmp.getRoot(), "pv.txt"), "http://a.com/1\t2\tbl\tu\tr\tt\n", GBK);
        File sample = new File(tmp.getRoot(), "sample");
        // A sample size of 5 exceeds the total pv of 2, and the one row is still written.
        stdout(() -> PVSample.main(new String[] {pv.getPath(), sample.getPath(), "5"}));
        String row = gbkFile(sample);
        assertEquals("http://a.com/1\t2\thttp://a.com/1\thttp://a.com/1\tbl", row.substring(0, row.indexOf("\tbl\t") + 3));
    }

    @Test
    public void getDomainWritesOneDomainALine() throws Exception {
        File urls = write(new File(tmp.getRoot(), "urls.txt"), "http://www.a.com/1\tx\nhttp://b.c.org/\n", GBK);
        File domains = new File(tmp.getRoot(), "domains");
        getDomain.main(new String[] {urls.getPath(), domains.getPath()});
        assertEquals("a.com\nc.org\n", gbkFile(domains));
    }

    @Test
    public void url2docidToolTagsByFileName() throws Exception {
        // The file name begins with delete_, and the row's last field is 0, as for urls from the
        // delete folder in the Url2Docid tests.
        File urls = write(new File(tmp.getRoot(), "delete_urls.txt"), "http://a.com/1\tx\n", GBK);
        File docids = new File(tmp.getRoot(), "docids");
        url2docidTool.main(new String[] {urls.getPath(), docids.getPath()});
        assertEquals(DOC_A1 + "\t2:(6,6)\t0\n", gbkFile(docids));
    }

    @Test
    public void unicodeUtilClassifiesFullWidthMarks() throws Exception {
        // main runs two built-in checks and prints true for each.
        assertEquals("true\ntrue\n", stdout(() -> UnicodeUtil.main(new String[0])));
    }

    @Test
    public void uniqDropsDuplicatesAndWhiteListedUrls() throws Exception {
        // white.lst reaches the job through -files.
        String white = write(new File(tmp.getRoot(), "side/white.lst"), "http://w.com/\n").getPath();
        // a.com occurs twice, and w.com is on the white list.
        run(new Uniq(), "-files", white, in("in", "http://a.com/\tx\nhttp://w.com/\ty\nhttp://a.com/\tx\n"), out(), 1);
        // The kept line is written once, followed by a tab.
        assertEquals("http://a.com/\tx\t\n", text(out(), "part-"));
    }
}
