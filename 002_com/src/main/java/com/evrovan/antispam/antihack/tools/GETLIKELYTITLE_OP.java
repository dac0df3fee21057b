/*
 * String helpers for URLs and page titles, all static and without shared state. The URL helpers
 * cut a URL at its last '?' or '/' to get a prefix, or collect every prefix that ends at a
 * delimiter in the path. The title helpers split a title at spaces and punctuation and keep the
 * long pieces, optionally reduced to Chinese characters through UnicodeUtil. Methods that fill a
 * list write into one the caller passes.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.antispam.util.UtilTools;

import java.util.ArrayList;

public class GETLIKELYTITLE_OP {
	// 他是从第一个域名中截取
	public static String getAspFilePrePathName(String url) {
		int schemeEnd = url.indexOf("://");
		int pos = url.indexOf("/", schemeEnd < 0 ? 7 : schemeEnd + 3);
		if (pos < 0)
			return "";
		return url.substring(pos + 1);
	}
	
	public static String getAspFileName(String url) {
		// Returns the text after the last '/', which is empty when the URL ends in '/' and "" when
		// it has no '/' at all.
		int pos = url.lastIndexOf("/");
		if (pos < 0)
			return "";
		return url.substring(pos + 1);
	}
	// 根据url的特征判断是否为静态urls
	public static boolean isStaticUrl(String url) {
		String types[] = { "?" };
		for (int i = 0; i < types.length; i++) {
			int pos = url.indexOf(types[i]);
			if (pos >= 0)
				return false;
		}
		return true;
	}

	// 获取动态url 的前缀，并且过滤掉参数部分
	public static String getUrlPrefix(String url) {
		String types[] = { "?" };
		int pos = -1;
		int type = -1;
		for (int i = 0; i < types.length; i++) {
			int _pos = url.lastIndexOf(types[i]);
			if (_pos > pos) {
				pos = _pos;
				type = i;
			}
		}
		if (pos < 8 || type < 0)
			return "";
		return url.substring(0, pos) + types[type];
	}

	// 获取静态url 的前缀，并且过滤掉参数部分
	public static String getUrlStaticPrefix(String url) {
		String types[] = { "?", "/" };
		int pos = -1;
		int type = -1;
		for (int i = 0; i < types.length; i++) {
			int _pos = url.lastIndexOf(types[i]);
			if (_pos > pos) {
				pos = _pos;
				type = i;
			}
		}
		if (pos < 8 || type < 0)
			return "";
		return url.substring(0, pos) + types[type];
	}

	public static void getUrlStaticPrefix(ArrayList<String> prefixs, String url) {
		prefixs.clear();
		if (UtilTools.isHomePage(url)) { // home page
			prefixs.add(UtilTools.getSite(url) + "/");
			return;
		} else if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		// The trailing '/' was stripped so the whole URL is not added as a prefix of itself. A '?'
		// at index 8 or below, or none, sets no limit; otherwise the scan stops just past the '?',
		// keeping the prefix that ends in '?' but never splitting the query.
		int pp = url.indexOf("?");

		if (pp <= 8)
			pp = Integer.MAX_VALUE;
		else
			pp++;

		char types[] = { '/', '-', '?', '_' };
		String site = UtilTools.getSite(url); // scheme and host, e.g. http://www.host.example
		// Starting one past the site skips the '/' after the host and any '-' inside the host; if
		// the site is scheme plus host as noted, main's URL yields prefixes ending in "news_",
		// "news_detail/", "sample-" and "97171-".
		for (int i = site.length() + 1; i < Math.min(url.length(), pp); i++) {
			char c = url.charAt(i);
			for (int j = 0; j < types.length; j++)
				if (c == types[j]) {
					prefixs.add(url.substring(0, i + 1));
					break;
				}
		}
	}
	
	public static void getUrlStaticPrefix(ArrayList<String> prefixs, String url, boolean PREFIXONLY) {
		// Unlike the two-argument form, this one appends without clearing the list, starts at the
		// site length so its first prefix is the site plus '/', does not split at '_', and skips
		// the home-page and trailing-slash steps.
		int pp = url.indexOf("?");
		if (pp <= 8)
			pp = Integer.MAX_VALUE;
		else
			pp++;

		char types[] = { '/', '-', '?' };
		String site = UtilTools.getSite(url);
		for (int i = site.length() ; i < Math.min(url.length(), pp); i++) {
			char c = url.charAt(i);
			for (int j = 0; j < types.length; j++)
				if (c == types[j]) {
					prefixs.add(url.substring(0, i + 1));
					break;
				}
		}
	}

	public static boolean isChineseSeg(String seg) {
		for (int i = 0; i < seg.length(); i++) {
			char curr = seg.charAt(i);
			if (!UnicodeUtil.is_chinese_char(curr))
				return false;
		}
		return true;
	}

	public static boolean isMostChineseSeg(String seg) {
		int iCount = 0;
		for (int i = 0; i < seg.length(); i++) {
			char curr = seg.charAt(i);
			if (UnicodeUtil.is_chinese_char(curr))
				iCount++;
		}
		// Needs at least 80% Chinese characters, so 4 of 5 passes; an empty segment gives 0/0,
		// which is NaN, so the result is false.
		if ((double) iCount / seg.length() >= 0.8)
			return true;
		else
			return false;
	}

	public static String getPuredChineseSeg(String seg) {
		if (isMostChineseSeg(seg)) {
			StringBuffer temp = new StringBuffer();
			for (int i = 0; i < seg.length(); i++) {
				char curr = seg.charAt(i);
				if (UnicodeUtil.is_chinese_char(curr))
					temp.append(curr);
			}
			return temp.toString();
		} else
			return "";
	}

	public static String getTitleSegSplitPattern(String title, ArrayList<String> titleSegments) {
		char[] splitPattern = { ' ', ',', '-', '.', '_', '!','|', '?' };
		StringBuilder s_pattern = new StringBuilder();
		for (int i = 0; i < title.length(); i++) {
			char curr = title.charAt(i);
			for (int j = 0; j < splitPattern.length; j++)
				if (curr == splitPattern[j])
					s_pattern.append(splitPattern[j]);
		}
		return s_pattern.toString();
	}

	public static boolean getTitleSegs(String title, ArrayList<String> titleSegments) {
		char[] splitPattern = { ' ', ',', '-', '.', '_', '!', '|', '?'};
		// Boundaries are 0, each delimiter index and the title length. Pieces after the first
		// start just past their delimiter, so the gap check of 6 admits 5 characters of text, and
		// the purified text must still reach 6; in "abcdefg-xyz" the positions 0, 7, 11 let [0,7)
		// through and reject the 3-letter tail.
		ArrayList<Integer> splitPos = new ArrayList<Integer>();
		titleSegments.clear();
		splitPos.add(0);
		for (int i = 0; i < title.length(); i++) {
			char curr = title.charAt(i);
			for (int j = 0; j < splitPattern.length; j++)
				if (curr == splitPattern[j])
					splitPos.add(i);
		}
		splitPos.add(title.length());

		int seg_MIN_LENGTH = 6;
		for (int i = 0; i < splitPos.size() - 1; i++) {
			int start = splitPos.get(i);
			int end = splitPos.get(i + 1);
			if (start <= end && end - start >= 6) {
				String temp = "";
				if (start == 0)
					temp = title.substring(start, end);
				else
					temp = title.substring(start + 1, end);
				temp = getPuredChineseSeg(temp);
				if (temp.length() >= seg_MIN_LENGTH)
					titleSegments.add(temp);
			}

		}
		return true;
	}
	
	public static boolean getTitleSegs(String title, ArrayList<String> titleSegments, int MIN_LENGTH) {
		char[] splitPattern = { ' ', ',', '-', '.', '_', '!', '|', '?'};
		ArrayList<Integer> splitPos = new ArrayList<Integer>();
		titleSegments.clear();
		splitPos.add(0);
		for (int i = 0; i < title.length(); i++) {
			char curr = title.charAt(i);
			for (int j = 0; j < splitPattern.length; j++)
				if (curr == splitPattern[j])
					splitPos.add(i);
		}
		splitPos.add(title.length());

		int seg_MIN_LENGTH = MIN_LENGTH;
		for (int i = 0; i < splitPos.size() - 1; i++) {
			int start = splitPos.get(i);
			int end = splitPos.get(i + 1);
			if (start <= end && end - start >= seg_MIN_LENGTH) {
				String temp = "";
				if (start == 0)
					temp = title.substring(start, end);
				else
					temp = title.substring(start + 1, end);
				temp = getPuredChineseSeg(temp);
				if (temp.length() >= seg_MIN_LENGTH)
					titleSegments.add(temp);
			}

		}
		return true;
	}
	
	/**
	 * Like getTitleSegs with a minimum, but each piece keeps its raw text without Chinese
	 * filtering.
	 */
	public static boolean getTitleAllSegs(String title, ArrayList<String> titleSegments, int MIN_LENGTH) {
		char[] splitPattern = { ' ', ',', '-', '.', '_', '!', '|', '?'};
		ArrayList<Integer> splitPos = new ArrayList<Integer>();
		titleSegments.clear();
		splitPos.add(0);
		for (int i = 0; i < title.length(); i++) {
			char curr = title.charAt(i);
			for (int j = 0; j < splitPattern.length; j++)
				if (curr == splitPattern[j])
					splitPos.add(i);
		}
		splitPos.add(title.length());

		int seg_MIN_LENGTH = MIN_LENGTH;
		for (int i = 0; i < splitPos.size() - 1; i++) {
			int start = splitPos.get(i);
			int end = splitPos.get(i + 1);
			if (start <= end && end - start >= seg_MIN_LENGTH) {
				String temp = "";
				if (start == 0)
					temp = title.substring(start, end);
				else
					temp = title.substring(start + 1, end);
				if (temp.length() >= seg_MIN_LENGTH)
					titleSegments.add(temp);
			}
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		String url = "http://www.sample-site.example/news_detail/sample-97171-315661.html";
		
		ArrayList<String> prefixs = new ArrayList<String>();
		// Prints the sample URL's prefixes; get(0) throws if the list is empty.
		getUrlStaticPrefix(prefixs, url);
		
		for (String p : prefixs){
			System.out.println(p);
		}
		System.out.println("size:" + prefixs.size());
		System.out.println(prefixs.get(0));
	}
}
