/*
 * Decides, per site and per URL prefix, whether pages look mobile-adapted, reading two local files
 * and writing adaption_info.txt. adaption3.txt supplies one URL per line, and the first URL seen
 * for each domain registers that site. t.txt supplies tab-separated rows of URL, content
 * difference, meta difference, meta flags, error flag and redirect flag, in the column order the
 * miner's reducer writes. Rows for unregistered domains are ignored. Each kept URL goes into the
 * pc or wap set of both its site and its prefix, and the sizes of those sets choose which lines
 * are written.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class AdaptionDetailPageFilter {

    private static class PrefixInfo {
        String prefix = "";
        HashSet<String> wap_urls = new HashSet<String>();
        HashSet<String> pc_urls = new HashSet<String>();
    }

    private static class SiteInfo {
        String homepage = "";
        HashSet<String> wap_urls = new HashSet<String>();
        HashSet<String> pc_urls = new HashSet<String>();
        HashMap<String, PrefixInfo> prefix2info = new HashMap<String, PrefixInfo>();
    }

    public static void main(String[] args) throws Exception {
        BufferedReader reader = new BufferedReader(new FileReader(new File("adaption3.txt")));
        HashMap<String, SiteInfo> site2info = new HashMap<String, SiteInfo>();
        String line;
        while ((line = reader.readLine()) != null) {
            String site = URLUtils.getDomainWithoutPort(line);
            // Only the first line per domain becomes the homepage; later lines of the same domain
            // change nothing.
            if (!site2info.containsKey(site)) {
                SiteInfo site_info = new SiteInfo();
                site_info.homepage = line;
                site2info.put(site, site_info);
            }
        }
        reader.close();
        reader = new BufferedReader(new FileReader(new File("t.txt")));
        while ((line = reader.readLine()) != null) {
            // Each row needs six tab-separated fields with numeric columns 1 to 5, or parsing
            // throws and the run stops.
            String[] segs = line.split("\t");
            double content_diff = new Double(segs[1]);
            double meta_diff = new Double(segs[2]);
            int meta_is_null = new Integer(segs[3]);
            int page_is_err = new Integer(segs[4]);
            int page_is_redirect = new Integer(segs[5]);
            String url = segs[0];
            String site = URLUtils.getDomainWithoutPort(url);
            if (site2info.containsKey(site)) {
                SiteInfo site_info = site2info.get(site);
                String prefix = UrlPrefixUtils.getPrefix(url);
                PrefixInfo prefix_info;
                if (site_info.prefix2info.containsKey(prefix)) {
                    prefix_info = site_info.prefix2info.get(prefix);
                } else {
                    prefix_info = new PrefixInfo();
                    site_info.prefix2info.put(prefix, prefix_info);
                }
                int page_is_bad_redirect = 0;
                // A redirect counts against the page only when the URL contains neither "thread"
                // nor "forum".
                if (page_is_redirect==1) {
                    if (url.indexOf("thread")<0 && url.indexOf("forum")<0) {
                        page_is_bad_redirect = 1;
                    }
                }
                // The URL is marked pc if either difference is below 0.1, if the meta flag is 2
                // (only wap metas NULL), or if the page errored or redirected badly. Sets drop
                // duplicates, so a URL repeated with the same verdict counts once.
                if (content_diff < 0.1 || meta_diff < 0.1 || meta_is_null == 2
                        || page_is_err == 1 || page_is_bad_redirect==1) {
                    site_info.pc_urls.add(url);
                    prefix_info.pc_urls.add(url);
                } else {
                    prefix_info.wap_urls.add(url);
                    site_info.wap_urls.add(url);
                }
            }
        }
        reader.close();
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File("adaption_info.txt")));
        Iterator iter = site2info.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            String site = (String)entry.getKey();
            SiteInfo site_info = (SiteInfo)entry.getValue();
            int pc_num = site_info.pc_urls.size();
            int wap_num = site_info.wap_urls.size();
            // Examples: pc 50 and wap 4 skips the site (50 > 40). pc 2 and wap 30 with more than
            // 20 prefixes writes one site line. pc 2 and wap 30 with only 5 prefixes falls through
            // to per-prefix lines.
            if (pc_num > wap_num*10) {
                continue;
            } else if (pc_num*10 < wap_num && site_info.prefix2info.size() > 20) {
                writer.write("site\t" + site + "\t" + pc_num + "\t" + wap_num);
                writer.newLine();
            } else {
                Iterator iter2 = site_info.prefix2info.entrySet().iterator();
                while (iter2.hasNext()) {
                    Map.Entry entry2 = (Map.Entry)iter2.next();
                    String prefix = (String)entry2.getKey();
                    PrefixInfo prefix_info = (PrefixInfo)entry2.getValue();
                    int pc_num2 = prefix_info.pc_urls.size();
                    int wap_num2 = prefix_info.wap_urls.size();
                    // A prefix is written only when its wap count exceeds ten times its pc count.
                    // A prefix with no pc URLs therefore needs at least one wap URL, and an empty
                    // prefix writes nothing.
                    if (pc_num2*10 < wap_num2) {
                        writer.write("prefix\t" + prefix + "\t" + pc_num2 + "\t" + wap_num2);
                        writer.newLine();
                    }
                }
            }
        }
        writer.flush();
    }
}
