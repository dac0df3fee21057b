/*
 * Static string helpers for crawler URLs. complete resolves a link against the page it was found
 * on, and outputUrlProc normalizes a URL for output. cutHead and getTail strip the scheme and
 * host. urlProc reduces a URL to a pattern by turning percent-encoded runs into WORD and digit
 * runs into 0. urlEncoder percent-encodes only runs of non-printable or non-ASCII characters,
 * using findFirst to locate each run and strEncoder to encode it.
 */
package com.evrovan.web.selector.pfe;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;

public class URIProc {
    /**
     * Resolves relative against base with java.net.URI after a few repairs, and falls back to
     * plain string joining when either string is not a valid URI.
     */
    public static String complete(String base, String relative) throws URISyntaxException { 
        /**
        * complete the path
        */

        int pos;
        pos = base.indexOf("?");
        //实现相对地址?
        if(relative.startsWith("?") && (pos != -1)) {
            String strStart = base.substring(0, pos);
            return strStart + relative;
        }
        // Anything java.net.URL accepts as an absolute URL is returned unchanged.
        try {
            new URL(relative);
            return relative;
        }
        catch(MalformedURLException e) { /*do nothing*/ }
        if (!relative.startsWith("/")
            && !relative.startsWith(".")
            && !relative.startsWith("?")
            && !relative.startsWith("#")) {
            String[] spStr = relative.split("/");
            String[] baseStr = base.split("/");
            if (baseStr.length > 3 && spStr.length > 1
                && baseStr[3].indexOf(spStr[0]) != -1) {
                //quietly fix the url which missed /
                relative = "/" + relative;
            }
        }
        //relative fix
        if(relative.indexOf(' ') != -1) {
            // A space makes the URI constructor throw, which would send the link to the fallback
            // branch.
            relative = relative.replaceAll(" ", "");
        }
        URI urlResolved;
        try {
            URI urlBase = new URI(base);
            URI urlRelative = new URI(relative);
            urlResolved = urlBase.resolve(urlRelative);
        } catch (URISyntaxException e1) {
            int endpos = base.indexOf('/', 8);
            if(endpos == -1) {
                //DO NOT PROCESS!
                return "";
            }

            String guessStr;
            // Script, mail, absolute, fragment and template-like links that failed to parse give
            // ""; any other link is appended to the base's scheme and host.
            if(relative.startsWith("javascript")
                || relative.startsWith("mailto")
                || relative.startsWith("http")
                || relative.startsWith("#")
                || relative.startsWith("$")
                || relative.startsWith("<")
                || relative.startsWith("{")) {
                //DO NOT PROCESS!
                guessStr = "";
            }
            else if(relative.startsWith("/")
                || base.substring(0, endpos).endsWith("/")) {
                guessStr = base.substring(0, endpos) + relative;
            }
            else {
                guessStr = base.substring(0, endpos) +"/" + relative;
            }
            return guessStr;
        }
        // URI.resolve already collapses "." and ".." segments, and any "../" still left, such as
        // one climbing above the root, is deleted. main's example base ends in
        // "/bbs/archiver/?tid-799038.html", and with "../archiver/../fid-20.html" the result ends
        // in "/bbs/fid-20.html".
        String checkStr = urlResolved.toString();
        if(checkStr.indexOf("../") != -1) {
            checkStr = checkStr.replaceAll("\\.\\./", "");
        }
        return checkStr;
    }

    /**
     * If the URI cannot be parsed, the string is returned with only its host lowercased.
     */
    public static String outputUrlProc(String url) {
    //要对URL进行规范化处理，去除#...字符串的问题
    /**
        * http://www.baidu.com/a//b -> http://www.baidu.com/a/b
        * http://www.baidu.com/aa/.. -> http://www.baidu.com/
        * http://www.baidu.com/aa/a.html##sds -> http://www.baidu.com/aa/a.html
        */
        //let host to lower case
        String tmpurl = url;
        String[] strSplit = url.split("/");
        if (strSplit.length > 2) {
            strSplit[2] = strSplit[2].toLowerCase();
            url = joinStr("/", strSplit);
            // split drops trailing empty strings, so the join loses a trailing slash and it must
            // be put back.
            if(tmpurl.endsWith("/")) {
                url += "/";
            }
        }
    String outPutUrl = null;
        try {
            URI uri = new URI(url);
            URI outPutUri = uri.normalize();
            outPutUrl = outPutUri.toString();
        } catch (URISyntaxException e) {
            return url;
        }
        int pos = 0;
        if((pos = outPutUrl.indexOf('#')) != -1) {
            outPutUrl = outPutUrl.substring(0, pos);
        }
    //对于URL最后的'/'进行修补，以www.baidu.com为例
        if ((outPutUrl.length() > 0)
            && (outPutUrl.indexOf("/", 8) == -1)) {
            outPutUrl = outPutUrl + "/";
        }
    //对于？？的URL直接丢掉
        if(outPutUrl.contains("??")) {
            outPutUrl = "";
        }
    if(outPutUrl.startsWith("mailto")) {
            outPutUrl = "";
        }
        return outPutUrl;
    }

    public static String cutHead(String url) throws URISyntaxException {
    /**
    * http://www.baidu.com/ -> ""
    * http://www.baidu.com/hel -> /hel
    * http://www.baidu.com/hel/ -> /hel
    */
        URI uri = new URI(url);
        //防止后面只要路径不要参数的时候会收到NPE
        String shortUrl = "";
        String path = uri.getPath();
        if(path == null)
            path = "";
        String query = uri.getQuery();
        if(query == null)
            query = "";
        String fragment = uri.getFragment();
        if(fragment == null) {
            fragment = "";
        }
        shortUrl = path + query + fragment;
        if(shortUrl.endsWith("/")) {
            shortUrl = shortUrl.substring(0, shortUrl.length() - 1);
        }
        return shortUrl;
    }
    public static String getTail(String url) {
    //去掉协议和主机部分
        String strTail = url.replaceFirst("http://.*?/", "");
        return strTail;
    }

    /**
     * Encoded runs are replaced before digits; in the other order "%20" would become "%0" and
     * break findWords' three-character steps. For example, "/s?q=%E4%B8%AD&p=12" gives
     * "/s?q=WORD&p=0".
     */
    public static String urlProc(String url) {
        if (url == null) {
            return "";
        }
        String resultStr = transKeyWords(url);
        resultStr = transNums(resultStr);
        return resultStr;
    }

    public static String transNums(String url) {
    //数字都归一化一下
    /**
     * 首先要替换掉所有的数字
     */
        return url.replaceAll("\\d+", "0");
    }

    /**
     * Each pass copies the text before the next '%' run, writes WORD in its place and continues
     * after the run. The tail after the last run is copied once the loop ends.
     */
    public static String transKeyWords(String url) {
        /**
        * extract the encoded pattern
        */
        int startPos = 0;
        int endPos;
        StringBuilder sb = new StringBuilder();
        while((endPos = findWords(url, startPos)) != -1) {
            int midPos = url.indexOf('%', startPos);
            sb.append(url.substring(startPos, midPos));
            sb.append("WORD");
            startPos = endPos;
        }
        if(startPos < url.length() && startPos != -1) {
            // The tail is copied through to the end of the URL.
            sb.append(url.substring(startPos));
        }
        return sb.toString();
    }
    /**
     * Returns the index just past the run of %XX triples that starts at the first '%' from
     * startPos, or -1 if there is none. Each step moves three characters and stops at the first
     * position that is not '%'. A run reaching the end returns url.length(), so "a%2" ends at 3.
     */
    public static int findWords(String url, int startPos) {
        if (startPos == -1) {
            return -1;
        }
        int beginPos = url.indexOf('%', startPos);
        if (beginPos == -1) {
            return -1;
        }
        int pos = beginPos;
        while(pos < url.length()) {
            pos += 3;
            if(pos >= url.length()) {
                pos = url.length();
                break;
            }
            if(url.charAt(pos) != '%') {
                break;
            }
        }
        return pos;
    }

    /**
     * Removes only the first ".html" or dot-letter-"html" such as ".shtml", wherever it occurs:
     * "/a/b.shtml" gives "/a/b".
     */
    public static String rmHtml(String url) {
        //use regex to process
    String strRm = url.replaceFirst("\\.html|\\.[a-z]html", "");
        return strRm;
    }

    /**
     * Form-encodes s in the given charset. An unsupported charset falls back to UTF-8, and if that
     * fails too s is returned unencoded.
     */
    public static String strEncoder(String s, String charset) {
        try {
            return URLEncoder.encode(s, charset);
        }
        catch (UnsupportedEncodingException e) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            }
            catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
                return s;
            }
        }
    }
    /**
     * Returns the first run of characters outside printable ASCII 0x21..0x7e (spaces, controls or
     * non-ASCII), or null if every character is printable. In "q=é&x" the run is "é".
     */
    public static String findFirst(String s) {
        int startpos = -1;
        int endpos = -1;
        int i = 0;
        for (i = 0; i < s.length(); i++) {
            if(s.charAt(i) >0x7e || s.charAt(i) < 0x21) {
                break;
            }
        }
        if(i < s.length()) {
            startpos = i;
        }
        else {
            return null;
        }
        for (i = startpos; i < s.length(); i++) {
            if(s.charAt(i) <= 0x7e && s.charAt(i) >= 0x21) {
                break;
            }
        }
        endpos = i;
        return s.substring(startpos, endpos);
    }

    /**
     * Removes all whitespace, then encodes each run that findFirst returns and copies the
     * printable text between runs. With UTF-8, "a é" becomes "aé" and then "a%C3%A9". indexOf
     * finds each run at its real position because the text before it is all printable.
     */
    public static String urlEncoder(String s, String charSet) {
        String othStr = null;
        String headStr = null;
        StringBuilder sb = new StringBuilder();
        //去除中间空格、tab。。。。
        s = s.replaceAll("\\s+","");
        if(charSet == null || charSet =="") {
            charSet = "UTF-8";
        }
        while((othStr = findFirst(s)) != null) {
            headStr = s.substring(0, s.indexOf(othStr));
            sb.append(headStr);
            sb.append(strEncoder(othStr, charSet));
            //重置
            s = s.substring(s.indexOf(othStr)+othStr.length());
        }
        sb.append(s);
        return sb.toString();
    }
    /**
     * Puts the separator only between elements; an empty array gives "".
     */
    public static String joinStr(String join, String[] strAry) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < strAry.length; i ++) {
            if(i == strAry.length - 1) {
                sb.append(strAry[i]);
            }
            else {
                sb.append(strAry[i]).append(join);
            }
        }
        return new String(sb);
    }
    public static void main(String[] args) {
        String url = "http://203.0.113.165/bbs/archiver/?tid-799038.html";
        String relativePath = "../archiver/../fid-20.html";
        String burl = "http://2sc.sohu.com/ah/";
        System.out.println(outputUrlProc(burl));
        try {
            System.out.println(complete(url,relativePath));
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }
}
