package com.evrovan.antispam.weixin.hourly;

import java.util.Arrays;

/**
 * Finds the longest substring that occurs at least twice in a text: the longest common prefix of
 * two of its suffixes. Spam titles and contents repeat a phrase (a QQ or WeChat number, a slogan),
 * and the callers count how often that phrase occurs.
 */
public class MaxPrefix {

	/**
	 * Sorts the suffixes and compares each with its neighbour; the longest shared prefix is the
	 * longest repeated substring. The first one found wins a tie; "" when nothing repeats.
	 */
	public String findMaxPrefix2(String text) {
		int n = text.length();
		String[] suffixes = new String[n];
		for (int i = 0; i < n; i++) {
			suffixes[i] = text.substring(i);
		}
		Arrays.sort(suffixes);
		String max = "";
		// The longest repeated substring is always a common prefix of two neighbours in sorted
		// order. For "abcab" the sorted suffixes begin with "ab" and "abcab", giving "ab".
		// Occurrences may overlap: "aaa" gives "aa". Texts of 0 or 1 characters give "".
		for (int i = 1; i < n; i++) {
			int len = commonPrefixLength(suffixes[i - 1], suffixes[i]);
			if (len > max.length()) {
				max = suffixes[i].substring(0, len);
			}
		}
		return max;
	}

	private static int commonPrefixLength(String a, String b) {
		int n = Math.min(a.length(), b.length());
		int i = 0;
		while (i < n && a.charAt(i) == b.charAt(i)) {
			i++;
		}
		return i;
	}
}
