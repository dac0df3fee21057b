/*
 * Reads tab-separated lines from sample_urls2.txt and writes to invalid_parm_sample_urls.txt; the
 * first field of each line is handed to a RedirectUrlGenerator built from redirect_rule.txt and
 * redirect_err.txt, and fields from the third on are urls. For each line, urls with a query are
 * split by InvalidParmsUtils.getSampleUrl into one variant per dropped parameter. The variants are
 * grouped by parameter name across the whole line, and names with fewer than limit variants are
 * discarded. Each query url is then written, followed by its variants for the surviving names, one
 * url per output line. Both maps are rebuilt for every input line, so nothing carries over between
 * lines.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public  class InvalidParmsUrlSampler {
    public static void main(String[] args) throws IOException {
        RedirectUrlGenerator redirect_generator = new RedirectUrlGenerator("redirect_rule.txt", "redirect_err.txt");
        BufferedReader reader = new BufferedReader(new FileReader(new File("sample_urls2.txt")));
        BufferedWriter writer = new BufferedWriter(new FileWriter(new File("invalid_parm_sample_urls.txt")));
        String line;
        while((line = reader.readLine()) != null) {
            String[] segs = line.split("\t");
            // A line is dropped entirely when isRedirectError holds for its first field; segs[1]
            // is never read, so urls start at index 2.
            if(redirect_generator.isRedirectError(segs[0])) continue;
            // record parms and its sample urls in all urls of a site
            HashMap<String,ArrayList<String>> parms = new HashMap<String,ArrayList<String>>();
            // record original urls and its sample urls
            HashMap<String, HashMap<String,String>> sample_urls = new HashMap<String,HashMap<String,String>>();
            for(int i = 2; i < segs.length; i++) {
                String url = segs[i];
                // When the first field has a redirect rule, each url is replaced by getRedirectUrl
                // before the query test, so both maps hold the rewritten url.
                if(redirect_generator.isRedirect(segs[0])) {
                    url = redirect_generator.getRedirectUrl(segs[0], url);
                }
                // Only urls with a '?' followed later by '=' are sampled; for "p?a=1&b=2", tmp
                // becomes {a -> "p?b=2", b -> "p?a=1"}.
                if(InvalidParmsUtils.hasInvalidParms(url)) {
                    HashMap<String, String> tmp = InvalidParmsUtils.getSampleUrl(url);
                    // Keyed by url, so a url repeated on the line is written once but adds one
                    // variant per parameter to parms for each repeat.
                    sample_urls.put(url, tmp);
                    Iterator iter = tmp.entrySet().iterator();
                    while(iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String parm = (String)entry.getKey();
                        String surl = (String)entry.getValue();
                        if(parms.containsKey(parm)) {
                            ArrayList<String> urls = parms.get(parm);
                            urls.add(surl);
                            parms.put(parm, urls);
                        } else {
                            ArrayList<String> urls = new ArrayList<String>();
                            urls.add(surl);
                            parms.put(parm, urls);
                        }
                    }
                }
            }
            // keep only parms that occur in at least limit urls
            int limit = 10;
            Iterator iter = parms.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String parm = (String)entry.getKey();
                ArrayList<String> urls = (ArrayList<String>)entry.getValue();
                // The count is per parameter over the whole line: with limit 10, a name dropped
                // from 9 urls is removed and one dropped from 10 is kept.
                if(urls.size() < limit) {
                    iter.remove();
                }
            }
            iter = sample_urls.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String orignal_url = (String)entry.getKey();
                ArrayList<String> url_list = new ArrayList<String>();
                url_list.add(orignal_url);
                HashMap<String,String> parm_urls = (HashMap<String,String>)entry.getValue();
                Iterator iter_in = parm_urls.entrySet().iterator();
                while(iter_in.hasNext()) {
                    Map.Entry entry_in = (Map.Entry) iter_in.next();
                    String parm = (String)entry_in.getKey();
                    String parm_url = (String)entry_in.getValue();
                    // Variants whose parameter was filtered out are skipped, so url_list may hold
                    // only the original url, which is still written.
                    if(parms.containsKey(parm)) {
                        url_list.add(parm_url);
                    }
                }
                StringBuffer out_str = new StringBuffer();
                // write the original url and its sample urls, one per line
                for(int i = 0; i < url_list.size(); i++) {
                    out_str.append(url_list.get(i) + "\t");
                    writer.write(url_list.get(i)+"\n");
                }
                if(out_str.length() > 0) {
                    out_str.deleteCharAt(out_str.length() - 1);
                }
                out_str.append("\n");
            }
        }
        writer.close();
    }
}
