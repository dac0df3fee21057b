/*
 * Detects mobile (WAP/3G) pages and selects their links. anaArray scans the start of the raw page
 * for a mobile doctype, a viewport meta with mobile scaling and a MobileOptimized meta. It also
 * checks the page URL against fixed host prefixes and substrings. The static markers are
 * uppercased and free of spaces so they match lines normalized the same way. If any of four rules
 * matches, getAllLinks returns the absolute "<a>" links of arrLine plus the page URL; otherwise
 * the list is empty.
 */
package com.evrovan.web.selector.pfe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WapParser implements InterParser {
    public static String WAP_LINE_UPPER = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">".toUpperCase().replace(" ", "");
    public static String MOBILE_OPT_STR="name=\"MobileOptimized\"".toUpperCase();

    public static Set<String> WAP_SITE_PREFIX_SET = new HashSet<String>() ;

    static {
        WAP_SITE_PREFIX_SET.add("http://m.");
        WAP_SITE_PREFIX_SET.add("http://3g.");
        WAP_SITE_PREFIX_SET.add("http://g3.");
        WAP_SITE_PREFIX_SET.add("http://wap.");
        WAP_SITE_PREFIX_SET.add("http://ucweb.");
        WAP_SITE_PREFIX_SET.add("http://news.m.");
    }

    public static Set<String> WAP_SITE_CONTAIN_SET = new HashSet<String>() ;

    static {
        WAP_SITE_CONTAIN_SET.add("3g.qq.com");
    }
    
    /**
     * Holds the anchor and anchor_text split out of a type-1 line.
     */
    public class Type1Info {
        String anchor;
        String anchor_text;
    };

    /**
     * ref is the page URL, arrLine holds the lines whose type-1 entries supply the links, and
     * OriPage is the raw HTML. A page longer than 500000 characters gets an empty list without
     * being scanned.
     */
    @Override
    public           ArrayList<OutputInfo> anaArray(String ref, ArrayList<String> arrLine, String OriPage) {

        //count page process time
        long wapstartTime = System.nanoTime();

        ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);

        int MAX_LINE = 30;

        //take it as a html page if html length > 500000
        if(OriPage.length() > 500000)
            return hrefs;

        boolean is_declare = false;
        boolean is_viewin = false;
        boolean is_mobileoptin = false;
        boolean is_wap_url_pre = false;
        boolean is_wap_url_contain = false;

        boolean is_wap_flag = false;

        StringBuilder sb;
        int line_no = 0;

        int idx_beg_line = -1;
        int idx_end_line = -1;

        for(String pri : WAP_SITE_CONTAIN_SET){
            if( ref.contains(pri) ) {
                is_wap_url_contain = true;
                break;
            }
        }

        // Reads OriPage line by line from idx_beg_line = -1, so the first line starts at 0; text
        // after the last newline is never examined. Empty lines are skipped and not counted. The
        // pre-increment stops the scan before the 30th non-empty line, so at most 29 lines are
        // checked, and "</HEAD>" also ends the scan.
        while (true) {
            
            idx_end_line = OriPage.indexOf("\n", idx_beg_line+1);
            if(idx_end_line == -1) {
                break;
            }
            String new_line = OriPage.substring(idx_beg_line+1, idx_end_line).trim();
            idx_beg_line = idx_end_line;
        
            if(new_line.length() == 0)
                continue;
        
            if(++line_no >= MAX_LINE)
                break;

            String new_line_upper = new_line.toUpperCase().replace(" ", "");
           
            // </head>
            if (new_line_upper.contains("</HEAD>"))
                break;

            //DOCTYPE 
            if (new_line_upper.contains(WAP_LINE_UPPER)){
                // The doctype alone is enough to call the page WAP, so scanning stops at once.
                is_declare = true;
                break;
            }
            //VIEWPORT 
            if (new_line_upper.contains("\"VIEWPORT\""))
                if (new_line_upper.contains("INITIAL-SCALE=1.") && (new_line_upper.contains("MAXIMUM-SCALE=2.") || new_line_upper.contains("MAXIMUM-SCALE=1."))){
                    // Matches for example <meta name="viewport" content="initial-scale=1.0,
                    // maximum-scale=1.0">, which after uppercasing and space removal contains all
                    // three markers. "initial-scale=1" without the dot does not match. The host
                    // prefix test runs only here, so is_wap_url_pre can be set only on pages with
                    // such a viewport.
                    is_viewin = true;
                    for(String pri : WAP_SITE_PREFIX_SET) {
                        if ( ref.startsWith(pri) ){
                            is_wap_url_pre = true;
                            break;
                        }
                    }
                }

            //MobileOptimized
            if (new_line_upper.contains(MOBILE_OPT_STR)) {
                is_mobileoptin = true;
            }
        }

           //4 rules  , may be belong to WAP , 3G
        sb = new StringBuilder();
        // The four rules are a mobile doctype, a viewport plus a mobile host prefix, a viewport
        // plus MobileOptimized, and a listed substring in the URL. sb gathers the names of the
        // rules that matched.
        if (is_declare) {
            is_wap_flag = true;
            sb.append("WAP1");
        }
        if(is_viewin && is_wap_url_pre) {
            is_wap_flag = true;
            sb.append("WAP2");
        }
        if(is_viewin && is_mobileoptin)  {
            is_wap_flag = true;
            sb.append("WAP3");
        }
        if (is_wap_url_contain ) { 
            is_wap_flag = true;
            sb.append("WAP4");
        }

        //get all links
        if (is_wap_flag) {
            hrefs = getAllLinks(ref, arrLine);
        }

        long wapalltime = System.nanoTime() - wapstartTime;

        return hrefs;
    }

    /**
     * Keeps type-1 lines whose anchor starts with "http"; a line without a tab has an empty anchor
     * and is dropped. Every entry gets selectType 4. The page URL is appended last, so the result
     * always has at least one entry, and duplicates are kept.
     */
    public ArrayList<OutputInfo> getAllLinks(String ref, ArrayList<String> arrLine) {

        ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);

        for(String s : arrLine) {
           if(getType(s) == 1) {
               OutputInfo oi = new OutputInfo();
               oi.selectType = 4;
               oi.url = anaType1(s).anchor;
               if((oi.url.length() > 0) && oi.url.startsWith("http")){
                   hrefs.add(oi);
               }
           }
        }

        OutputInfo urloi = new OutputInfo();
        urloi.selectType = 4;
        urloi.url = ref ;
        hrefs.add(urloi);
        return hrefs;
    }

    /**
     * Returns 1 for a whole "<a>...</a>" line, 2 for any other line starting with '<' and ending
     * with '>', and 3 otherwise.
     */
    public int getType(String line) {
        int typeNum = 0;
        if (line.startsWith("<a>") && line.endsWith("</a>")) {
            typeNum = 1;

        }
        else if (line.startsWith("<") && line.endsWith(">")) {
            typeNum = 2;
        }
        else {
            typeNum = 3;
        }
        return typeNum;
    }
    /**
     * Strips "<a>" and "</a>" and splits at the first tab into anchor and text; without a tab the
     * anchor is "".
     */
    private Type1Info anaType1(String line) {
        Type1Info type1 = new Type1Info();
        if (line.indexOf('\t') != -1) {
            int startPos = 3;
            int midPos = line.indexOf('\t');
            int endPos = line.length() - 4;
            type1.anchor = line.substring(startPos, midPos);
            type1.anchor_text = line.substring(midPos + 1, endPos);
        
        }
        else {
            int startPos = 3;
            int endPos = line.length() - 4;
            type1.anchor = "";
            type1.anchor_text = line.substring(startPos, endPos);
        }
        return type1;
    }

    public static void main(String[] args){
    }
}
