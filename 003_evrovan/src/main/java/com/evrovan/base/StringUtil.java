/*
 * Splits strings in two ways. splitByMultiChar treats each character of a set as a separator and
 * merges runs of them, optionally keeping the runs as segments. split cuts on a literal substring.
 * Both return null instead of throwing when the input string is null.
 */
package com.evrovan.base;

import java.util.ArrayList;

/**
 * class used for string parse
 *
 */
public class StringUtil {
	static public String[] splitByMultiChar(String inputStr, String splitCharSequence) {
		return splitByMultiChar(inputStr, splitCharSequence, false);
	}

	/**
	 * Walks the input as a state machine: status 0 before the first character, 1 after a separator
	 * and 2 after an ordinary character. The buffer holds the current run and is flushed when the
	 * state flips. With separators ",;" on "a,,b;", false gives ["a","b"] and true gives
	 * ["a",",,","b",";"]. Empty segments never appear, leading or trailing separator runs are
	 * dropped unless keepSplitTag is set, and empty input gives an empty array.
	 */
	static public String[] splitByMultiChar(String inputStr, String splitCharSequence, boolean keepSplitTag) {
		String items[] = null;
		try {
			ArrayList<String> segList = new ArrayList<String>();

			//初始状态status = 0,边读边挑选,直到一种字符串的结束
			//第一种是读到分隔符char,整个状态变成status=1
			//读到非分隔符char，整个字符串变成status=2
			int status = 0;
			StringBuffer strBuf = new StringBuffer();
			for (int i = 0; i < inputStr.length(); i++) {
				char c = inputStr.charAt(i);
				switch (status) {
					case 0://no char is readed
						strBuf.append(c);
						if (isSplitChar(c, splitCharSequence)) {
							status = 1;
						}
						else {
							status = 2;
						}
						break;
					case 1://last char is splitChar
						if (isSplitChar(c, splitCharSequence)) {
							strBuf.append(c);
							status = 1;
						}
						else {
							if (keepSplitTag) {
								segList.add(strBuf.toString());
							}
							strBuf.delete(0, strBuf.length());
							strBuf.append(c);
							status = 2;
						}
						break;
					case 2://last char is general char
						if (isSplitChar(c, splitCharSequence)) {
							segList.add(strBuf.toString());
							strBuf.delete(0, strBuf.length());
							strBuf.append(c);
							status = 1;
						}
						else {
							status = 2;
							strBuf.append(c);
						}
						break;
				}
			}

			// Flushes the last run: an ordinary segment always, a separator run only when
			// keepSplitTag is set.
			if (strBuf.length() != 0) {
				if (status == 2 || keepSplitTag) {
					segList.add(strBuf.toString());
				}
			}

			items = new String[segList.size()];
			segList.toArray(items);
		}
		catch (Exception e) {
			e.toString();
		}
		return items;
	}

	/**
	 * A null separator set is caught here and makes every character ordinary, so the whole input
	 * comes back as one segment.
	 */
	static public boolean isSplitChar(char inputChar, String splitStr) {
		try {
			for (int i = 0; i < splitStr.length(); i++) {
				char c = splitStr.charAt(i);
				if (c == inputChar) return true;
			}
		}
		catch (Exception e) {
			e.toString();
		}
		return false;
	}

	/**
	 * The separator is matched literally, not as a regular expression. Empty segments between or
	 * before separators are kept but a trailing one is not: "a,,b," with "," gives ["a","","b"],
	 * and ",a" gives ["","a"].
	 */
	static public String[] split(String inputStr, String splitStr) {
		try {
			int startPos = 0, splitPos = 0;
			ArrayList<String> buf = new ArrayList<String>(1000);
			while ((splitPos = inputStr.indexOf(splitStr, startPos)) != -1) {
				String segStr = inputStr.substring(startPos, splitPos);
				buf.add(segStr);
				startPos = splitPos + splitStr.length();
			}

			if (startPos != inputStr.length()) {
				String segStr = inputStr.substring(startPos);
				buf.add(segStr);
			}

			String retArray[] = new String[buf.size()];
			buf.toArray(retArray);
			return retArray;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
