/*
 * Decides whether a candidate invalid text, together with its site and sample pages, should be
 * kept as an invalid model. init loads the rule tables from files into the shared fields, and
 * isInvalidModel then runs each filter in a fixed order against them. A filter returning true
 * means the candidate is rejected. A candidate that passes every filter is accepted only when
 * almost all of its pages are short and similar in length.
 */
package com.evrovan.web.selector.template_dig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class InvalidModelFilter {

	HashMap<String, String[]> invalid_maintain = new HashMap<String, String[]>();
	HashMap<String, String[]> invalid_filt = new HashMap<String, String[]>();
	HashMap<String, Integer> invalid_multi = new HashMap<String, Integer>();
	HashSet<String> invalid_word = new HashSet<String>();
	ArrayList<String> invalid_filt_text = new ArrayList<String>();
	ArrayList<String> invalid_filt_regex = new ArrayList<String>();
	HashSet<String> history_model = new HashSet<String>();

	/**
	 * Every file is read line by line with one shared try block, so an exception (missing file,
	 * bad number, short history line) is printed and every file after it is left unloaded. Rule
	 * lines are tab-separated, and lines without exactly two columns are skipped.
	 */
	void init(String invalid_maintain_file, String invalid_filt_file,
			String invalid_multi_file, String invalid_word_file,
			String invalid_filt_text_file, String invalid_filt_regex_file,
			String history_model_file) {
		try {
			String line = new String();
			BufferedReader reader = new BufferedReader(new FileReader(new File(
					invalid_maintain_file)));
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("	");
				if (segs.length == 2) {
					String[] regexs = segs[1].split(";");
					invalid_maintain.put(segs[0], regexs);
				}
			}
			reader.close();

			reader = new BufferedReader(new FileReader(new File(
					invalid_filt_file)));
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("	");
				if (segs.length == 2) {
					String[] regexs = segs[1].split(";");
					invalid_filt.put(segs[0], regexs);
				}

			}
			reader.close();

			reader = new BufferedReader(new FileReader(new File(
					invalid_multi_file)));
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("	");
				if (segs.length == 2) {
					// A non-numeric count throws here and stops the loading of this file and all
					// later files.
					Integer num = new Integer(segs[1]);
					invalid_multi.put(segs[0], num);

				}

			}
			reader.close();

			reader = new BufferedReader(new FileReader(
					new File(invalid_word_file)));
			while ((line = reader.readLine()) != null) {
				invalid_word.add(line.trim());

			}
			reader.close();
			reader = new BufferedReader(new FileReader(new File(
					invalid_filt_text_file)));
			while ((line = reader.readLine()) != null) {
				invalid_filt_text.add(line.trim());
			}
			reader.close();
			reader = new BufferedReader(new FileReader(new File(
					invalid_filt_regex_file)));
			while ((line = reader.readLine()) != null) {
				invalid_filt_regex.add(line.trim());
			}
			reader.close();
			reader = new BufferedReader(new FileReader(
					new File(history_model_file)));
			while ((line = reader.readLine()) != null) {
				String[] segs = line.trim().split("	");
				// Builds the key from columns 0, 2 and 3 in the same text, type, site layout that
				// filterByHistoryModel looks up. A line with fewer than four columns throws and
				// ends loading.
				String key = segs[0] + "	" + segs[2] + "	" + segs[3];
				history_model.add(key);

			}
			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejects when the text contains some key but matches none of that key's regexes. For example,
	 * the key "404" with regexes {".*not found.*"} rejects "404 error" but keeps "404 not found".
	 * Titles get a "title" prefix, so keys starting with "title" only hit titles.
	 */
	public boolean filterByInvalidMaintain(String invalid_text, boolean is_title) {
		if (is_title) {
			invalid_text = "title" + invalid_text;
		}
		int i = 0;

		Iterator iter = invalid_maintain.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			if (invalid_text.indexOf(key) < 0)
				continue;
			String[] val = (String[]) entry.getValue();
			for (i = 0; i < val.length; i++) {
				if (invalid_text.matches(val[i]))
					break;
			}
			if (i >= val.length) {
				return true;
			}

		}
		return false;

	}

	/**
	 * Rejects when the whole text matches a key regex and also matches at least one of that key's
	 * regexes.
	 */
	public boolean filterByInvalidFilt(String invalid_text) {

		int i = 0;

		Iterator iter = invalid_filt.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			if (invalid_text.matches(key)) {
				String[] val = (String[]) entry.getValue();
				for (i = 0; i < val.length; i++) {
					if (invalid_text.matches(val[i]))
						break;

				}
				if (i < val.length) {
					return true;
				}

			}

		}
		return false;

	}

	/**
	 * Rejects when the text matches a key regex but contains fewer of the invalid words than that
	 * key's required count. For example, with a count of 2 and one word present, it is rejected.
	 */
	public boolean filterByInvalidMulti(String invalid_text) {

		int i = 0;
		Iterator iter = invalid_multi.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			if (invalid_text.matches(key)) {
				int num = (Integer) entry.getValue();
				Iterator iter2 = invalid_word.iterator();
				int cnt = 0;
				while (iter2.hasNext()) {
					String word = (String) iter2.next();
					if (invalid_text.indexOf(word) >= 0) {
						cnt++;
					}
				}
				if (cnt < num) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Plain substring test against each loaded text, so an empty line in that file would reject
	 * every candidate.
	 */
	public boolean filterByInvalidText(String invalid_text) {

		for (int i = 0; i < invalid_filt_text.size(); i++) {
			if (invalid_text.indexOf(invalid_filt_text.get(i)) >= 0) {
				return true;
			}
		}

		return false;
	}

	public boolean filterByInvalidRegex(String invalid_text) {

		for (int i = 0; i < invalid_filt_regex.size(); i++) {
			if (invalid_text.matches(invalid_filt_regex.get(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Rejects candidates already recorded in the history file for the same text, TITLE/ALL type
	 * and site.
	 */
	public boolean filterByHistoryModel(InvalidModel invalid_model) {
		String model_type;
		if (invalid_model.is_title) {
			model_type = "TITLE";
		} else
			model_type = "ALL";

		String key = invalid_model.invalid_text + "	" + model_type + "	"
				+ invalid_model.site;
		if (history_model.contains(key)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Returns true, meaning reject, when the text contains none of the invalid words.
	 */
	boolean filterByInvalidWord(String invalid_text) {
		Iterator iter2 = invalid_word.iterator();
		while (iter2.hasNext()) {
			String word = (String) iter2.next();
			if (invalid_text.indexOf(word) >= 0) {
				return false;
			}

		}
		return true;
	}

	/**
	 * Rejects when strictly more than half of the page titles contain the literal. For example, 3
	 * of 5 pages gives 6 > 5.
	 */
	boolean filterYinyueSite(InvalidModel invalid_model) {
		int yinyue_cnt = 0;
		for (int j = 0; j < invalid_model.pages.size(); j++) {

			if (invalid_model.pages.get(j).title.indexOf("音乐") >= 0) {
				yinyue_cnt++;
			}
		}
		if (yinyue_cnt * 2 > invalid_model.pages.size()) {
			return true;
		}

		return false;
	}

	/**
	 * Applies only to texts of at most 12 characters that contain the literal, on sites averaging
	 * at least 100 characters of text. Such a text is rejected unless it contains two or more
	 * invalid words.
	 */
	boolean filterZanwu(InvalidModel invalid_model) {
		if (invalid_model.invalid_text.indexOf("暂无") >= 0
				&& invalid_model.invalid_text.length() <= 12
				&& invalid_model.avg_text_len >= 100) {
			int cnt = 0;
			Iterator iter2 = invalid_word.iterator();
			while (iter2.hasNext()) {
				String word = (String) iter2.next();
				if (invalid_model.invalid_text.indexOf(word) >= 0) {
					cnt++;
				}

			}
			if (cnt < 2) {

				return true;
			} else {

				return false;
			}
		}

		return false;

	}

	/**
	 * Same as filterZanwu, with a different literal. It also keeps texts containing either of the
	 * two extra literals.
	 */
	boolean filterZanwei(InvalidModel invalid_model) {
		if (invalid_model.invalid_text.indexOf("暂未") >= 0
				&& invalid_model.invalid_text.length() <= 12
				&& invalid_model.avg_text_len >= 100) {
			int cnt = 0;
			Iterator iter2 = invalid_word.iterator();
			while (iter2.hasNext()) {
				String word = (String) iter2.next();
				if (invalid_model.invalid_text.indexOf(word) >= 0) {
					cnt++;
				}

			}

			if (cnt < 2 && invalid_model.invalid_text.indexOf("找到") < 0
					&& invalid_model.invalid_text.indexOf("查询") < 0) {

				return true;
			} else {

				return false;
			}

		}

		return false;
	}

	boolean filterGuanbi(String invalid_text) {
		if (invalid_text.indexOf("关闭") >= 0 && invalid_text.length() <= 6) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Rejects when more than half of the pages have at least 300 characters of in-form text.
	 */
	boolean filterByInformText(InvalidModel invalid_model) {
		int inform_cnt = 0;
		for (int j = 0; j < invalid_model.pages.size(); j++) {

			if (invalid_model.pages.get(j).in_form_text_len >= 300) {
				inform_cnt++;
			}
		}
		if (inform_cnt * 2 > invalid_model.pages.size()) {
			return true;
		}

		return false;

	}

	boolean filterByInvalidTextLen(String invalid_text) {
		if (invalid_text.length() < 4)
			return true;
		else
			return false;

	}

	/**
	 * Checks the first byte of each suffix's platform-default encoding, which is the first byte of
	 * character i.
	 */
	private boolean isAscii(String s) {
		int length = s.length();
		for (int i = 0; i < length; i++) {
			byte[] b = s.substring(i).getBytes();
			if ((b[0] & 0x00FF) > 128)
				return false;
		}
		return true;

	}

	/**
	 * Filters run cheapest-first but any order gives the same result, since each one only returns
	 * false.
	 */
	public boolean isInvalidModel(InvalidModel invalid_model) {
		// Texts containing a zero are rejected unless they contain "404".
		if (invalid_model.invalid_text.indexOf('0') >= 0
				&& invalid_model.invalid_text.indexOf("404") < 0)
			return false;

		if (filterByInvalidMaintain(invalid_model.invalid_text,
				invalid_model.is_title)) {
			return false;
		}

		if (filterByInvalidFilt(invalid_model.invalid_text)) {

			return false;
		}

		if (filterByInvalidMulti(invalid_model.invalid_text)) {

			return false;
		}

		if (filterByInvalidText(invalid_model.invalid_text)) {
			return false;
		}

		if (filterByInvalidRegex(invalid_model.invalid_text)) {
			return false;
		}

		if (filterByHistoryModel(invalid_model)) {
			return false;
		}

		if (filterByInvalidWord(invalid_model.invalid_text)) {
			return false;
		}

		if (filterYinyueSite(invalid_model)) {

			return false;
		}

		if (filterZanwu(invalid_model)) {
			return false;
		}

		if (filterZanwei(invalid_model)) {
			return false;
		}

		if (filterGuanbi(invalid_model.invalid_text)) {
			return false;

		}

		if (filterByInformText(invalid_model)) {
			return false;

		}

		if (filterByInvalidTextLen(invalid_model.invalid_text)) {
			return false;

		}

		ArrayList<PageFeature> page_features = invalid_model.pages;

		int min = 10000000;
		int max = 0;
		int small_page_cnt = 0;
		int page_num = page_features.size();

		int avg_size = 0;
		for (int i = 0; i < page_num; i++) {
			if (page_features.get(i).text_len < min) {
				min = page_features.get(i).text_len;
			}

			if (page_features.get(i).text_len > max) {
				max = page_features.get(i).text_len;
			}

			if (page_features.get(i).text_len < 300) {
				small_page_cnt++;
			}
			avg_size += page_features.get(i).text_len;
		}
		// An empty page list keeps an average of zero and is rejected below.
		avg_size = page_num == 0 ? 0 : avg_size / page_num;

		// True when fewer than a quarter of the pages have 300 or more characters. For example, 10
		// pages with 8 short gives 2*4 = 8 < 10.
		if ((page_num - small_page_cnt) * 4 < page_num) {
			// Lengths must also be close together (spread below the average) or short overall
			// (average under 75).
			if (max - min < avg_size || avg_size < 75) {
				// Long non-ASCII texts of 40 characters or more are still rejected.
				if (invalid_model.invalid_text.length() >= 40
						&& !isAscii(invalid_model.invalid_text))
					return false;
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
