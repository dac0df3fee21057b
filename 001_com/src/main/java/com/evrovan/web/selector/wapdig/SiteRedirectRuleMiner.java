/*
 * Mines URL rewrite rules from sample pairs of desktop (pc) and mobile (wap) URLs, one
 * tab-separated pair per input line. Each pc URL's path is cut into segments at separator
 * characters. Round by round, starting from the rightmost segment, the miner tries turning a
 * segment into a numbered placeholder in the pc URL, and also in the wap URL when the same text
 * appears there. Pairs whose candidate patterns coincide are merged into one entry of the shared
 * url2info map, which carries its patterns and a count into later rounds. The result lists entries
 * whose pc pattern differs from their URL, as "pcPattern\twapPattern\tcount".
 */
package com.evrovan.web.selector.wapdig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class SiteRedirectRuleMiner {
    /**
     * Each of these characters ends a path segment; runs of several adjacent separators produce no
     * empty segments.
     */
    String separators = "/-_.,?=|:&~";

    /**
     * One path segment and the offset of its first character in the URL.
     */
    class SegInfo {
	String seg;
	int pos;
    }

    /**
     * A wap segment already turned into a placeholder: its text, its offset in the raw wap URL,
     * and the round index used in its placeholder, so the wap pattern can be rebuilt from the raw
     * URL each round.
     */
    class ReplacedSegInfo {
	String seg;
	int pos;
	int replaced_index;
    }

    class PcUrlInfo {
	String url;
	ArrayList<SegInfo> segs;
	/**
	 * Starts as the URL itself; because rounds go from the rightmost segment leftwards, offsets
	 * still to be used in segs remain valid in it.
	 */
	String pattern;
    }

    class WapUrlInfo {
	String url;
	/**
	 * Segment text to offset; for text occurring more than once the leftmost offset wins, since
	 * splitUrl yields segments last-first and later puts overwrite.
	 */
	HashMap<String, Integer> seg2pos;
	// kept in descending order of pos, so replacing from the right leaves earlier positions valid
	ArrayList<ReplacedSegInfo> replaced_segs = new ArrayList<ReplacedSegInfo>();
	String pattern;
    }

    class UrlInfo {
	PcUrlInfo pc_info;
	WapUrlInfo wap_info;
	/**
	 * Number of input pairs this entry stands for; it absorbs the counts of entries merged into
	 * it.
	 */
	int pattern_num = 1;
    }

    /**
     * Keyed by pc URL and cleared at the start of each mining call; a pc URL repeated in the input
     * keeps only its last pair.
     */
    HashMap<String, UrlInfo> url2info = new HashMap<String, UrlInfo>();

    // Splits the path part of the url at separators; segments are returned last-first.
    ArrayList<SegInfo> splitUrl(String url) {
	ArrayList<SegInfo> segs = new ArrayList<SegInfo>();

	int begin = 0;
	// Skipping the scheme makes the slash search below start at the host, so the host is never
	// split into segments.
	if (url.startsWith("http://")) {
	    begin = 7;
	} else if (url.startsWith("https://")) {
	    begin = 8;
	}

	int len = url.length();
	int seg_head;
	int i = url.indexOf("/", begin);
	// A URL without a path, such as a bare host, yields no segments.
	if (i < 0) {
	    return segs;
	}

	// The inner loop first stops at this slash itself; since i is then below seg_head nothing is
	// added and the scan moves past it.
	seg_head = i+1;
	while (seg_head < len) {
	    while (i < len) {
		char c = url.charAt(i);
		if (separators.indexOf(c) >= 0) {
		    break;
		}

		++i;
	    }

	    if (i < len) {
		if (i > seg_head) {
		    SegInfo seg_info = new SegInfo();
		    seg_info.seg = url.substring(seg_head, i);
		    seg_info.pos = seg_head;
		    segs.add(seg_info);
		}
		// The i > seg_head test above drops the empty run between two adjacent separators.
		i = seg_head = i+1;
	    } else {
		if (i > seg_head) {
		    SegInfo seg_info = new SegInfo();
		    seg_info.seg = url.substring(seg_head);
		    seg_info.pos = seg_head;
		    segs.add(seg_info);
		}
		break;
	    }
	}

	ArrayList<SegInfo> segs2 = new ArrayList<SegInfo>();
	for (i = segs.size()-1; i >= 0; --i) {
	    segs2.add(segs.get(i));
	}

	return segs2;
    }

    PcUrlInfo genPcUrlInfo(String url) {
	PcUrlInfo pc_url_info = new PcUrlInfo();
	pc_url_info.url = url;
	pc_url_info.pattern = url;
	pc_url_info.segs = splitUrl(url);

	return pc_url_info;
    }

    WapUrlInfo genWapUrlInfo(String url) {
	WapUrlInfo wap_url_info = new WapUrlInfo();
	wap_url_info.url = url;
	wap_url_info.pattern = url;

	ArrayList<SegInfo> segs = splitUrl(url);
	wap_url_info.seg2pos = new HashMap<String, Integer>();
	for (int i = 0; i < segs.size(); ++i) {
	    wap_url_info.seg2pos.put(segs.get(i).seg, segs.get(i).pos);
	}

	return wap_url_info;
    }

    // Replaces sub at pos with a placeholder like {index_d} (digits) or {index_w}.
    String replace(String pattern, int pos, String sub, int index) {
	StringBuffer s = new StringBuffer();
	s.append(pattern.substring(0, pos));
	s.append("{");
	s.append(index);
	if (sub.matches("\\d+")) {
	    s.append("_d}");
	} else {
	    s.append("_w}");
	}
	s.append(pattern.substring(pos+sub.length()));

	return s.toString();
    }

    void clear() {
	url2info.clear();
    }

    public ArrayList<String> genSiteRule(ArrayList<String> site_urls) {
	// Each input line must contain a tab; otherwise segs[1] throws ArrayIndexOutOfBoundsException.
	clear();
	
	int max_segs_len = 0;
	for (String val : site_urls) {
	    String[] segs = val.split("\t");
	    String pc_url = segs[0];
	    String wap_url = segs[1];

	    UrlInfo url_info = new UrlInfo();
	    url_info.pc_info = genPcUrlInfo(pc_url);
	    if (url_info.pc_info.segs.size() > max_segs_len) {
		max_segs_len = url_info.pc_info.segs.size();
	    }
	    url_info.wap_info = genWapUrlInfo(wap_url);

	    url2info.put(pc_url, url_info);
	}

	// Round i targets the i-th segment from the right of each pc URL, for at most 30 rounds; URLs
	// with fewer segments sit the round out.
	for (int i = 0; i < 30 && i < max_segs_len; ++i) {
	    HashMap<String, ArrayList<String>> pattern2num = new HashMap<String, ArrayList<String>>();
	    Iterator iter = url2info.entrySet().iterator();
	    while (iter.hasNext()) {
		Entry entry = (Entry)iter.next();
		String url = (String)entry.getKey();
		UrlInfo url_info = (UrlInfo)entry.getValue();

		if (url_info.pc_info.segs.size() <= i) {
		    continue;
		}

		SegInfo seg_info = url_info.pc_info.segs.get(i);
		// Only a candidate; it is stored below only if its group is accepted.
		String pc_pattern = replace(url_info.pc_info.pattern, seg_info.pos, seg_info.seg, i);
		String wap_pattern = url_info.wap_info.pattern;
		// When the segment text also occurs in the wap URL, the pattern is rebuilt from the raw
		// URL, applying recorded placeholders and the new one in descending offset order; if the
		// new offset equals a recorded one, only the recorded placeholder is used. Otherwise the
		// wap pattern stays as it is.
		if (url_info.wap_info.seg2pos.containsKey(seg_info.seg)) {
		    int replace_pos = url_info.wap_info.seg2pos.get(seg_info.seg);
		    wap_pattern = url_info.wap_info.url;

		    ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
		    boolean flag = false;
		    for (int t = 0; t < temp.size(); ++t) {
			if (temp.get(t).pos < replace_pos && !flag) {
			    wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
			    flag = true;
			} else if (temp.get(t).pos == replace_pos && !flag) {
			    flag = true;
			}

			wap_pattern = 
			    replace(wap_pattern, temp.get(t).pos, temp.get(t).seg, temp.get(t).replaced_index);
		    }

		    // The new offset lies left of every recorded one, or none are recorded, so it is
		    // applied last.
		    if (!flag) {
			wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
		    }
		}
		// Pairs land in one group only when both their pc and wap candidates are identical.
		String pattern_key = new StringBuilder(pc_pattern).append("\t").append(wap_pattern).toString();
		if (pattern2num.containsKey(pattern_key)) {
		    pattern2num.get(pattern_key).add(url);
		} else {
		    ArrayList<String> pc_urls = new ArrayList<String>();
		    pc_urls.add(url);
		    pattern2num.put(pattern_key, pc_urls);
		}
	    }

	    Iterator iter2 = pattern2num.entrySet().iterator();
	    while (iter2.hasNext()) {
		Entry entry2 = (Entry)iter2.next();
		String pattern = (String)entry2.getKey();
		ArrayList<String> urls = (ArrayList<String>) entry2.getValue();

		// The first URL of the group represents it; the order follows HashMap iteration, so which
		// URL survives is not fixed.
		String pc_url = urls.get(0);
		UrlInfo url_info = url2info.get(pc_url);

		boolean seg_is_num = false;
		// A lone URL still has an all-digit segment abstracted, even if that segment is absent
		// from the wap URL.
		if (urls.size() == 1) {
		    String seg = url_info.pc_info.segs.get(i).seg;
		    if (seg.matches("\\d+")) {
			seg_is_num = true;
		    }
		}

		boolean seg_is_pc_only = false;
		String seg_t = url_info.pc_info.segs.get(i).seg;
		if (!url_info.wap_info.seg2pos.containsKey(seg_t)) {
		    seg_is_pc_only = true;
		}

		// The representative adopts both candidates and the rest of the group is folded into it.
		if (urls.size() > 1 || seg_is_num) {
		    String[] segs = pattern.split("\t");
		    String pc_pattern = segs[0];
		    String wap_pattern = segs[1];
		    url_info.pc_info.pattern = pc_pattern;
		    url_info.wap_info.pattern = wap_pattern;

		    // Only a segment present in the wap URL is recorded; insertion keeps descending offset
		    // order and skips an offset already recorded.
		    if (!seg_is_pc_only) {
			ReplacedSegInfo info = new ReplacedSegInfo();
			String seg = url_info.pc_info.segs.get(i).seg;
			info.seg = seg;
			info.pos = url_info.wap_info.seg2pos.get(seg);
			info.replaced_index = i;
			ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
			ArrayList<ReplacedSegInfo> temp2 = new ArrayList<ReplacedSegInfo>();
			boolean flag = false;
			for (int k = 0; k < temp.size(); ++k) {
			    if (info.pos > temp.get(k).pos && !flag) {
				temp2.add(info);
				flag = true;
			    } else if (info.pos == temp.get(k).pos && !flag) {
				flag = true;
			    }
			    temp2.add(temp.get(k));
			}

			if (!flag) {
			    temp2.add(info);
			}

			url_info.wap_info.replaced_segs = temp2;
		    }

		    // Absorbed entries leave url2info, so later rounds skip them; removal does not disturb
		    // this loop, which walks pattern2num.
		    for (int j = 1; j < urls.size(); ++j) {
			pc_url = urls.get(j);
			url_info.pattern_num += url2info.get(pc_url).pattern_num;
			url2info.remove(pc_url);
		    }
		}
	    }
	}

	ArrayList<String> rules = new ArrayList<String>();
	Iterator iter = url2info.entrySet().iterator();
	while (iter.hasNext()) {
	    Entry entry = (Entry)iter.next();
	    String url = (String)entry.getKey();
	    UrlInfo url_info = (UrlInfo)entry.getValue();
	    // Entries never abstracted still have pattern equal to their URL and produce no rule.
	    if (!url_info.pc_info.pattern.equals(url)) {
		rules.add(new StringBuilder(url_info.pc_info.pattern).append("\t")
			  .append(url_info.wap_info.pattern).append("\t")
			  .append(url_info.pattern_num).toString());
	    }
	}

	return rules;
    }
    
    /**
     * Same setup and candidate building as genSiteRule, but candidates are grouped by pc pattern
     * and then by wap pattern, and a pc pattern is accepted only when a single wap pattern
     * dominates its group.
     */
    public ArrayList<String> genSiteRuleV2(ArrayList<String> site_urls) {
	clear();
	
	int max_segs_len = 0;
	for (String val : site_urls) {
	    String[] segs = val.split("\t");
	    String pc_url = segs[0];
	    String wap_url = segs[1];

	    UrlInfo url_info = new UrlInfo();
	    url_info.pc_info = genPcUrlInfo(pc_url);
	    if (url_info.pc_info.segs.size() > max_segs_len) {
		max_segs_len = url_info.pc_info.segs.size();
	    }
	    url_info.wap_info = genWapUrlInfo(wap_url);

	    url2info.put(pc_url, url_info);
	}

	for (int i = 0; i < 30 && i < max_segs_len; ++i) {
	    HashMap<String, HashMap<String, ArrayList<String>>> pattern2num = 
		new HashMap<String, HashMap<String, ArrayList<String>>>();
	    Iterator iter = url2info.entrySet().iterator();
	    while (iter.hasNext()) {
		Entry entry = (Entry)iter.next();
		String url = (String)entry.getKey();
		UrlInfo url_info = (UrlInfo)entry.getValue();

		if (url_info.pc_info.segs.size() <= i) {
		    continue;
		}

		SegInfo seg_info = url_info.pc_info.segs.get(i);
		String pc_pattern = replace(url_info.pc_info.pattern, seg_info.pos, seg_info.seg, i);
		String wap_pattern = url_info.wap_info.pattern;
		if (url_info.wap_info.seg2pos.containsKey(seg_info.seg)) {
		    int replace_pos = url_info.wap_info.seg2pos.get(seg_info.seg);
		    wap_pattern = url_info.wap_info.url;

		    ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
		    boolean flag = false;
		    for (int t = 0; t < temp.size(); ++t) {
			if (temp.get(t).pos < replace_pos && !flag) {
			    wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
			    flag = true;
			} else if (temp.get(t).pos == replace_pos && !flag) {
			    flag = true;
			}

			wap_pattern = 
			    replace(wap_pattern, temp.get(t).pos, temp.get(t).seg, temp.get(t).replaced_index);
		    }

		    if (!flag) {
			wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
		    }
		}

		new StringBuilder(pc_pattern).append("\t").append(wap_pattern).toString();
		// Two-level grouping: pc pattern, then wap pattern, then the pc URLs that produced both.
		if (pattern2num.containsKey(pc_pattern)) {
		    HashMap<String, ArrayList<String>> wap_pattern2num = pattern2num.get(pc_pattern);
		    if (wap_pattern2num.containsKey(wap_pattern)) {
			wap_pattern2num.get(wap_pattern).add(url);
		    } else {
			ArrayList<String> pc_urls = new ArrayList<String>();
			pc_urls.add(url);
			wap_pattern2num.put(wap_pattern, pc_urls);
		    }
		} else {
		    ArrayList<String> pc_urls = new ArrayList<String>();
		    pc_urls.add(url);
		    HashMap<String, ArrayList<String>> wap_pattern2num = 
			new HashMap<String, ArrayList<String>>();
		    wap_pattern2num.put(wap_pattern, pc_urls);
		    pattern2num.put(pc_pattern, wap_pattern2num);
		}
	    }

	    Iterator iter2 = pattern2num.entrySet().iterator();
	    while (iter2.hasNext()) {
		Entry entry2 = (Entry)iter2.next();
		String pc_pattern = (String)entry2.getKey();
		HashMap<String, ArrayList<String>> wap_pattern2num = (HashMap<String, ArrayList<String>>)entry2.getValue();

		Iterator iter_t = wap_pattern2num.entrySet().iterator();
		int max_wap_pattern_num = 0;
		String max_wap_pattern = "";
		int all_wap_pattern_num = 0;
		while (iter_t.hasNext()) {
		    Entry entry_t = (Entry)iter_t.next();
		    String wap_pattern_t = (String)entry_t.getKey();
		    ArrayList<String> urls_t = (ArrayList<String>)entry_t.getValue();
		    // Strict comparison: on a tie the wap pattern seen first in HashMap order wins.
		    if (urls_t.size() > max_wap_pattern_num) {
			max_wap_pattern_num = urls_t.size();
			max_wap_pattern = wap_pattern_t;
		    }
		    all_wap_pattern_num += urls_t.size();
		}
		
		// only accept when the most common wap pattern covers at least 90% of the urls
		if (max_wap_pattern_num*10 >= all_wap_pattern_num*9) {
		    // Example: 9 of 10 URLs share it, 90 >= 90, accepted; 8 of 10, 80 < 90, rejected. Only
		    // URLs in the winning wap group merge; the rest under the same pc pattern stay
		    // separate.
		    String wap_pattern = max_wap_pattern;
		    ArrayList<String> urls = wap_pattern2num.get(wap_pattern);

		    String pc_url = urls.get(0);
		    UrlInfo url_info = url2info.get(pc_url);

		    boolean seg_is_num = false;
		    if (urls.size() == 1) {
			String seg = url_info.pc_info.segs.get(i).seg;
			if (seg.matches("\\d+")) {
			    seg_is_num = true;
			}
		    }

		    boolean seg_is_pc_only = false;
		    String seg_t = url_info.pc_info.segs.get(i).seg;
		    if (!url_info.wap_info.seg2pos.containsKey(seg_t)) {
			seg_is_pc_only = true;
		    }

		    // Unlike genSiteRule, a lone all-digit segment is abstracted only if it also appears
		    // in the wap URL.
		    if (urls.size() > 1 || (seg_is_num && !seg_is_pc_only)) {
			url_info.pc_info.pattern = pc_pattern;
			url_info.wap_info.pattern = wap_pattern;

			if (!seg_is_pc_only) {
			    ReplacedSegInfo info = new ReplacedSegInfo();
			    String seg = url_info.pc_info.segs.get(i).seg;
			    info.seg = seg;
			    info.pos = url_info.wap_info.seg2pos.get(seg);
			    info.replaced_index = i;
			    ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
			    ArrayList<ReplacedSegInfo> temp2 = new ArrayList<ReplacedSegInfo>();
			    boolean flag = false;
			    for (int k = 0; k < temp.size(); ++k) {
				if (info.pos > temp.get(k).pos && !flag) {
				    temp2.add(info);
				    flag = true;
				} else if (info.pos == temp.get(k).pos && !flag) {
				    flag = true;
				}
				temp2.add(temp.get(k));
			    }

			    if (!flag) {
				temp2.add(info);
			    }

			    url_info.wap_info.replaced_segs = temp2;
			}

			for (int j = 1; j < urls.size(); ++j) {
			    pc_url = urls.get(j);
			    url_info.pattern_num += url2info.get(pc_url).pattern_num;
			    url2info.remove(pc_url);
			}
		    }
		}
	    }
	}

	ArrayList<String> rules = new ArrayList<String>();
	Iterator iter = url2info.entrySet().iterator();
	while (iter.hasNext()) {
	    Entry entry = (Entry)iter.next();
	    String url = (String)entry.getKey();
	    UrlInfo url_info = (UrlInfo)entry.getValue();
	    if (!url_info.pc_info.pattern.equals(url)) {
		rules.add(new StringBuilder(url_info.pc_info.pattern).append("\t")
			  .append(url_info.wap_info.pattern).append("\t")
			  .append(url_info.pattern_num).toString());
	    }
	}

	return rules;
    }

    /**
     * Reads one pair per line from a fixed file in the working directory, mines with genSiteRuleV2
     * and prints each rule.
     */
    public static void main(String[] args) throws Exception {
	ArrayList<String> urls = new ArrayList<String>();
	BufferedReader reader = new BufferedReader(new FileReader(new File("renren.txt")));
	String line;
	while ((line = reader.readLine()) != null) {
	    urls.add(line);
	}
	reader.close();

	SiteRedirectRuleMiner site_miner = new SiteRedirectRuleMiner();
	ArrayList<String> rules = site_miner.genSiteRuleV2(urls);
	for (int i = 0; i < rules.size(); ++i) {
	    System.out.println(rules.get(i));
	}
    }
}
