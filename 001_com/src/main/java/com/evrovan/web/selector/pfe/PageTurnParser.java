/*
 * Picks out the pagination links of a page given as a list of pre-parsed lines, where a link line
 * has the form <a>href TAB text</a>. anaArray finds lines whose link text holds a page-up or
 * page-down key word and gathers the neighbouring links into one block. It then tags each link and
 * the page's own URL with a page number, either read from the link (findPageNumber) or predicted
 * from the URL token that varies across the block (transOneBlock, outputNumFilt). filteHref
 * removes duplicate URLs before the result is returned.
 */
package com.evrovan.web.selector.pfe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PageTurnParser implements InterParser {
	/**
	 * Filled by anaType1: anchor is the text between <a> and the tab, anchor_text the text between
	 * the tab and </a>; a line without a tab gives an empty anchor.
	 */
	public class Type1Info {
		String anchor;
		String anchor_text;
	}
	
	/**
	 * Returns entries with selectType 2 and a comm tag of [find_N], [pred_N], [self_N] or [noth];
	 * the list is empty when no block is found and the page's own URL yields no number.
	 */
	@Override
	public ArrayList<OutputInfo> anaArray(String url, ArrayList<String> lines,
			String OriPageStr) {
		long pagestartTime = System.nanoTime();
		ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);
		int pageUpLineNum = 0;
		int pageDownLineNum = 0;

		// find up/down page line
		for (int i = 0; i < lines.size(); i++) {
			// Index 0 doubles as "not found", so a key word on the first line is ignored. The up
			// index keeps the last match seen, and the first down match ends the scan, so an up
			// key below the down line is never recorded.
			if (getType(lines.get(i)) == 1) {
				Type1Info ti = anaType1(lines.get(i));
				// Only the first two words of each key list are tested, so each list must hold at
				// least two entries.
				if (ti.anchor_text
						.indexOf(UrlSelectionDaemon.pageTurnKeyUp.get(0)) != -1
						|| ti.anchor_text
								.indexOf(UrlSelectionDaemon.pageTurnKeyUp.get(1)) != -1) {
					pageUpLineNum = i;
				}
				if (ti.anchor_text
						.indexOf(UrlSelectionDaemon.pageTurnKeyDown.get(0)) != -1
						|| ti.anchor_text.indexOf(UrlSelectionDaemon.pageTurnKeyDown
								.get(1)) != -1) {
					pageDownLineNum = i;
					break;
				}
			}
		}// end of find up/down page line

		ArrayList<String> tList = new ArrayList<String>(); // temp list
		// Three cases: both keys in order take every link between them, only up scans forward,
		// only down scans backward. If both are found with up after down, no branch matches and
		// tList stays empty.
		if (pageUpLineNum != 0 && pageDownLineNum != 0
				&& pageUpLineNum < pageDownLineNum) {
			// if found up key and found down key
			for (int i = pageUpLineNum; i <= pageDownLineNum; i++) {
				// push all the infomation link, from up to down into list
				if (getType(lines.get(i)) == 1) {
					tList.add(lines.get(i));
				}
			}
		} else if (pageUpLineNum != 0 && pageDownLineNum == 0) {
			// if found up key and dont't found down key
			String transRef = URIProc.transNums(anaType1(lines
					.get(pageUpLineNum)).anchor);
			// A link is kept when its anchor, after URIProc.transNums, is within edit distance 2
			// of the up link's. This counter is not reset, so the scan ends at the second non-link
			// line overall.
			int otherTypeNum = 0;
			for (int i = pageUpLineNum; i < lines.size(); i++) {
				if (getType(lines.get(i)) == 1) {// if found type 1 line
					String transOut = URIProc.transNums(anaType1(lines.get(i))
							.anchor);
					int dst = LevenshteinDistance.computeLevenshteinDistance(
							transRef, transOut);
					if (dst < 3) {
						tList.add(lines.get(i));
					}
				} else {
					otherTypeNum++;
				}
				if (otherTypeNum == 2)
					break;
			}

		} else if (pageDownLineNum != 0 && pageUpLineNum < pageDownLineNum) {
			// if don't found up key and found down key
			String transRef = URIProc.transNums(anaType1(lines
					.get(pageDownLineNum)).anchor);
			int otherTypeNum = 0;
			// Walks backward to index 1, so links are collected in reverse page order. The counter
			// resets on every link line, so only 10 consecutive non-link lines end the scan.
			for (int i = pageDownLineNum; i > 0; i--) {
				if (getType(lines.get(i)) == 1) {
					otherTypeNum = 0;
					String transOut = URIProc.transNums(anaType1(lines.get(i))
							.anchor);
					int dst = LevenshteinDistance.computeLevenshteinDistance(
							transRef, transOut);
					if (dst < 3) {
						tList.add(lines.get(i));
					}
				} else {
					otherTypeNum++;
				}

				if (otherTypeNum == 10)
					break;
			}
		}

		if (!tList.isEmpty()) {
			// predictList is either empty or holds one entry per tList line in the same order,
			// plus a final entry for url, so index i and the last index line up with tList and
			// with the page itself.
			ArrayList<String> predictList = transOneBlock(url, tList);
			for (int i = 0; i < tList.size(); i++) {
				OutputInfo oi = new OutputInfo();
				oi.url = anaType1(tList.get(i)).anchor;
				
				oi.selectType = 2;
				// A number read from the link itself takes precedence over a predicted one;
				// entries with an empty anchor are dropped below.
				if (findPageNumber(tList.get(i)) != null) {
					oi.comm = "[find_" + findPageNumber(tList.get(i))
							+ "]";
				}else if (!predictList.isEmpty()) {
					if (anaType1(predictList.get(i)).anchor_text.length() > 0) {
						oi.comm = "[pred_"
								+ anaType1(predictList.get(i)).anchor_text
								+ "]";
					} else {
						oi.comm = "[noth]";
					}
				} else {
					oi.comm = "[noth]";
				}
				if (oi.url.length() > 0) {
					hrefs.add(oi);
				}
			}
			
			OutputInfo urloi = new OutputInfo();
			urloi.url = url;
			urloi.selectType = 2;
			
			// The page URL is wrapped as a link line with empty text, so findPageNumber can only
			// find its number through a page= or Page= parameter.
			if (findPageNumber("<a>" + url + "\t</a>") != null) {
				urloi.comm = "[self_"
						+ findPageNumber("<a>" + url + "\t</a>")
						+ "]";
			} else if (!predictList.isEmpty()) {
				if (anaType1(predictList.get(predictList.size() - 1)).anchor_text
						.length() > 0) {
					urloi.comm = "[self_"
							+ anaType1(predictList.get(predictList.size() - 1)).anchor_text
							+ "]";
				} else {
					urloi.comm = "[noth]";
				}
			} else {
				urloi.comm = "[noth]";
			}
			
			if (urloi.url.length() > 0) {
				hrefs.add(urloi);
			}
		} else { // no page-turn block: only report this page's own number
			OutputInfo urloi = new OutputInfo();
			urloi.url = url;
			
			
			urloi.selectType = 2;
			if (findPageNumber("<a>" + url + "\t</a>") != null) {
				urloi.comm = "[self_"
						+ findPageNumber("<a>" + url + "\t</a>")
						+ "]";
				if (urloi.url.length() > 0) {
					hrefs.add(urloi);
				}
			}
		}
		
		long pagealltime = System.nanoTime() - pagestartTime;
		if (hrefs.size() > 0) {
			return filteHref(hrefs);
		} else {
			return hrefs;
		}

	}
	
	/**
	 * Keeps one entry per URL: a [find_ tag wins over any other tag for that URL, and otherwise
	 * the first tag in list order is kept. Output order follows HashMap key iteration, not input
	 * order.
	 */
	public ArrayList<OutputInfo> filteHref(ArrayList<OutputInfo> hrefs) {
		ArrayList<OutputInfo> filtered = new ArrayList<OutputInfo>();
		
		Map<String, String> map = new HashMap<String, String>();
		
		// first, put "find_" in 
		for (OutputInfo h : hrefs) {
			if (h.comm.startsWith("[find_")) {
				map.put(h.url, h.comm);
			}
		}
		
		// then other
		for (OutputInfo h : hrefs) {
			if (!h.comm.startsWith("[find_")) {
				if (!map.containsKey(h.url)) {
					map.put(h.url, h.comm);
				}
			}
		}
		
		Set<String> set = map.keySet();
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			OutputInfo oi = new OutputInfo();
			oi.selectType = 2;
			oi.url = it.next();
			oi.comm = map.get(oi.url);
			filtered.add(oi);
		}
		
		return filtered;
	}
	
	/**
	 * Predicts page numbers from the URL token that changes between links. Each anchor is split on
	 * runs of non-word characters and on underscores, and the median token count is taken as the
	 * common shape. Example: a/list_3.html and a/list_4.html split to [a, list, 3, html] and [a,
	 * list, 4, html], first differing at index 2, which becomes changeLoc.
	 */
	public ArrayList<String> transOneBlock(String url, ArrayList<String> pLine) {
		ArrayList<String> rtnList = new ArrayList<String>();
	
		ArrayList<String[]> pageSplitArray = new ArrayList<String[]>();
		for (String s:pLine) {
			pageSplitArray.add(anaType1(s).anchor.split("\\W+|_"));
		}
		
		
		List<Integer> splitLen = new ArrayList<Integer>();
		for (String[] ss : pageSplitArray) {
			splitLen.add(ss.length);
		}
		Collections.sort(splitLen);
		
		int massNum = 0;
		// With fewer than two links massNum stays 0, no split array has that length, and the
		// method returns an empty list.
		if (splitLen.size()/2 > 0) {
			massNum = splitLen.get(splitLen.size()/2);
		}
		
		String[] sa = null;
		String[] sb = null;
		for (int i = 0; i < pageSplitArray.size(); i++) {
			if (pageSplitArray.get(i).length == massNum) {
				sa = pageSplitArray.get(i);
				break;
			}	
		}
		// sb is the last array of median length, at index 1 or above, whose tokens differ from sa;
		// if every such array matches sa, an empty list is returned.
		for (int i = pageSplitArray.size() - 1; i > 0; i--) {
			if (pageSplitArray.get(i).length == massNum 
					&& !listEqual(sa, pageSplitArray.get(i))){
				sb = pageSplitArray.get(i); 
				break;
			}
		}		
		
		// A first difference at index 0 leaves changeLoc at 0, which below means no prediction for
		// any line.
		int changeLoc = 0;
		if (sa != null && sb != null) {
			if (!sa.equals(sb)) {
				for (int i = 0; i < sa.length; i++) {
					if (!sa[i].equals(sb[i])) {
						changeLoc = i;
						break;
					}
				}
			} else {
				return rtnList;
			}
		} else {
			return rtnList;
		}
		
		String tmpStr;
		// Lines whose token count differs from massNum get empty text.
		for (String s:pLine) {
			if(changeLoc!=0 && anaType1(s).anchor.split("\\W+|_").length == massNum) {
				String predictNum = anaType1(s).anchor.split("\\W+|_")[changeLoc];
				tmpStr = "<a>" + anaType1(s).anchor + "\t" + outputNumFilt(predictNum) + "</a>";
			} else {
				tmpStr = "<a>" + anaType1(s).anchor + "\t" + "</a>";
			}
			rtnList.add(tmpStr);
		}
		if(changeLoc!=0 && url.split("\\W+|_").length == massNum) {
			rtnList.add("<a>" + url + "\t" + outputNumFilt(url.split("\\W+|_")[changeLoc]) + "</a>");
		}else {
			rtnList.add("<a>" + url + "\t" + "</a>");
		}
		
		return rtnList;
	}
	
	/**
	 * Turns a changing token into a page number: p12 gives 12, pn7 gives 7 and 42 stays 42. The
	 * token 0, digit runs longer than four such as 12345, and any other token such as p1231e give
	 * an empty string.
	 */
	String outputNumFilt(String str) {
		String s = "";
		
		if(str.matches("p\\d+")) {
			s = str.substring(1);
		}
		if(str.matches("pn\\d+")) {
			s = str.substring(2);
		}
		if(str.matches("\\d+")) {
			s = str;
		}
		
		if(str.equals("0")) {
			s = "";
		}
		
		if(s.matches("\\d+") && s.length()>4) {
			s = "";
		}
		
		return s;
	}
	
	boolean listEqual(String[]a, String[]b) {
		if(a.length!=b.length) return false;
		for (int i = 0; i < a.length; i++) {
			if(!a[i].equals(b[i])) {
				return false;
			}
		}
		return true;
	}
	
	String[] splitUrlForPage(String url) {
		String[] ss = url.split("\\W+|_");
		
		return ss;
	}
	
	/**
	 * Tags are stripped from the link text first, so <b>3</b> yields 3. Otherwise, for a link
	 * line, the digits right after the first page= (or else Page=) in the href are returned:
	 * list.asp?page=12&x yields 12. Returns null when neither gives at least one digit.
	 */
	public String findPageNumber(String line) {
		String url = "";
		String text = "";
		
		Type1Info ti = anaType1(line);
		url = ti.anchor;
		text = ti.anchor_text.replaceAll("<.*?>", "");
		
		if (text.matches("\\d+")) { //text is number
			return text;
		} else if (getType(line) == 1) {
			ti = anaType1(line);
			url = ti.anchor;
			int pos = -1;
			if((pos = url.indexOf("page=")) != -1 
					|| (pos = url.indexOf("Page=")) != -1) {
				int i = 0;
				int startPos = pos + "page=".length();
				// grow the digit run after "page=" one character at a time
				for (i = 1; startPos + i-1 < url.length(); i++) {
					if(url.substring(startPos, startPos+i).matches("\\d+")) {
						continue;
					} else {
						break;
					}
				}
				// The loop stops at the first length i whose substring is not all digits, or one
				// past the end of the URL, so i-1 is the digit count. Trace with page=12&x:
				// lengths 1 and 2 match, 3 gives 12& and stops, endPos is 2.
				int endPos = i-1;
				
				if(url.substring(startPos, startPos + endPos).length()!=0) {
					return url.substring(startPos, startPos + endPos);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

    /**
     * 1 for a line framed by <a> and </a>, 2 for any other line framed by angle brackets, 3 for
     * plain text.
     */
    public int getType(String line) {
		int typeNum = 0;
		if(line.startsWith("<a>") && line.endsWith("</a>")) {
			typeNum = 1;
		} else if (line.startsWith("<") && line.endsWith(">")) {
			typeNum = 2;
		} else {
			typeNum = 3;
		}
        return typeNum;
    }
	/**
	 * Expects a line that starts with <a> and ends with </a> (three and four characters); the
	 * first tab splits href from text.
	 */
	private Type1Info anaType1(String line) {
		Type1Info type1 = new Type1Info();
		if(line.indexOf('\t') != -1){
			int startPos = 3;
			int midPos = line.indexOf('\t');
			int endPos = line.length() - 4;
			type1.anchor = line.substring(startPos, midPos);
			type1.anchor_text = line.substring(midPos + 1, endPos);
		} else {
			int startPos = 3;
			int endPos = line.length() - 4;
			type1.anchor = "";
			type1.anchor_text = line.substring(startPos, endPos);
		}
		return type1;
	}

	@SuppressWarnings("unused")
	private String anaType3(String line) {
		return line.replaceAll("\\s", "");
	}

    /**
     * The sample link text p900 is not all digits, so its page number comes from the page=
     * parameter; the trailing letter in p1231e makes the filter print an empty string.
     */
    public static void main(String[] args) {
    	PageTurnParser p = new PageTurnParser();
    	p.splitUrlForPage("http://eng24.hqielts.com.cn/Learning/cet/list.asp?suid=0&cid=0&uid=0&sid=0&t=&page=3000");
    	
    	System.out.println(p.findPageNumber("<a>http://eng24.hqielts.com.cn/Learning/cet/list.asp?suid=0&cid=0&uid=0&sid=0&t=&page=3000\t<bbb>p900</bbb></a>"));
    	System.out.println(p.outputNumFilt("p1231e"));
    }
}
