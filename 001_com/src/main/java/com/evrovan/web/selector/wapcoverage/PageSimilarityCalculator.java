package com.evrovan.web.selector.wapcoverage;

import org.apache.commons.lang.StringUtils;

/**
 * How far apart two pages' strings (tag sequences, meta strings, texts) are.
 */
public class PageSimilarityCalculator {
	/**
	 * The edit distance of the two strings over the longer one's length: 0.0 for equal strings,
	 * 1.0 for strings that share nothing.
	 */
	public static Double minEditDistance(String a, String b) {
		int longer = Math.max(a.length(), b.length());
		// Two empty strings count as equal, instead of dividing 0 by 0.
		if (longer == 0) {
			return 0.0;
		}
		// "abc" and "abd" differ by one edit over length 3, about 0.33.
		return (double) StringUtils.getLevenshteinDistance(a, b) / longer;
	}
}
