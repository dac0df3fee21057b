/*
 * Represents one URL regular expression in a tree of patterns; each node keeps its child patterns
 * and picks the child that matches a string. The constructor compiles the text, anchored with ^
 * and $, through a static cache shared by all instances, and counts literal characters, bracketed
 * wild parts and their length. Children go into a set sorted by text, and reorderChildren must
 * then copy them into childrenAsLength, because both match methods read only that list.
 */
package com.evrovan.web.selector.infolib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * 一条URL Pattern及其包含的子URL Pattern集合
 */
public class UrlPattern implements Comparable<UrlPattern> {
    /**
     * Keyed by pattern text, so a later instance with the same text reuses both the compiled
     * Pattern and the String.
     */
    public static HashMap<String, URLPatternCacheEntry> URL_PATTERN_CACHE = new HashMap<String, URLPatternCacheEntry>();

    private static class URLPatternCacheEntry {
        String pat_ori = null;

        Pattern pattern = null;
    }

    public Pattern pattern = null;

    public String pat_ori = null;

    int literal_count = 0;

    int wildpart_count = 0;

    int wildpart_length = 0;

    int total_min_len = 0;

    int infoidx = 0;

    UrlPattern parent = null;

    Set<UrlPattern> children = new TreeSet<UrlPattern>();

    List<UrlPattern> childrenAsLength = new ArrayList<UrlPattern>();

    public UrlPattern(int infoidx, String pat) {
        this.infoidx = infoidx;
        URLPatternCacheEntry cacheEntry = URL_PATTERN_CACHE.get(pat);
        if (cacheEntry == null) {
            cacheEntry = new URLPatternCacheEntry();
            cacheEntry.pat_ori = new String(pat);
            cacheEntry.pattern = Pattern.compile(new StringBuilder("^").append(pat).append("$").toString());
            URL_PATTERN_CACHE.put(cacheEntry.pat_ori, cacheEntry);
        }
        this.pat_ori = cacheEntry.pat_ori;
        this.pattern = cacheEntry.pattern;
        // A '[' opens a wild part and a '+' directly after ']' closes it. Outside wild parts, each
        // character counts as a literal except a backslash. For a\.b[0-9]+ this gives 3 literals
        // and 1 wild part of length 4 (the characters 0-9]), so total_min_len is 4.
        boolean in_wild = false;
        for (int i = 0; i < pat.length(); i++) {
            if (pat.charAt(i) == '[') {
                in_wild = true;
            } else if (pat.charAt(i) == '+' && i > 0 && pat.charAt(i-1) == ']' && in_wild == true) {
                in_wild = false;
                wildpart_count++;
            } else if (in_wild == false) {
                literal_count++;
                if (pat.charAt(i) == '\\') {
                    literal_count--;
                }
            } else if (in_wild == true) {
                wildpart_length++;
            }
        }
        this.total_min_len = this.wildpart_count + this.literal_count;
    }

    // TODO 选用最大匹配最优子节点
    public UrlPattern getMatchInChildren(String s) {
        // A child is skipped if its minimum length exceeds s, or if it does not beat the current
        // best. To beat it, a child needs more literals, or equal literals and more wild parts, or
        // equal counts and a shorter wild length. On a tie the earlier child in list order is
        // kept, and these cheap checks run before the regex.
        UrlPattern best = null;
        for (UrlPattern pat: this.childrenAsLength) {
            if (pat.total_min_len > s.length()
                || (best != null && (
                        best.literal_count > pat.literal_count
                    || (best.literal_count == pat.literal_count && best.wildpart_count > pat.wildpart_count)
                    || (best.literal_count == pat.literal_count && best.wildpart_count == pat.wildpart_count && best.wildpart_length < pat.wildpart_length)
                    || (best.literal_count == pat.literal_count && best.wildpart_count == pat.wildpart_count && best.wildpart_length == pat.wildpart_length)
                ))) {
                continue;
            }
            if (pat.pattern.matcher(s).matches()) {
                best = pat;
            }
        }
        return best;
    }

    /**
     * Returns every matching child in childrenAsLength order, or an empty list if none match.
     */
    public List<UrlPattern> getMatchInChildrenExhaust(String s) {
        List<UrlPattern> results = new LinkedList<UrlPattern>();
        for (UrlPattern pat: this.childrenAsLength) {
            if (pat.total_min_len > s.length()) {
                continue;
            }
            if (pat.pattern.matcher(s).matches()) {
                results.add(pat);
            }
        }
        return results;
    }

    public UrlPattern getPatternInChildren(String p) {
        UrlPattern match = null;
        for (UrlPattern pat: this.children) {
            if (pat.pat_ori.equals(p)) {
                match = pat;
                break;
            }
        }
        return match;
    }

    public int getInfoidx() {
        return infoidx;
    }

    private static class UrlPatternComparator implements Comparator<UrlPattern> {
        @Override
        public int compare(UrlPattern o1, UrlPattern o2) {
            // Larger total_min_len sorts first, and equal lengths fall back to infoidx in
            // ascending order.
            int diff = o2.total_min_len - o1.total_min_len;
            if (diff != 0)
                return diff;
            return o1.infoidx - o2.infoidx;
        }
    }

    public void reorderChildren() {
        // This appends rather than replaces, so children added after this call stay invisible to
        // the match methods.
        this.childrenAsLength.addAll(this.children);
        Collections.sort(childrenAsLength, new UrlPatternComparator());
    }

    @Override
    public int compareTo(UrlPattern o) {
        // Ordering and identity in the children TreeSet come from the text alone, so two patterns
        // with the same text but different infoidx count as one child.
        return this.pat_ori.compareTo(o.pat_ori);
    }

    @Override
    public String toString() {
        return this.pat_ori;
    }

    public Set<UrlPattern> getChildren() {
        return children;
    }

    public void setChildren(Set<UrlPattern> children) {
        this.children = children;
    }
}
