/*
 * URL helpers built on UrlInfo offsets and java.net.URL: domain extraction with numeric-address
 * substitution, home-page URL construction and tests, host with optional port, and the DocId256
 * docid string. isHomePage builds on getHome and getHostWithPort, and isTopHomePage on getDomain;
 * the only shared state is the compiled address pattern.
 */
package com.evrovan.antispam.util;

import com.evrovan.web.selector.urllib.DocId256;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {

    static Pattern ipUrlPattern = Pattern.compile("^http://(\\d+\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?$");
    /**
     * Url -> Domain
     */
    static public String getDomain(String url) {
        com.evrovan.web.selector.urllib.UrlInfo ui = new com.evrovan.web.selector.urllib.UrlInfo(url);
        // The UrlInfo offsets are applied to the default-charset bytes of url, not to its
        // characters.
        String host = new String(Arrays.copyOfRange(url.getBytes(), ui.getHostHead(), ui.getHostTail()));
        String domain = new String(Arrays.copyOfRange(url.getBytes(), ui.getDomainHead(),
                ui.getDomainTail()));
        Matcher m = ipUrlPattern.matcher(host);
        // Only when the host slice matches does its dotted address replace the domain.
        if(m.matches()) {
            domain = m.group(1);
        }
        return domain;
    }

    /**
     * Get Home Url (内页url->首页) eq. http://www.sina.com -> http://www.sina.com/
     */
    static public String getHome(String url) {
        String host = getHostWithPort(url);
        return "http://" + host + "/";
    }

    static public String getHost(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        return u.getHost();
    }

    static public String getHostWithPort(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        String host = u.getHost();
        int port = u.getPort();
        if (port < 0)
            return host;
        return host + ":" + String.valueOf(port);
    }

    /**
     * 获取url对应docid
     */
    static public String getDocId(String url) {
        return DocId256.bytesToDocid(DocId256.url2docId(url));
    }

    /**
     * 是否为根首页( host is Domain ) eq. http://www.sina.com/
     */
    static public boolean isTopHomePage(String url) {
        String domain = getDomain(url);
        if (url.equals("http://" + domain + "/"))
            return true;
        if (url.equals("http://www." + domain + "/"))
            return true;
        if (url.equals("http://" + domain))
            return true;
        if (url.equals("http://www." + domain))
            return true;
        return false;
    }

    /**
     * 是否为首页 ( e.g. http://www.sina.com/ , http://baike.baidu.com/ )
     */
    static public boolean isHomePage(String url) {
        String home = getHome(url);
        if (home.equals(url))
            return true;
        if (home.equals(url + '/'))
            return true;
        return false;
    }

    static public String domainOf(String url) {
        com.evrovan.web.selector.urllib.UrlInfo ui = new com.evrovan.web.selector.urllib.UrlInfo(url);
        // Same slice as getDomain but without the numeric-address substitution.
        return new String(Arrays.copyOfRange(url.getBytes(), ui.getDomainHead(), ui.getDomainTail()));
    }

    public static void main(String arg[]) {
        String url = "http://www.77\ufffd\ufffd\ufffd\u03b5\ufffdav.com/";
        // Demo: prints each helper's result for a sample url, then exits.
        System.out.println(url);
        System.out.println("Domain:" + getDomain(url));
        System.out.println("Home:" + getHome(url));
        System.out.println("Home with Port:" + getHostWithPort(url));
        System.out.println("Domain:" + domainOf(url));
        System.out.println("isHome:" + isHomePage(url));
        System.out.println("isTop:" + isTopHomePage(url));
        System.out.println("DocId:" + getDocId(url));
        System.out.println("Host:" + getHost(url));
        System.exit(0);
    }
}
