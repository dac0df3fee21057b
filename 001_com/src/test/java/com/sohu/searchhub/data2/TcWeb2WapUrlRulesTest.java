/*
 * Loads one small rule table into the shared TcWeb2WapUrl instance and checks which rule
 * getMappingURL applies for a given output type, and how the matched template is filled. Every
 * test reads the same static instance, so the tables are filled once before any test, with each
 * side table given empty input. After a call, hit_rule shows the rule that was applied, or an
 * empty string after a miss.
 */
package com.sohu.searchhub.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rule choice of TcWeb2WapUrl.getMappingURL, which the web2wap jobs rest on. */
public class TcWeb2WapUrlRulesTest {
    /**
     * One instance serves all tests, so hit_rule is read right after the call it describes.
     */
    static TcWeb2WapUrl tc = TcWeb2WapUrl.getInstance();

    static BufferedReader reader(String text) {
        return new BufferedReader(new StringReader(text));
    }

    @BeforeClass
    public static void tables() throws Exception {
        TcWeb2WapUrl.cityData.fillData(reader(""));
        TcWeb2WapUrl.lashoucate.fillData(reader(""));
        TcWeb2WapUrl.pcweb2wap.fillData(reader(""));
        TcWeb2WapUrl.soweb2wap.fillData(reader(""));
        TcWeb2WapUrl.xmlWeb2wap.fillMultiData(Arrays.asList(reader(""), reader("")));
        // Columns are split on ###, as the header line names them; rule a has priority 9 and type
        // 2, rule b priority 7 and type 1. The last line has no ### fields.
        tc.fillData(reader("# src###dst###domain###priority###x###type###y\n"
                + "http://a.example.com/n/{1_d}.html###http://m.a.example.com/n?id={1_d}###a.example.com###9###x###2###y\n"
                + "http://b.example.com/n/{1_d}.html###http://m.b.example.com/n?id={1_d}###b.example.com###7###x###1###y\n"
                + "http://news.sohu.com/{1_d}.shtml###http://m.sohu.com/n/{1_d}/?x=1###news.sohu.com###9###x###2###y\n"
                + "http://www.tvmao.com/drama/{1_w}/episode/{2_d}###http://m.tvmao.com/drama/{1_w}/episode/{2_d}###www.tvmao.com###9###x###2###y\n"
                + "not a rule line\n"));
    }

    @Test
    public void aRuleAppliesWhenTheOutputTypeReachesItsTypeAndItsPriorityAllows() throws Exception {
        assertEquals("http://m.a.example.com/n?id=12", tc.getMappingURL("http://a.example.com/n/12.html", 5));
        // The hit rule prints as target, source template and type, tab-separated.
        assertEquals("http://m.a.example.com/n?id={1_d}\thttp://a.example.com/n/{1_d}.html\t2", tc.hit_rule.toString());
        // type 1 with priority 7: wap output (below 5) only
        assertEquals("http://m.b.example.com/n?id=3", tc.getMappingURL("http://b.example.com/n/3.html", 4));
        // The URL that rule b mapped at output type 4 gives null at 5, and the miss leaves
        // hit_rule empty.
        assertNull(tc.getMappingURL("http://b.example.com/n/3.html", 5));
        assertEquals("", tc.hit_rule.toString());
        // type 2 needs an output type of 2 or more
        assertNull(tc.getMappingURL("http://a.example.com/n/12.html", 1));
    }

    @Test
    public void sohuUrlsGetTheVersionOfTheOutputType() throws Exception {
        // The version is appended with & because the target already has a query: output type 5
        // gives v=3, and 4 gives v=2.
        assertEquals("http://m.sohu.com/n/7/?x=1&v=3", tc.getMappingURL("http://news.sohu.com/7.shtml", 5));
        assertEquals("http://m.sohu.com/n/7/?x=1&v=2", tc.getMappingURL("http://news.sohu.com/7.shtml", 4));
    }

    @Test
    public void tvmaoEpisodesMapToPagesOfThree() throws Exception {
        // The expected pages fit (n - 1) / 3 with integer division: episode 7 gives 2, 6 gives 1,
        // 2 gives 0.
        assertEquals("http://m.tvmao.com/drama/abc/episode/2", tc.getMappingURL("http://www.tvmao.com/drama/abc/episode/7", 5));
        assertEquals("http://m.tvmao.com/drama/abc/episode/1", tc.getMappingURL("http://www.tvmao.com/drama/abc/episode/6", 5));
        assertEquals("http://m.tvmao.com/drama/abc/episode/0", tc.getMappingURL("http://www.tvmao.com/drama/abc/episode/2", 5));
    }

    @Test
    public void filteredAndNonHttpUrlsMapToNothing() throws Exception {
        // No rule exists for bj.58.com, and text without an http prefix is not mapped.
        assertNull(tc.getMappingURL("http://bj.58.com/qzyewu/1", 5));
        assertNull(tc.getMappingURL("ftp-less text", 5));
        // woshao has no row in the table, yet its 20-letter article id is mapped, cut into groups
        // of 8, 4, 4 and 4, each followed by a dash; a shorter id maps to null.
        assertEquals("http://m.woshao.com/article.php?id=abcdefgh-ijkl-mnop-qrst-",
                tc.getMappingURL("http://article.woshao.com/abcdefghijklmnopqrst/", 5));
        assertNull(tc.getMappingURL("http://article.woshao.com/short/", 5));
    }
}
