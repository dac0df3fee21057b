/*
 * Static text helpers: per-character escaping of strings for MySQL bulk loading, a
 * character-overlap similarity score, and a bounded search for a byte in an array.
 */
package com.evrovan.antispam.dayflow.tools;

public class StringUtils {
	
	/**
	 * Each listed character code becomes the two-character escape returned beside it; any other
	 * character is returned unchanged as a one-character string.
	 */
	private static String escapeCharLoadIntoMySQL(char c) {
		if (c == 0)
			return "\\0";
		else if (c == 8)
			return "\\b";
		else if (c == 9)
			return "\\t";
		else if (c == 10)
			return "\\n";
		else if (c == 13)
			return "\\r";
		else if (c == 26)
			return "\\Z";
		else if (c == 92)
			return "\\\\";
		return c + "";
	}
	
	public static String escapeLoadIntoMySQL(String str) {
		if (str == null)
			return null;
		
		// A null input returns null, and an empty string returns an empty string.
		StringBuilder buf = new StringBuilder();
		for (char c: str.toCharArray()) {
			buf.append(escapeCharLoadIntoMySQL(c));
		}
		return buf.toString();
	}
	
	
	public static enum SimilarityMeasure{SHORT_BASED, LONG_BASED, UNION_BASED, FIRST_BASED};
	
	public static double similarity(String first, String second, SimilarityMeasure simMeasure){
		switch (simMeasure){
		case FIRST_BASED:
			// When both lengths are equal, first is taken as the shorter string and second as the
			// longer.
			String shortOne = first.length() <= second.length()? first: second;
			String longOne = second.length() >= first.length()? second: first;
			double matchLen = 0;
			for (int i = 0; i< shortOne.length(); ++i){
				char c = shortOne.charAt(i);
				if (longOne.indexOf(c)>=0){
					matchLen += 1;
				}
			}
			
			// Each character of the shorter string found anywhere in the longer one counts once
			// per occurrence, e.g. "abc" against "axbyz" finds a and b, giving 2/3; an empty
			// shorter string yields 0.0/0, which is NaN.
			return matchLen / shortOne.length();
		}
		
		return 0.0;
	}
	
	/**
	 * Only the first length bytes of rec are scanned, so length must not exceed rec.length; the
	 * index of the first match or -1 is returned.
	 */
	public static int indexOf(byte b, byte[] rec, int length){
		for (int i = 0; i < length; ++i){
			if (rec[i] == b)
				return i;
		}
		
		return -1;
	}
	
}
