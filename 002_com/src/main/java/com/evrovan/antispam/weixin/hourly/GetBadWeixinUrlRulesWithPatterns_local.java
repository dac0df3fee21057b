/*
 * Reads a local tab-separated file as UTF-8, one record per line, and for each record prints its
 * field count to standard error. For records with at least 47 fields it names every column by
 * position and prints only column 23 to standard output, prefixed by a fixed label. The file path
 * is fixed in the code, so the run takes no arguments and reads nothing else.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

public class GetBadWeixinUrlRulesWithPatterns_local {
	public static void main(String args[]) throws Exception,
			FileNotFoundException {
		InputStreamReader isr = new InputStreamReader(new FileInputStream(
				"D://weixin_localdebug/k2"), "utf8");
		BufferedReader reader = new BufferedReader(isr);
		String line = "";
		// readLine strips the line terminator and returns null at end of file, which ends the
		// loop.
		while ((line = reader.readLine()) != null) {
			String items[] = line.split("\t");
			// The count goes to standard error for every line, so lines too short to be used still
			// show up there.
			System.err.println(items.length);
			// Lines with fewer than 47 fields are skipped without output, since indexing up to
			// items[46] would otherwise throw ArrayIndexOutOfBoundsException.
			if (items.length >= 47) {
				String outer_url = items[0];
				String inner_url = items[1];
				String open_id = items[2];
				String title = items[3];
				String title_length = items[4];
				String content_html_length = items[5];
				String stuffing = items[6];
				String spamContent = items[7];
				String content = items[8];
				String content_length = items[9];
				String special_chars_in_title = items[10];
				String content_start_with_title = items[11];
				String html_code = items[12];
				String all_content_transparent = items[13];
				String title_sex_ratio = items[14];
				String contains_gif = items[15];
				String contains_video = items[16];
				String title_length_diff = items[17];
				String title_contains_qq = items[18];
				String title_contains_weixin = items[19];
				String title_contains_phonenumber = items[20];
				String title_contains_fzzphonenumber = items[21];
				String title_contains_mobilephonenumber = items[22];
				String content_contains_qq = items[23];
				String content_contains_weixin = items[24];
				String content_contains_phonenumber = items[25];
				String content_contains_fzzphonenumber = items[26];
				String content_contains_mobilephonenumber = items[27];
				String bet_char_title_times = items[28];
				String bet_char_content_times = items[29];
				String nickname = items[30];
				String username = items[31];
				String signature = items[32];
				String title_substring = items[33];
				String title_substring_length = items[34];
				String title_substring_count = items[35];
				String ChineseTitle_length = items[36];
				String content_substring = items[37];
				String content_substring_length = items[38];
				String content_substring_count = items[39];
				String charContent_length = items[40];
				String content_url_count = items[41];
				String ChineseContent_length = items[42];
				String img_url = items[43];
				String uniq_img_url = items[44];
				String uniq_content = items[45];
				String prefix_contain_url_number = items[46];

				// Of all the named columns, only index 23 (content_contains_qq) is printed; the
				// others are only bound to locals.
				System.out.println("QUERY RESULT:\t" + content_contains_qq);
			}
		}
		// The reader is closed before the wrapped InputStreamReader.
		reader.close();
		isr.close();
	}
}
