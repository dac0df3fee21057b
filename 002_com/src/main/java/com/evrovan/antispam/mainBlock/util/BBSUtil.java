/*
 * Picks per-forum extraction settings for a page URL. A static list of BBSXpath entries is built
 * once when the class loads; each entry holds a URL pattern, selectors for the title, content and
 * reply-count elements, and a pattern for the reply text. getXpath returns the first entry whose
 * URL pattern occurs in the given URL.
 */
package com.evrovan.antispam.mainBlock.util;

import com.evrovan.antispam.mainBlock.bean.BBSXpath;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BBSUtil {

    /**
     * Order matters here because getXpath scans in insertion order and stops at the first match,
     * so a broader pattern placed earlier hides the entries after it.
     */
    static ArrayList<BBSXpath> xpaths = new ArrayList<BBSXpath>();

    static {
        // Each factory call builds a new object, so replacing its URL pattern here does not touch
        // the other entry built by the same factory.
        BBSXpath xpath = getTiebaXpath();
        xpath.setUrl_pattern(Pattern.compile("http://tieba.baidu.com/p/[0-9]+$"));
        xpaths.add(xpath);

        xpath = getTiebaXpath();
        xpath.setUrl_pattern(Pattern.compile("http://tieba.baidu.com/f\\?kz=[0-9]+$"));
        xpaths.add(xpath);

        xpath = getDiscuzXpath();
        // Not anchored at the start, so any host matches; for example, a path ending in
        // thread-56033-1-1.html is found.
        xpath.setUrl_pattern(Pattern.compile("thread-([0-9])+-([0-9])+-([0-9])+.html$"));
        xpaths.add(xpath);

        xpath = getDiscuzXpath();
        // A plain substring test, so any URL that contains mod=viewthread anywhere matches.
        xpath.setUrl_pattern(Pattern.compile("mod=viewthread"));
        xpaths.add(xpath);
    }

    private static BBSXpath getTiebaXpath() {
        BBSXpath xpath = new BBSXpath();
        // The static block replaces this URL pattern on every entry before adding it, so it is
        // never used for matching.
        xpath.setUrl_pattern(Pattern.compile("^(\\d+)\ufffd\u0638\ufffd\ufffd\ufffd"));
        xpath.setTitle_xpath("h1[class^=core_title_txt]");
        xpath.setContent_xpath("div[id~=post_content_[0-9]+]");
        xpath.setReply_xpath("li[class=l_reply_num]");
        xpath.setReply_pattern(Pattern.compile("^(\\d+)\ufffd\u0638\ufffd\ufffd\ufffd"));
        return xpath;
    }

    private static BBSXpath getDiscuzXpath() {
        BBSXpath xpath = new BBSXpath();
        xpath.setUrl_pattern(Pattern.compile("^(\\d+)\ufffd\u0638\ufffd\ufffd\ufffd"));
        xpath.setTitle_xpath("h1[class=ts]");
        xpath.setContent_xpath("div[class=pcb]");
        xpath.setReply_xpath("div[class=hm ptn]");
        xpath.setReply_pattern(Pattern.compile("\ufffd\u0638\ufffd:(\\d+)$"));
        return xpath;
    }

    /**
     * Uses find rather than matches, so a pattern only has to occur somewhere in the URL. Returns
     * null when no entry matches, and callers must handle that.
     */
    public static BBSXpath getXpath(String url) {
        for (BBSXpath xpath : xpaths) {
            Matcher m = xpath.getUrl_pattern().matcher(url);
            if (m.find()) {
                return xpath;
            }
        }
        return null;
    }

    /**
     * Manual check: the sample URL is caught by the third entry, and the loop counts occurrences
     * of mod=viewthread in it, which is zero for this URL.
     */
    public static void main(String args[]) {
        String url = "http://www.forum.example/thread-56033-1-1.html";
        getXpath(url);

        String str = "abcdfdfsabcdfdsfabcfdfdabcabc";

        Pattern p = Pattern.compile("mod=viewthread");
        Matcher m = p.matcher(url);
        int count = 0;
        while (m.find()) {
            count++;
        }
    }
}
