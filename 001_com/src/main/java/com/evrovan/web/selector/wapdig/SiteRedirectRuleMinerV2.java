/*
 * Mines rules that rewrite desktop URLs into mobile URLs within one site, working from
 * tab-separated URL pairs. splitUrl breaks each path into typed segments, listed from the
 * rightmost back. genSiteRuleV2 then walks segment positions: at position i it turns that segment
 * into a numbered placeholder in both patterns, groups desktop URLs whose generalized pair agrees,
 * and folds each accepted group into its first URL. url2info is the shared state: it is cleared at
 * the start of each run, shrinks as groups merge, and its remaining entries become the output
 * rules.
 */
package com.evrovan.web.selector.wapdig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteRedirectRuleMinerV2 {
	/**
	 * Kinds set by splitUrl: dynamic_key is a segment followed by '=', dynamic_value one preceded
	 * by '=' or '-' or followed by '-', number an all-digit segment, normal anything else.
	 */
	enum Type {normal, number, dynamic_key, dynamic_value};
	/**
	 * Each character here ends a path segment; splitUrl tests membership with indexOf.
	 */
	String separators = "/-_.,?=|:&~";

	/**
	 * One path segment: its text, its start offset in the full URL and its kind.
	 */
	class SegInfo {
		String seg;
		int pos;
		Type type = Type.normal;
	}

	/**
	 * A mobile-URL segment already turned into a placeholder, with its offset in the raw mobile
	 * URL and the round index used in its "{i_d}" or "{i_w}" tag.
	 */
	class ReplacedSegInfo {
		String seg;
		int pos;
		int replaced_index;
	}

	class PcUrlInfo {
		String url;
		ArrayList<SegInfo> segs;
		String pattern;
	}

	class WapUrlInfo {
		String url;
		/**
		 * Offsets are stored largest first, because splitUrl lists segments from the right.
		 */
		HashMap<String, ArrayList<Integer>> seg2pos;
		/**
		 * Keeping the list descending lets the list be replayed on the raw URL rightmost first, so
		 * the offsets to the left stay valid.
		 */
		ArrayList<ReplacedSegInfo> replaced_segs = new ArrayList<ReplacedSegInfo>(); // descending order
		String pattern;
	}

	class UrlInfo {
		PcUrlInfo pc_info;
		WapUrlInfo wap_info;
		/**
		 * Number of desktop URLs folded into this entry; it starts at 1 and absorbs the counts of
		 * merged entries.
		 */
		int pattern_num = 1;
	}

	/**
	 * Keyed by desktop URL, so a repeated desktop URL in the input replaces the earlier pair.
	 */
	HashMap<String, UrlInfo> url2info = new HashMap<String, UrlInfo>();

	/*
	 * 切分url
	 */
	ArrayList<SegInfo> splitUrl(final String url) {
		ArrayList<SegInfo> segs = new ArrayList<SegInfo>();
		int begin = 0;
		if ( url.startsWith("http://") ) {
			begin = 7;
		} else if ( url.startsWith("https://") ) {
			begin = 8;
		}
		int site_end = url.indexOf("/", begin);
		if (site_end < 0) {
			return segs;
		}
		int i;
		int len = url.length();
		int seg_head = site_end + 1;
		i = seg_head;
		while ( i < len ) {
			for ( ; i < len; i++ ) {
				char c = url.charAt(i);
				if ( separators.indexOf(c) >= 0 ) {
					break;
				}
			}
			// The last segment has no separator after it, so it can be dynamic_value, number or
			// normal but never dynamic_key.
			if ( i == len ) { // end of the url
				if ( i > seg_head ) {
					SegInfo seg_info = new SegInfo();
					seg_info.seg = url.substring(seg_head, i);
					seg_info.pos = seg_head;
					char c_before = url.charAt( seg_head - 1 );
					if ( c_before == '-' || c_before == '=' ) {
						seg_info.type = Type.dynamic_value;
					} else {
						if ( seg_info.seg.matches("[0-9]+") ) {
							seg_info.type = Type.number;
						}	else {
							seg_info.type = Type.normal;
						}
					}
					segs.add(seg_info);
				}
			} else { // separator
				// A separator right at seg_head is an empty segment, as in "//", and is skipped;
				// seg_head never drops below site_end + 1, so charAt(seg_head - 1) stays in range.
				if ( i <= seg_head ) {
					seg_head = i + 1; // skip head separator
					i = seg_head;
					continue;
				}
				SegInfo seg_info = new SegInfo();
				seg_info.seg = url.substring(seg_head, i);
				seg_info.pos = seg_head;
				char c_before = url.charAt( seg_head - 1 );
				char c_after = url.charAt(i);
				// In "id=5", "id" becomes dynamic_key because '=' follows it, and "5" becomes
				// dynamic_value because '=' precedes it.
				if ( c_after == '=' ) {
					seg_info.type = Type.dynamic_key;
				} else if ( c_after == '-' || c_before == '=' || c_before == '-' ) {
					seg_info.type = Type.dynamic_value;
				} else {
					if ( seg_info.seg.matches("[0-9]+") ) {
						seg_info.type = Type.number;
					}	else {
						seg_info.type = Type.normal;
					}
				}
				seg_head = i + 1; // skip head separator
				i = seg_head;
				segs.add(seg_info);
			}
		}
		// Reversal puts the rightmost segment first; a placeholder only shifts text after it, so
		// replacing from the right keeps the offsets of segments further left valid.
		ArrayList<SegInfo> segs2 = new ArrayList<SegInfo>();
		for ( int j = segs.size() - 1; j >= 0; j-- ) {
			segs2.add( segs.get(j) );
		}
		return segs2;
	}
	/*
	 * 获取pc url的信息
	 */
	PcUrlInfo genPcUrlInfo(String url) {
		PcUrlInfo pc_url_info = new PcUrlInfo();
		pc_url_info.url = url;
		pc_url_info.pattern = url;
		pc_url_info.segs = splitUrl(url);
		return pc_url_info;
	}
	/*
	 * 获取wap url的信息
	 */
	WapUrlInfo genWapUrlInfo(String url) {
		WapUrlInfo wap_url_info = new WapUrlInfo();
		wap_url_info.url = url;
		wap_url_info.pattern = url;
		ArrayList<SegInfo> segs = splitUrl(url);
		// A text that repeats collects all its offsets, in descending order because segs is
		// reversed.
		wap_url_info.seg2pos = new HashMap<String, ArrayList<Integer> >();
		for ( int i = 0; i < segs.size(); i++ ) {
			if ( wap_url_info.seg2pos.containsKey( segs.get(i).seg ) ) {
				wap_url_info.seg2pos.get( segs.get(i).seg ).add( segs.get(i).pos );
			} else {
				ArrayList<Integer> poss = new ArrayList<Integer>();
				poss.add( segs.get(i).pos );
				wap_url_info.seg2pos.put( segs.get(i).seg, poss );
			}
		}
		return wap_url_info;
	}
	/*
	 * 根据pos把某片段替换成{index_d}或{index_w}
	 */
	String replace(final String pattern, int pos, String sub, int index) {
		StringBuffer s = new StringBuffer();
		s.append( pattern.substring(0, pos) );
		s.append("{");
		s.append(index);
		if ( sub.matches("\\d+") ) {
			s.append("_d}");
		} else {
			s.append("_w}");
		}
		s.append( pattern.substring(pos + sub.length()) );
		return s.toString();
	}

	void clear() {
		url2info.clear();
	}

	/*
	 * 生成站点内的重定向规则
	 */
	public ArrayList<String> genSiteRuleV2( final ArrayList<String> site_urls ) {
		clear();
		// 先分别抽取PC url 和 wap url的信息
		int max_segs_len = 0;
		for ( String val : site_urls ) {
			// Each line must hold a desktop URL and a mobile URL separated by a tab; a line
			// without a tab has no segs[1].
			String segs[] = val.split("\t");
			String pc_url = segs[0];
			String wap_url = segs[1];
			//生成pc url的信息
			UrlInfo url_info = new UrlInfo();
			url_info.pc_info = genPcUrlInfo(pc_url);
			if ( url_info.pc_info.segs.size() > max_segs_len ) {
				max_segs_len = url_info.pc_info.segs.size();
			}
			// 生成wap url的信息
			url_info.wap_info = genWapUrlInfo(wap_url);
			url2info.put(pc_url, url_info);
		}
		// 最多只处理30个segment
		for ( int i = 0; i < 30 && i < max_segs_len; i++ ) {
			// 第一级：pc pattern，key是生成的pattern，value是wap pattern的列表(可能有很多不一样的)
			HashMap<String, HashMap< String, ArrayList<String> > > pattern2num = 
					new HashMap<String, HashMap< String, ArrayList<String> > >();
			// 按照第i段生成规则
			Iterator iter = url2info.entrySet().iterator();
			// Round i uses each URL's i-th segment from the right, so round 0 uses the last path
			// segment; URLs with fewer segments, and segments followed by '=', sit out the round.
			while ( iter.hasNext() ) { // pc loop
				Map.Entry entry = (Map.Entry) iter.next();
				String url = (String) entry.getKey();
				UrlInfo url_info = (UrlInfo) entry.getValue();

				if ( url_info.pc_info.segs.size() <= i ) {
					continue;
				}
				SegInfo seg_info = url_info.pc_info.segs.get(i);
				if ( seg_info.type == Type.dynamic_key ) {
					continue; // 当前段是dynamic key的不生成规则
				}
				// PC pattern
				String pc_pattern = replace(url_info.pc_info.pattern, seg_info.pos, seg_info.seg, i);
				// Wap pattern
				String wap_pattern = url_info.wap_info.pattern;
				// The mobile side is generalized only when the same text occurs in the mobile URL,
				// at its rightmost occurrence. The pattern is rebuilt from the raw mobile URL by
				// replaying earlier replacements in descending offset order, with the new one
				// slotted in by offset; if that offset was already replaced, the earlier
				// placeholder stays.
				if ( url_info.wap_info.seg2pos.containsKey(seg_info.seg) ) {
					ArrayList<Integer> poss = url_info.wap_info.seg2pos.get(seg_info.seg);
					if ( poss.size() > 0 ) {
						int replace_pos = poss.get(0);
						wap_pattern = url_info.wap_info.url;
						// 替换已经替换过的位置（不同的替换用不同的数字串
						ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
						// 记录之前的是否跟现在要替换的一样（避免重复替换）
						boolean flag = false;
						for ( int j = 0; j < temp.size(); j++ ) {
							if ( temp.get(j).pos < replace_pos && flag == false ) {
								wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
								flag = true;
							} else if ( temp.get(j).pos == replace_pos && flag == false ) {
								flag = true;
							}
							wap_pattern = replace(wap_pattern, temp.get(j).pos, temp.get(j).seg, 
									temp.get(j).replaced_index);
						}
						if ( flag == false ) {
							wap_pattern = replace(wap_pattern, replace_pos, seg_info.seg, i);
						}
					}
				}
				// 按pc pattern和wap pattern分组
				String key = pc_pattern + "\t" + wap_pattern;
				// pattern2num maps each desktop pattern to its mobile patterns, and each of those
				// to the desktop URLs that produced the pair.
				if ( pattern2num.containsKey(pc_pattern) ) {
					HashMap<String, ArrayList<String> > wap_pattern2num = pattern2num.get(pc_pattern);
					if ( wap_pattern2num.containsKey(wap_pattern) ) {
						wap_pattern2num.get(wap_pattern).add(url);
					} else {
						ArrayList<String> pc_urls = new ArrayList<String>();
						pc_urls.add(url);
						wap_pattern2num.put(wap_pattern, pc_urls);
					}
				} else {
					ArrayList<String> pc_urls = new ArrayList<String>();
					pc_urls.add(url);
					HashMap<String, ArrayList<String>> wap_pattern2num = new HashMap<String, ArrayList<String> >();
					wap_pattern2num.put(wap_pattern, pc_urls);
					pattern2num.put(pc_pattern, wap_pattern2num);
				}
			}
			Iterator iter2 = pattern2num.entrySet().iterator();
			while ( iter2.hasNext() ) { // generate rule loop
				Map.Entry entry2 = (Map.Entry) iter2.next();
				String pc_pattern = (String) entry2.getKey();
				HashMap<String, ArrayList<String> > wap_pattern2num = 
						(HashMap<String, ArrayList<String>>) entry2.getValue();
				// 找出最多url的那个
				// 先统计所有的wap url的个数，然后对数目最多的进行处理
				Iterator iter_t = wap_pattern2num.entrySet().iterator();
				// On a tie in URL counts, the first mobile pattern met in HashMap order wins.
				int max_wap_pattern_num = 0;
				String max_wap_pattern = "";
				int all_wap_pattern_num = 0;
				while ( iter_t.hasNext() ) {
					Map.Entry entry_t = (Map.Entry) iter_t.next();
					String wap_pattern_t = (String) entry_t.getKey();
					ArrayList<String> urls_t = (ArrayList<String>) entry_t.getValue();
					if ( urls_t.size() > max_wap_pattern_num ) {
						max_wap_pattern_num = urls_t.size();
						max_wap_pattern = wap_pattern_t;
					}
					all_wap_pattern_num += urls_t.size();
				}
				// 占10份9份
				if ( max_wap_pattern_num * 10 < all_wap_pattern_num * 9 ) {
					continue;
				}
				String wap_pattern = max_wap_pattern;
				ArrayList<String> urls = wap_pattern2num.get(wap_pattern);
				// Each URL falls in exactly one group per round, so this representative is still
				// present in url2info.
				String pc_url = urls.get(0);
				// 如果url后面只有1个生成的规则，跳过
				// 查出是否该段的type是dynamic_value
				UrlInfo url_info = url2info.get(pc_url);
				SegInfo seg_info = url_info.pc_info.segs.get(i);
				boolean seg_is_pc_only = false;
				// if wap_url doesn't have the seg, seg is pc_only
				String seg_t = url_info.pc_info.segs.get(i).seg;
				if ( !url_info.wap_info.seg2pos.containsKey(seg_t) ) {
					seg_is_pc_only = true;
				}
				// Groups of two or more always merge, even when the mobile side stays unchanged; a
				// lone URL is generalized only for a number or dynamic_value segment that also
				// appears in the mobile URL.
				if ( urls.size() > 1 
						|| ( ( seg_info.type == Type.dynamic_value || seg_info.type == Type.number )
								&& !seg_is_pc_only ) ) { // 只对dynamic_value和number的段进行处理
					url_info.pc_info.pattern = pc_pattern;
					url_info.wap_info.pattern = wap_pattern;

					// change the wap_info
					if (!seg_is_pc_only) {
						// Using up the rightmost offset means a later round on the same text takes
						// its next occurrence; the map entry is dropped once its list is empty.
						ReplacedSegInfo info = new ReplacedSegInfo();
						String seg = url_info.pc_info.segs.get(i).seg;
						info.seg = seg;
						ArrayList<Integer> poss = url_info.wap_info.seg2pos.get(seg);
						int replace_pos = poss.get(0);
						poss.remove(0);
						if (poss.size() == 0) {
							url_info.wap_info.seg2pos.remove(seg);
						}
						info.pos = replace_pos;
						info.replaced_index = i;
						// insert the replaced_seg in descending order
						ArrayList<ReplacedSegInfo> temp = url_info.wap_info.replaced_segs;
						ArrayList<ReplacedSegInfo> temp2 = new ArrayList<ReplacedSegInfo>();
						boolean flag = false;
						// Copies the list with the new entry placed before the first smaller
						// offset; an equal offset drops the new entry.
						for (int j = 0; j < temp.size(); j ++) {
							if (info.pos > temp.get(j).pos && flag == false) {
								temp2.add(info);
								flag = true;
							} else if (info.pos == temp.get(j).pos && flag == false) {
								flag = true;
							}
							temp2.add(temp.get(j));
						}
						if (flag == false) {
							temp2.add(info);
						}
						url_info.wap_info.replaced_segs = temp2;
					}

					// Merged URLs leave url2info, so later rounds refine only the representative,
					// which carries their counts.
					for ( int j = 1; j < urls.size(); j++ ) { // 删除所有除去第0个的url
						pc_url = urls.get(j);
						url_info.pattern_num += url2info.get(pc_url).pattern_num;
						url2info.remove(pc_url);
					}
				}
			}
		}
		// 生成规则
		ArrayList<String> rules = new ArrayList<String>();
		// Each rule is "desktop pattern, tab, mobile pattern, tab, count"; entries never merged
		// keep their raw URLs as patterns.
		Iterator iter = url2info.entrySet().iterator();
		while ( iter.hasNext() ) { // pc loop
			Map.Entry entry = (Map.Entry) iter.next();
			String url = (String) entry.getKey();
			UrlInfo url_info = (UrlInfo) entry.getValue();
			rules.add( url_info.pc_info.pattern + "\t" + url_info.wap_info.pattern + "\t" + url_info.pattern_num );
		}
		return rules;
	}

	public static void main( String args[] ) throws Exception {
		ArrayList<String> urls = new ArrayList<String>();
		// Reads URL pairs from mno.txt and prints each mined rule.
		BufferedReader reader = new BufferedReader( new FileReader( new File("mno.txt")) );
		String line;
		while ( (line = reader.readLine()) != null ) {
			urls.add(line);
		}
		reader.close();

		SiteRedirectRuleMinerV2 site_miner = new SiteRedirectRuleMinerV2();
		ArrayList<String> rules = site_miner.genSiteRuleV2(urls);
		for ( int i = 0; i < rules.size(); i++ ) {
			System.out.println( rules.get(i) );
		}
	}
}
