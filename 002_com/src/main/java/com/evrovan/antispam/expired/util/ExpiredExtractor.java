/*
 * Decides whether a crawled page looks expired and packs the verdict into an ExpireResult. The
 * constructor loads host, prefix and regex keyword rules from a GBK-encoded file in the working
 * directory. checkExpire first applies those rules to whitespace-normalised HTML. Only when no
 * rule covers the URL does it parse the page with jsoup, search div, p, span and em text with a
 * fixed pattern, and then run image and class checks for two specific domains. GetOffPageInfo
 * supplies a layout template string stored with the result. The keyword helpers share a
 * convention: 1 means a keyword hit, 2 means a rule matched the URL but no keyword appeared, and 0
 * means no rule applied.
 */
package com.evrovan.antispam.expired.util;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mainBlock.bean.ExpireResult;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ExpiredExtractor {

    /**
     * Each map goes from a rule key (host, URL prefix or regex over the URL) to every keyword
     * listed for it. Repeated keys in the file append to the same list.
     */
    private HashMap<String, ArrayList<String>> hostToKeywordMap = new HashMap<String, ArrayList<String>>();
    private HashMap<String, ArrayList<String>> regexToKeywordMap = new HashMap<String, ArrayList<String>>();
    private HashMap<String, ArrayList<String>> prefixToKeywordMap = new HashMap<String, ArrayList<String>>();
    /**
     * Reused for every checkExpire call; its fields are reset at the start of each getTemplate
     * call.
     */
    private GetOffPageInfo getBean = new GetOffPageInfo();

    public ExpiredExtractor() {
        String file = "host.keyword.list";
        try {
            // An unreadable file only prints the stack trace, leaving all three maps empty so
            // every keyword check returns 0.
            loadKeywordMap(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void loadKeywordMap(String file) throws IOException {
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), "gbk");
        BufferedReader br = new BufferedReader(isr);
        String line = null;

        while ((line = br.readLine()) != null) {
            // Each line is key, type and keyword separated by tabs. Lines with another field count
            // or an unknown type are skipped.
            String[] info = line.split("\t");
            if (info.length == 3) {
                String type = info[1];
                if (type.equals("host")) {
                    ArrayList<String> list = new ArrayList<String>();
                    if (hostToKeywordMap.containsKey(info[0])) {
                        list = hostToKeywordMap.get(info[0]);
                    }
                    list.add(info[2]);
                    hostToKeywordMap.put(info[0], list);
                } else if (type.equals("prefix")) {
                    ArrayList<String> list = new ArrayList<String>();
                    if (prefixToKeywordMap.containsKey(info[0])) {
                        list = prefixToKeywordMap.get(info[0]);
                    }
                    list.add(info[2]);
                    prefixToKeywordMap.put(info[0], list);

                } else if (type.equals("regex")) {
                    ArrayList<String> list = new ArrayList<String>();
                    if (regexToKeywordMap.containsKey(info[0])) {
                        list = regexToKeywordMap.get(info[0]);
                    }
                    list.add(info[2]);
                    regexToKeywordMap.put(info[0], list);
                }

            }
        }
        isr.close();
        br.close();
        int size = hostToKeywordMap.size();
        System.out.print("hostToKeywordMap size:" + size);
        size = prefixToKeywordMap.size();
        System.out.print("prefixToKeywordMap size:" + size);
        size = regexToKeywordMap.size();
        System.out.print("regexToKeywordMap size:" + size);
        System.out.println();

    }

    /**
     * Counts elements whose lowercased text contains the fixed pattern. Empty text is skipped, and
     * so are matches whose text exceeds 150 bytes in GBK, so long containers that merely include
     * the phrase do not count.
     */
    private int isExpired(Elements elements) throws IOException {

        int count = 0;

        String regex = "((\ufffd\ufffd.*(\ufffd\u00bc\ufffd|\ufffd\ufffd\ufffd\ufffd|\ufffd\ufffd\ufffd\ufffd|\ufffd\u00b9\ufffd|\ufffd\ufffd\ufffd\ufffd|\ufffd\u06f9\ufffd|\ufffd\u06ff\ufffd|\ufffd\ufffd\ufffd\ufffd|\u0231\ufffd\ufffd))|(\ufffd\u07bb\ufffd)|(\u0231\ufffd\ufffd)|(\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd)|(\u0363\u05b9\ufffd\ufffd\ufffd\ufffd))";

        Pattern pattern = Pattern.compile(regex);

        for (Element element : elements) {
            String anchor = element.text();
            if (anchor == null || anchor.equals(""))
                continue;
            String tag = element.tagName().toLowerCase();
            anchor = anchor.toLowerCase();
            Matcher matcher = pattern.matcher(anchor);

            if (matcher.find()) {

                matcher.group();
                int anchorLen = anchor.getBytes("gbk").length;


                if (anchorLen > 150)
                    continue;

                count++;
            }
        }

        return count;
    }

    /**
     * Returns 1 for the first element whose class attribute, lowercased, contains r-old, and 0
     * otherwise.
     */
    private int isLetyoExpiredFirst(Elements elements) throws IOException {

        String regex = "r-old";
        for (Element element : elements) {

            String className = element.attr("class");
            if (className == null) {
                continue;
            }
            className = className.toLowerCase();
            if (className.contains(regex)) {
                return 1;
            }


        }
        return 0;
    }

    /**
     * Returns 1 when any img src contains a match for either static-asset pattern; find() lets the
     * match sit anywhere inside src.
     */
    private int isGanjiExpired(Elements elements) throws IOException {
        String regex = "http://stacdn[0-9]+.ganjistatic[0-9]+.com/src/image/v[0-9]+/house/btn_(rent|sale).png";

        String regex2 = "http://sta.ganjistatic[0-9]+.com/src/image/v[0-9]+/(expire.png|job_deceived/job_text.png)";
        Pattern pattern = Pattern.compile(regex);
        Pattern pattern2 = Pattern.compile(regex2);

        for (Element element : elements) {

            String src = element.attr("src");
            Matcher matcher = pattern.matcher(src);
            Matcher matcher2 = pattern2.matcher(src);
            if (matcher.find() || matcher2.find()) {
                return 1;
            }

        }

        return 0;
    }

    /**
     * The host is cut from the URL at the offsets UrlInfo reports. A listed host with none of its
     * keywords present returns 2, which tells isKeywordExpired that a rule covers the page but
     * found no sign of expiry.
     */
    private int isHostKeywordExpired(String html, String url) throws IOException {

        UrlInfo ui = new UrlInfo(url);
        String host = url.substring(ui.getHostHead(), ui.getHostTail());

        if (hostToKeywordMap.containsKey(host)) {
            ArrayList<String> keyWordList = hostToKeywordMap.get(host);
            for (String keyWord : keyWordList) {
                if (html.contains(keyWord)) {
                    return 1;
                }
            }

            return 2;
        }

        return 0;
    }

    /**
     * Every prefix the URL starts with is tried. The first keyword found returns 1 at once, and
     * flag records that some prefix matched with a non-empty keyword list.
     */
    private int isPrefixKeywordExpired(String html, String url) throws IOException {
        boolean flag = false;
        for (String prefix : prefixToKeywordMap.keySet()) {
            ArrayList<String> keyWordList = prefixToKeywordMap.get(prefix);
            if (url.startsWith(prefix)) {
                for (String keyWord : keyWordList) {
                    if (html.contains(keyWord)) {
                        return 1;
                    }
                    flag = true;
                }

            }
        }

        if (flag) {
            return 2;
        }

        return 0;
    }

    /**
     * Each regex is compiled on every call and matched with find(), so it may match any part of
     * the URL rather than the whole of it.
     */
    private int isRegexKeywordExpired(String html, String url) throws IOException {
        boolean flag = false;
        for (String regex : regexToKeywordMap.keySet()) {
            ArrayList<String> keywordList = regexToKeywordMap.get(regex);
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(url);
            if (matcher.find()) {
                for (String keyword : keywordList) {
                    if (html.contains(keyword)) {
                        return 1;
                    }
                    flag = true;
                }
            }
        }

        if (flag) {
            return 2;
        }

        return 0;
    }

    /**
     * Combines the rule sets in the order host, prefix, regex. Once an earlier set has returned 2,
     * later keyword hits are ignored and the result stays 2. For example, a listed host without
     * its keyword, plus a matching prefix whose keyword appears, still gives 2.
     */
    private int isKeywordExpired(String html, String url) throws IOException {
        boolean flag = false;
        int count = isHostKeywordExpired(html, url);
        if (count == 1) {
            return 1;
        } else if (count == 2) {
            flag = true;
        }

        count = isPrefixKeywordExpired(html, url);
        if (count == 1 && !flag)
            return 1;
        else if (count == 2)
            flag = true;

        count = isRegexKeywordExpired(html, url);
        if (count == 1 && !flag)
            return 1;

        if (flag)
            return 2;

        return 0;
    }

    /**
     * Line breaks are removed before other whitespace is collapsed, so text split across lines
     * joins without a space; runs of spaces and tabs then become one space.
     */
    private String filterHtml(String html) {

        html = html.replaceAll("\r", "");
        html = html.replaceAll("\n", "");
        html = html.replaceAll("\\s+", " ");

        return html;
    }

    public ExpireResult checkExpire(String url, String html) throws IOException {

        html = filterHtml(html);

        Document doc = Jsoup.parse(html, url);

        if (doc == null)
            return null;

        ExpireResult result = new ExpireResult();

        // The template is computed before any check, so it is available whether the verdict comes
        // from keywords or from the DOM scans.
        String template = getBean.getTemplate(doc);

        int count = isKeywordExpired(html, url);
        if (count == 1) {
            result.setExpire(true);
            result.setCount(count);
            result.setTemplate(template);
        }

        // A keyword result of 2 also returns here, without any field set on the result, so a URL
        // covered by a rule never reaches the DOM scans.
        if (count > 0)
            return result;


        Elements divElements = doc.select("div");
        count = isExpired(divElements);

        // Tag groups are tried in the order div, p, span, em. The first group with a nonzero count
        // stops the search, and the reported count is that group's count.
        if (count == 0) {
            Elements pElements = doc.select("p");
            count = isExpired(pElements);
            if (count == 0) {
                Elements spanElements = doc.select("span");
                count = isExpired(spanElements);
                if (count == 0) {
                    Elements emElements = doc.select("em");
                    count = isExpired(emElements);
                }
            }

        }

        // The domain-specific checks run only when the generic text scan found nothing. The domain
        // is cut out with UrlInfo offsets and compared ignoring case.
        if (count == 0) {
            UrlInfo ui = new UrlInfo(url);
            String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
            if (domain.equalsIgnoreCase("ganji.com")) {
                Elements elements = doc.select("img");
                count = isGanjiExpired(elements);

            }
        }

        if (count == 0) {
            UrlInfo ui = new UrlInfo(url);
            String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
            if (domain.equalsIgnoreCase("letyo.com")) {
                Elements aElements = doc.select("a");
                count = isLetyoExpiredFirst(aElements);
            }

        }
        // Here count is 0 or a positive match count, and expire is set only when the count is
        // positive.
        result.setCount(count);
        result.setTemplate(template);
        if (count > 0)
            result.setExpire(true);

        return result;
    }
}
