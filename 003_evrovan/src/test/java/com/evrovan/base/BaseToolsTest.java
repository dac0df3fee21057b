/*
 * Runs the com.evrovan.base tools' mains and public helpers on fixed inputs and checks what they
 * print or return. Mains that return normally run in this JVM with System.out captured. Mains that
 * end in System.exit run in a child JVM, and its standard output is read back. Each BlackList test
 * loads the list from GBK files written to the temporary folder before any lookup.
 */
package com.evrovan.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The com.evrovan.base tools through their own main, and the rules they rest on. */
public class BaseToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A Runnable whose run may throw, so a lambda can call a main that declares checked
     * exceptions.
     */
    interface Main {
        void run() throws Exception;
    }

    private static String stdout(Main main) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is on and UTF-8 is used in both directions, so the buffer decodes exactly the
        // bytes the main wrote.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            main.run();
        } finally {
            // Restored in finally, so a throwing main still leaves System.out intact for later
            // tests.
            System.setOut(out);
        }
        return buf.toString("UTF-8");
    }

    /** For the mains that end with System.exit: run them in a JVM of their own. */
    private String stdoutOfJvm(Class<?> main) throws Exception {
        // The java binary of the running JVM, so the child uses the same runtime and the same
        // class path.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Standard error goes to a temporary file, so only standard output is read and the child
        // cannot block on a full error pipe.
        Process p = new ProcessBuilder(java, "-Dfile.encoding=UTF-8", "-cp", System.getProperty("java.class.path"),
                main.getName()).redirectError(tmp.newFile("stderr")).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            byte[] b = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(b)) > 0;) {
                buf.write(b, 0, n);
            }
        }
        // Waited on only after the output is drained; the child's exit code must be 0.
        assertEquals(0, p.waitFor());
        return buf.toString("UTF-8");
    }

    @Test
    public void wendaTransMapsBetweenSogouAndBaiduUrls() throws Exception {
        assertEquals("http://zhidao.baidu.com/question/418888411\n"
                + "http://wenda.evrovan.com/q/5889341701.html\n", stdout(() -> WendaTrans.main(new String[0])));
    }

    @Test
    public void wendaTransRoundTrips() {
        // a question id whose shifted digits sum to less than the site id ("7" shifts to 0)
        assertEquals("http://wenda.evrovan.com/q/10.html", WendaTrans.getSogouUrl("http://zhidao.baidu.com/question/7"));
        // getSrcUrl reverses the mapping above.
        assertEquals("http://zhidao.baidu.com/question/7", WendaTrans.getSrcUrl("http://wenda.evrovan.com/q/10.html"));
        // a question id whose first digit is 7 keeps its shifted leading 0
        assertEquals("http://zhidao.baidu.com/question/71", WendaTrans.getSrcUrl(WendaTrans.getSogouUrl("http://zhidao.baidu.com/question/71")));
        String soso = WendaTrans.getSogouUrl("http://wenwen.soso.com/z/q123456.htm");
        // The round trip also holds for question URLs from the other source site.
        assertEquals("http://wenwen.soso.com/z/q123456.htm", WendaTrans.getSrcUrl(soso));
        // A question id that contains a non-digit has no mapped URL.
        assertNull(WendaTrans.getSogouUrl("http://zhidao.baidu.com/question/12a"));
        // A URL already on the target site is not mapped again.
        assertNull(WendaTrans.getSogouUrl("http://wenda.evrovan.com/q/145.html"));
        // a digit sum that maps to the Sogou site itself has no source
        assertNull(WendaTrans.getSrcUrl("http://wenda.evrovan.com/q/3.html"));
    }

    @Test
    public void md5UtilPrintsDigests() throws Exception {
        assertEquals("2e8873d882b4eb4b73b35f5214d2e90d\n03b039202f70602dfd73228ddc15bdce\n",
                stdout(() -> MD5Util.main(new String[0])));
        // A length below 32 keeps that many leading hex digits of the digest.
        assertEquals("2e8873d8", MD5Util.getMD5String("http://www.sohu.com/", 8));
        // A length above 32 is capped at the 32 digits of the full digest.
        assertEquals(32, MD5Util.getMD5String("a", 40).length());
        // A negative length gives the empty string.
        assertEquals("", MD5Util.getMD5String("a", -1));
        // an unknown charset gives zeros of the length
        assertEquals("0000", MD5Util.getMD5String("a", 4, "no-such-charset"));
    }

    @Test
    public void signaturePrintsTheRule() throws Exception {
        assertEquals("3\n", stdout(() -> Signature.main(new String[0])));
        assertEquals(0, Signature.getSignatureRule("b74f6655"));
        // sigStringToLong reads the first 16 hex digits and ignores the trailing "zz";
        // sigLongToString pads back to 16 digits, so 0x1f round-trips as shown.
        assertEquals("000000000000001f", Signature.sigLongToString(Signature.sigStringToLong("000000000000001fzz")));
    }

    @Test
    public void urlNormalizerPrintsTiebaVariants() throws Exception {
        // The main prints one normalized URL followed by four boolean checks.
        assertEquals("http://tieba.baidu.com/f?kw=%CF%C2%BB%A8%D4%B0\ntrue\ntrue\nfalse\nfalse\n",
                stdout(() -> UrlNormalizer.main(new String[0])));
    }

    @Test
    public void tiebaAndIqiyiVariants() {
        // The shared prefix of the forum URLs below; each variant list starts with the URL
        // stripped of its other parameters.
        String kw = "http://tieba.baidu.com/f?kw=";
        // the trailing "吧" (%B0%C9) is dropped in a second variant
        assertEquals(Arrays.asList(kw + "%C0%B6%B0%C9", kw + "%C0%B6"),
                UrlNormalizer.getNormalizedUrlList(kw + "%C0%B6%B0%C9&fr=x"));
        // cut at the first encoded space, and the name without spaces
        assertEquals(Arrays.asList(kw + "%D6%D0%20abc", kw + "%D6%D0", kw + "%D6%D0abc"),
                UrlNormalizer.getNormalizedUrlList(kw + "%D6%D0%20abc"));
        // a plain name gets its '+' dropped and upper and lower case variants
        assertEquals(Arrays.asList(kw + "Ab+Cd", kw + "AbCd", kw + "ABCD", kw + "abcd"),
                UrlNormalizer.getNormalizedUrlList(kw + "Ab+Cd"));
        // A video page keeps only its path and drops the query.
        assertEquals(Arrays.asList("http://www.iqiyi.com/v_1.html"),
                UrlNormalizer.getNormalizedUrlList("http://www.iqiyi.com/v_1.html?src=a"));
        // A host with no rule gives an empty list, not null.
        assertTrue(UrlNormalizer.getNormalizedUrlList("http://www.sohu.com/?a=b").isEmpty());
    }

    @Test
    public void baiduUrlNormalizeDropsParameters() {
        // Only the first parameter is kept.
        assertEquals("tieba.baidu.com/f?kw=a", UrlNormalizer.baiduUrlNormalize("tieba.baidu.com/f?kw=a&fr=b&c=d"));
        // An encoded URL is cut at its encoded '&' and stays encoded.
        assertEquals("tieba.baidu.com%2Ff%3Fkw%3Da",
                UrlNormalizer.baiduUrlNormalize("tieba.baidu.com%2Ff%3Fkw%3Da%26fr%3Db"));
        // The fragment and the other parameters are dropped, fromenter is kept, redirected is set
        // to a fixed word, and the result is percent-encoded.
        assertEquals("baike.baidu.com%2Fview%2F1.htm%3Ffromenter%3Dabc%26redirected%3Dseachword",
                UrlNormalizer.baiduUrlNormalize("baike.baidu.com/view/1.htm?fromenter=abc#top&x=1&redirected=1"));
        // Without fromenter, the URL is left as given.
        assertEquals("baike.baidu.com/view/1.htm?x=1", UrlNormalizer.baiduUrlNormalize("baike.baidu.com/view/1.htm?x=1"));
        // A question URL loses its ".html" suffix and its query.
        assertEquals("zhidao.baidu.com/question/12", UrlNormalizer.baiduUrlNormalize("zhidao.baidu.com/question/12.html?fr=x"));
        // Other hosts are percent-encoded with the query dropped.
        assertEquals("www.qiyi.com%2Fv%2F1.html", UrlNormalizer.baiduUrlNormalize("www.qiyi.com/v/1.html?x=1"));
    }

    @Test
    public void webUtilsPrintsTheUrlParts() throws Exception {
        // the main's sample is not a URL (no scheme): java.net.URL rejects it, the URL library takes it as a host
        String out = stdoutOfJvm(WebUtils.class);
        // With no scheme, the home page has the host null.
        assertTrue(out, out.contains("Home:http://null/\n"));
        assertTrue(out, out.contains("isHome:false\nisTop:false\n"));
        assertTrue(out, out.contains("DocId:2944caac6d1e4221-2944caac6d1e4221-2944caac6d1e4221bead8ae375557f94\n"));
    }

    @Test
    public void webUtilsHostAndHomeRules() {
        assertEquals("sina.com.cn", WebUtils.getDomain("http://www.sina.com.cn:8080/x"));
        // An IP address stays whole as its own domain.
        assertEquals("10.1.2.3", WebUtils.getDomain("http://10.1.2.3:80/a.jsp"));
        // The home page keeps the scheme, the host and the port.
        assertEquals("http://www.sina.com.cn:8080/", WebUtils.getHome("http://www.sina.com.cn:8080/x"));
        // A URL with no path counts as a home page.
        assertTrue(WebUtils.isHomePage("http://a.com"));
        assertFalse(WebUtils.isHomePage("http://a.com/x"));
        // isTopHomePage accepts the www host but not another subdomain.
        assertTrue(WebUtils.isTopHomePage("http://www.a.com"));
        assertFalse(WebUtils.isTopHomePage("http://b.a.com/"));
    }

    @Test
    public void webUtilsZkPrintsHostAndHome() throws Exception {
        // WebUtils_zk's main also ends in System.exit, so it runs in a child JVM.
        assertEquals("http://aaa.blog.sohu.com/\nDOMAINsohu.com\naaa.blog.sohu.com\nblog.sohu.com\n"
                + "sohu.com\taaa.blog.sohu.com\t\naaa.blog.sohu.com\nHERE\nfalse\ntrue\ndomain:sohu.com.cn\n",
                stdoutOfJvm(WebUtils_zk.class));
    }

    @Test
    public void webUtilsZkQueryRules() {
        // The host is returned without its port.
        assertEquals("www.a.com", WebUtils_zk.getHostWithPort("http://www.a.com:8080/x"));
        // With a port present, the root does not count as a home page.
        assertFalse(WebUtils_zk.isHomePage("http://www.a.com:8080/"));
        // Pairs with an empty key or no '=' are skipped, and a repeated key keeps its last value,
        // fragment included, so only the entry wd -> "c#f" remains.
        Map<String, String> q = WebUtils_zk.parseUrlQueryString("http://www.baidu.com/s?wd=a&&=x&b&wd=c#f");
        assertEquals(1, q.size());
        assertEquals("c#f", q.get("wd"));
        // A result URL needs the word parameter, not ie alone.
        assertTrue(WebUtils_zk.isBaiduResultUrl("http://www.baidu.com/s?ie=gbk&word=x"));
        assertFalse(WebUtils_zk.isBaiduResultUrl("http://www.baidu.com/s?ie=gbk"));
        assertTrue(WebUtils_zk.isSogouResultUrl("http://www.evrovan.com/web?query=x"));
        assertFalse(WebUtils_zk.isGoogleResultUrl("http://www.google.com/search?q=x"));
        // Empty fields between separators are kept, but a trailing empty field is not.
        assertEquals(Arrays.asList("a", "", "b"), Arrays.asList(WebUtils_zk.mySplit("a&&b&", "&")));
    }

    @Test
    public void blackListDomainAndPrefixRules() throws Exception {
        Charset gbk = Charset.forName("GBK");
        File domains = tmp.newFile("domain.lst");
        // A plain domain rule covers the domain and its subdomains, a leading dot covers only the
        // subdomains, and the ALLOWED child overrides its blocked parent.
        Files.write(domains.toPath(), ("163.com\tBLOCKED\n.sina.com.cn\tBLOCKED\nnews.163.com\tALLOWED\n").getBytes(gbk));
        File sites = tmp.newFile("site.lst");
        // Each prefix rule gives the prefix, then EXCLUSIVE or INCLUSIVE, then the status; the
        // last line has no status.
        Files.write(sites.toPath(), ("http://a.com/bad\tEXCLUSIVE\tBLOCKED\nhttp://b.com\tINCLUSIVE\tBLOCKED\n"
                + "http://b.com/ok/\tEXCLUSIVE\tALLOWED\nhttp://c.com/x\tINCLUSIVE\n").getBytes(gbk));
        BlackList bl = new BlackList();
        bl.loadList(domains.getPath(), sites.getPath());
        // Only three prefixes are kept, so the line without a status is not loaded.
        assertEquals(3, bl.prefixSet.size());

        assertTrue(bl.isBlackList("http://163.com/x"));
        // Subdomains of a blocked domain are blocked.
        assertTrue(bl.isBlackList("http://www.163.com/"));
        assertFalse(bl.isBlackList("http://news.163.com/a"));
        // the nearest parent rule decides
        assertFalse(bl.isBlackList("http://x.news.163.com/"));
        // ".sina.com.cn" covers the subdomains only
        assertFalse(bl.isBlackList("http://sina.com.cn/"));
        assertTrue(bl.isBlackList("http://www.sina.com.cn:8080/"));
        // an exclusive prefix blocks what is below it, not the URL itself
        assertFalse(bl.isBlackList("http://a.com/bad"));
        assertTrue(bl.isBlackList("http://a.com/bad/x"));
        assertTrue(bl.isBlackList("http://b.com/"));
        // An upper-case host still matches the inclusive prefix.
        assertTrue(bl.isBlackList("http://B.com/Other"));
        assertFalse(bl.isBlackList("http://b.com/ok/page"));
        // A URL without a scheme matches no rule.
        assertFalse(bl.isBlackList("b.com/x"));

        // A hit names its kind, the matching rule and a final flag.
        assertEquals("domain\t163.com\tfalse", bl.hitBlackItem("http://www.163.com/"));
        // the allowed longer prefix decides before the blocking shorter one, as in isBlackList
        assertNull(bl.hitBlackItem("http://b.com/ok/page"));
        // An allowed domain reports no hit.
        assertNull(bl.hitBlackItem("http://news.163.com/a"));
    }

    @Test
    public void blackListSkipsADomainLineWithoutTab() throws Exception {
        File domains = tmp.newFile("domain.lst");
        // The empty first line has no tab, so it is skipped rather than failing the load.
        Files.write(domains.toPath(), "\n163.com\tBLOCKED\n".getBytes("GBK"));
        BlackList bl = new BlackList();
        // The site list may be null, in which case only domain rules are loaded.
        bl.loadList(domains.getPath(), null);
        assertTrue(bl.isBlackList("http://163.com/x"));
    }
}
