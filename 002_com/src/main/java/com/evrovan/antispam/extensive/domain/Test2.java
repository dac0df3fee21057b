/*
 * Converts a sample title with BCConvert.qj2bj, then prints the converted title and how many of
 * its characters are in a four-entry delimiter set.
 */
package com.evrovan.antispam.extensive.domain;

import com.evrovan.antispam.weixin.hourly.BCConvert;

import java.util.HashSet;

public class Test2 {
	/**
	 * Checks each character as a one-character string, so with this set "a_b,c" gives 2 and
	 * multi-character entries could never match.
	 */
	public static int getDelimiterNumber(String title, HashSet<String> delimiter) {
		int count = 0;
		for (int i = 0; i < title.length(); i++) {
			if (delimiter.contains(title.charAt(i) + ""))
				count++;
		}
		return count;
	}

	public static void main(String[] args) throws Exception {
		HashSet<String> delimiter = new HashSet<String>();
		delimiter.add("_");
		delimiter.add(",");
		delimiter.add(">");
		delimiter.add("-");

		String title = "人妻斩１９３０ｎ》人妻斩１９３０ｎ最新发布》人妻斩１９３０ｎ在线影院";
		String bj_title = BCConvert.qj2bj(title);
		System.out.println(bj_title);
		System.out.println(getDelimiterNumber(bj_title, delimiter));
	}
}
