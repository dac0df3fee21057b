/*
 * Classifies URLs with regular expressions that are anchored at the start, for the Baidu, Google
 * and Sogou search engines. It can report which engine's search-result or redirect page a URL is,
 * whether the URL is an engine's ad-click link, and whether it points at the engine's own pages.
 * Each matching method compiles its patterns on every call and tries them in a fixed order,
 * returning at the first match, so an earlier pattern wins when two could match. The source names
 * returned by the lookup methods ("baidu", "google", "sogou") are the values isAdvertise and
 * isSelf expect as their first argument. No state is kept between calls.
 */
package com.sohu.sogourank.request.ni;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NiPatternUtil {
	public static final String BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http[s]?://www1?\\.baidu\\.com(\\.cn)?[\\\\\\/](((s|baidu)\\?)|(#wd=))";
    /**
     * Any lowercase host label, optionally followed by a 1, whose path starts with "link?" or
     * "ulink?".
     */
    public final static String BAIDU_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR = "^http[s]?://[a-z]+[1]?\\.baidu\\.com(\\.cn)?[\\\\\\/][u]?link\\?";
    /**
     * Any http host ending in .baidu.com or .baidu.com.cn, followed by a slash.
     */
    public final static String BAIDU_SELF_PAGE_PATTERN_STR = "^http://[^\\/]*\\.baidu\\.com(\\.cn)?\\/";
    public final static String BAIDU_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR = "^http://[a-z]+\\.baidu\\.com\\/(baidu|cpro|adrc|cb|zhixin)\\.php\\?";
    /**
     * Product subdomains that isSelf checks before the general Baidu pattern, so these hosts are
     * reported as not self.
     */
    public final static String BAIDU_UESFUL_PRODUCT_PAGE_PATTERN_STR = "^http://(wenku|apps\\.hi|baike|tieba|hi|youa|jingyan|ting|zhidao)\\.baidu\\.com\\/";
    public final static String GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk|\\.tw|\\.jp)?[\\\\\\/](search\\?|(\\#)(.*)(\\&q\\=))";
    public final static String GOOGLE_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk|\\.tw|\\.jp)?[\\\\\\/](url)\\?";
    public final static String GOOGLE_SELF_PAGE_PATTERN_STR = "^http://[^\\/]*\\.google\\.(com|cn)(\\.hk)?\\/";
    public final static String GOOGLE_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR = "^http://www.google\\.(com|cn)(\\.hk)?\\/aclk\\?";
    /**
     * Only plain http is accepted here, with paths s, sogou, sohu or web.
     */
    public final static String SOGOU_SEARCH_PATTERN_STR = "^http:\\/\\/www1?\\.sogou\\.com(\\.cn)?[\\\\\\/](s|sogou|sohu|web)\\?";
    public final static String SOGOU_NEWS_PATTERN_STR = "^http:\\/\\/news\\.sogou\\.com(\\.cn)?[\\\\\\/]news\\?";
    public final static String SOGOU_PICTURE_PATTERN_STR = "^http:\\/\\/pic\\.sogou\\.com(\\.cn)?[\\\\\\/]d\\?";
    /**
     * Returns "baidu" or "google" for a search-result page, trying Baidu first, or null when
     * neither matches. The ^ anchor makes find() behave as a prefix test.
     */
    public String getSearchResultPattern(String refer) {
        Pattern pattern = Pattern.compile(BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
        Matcher matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "baidu";
        }
        pattern = Pattern.compile(GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
        matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "google";
        }
        return null;
    }
    
    /**
     * Same as getSearchResultPattern, with Sogou tried third, so it can also return "sogou".
     */
    public String getSearchResultPatternWithSogou(String refer) {
        Pattern pattern = Pattern.compile(BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
        Matcher matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "baidu";
        }
        pattern = Pattern.compile(GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
        matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "google";
        }
        pattern = Pattern.compile(SOGOU_SEARCH_PATTERN_STR);
        matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "sogou";
        }
        return null;
    }
    
    /**
     * True only when refer starts like a Sogou search page.
     */
    public boolean isSogouSearchResultPattern(String refer) {
        Pattern pattern = Pattern.compile(SOGOU_SEARCH_PATTERN_STR);
        Matcher matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns "baidu" or "google" for a search-engine redirect link, or null.
     */
    public String getRedirectPattern(String refer) {
        Pattern pattern = Pattern.compile(BAIDU_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR);
        Matcher matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "baidu";
        }
        pattern = Pattern.compile(GOOGLE_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR);
        matcher = pattern.matcher(refer);
        if (matcher.find()) {
            return "google";
        }
        return null;
    }
    
    /**
     * The source picks which ad pattern is tested. Any other source, including "sogou", gives
     * false. source must be non-null because equals is called on it.
     */
    public boolean isAdvertise(String source, String url) {
        Pattern pattern = null;
        Matcher matcher = null;
        if (source.equals("baidu")) {
            pattern = Pattern.compile(BAIDU_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR);
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                return true;
            }
        }
        if (source.equals("google")) {
            pattern = Pattern.compile(GOOGLE_WEB_SEARCH_ADVERTISEMENT_PATTERN_STR);
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isSelf(String source, String url) {
        if (url == null) {
            return false;
        }
        Pattern pattern = null;
        Matcher matcher = null;
        // This must run before the general Baidu self check below. Otherwise product pages would
        // also match it and return true.
        if (source.equals("baidu")) {
            pattern = Pattern.compile(BAIDU_UESFUL_PRODUCT_PAGE_PATTERN_STR);
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                return false;
            }
        }
        if (source.equals("baidu")) {
            pattern = Pattern.compile(BAIDU_SELF_PAGE_PATTERN_STR);
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                return true;
            }
        }
        if (source.equals("google")) {
            pattern = Pattern.compile(GOOGLE_SELF_PAGE_PATTERN_STR);
            matcher = pattern.matcher(url);
            if (matcher.find()) {
                pattern = Pattern.compile(GOOGLE_WEB_SEARCH_REDIRECT_PAGE_PATTERN_STR);
                matcher = pattern.matcher(url);
                if (matcher.find()) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
    
    public static void main(String[] args) {
    }
}
