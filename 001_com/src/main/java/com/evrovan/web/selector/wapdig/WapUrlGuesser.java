/*
 * Builds candidate mobile-site URLs for a desktop URL from fixed rewrite patterns: an m. prefix on
 * the whole URL, mobile paths after the scheme and host, mobile labels in place of the first host
 * label, and, when that label is not www, the label moved into the path under m. and wap. hosts.
 * main prints the list for one sample URL.
 */
package com.evrovan.web.selector.wapdig;

import java.util.ArrayList;

public class WapUrlGuesser {
    static ArrayList<String> guessWapUrl(String pc_url) {
        ArrayList<String> wap_urls = new ArrayList<String>();
        String wap_url = "";
        int begin_pos = 0;
        String url_head = "";
        if (pc_url.startsWith("http://")) {
            begin_pos = 7;
            url_head = "http://";
        } else if (pc_url.startsWith("https://")) {
            begin_pos = 8;
            url_head = "https://";
        }
        String url_tail = pc_url.substring(begin_pos);
        wap_urls.add(url_head + "m." + url_tail);

        int site_end = pc_url.indexOf("/", begin_pos);
        if (site_end < 0)
            site_end = pc_url.length();
        String trimed_url = pc_url.substring(0, site_end);
        wap_urls.add(trimed_url + "/m/");
        wap_urls.add(trimed_url + "/?m=1");
        wap_urls.add(trimed_url + "/3g/");
        wap_urls.add(trimed_url + "/mobile/");
        wap_urls.add(trimed_url + "/wap/");
        wap_urls.add(trimed_url + "/wap.asp");
        wap_urls.add(trimed_url + "/forum.php?mod=guide&view=hot&mobile=2");
        wap_urls.add(trimed_url + "/forum.php?mobile=yes");

        int dot_pos = pc_url.indexOf('.');
        String first_seg = pc_url.substring(begin_pos, dot_pos);
        String left_url = pc_url.substring(dot_pos + 1);
        site_end = left_url.indexOf('/');
        if (site_end < 0)
            site_end = left_url.length();
        String left_site = left_url.substring(0, site_end);

        wap_urls.add(url_head + "m." + left_url);
        wap_urls.add(url_head + "wap." + left_url);
        wap_urls.add(url_head + "mobile." + left_url);
        wap_urls.add(url_head + "3g." + left_url);
        wap_urls.add(url_head + "touch." + left_url);
        wap_urls.add(url_head + first_seg + ".m." + left_url);

        if (!first_seg.equals("www")) {
            wap_urls.add(url_head + "m." + left_site + "/" + first_seg + "/");
            wap_urls.add(url_head + "wap." + left_site + "/" + first_seg + "/");
        }

        return wap_urls;
    }

    public static void main(String[] args) throws Exception {
        String pc_url = "http://www.yahui.cc/";
        ArrayList<String> wap_urls = guessWapUrl(pc_url);

        for (String wap_url : wap_urls)
            System.out.println(wap_url);
    }
}
