/*
 * Static helpers that inspect and rewrite the query part of a url, taking the first '?' as its
 * start and '&'-separated name=value pairs as its parameters. hasInvalidParms tests for any pair,
 * hasInvalidParm looks for one named parameter, trimParm deletes a named parameter with one
 * adjacent separator, and getSampleUrl builds, for each parameter, the url with that one pair
 * removed. The methods share no state.
 */
package com.evrovan.web.selector.wapcoverage;

import java.util.HashMap;

public class InvalidParmsUtils {
    /**
     * True when a '?' exists and the last '=' comes after the first '?': "a?x=1" gives true,
     * "a=1?x" gives false, and a url without '?' is always false.
     */
    public static boolean hasInvalidParms(String url) {
        int index1 = url.indexOf("?");
        int index2 = url.lastIndexOf("=");
        if(index1 >= 0 && index2 > index1) {
            return true;
        } else{
            return false;
        }
    }
    /**
     * Appends '=' to parm, then scans its occurrences and returns true for the first one that lies
     * after the first '?' and is preceded by '?' or '&', so "mobile" matches "?fid=21&mobile=yes"
     * but not "?xmobile=1".
     */
    public static boolean hasInvalidParm(String url, String parm) {
        int index1 = url.indexOf("?");
        if(index1 >= 0) {
            if(!parm.endsWith("=")) {
                parm += "=";
            }
            int index2 = url.indexOf(parm);
            while(index2 >= 0) {
                if(index2 > index1) {
                    char ahead_char = url.charAt(index2 - 1);
                    if(ahead_char == '?' || ahead_char =='&') {
                        return true;
                    }
                }
                index2 = url.indexOf(parm, index2 + 1);
            }
        }
        return false;
    }
    public static String trimParm(String url, String parm) {
        if(!parm.endsWith("=")) {
            parm += "=";
        }
        int i = 0;
        int min_pos = url.indexOf("?");
        int pos;
        while ((pos = url.indexOf(parm, i)) >= 0) {
            // Only a match after the first '?' whose previous character is '?' or '&' is removed;
            // any other match just moves i past pos.
            if (pos > min_pos && pos > 0 && (url.charAt(pos - 1) == '?' || url.charAt(pos - 1) == '&')) {
                int end = url.indexOf("&", pos);
                // Last pair: the removed text also takes the preceding run of '&' and, if reached,
                // the '?'. Removing y from "a?x=1&y=2" gives "a?x=1", and from "a?y=2" gives "a".
                if(end < 0) {
                    parm = url.substring(pos);
                    int j;
                    for(j = pos - 1; url.charAt(j) == '&'; j--) {
                        parm = url.charAt(j) + parm;
                    }
                    if(url.charAt(j) == '?') {
                        parm = url.charAt(j) + parm;
                    }
                } else {
                    // Pair followed by '&': after '&' the preceding '&' goes with it, after '?'
                    // the trailing '&' does, so removing x from "a?x=1&y=2" gives "a?y=2".
                    parm = url.substring(pos, end);
                    if(url.charAt(pos - 1) == '?') {
                        parm += "&";
                        if(end == url.length() - 1) {
                            parm = "?" + parm;
                        }
                    } else {
                        parm = url.charAt(pos - 1) + parm;
                    }
                }
                // Only the built text at pos is removed; the loop then rescans from i.
                int start = url.lastIndexOf(parm, pos);
                url = url.substring(0, start) + url.substring(start + parm.length());
            } else {
                 i = pos + 1;
            }
        }
        return url;
    }
    /**
     * Walks the '&' segments after the first '?', keeping index at each segment's start in url.
     * Segments with an '=' that split into at most two parts give left + right with the segment
     * and one separator cut out. For "p?a=1&b=2" this gives a -> "p?b=2" and b -> "p?a=1"; a later
     * duplicate name overwrites an earlier one.
     */
    public static HashMap<String, String> getSampleUrl(String url) {
        // split the query part of the url into its parameters
        int index1 = url.indexOf("?");
        String sub_url = url.substring(index1 + 1);
        String[] segs = sub_url.split("&");
        HashMap<String, String> parms_map = new HashMap<String, String>();
        int index = index1 + 1;
        for(int i = 0; i < segs.length; i++) {
            if(segs[i].indexOf("=") >= 0) {
                String[] segs2 = segs[i].split("=");
                if(segs2.length <= 2) {
                    String parm = segs2[0];
                    String left = url.substring(0, index);
                    String right = url.substring(index + segs[i].length());
                    if(right != null && right.length() > 0) {
                        right = right.substring(1);
                    }
                    // When the segment is last, the separator before it ('&' or '?') is cut from
                    // left instead.
                    if(right == null || right.length() == 0) {
                        left = left.substring(0, left.length() - 1);
                    }
                    String sample_url = left + right;
                    parms_map.put(parm, sample_url);
                }
            }
            // keep index at the start of the next segment
            index = index + segs[i].length() + 1;
        }
        return parms_map;
    }
    public static void main(String[] args) {
        // Prints true, since "mobile=" follows '&' after the '?'.
        String url = "http://www.sample-site.example/list.php?fid=21&mobile=yes";
        boolean b = hasInvalidParm(url, "mobile");
        System.out.println(b);
    }
}
