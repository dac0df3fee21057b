/*
 * Maps a desktop URL to its mobile URL using two rule files loaded once in the constructor.
 * Site-level rules give a per-site prefix. Pattern rules give a per-domain list of source and
 * destination URL pairs matched by regex. web2wap tries the site rule first and falls back to the
 * patterns, returning "" when nothing applies.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;
import com.sohu.searchhub.data2.MappingUtils;
import com.sohu.searchhub.data2.Web2WapInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Web2WapGenerator {
    /**
     * Pattern rules grouped by the domain of their source URL, kept in file order, so the first
     * matching rule in a domain wins.
     */
    HashMap<String, ArrayList<Web2WapInfo>> data;
    /**
     * Site name mapped to the mobile prefix that replaces scheme and host.
     */
    HashMap<String, String> site_level_rule;

    public Web2WapGenerator(String web2wap_pattern_file, String site_level_pattern_file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(new File(web2wap_pattern_file)));
        data = new HashMap<String, ArrayList<Web2WapInfo>>();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#") || line == null || line.equals(""))
                continue;
            // A line that makes parseLine throw, for example one without exactly three tab fields,
            // is skipped silently by the catch below.
            try {
                line = line.trim();
                Web2WapInfo item = null;
                ArrayList<Web2WapInfo> mrl = null;
                item = parseLine(line);
                if (!data.containsKey(item.getDomain())) {
                    mrl = new ArrayList<Web2WapInfo>();
                    data.put(item.getDomain(), mrl);
                    mrl.add(item);
                } else {
                    mrl = data.get(item.getDomain());
                    mrl.add(item);
                }
            } catch (Exception ignore) {

            }
        }
        reader.close();

        site_level_rule = new HashMap<String, String>();
        reader = new BufferedReader(new FileReader(new File(site_level_pattern_file)));
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("#") || line == null || line.equals(""))
                continue;
            // This loop has no catch, so a line without a tab makes segs[1] throw and aborts
            // construction.
            String[] segs = line.trim().split("\t");
            site_level_rule.put(segs[0], segs[1]);
        }
        reader.close();
    }

    /**
     * Only the first two of the three fields are used; the regex is built from the source URL
     * anchored with $ so the match has to run to the URL's end.
     */
    public static Web2WapInfo parseLine(final String line) throws Exception {
        if (line == null || line.equals("") || line.startsWith("#"))
            return null;
        final String[] strs = line.split("\t");

        if (strs.length != 3)
            throw new Exception("Number of data field not match: " + strs.length + " expect: 3");

        Web2WapInfo mr = new Web2WapInfo();
        mr.setSrcUrl(strs[0].trim());
        mr.setDstUrl(strs[1].trim());
        String site = URLUtils.getDomainWithoutPort(strs[0].trim());
        mr.setDomain(site);
        mr.setPriority(0);
        mr.setType(1);
        mr.setRegex(MappingUtils.getRegex(mr.getSrcUrl() + "$"));
        return mr;
    }

    public String siteLevelWeb2wap(String pc_url) {
        String site = URLUtils.getDomainWithoutPort(pc_url);
        String wap_url = "";
        int begin = 0;
        if (pc_url.startsWith("http://"))
            begin = 7;
        else if (pc_url.startsWith("https://"))
            begin = 8;
        int site_end = pc_url.indexOf("/", begin);
        if (site_end < 0)
            return "";
        String left_url = pc_url.substring(site_end + 1);
        String wap_prefix = site_level_rule.get(site);
        wap_url = wap_prefix + left_url;

        return wap_url;
    }

    public String patternLevelWeb2wap(String pc_url) {
        String wap_url = "";
        String site = URLUtils.getDomainWithoutPort(pc_url);
        if (!data.containsKey(site))
            return "";
        for (final Web2WapInfo mr : data.get(site))
            if (MappingUtils.isMatch(pc_url, mr.getRegex())) {
                wap_url = MappingUtils.getDstUrl(pc_url, mr);
                return wap_url;
            }
        return "";
    }

    public String web2wap(String pc_url) {
        String wap_url = "";

        String site = URLUtils.getDomainWithoutPort(pc_url);

        // A site-level rule takes precedence: when one exists, pattern rules for that site are
        // never consulted.
        if (site_level_rule.containsKey(site)) {
            wap_url = siteLevelWeb2wap(pc_url);
            return wap_url;
        }

        wap_url = patternLevelWeb2wap(pc_url);

        return wap_url;
    }

    public static void main(String[] args) throws Exception {
        Web2WapGenerator generator = new Web2WapGenerator("filtered_redirect_rules.txt", "site_level_rule.txt");

        String url = "http://bbs.cool-de.com/thread-150466-1-1.html";
        System.out.println(generator.web2wap(url));
    }
}
