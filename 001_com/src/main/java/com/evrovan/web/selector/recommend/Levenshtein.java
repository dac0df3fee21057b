package com.evrovan.web.selector.recommend;

import org.apache.commons.lang.StringUtils;

/**
 * Edit distance of two strings.
 */
public class Levenshtein {
	public static int LD(String s, String t) {
		// A null argument throws IllegalArgumentException; e.g. kitten and sitting give 3.
		return StringUtils.getLevenshteinDistance(s, t);
	}
}
