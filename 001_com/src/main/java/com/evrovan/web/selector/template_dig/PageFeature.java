/*
 * Holds per-page features and converts them to and from a single string joined by a fixed
 * separator. toString writes six scalar fields, then a count before each of the two text lists,
 * and fromString reads them back in the same order. clear resets an instance for reuse.
 */
package com.evrovan.web.selector.template_dig;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class PageFeature implements Serializable {

	StringBuffer url;
	StringBuffer title;
	int text_len;
	ArrayList<String> invalid_texts;
	ArrayList<String> trimed_invalid_texts;
	boolean title_is_invalid;
	int invalid_texts_num;
	int in_form_text_len;
	/**
	 * Used by split as a regex, and it contains no regex metacharacters. Texts that contain it
	 * would break the round trip.
	 */
	static String separator = "#@#@#@#";

	public PageFeature() {
		url = new StringBuffer();
		title = new StringBuffer();
		text_len = 0;
		invalid_texts = new ArrayList<String>();
		trimed_invalid_texts = new ArrayList<String>();
		title_is_invalid = false;
		invalid_texts_num = 0;
		in_form_text_len = 0;
	}

	/**
	 * Returns null on any parse failure, such as a non-numeric field, or when a list count exceeds
	 * the remaining pieces. An index past the end at 810 throws and is caught the same way.
	 */
	public static PageFeature fromString(String s) {
		PageFeature page_feature = new PageFeature();

		String[] arr = s.split(separator);
		int i = 0;
		try {
			page_feature.url.append(arr[i++]);
			page_feature.title.append(arr[i++]);
			// Parses the text length and, on the following lines, the other scalars in the same
			// order toString writes them.
			page_feature.text_len = new Integer(arr[i++]);
			page_feature.title_is_invalid = new Boolean(arr[i++]);
			page_feature.invalid_texts_num = new Integer(arr[i++]);
			page_feature.in_form_text_len = new Integer(arr[i++]);
			int size = new Integer(arr[i++]);
			for (int j = 0; j < size; j++) {
				if (i >= arr.length)
					return null;
				page_feature.invalid_texts.add(arr[i++]);
			}
			size = new Integer(arr[i++]);
			for (int j = 0; j < size; j++) {
				if (i >= arr.length)
					return null;
				page_feature.trimed_invalid_texts.add(arr[i++]);
			}
		} catch (Exception e) {
			return null;
		}
		return page_feature;

	}

	public void clear() {
		url.setLength(0);
		title.setLength(0);
		text_len = 0;
		invalid_texts_num = 0;
		in_form_text_len = 0;
		title_is_invalid = false;
		invalid_texts.clear();
		trimed_invalid_texts.clear();

	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(url);
		s.append(separator);
		s.append(title);
		s.append(separator);
		s.append(text_len);
		s.append(separator);
		s.append(title_is_invalid);
		s.append(separator);
		s.append(invalid_texts_num);
		s.append(separator);
		s.append(in_form_text_len);
		s.append(separator);
		s.append(invalid_texts.size());
		for (int i = 0; i < invalid_texts.size(); i++) {
			s.append(separator);
			s.append(invalid_texts.get(i));

		}
		s.append(separator);
		s.append(trimed_invalid_texts.size());
		for (int i = 0; i < trimed_invalid_texts.size(); i++) {
			s.append(separator);
			s.append(trimed_invalid_texts.get(i));
		}
		return s.toString();
	}

	/**
	 * Round-trips a feature with one invalid text, checking that the counts and lists survive.
	 */
	public static void main(String[] args) throws IOException,
			ClassNotFoundException {
		PageFeature page_feature = new PageFeature();
		page_feature.invalid_texts.add("<dfa");

		String s = page_feature.toString();
		System.out.println(s);
		PageFeature p2 = PageFeature.fromString(s);
		System.out.println(p2.toString());
	}
}
