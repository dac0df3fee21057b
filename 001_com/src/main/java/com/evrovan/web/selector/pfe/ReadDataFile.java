/*
 * Loads a properties file of word lists once, at construction, and hands each list out on request.
 * readValue stores eight raw values by key. Each getter splits its value on single spaces and
 * re-decodes every token with changeUTF8, so UTF-8 text in the file comes back as the intended
 * characters. Getters reread nothing, so a changed file needs a new instance.
 */
package com.evrovan.web.selector.pfe;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

public class ReadDataFile {
	/**
	 * Raw space-separated values as read from the file; a field is null if its key is absent.
	 */
	private String pageTurnKeyUp;
	private String pageTurnKeyDown;
	private String stopReg;
	private String filterUrlSuffix;
	private String foreignEncoding;
	private String searchKeyWords;
	private String searchButton;
	private String searchUrlPrefix;

	private String filePath;

	public ReadDataFile(String filePath) {
		this.filePath = filePath;
		readValue();
	}

	/**
	 * A missing key leaves its field null, so the isEmpty check throws a NullPointerException,
	 * which the catch reports with the same message. A missing or unreadable file is reported the
	 * same way. Errors are only printed, so the constructor does not fail on them.
	 */
	private void readValue() {
		Properties props = new Properties();
		try {
			InputStream in = new BufferedInputStream(new FileInputStream(
					filePath));
			props.load(in);
			pageTurnKeyUp = props.getProperty("PageTurnKeyUp");
			pageTurnKeyDown = props.getProperty("PageTurnKeyDown");
			stopReg = props.getProperty("StopReg");
			filterUrlSuffix = props.getProperty("FilterUrlSuffix");
			foreignEncoding = props.getProperty("ForeignEncoding");
			searchKeyWords = props.getProperty("SearchKeyWords");
			searchButton = props.getProperty("SearchButton");
			searchUrlPrefix = props.getProperty("SearchUrlPrefix");

			if (pageTurnKeyUp.isEmpty() || pageTurnKeyDown.isEmpty()
					|| stopReg.isEmpty() || filterUrlSuffix.isEmpty()
					|| foreignEncoding.isEmpty() || searchKeyWords.isEmpty()
					|| searchButton.isEmpty() || searchUrlPrefix.isEmpty())
				System.err.println("READ DATA FILE ERR");
		} catch (Exception e) {
			System.err.println("READ DATA FILE ERR");
			e.printStackTrace();
		}
	}

	/**
	 * Splitting on a single space means two adjacent spaces give an empty token, and a null field
	 * makes split throw a NullPointerException. A token that fails to re-decode is printed and
	 * skipped, so the list can be shorter than the token count. The other seven getters follow
	 * this same pattern.
	 */
	public ArrayList<String> getPageTurnKeyUp() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWordsUp = pageTurnKeyUp.split(" ");

		for (String s : keyWordsUp) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getPageTurnKeyDown() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWordsDown = pageTurnKeyDown.split(" ");
		for (String s : keyWordsDown) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getStopReg() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = stopReg.split(" ");
		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getFilterUrlSuffix() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = filterUrlSuffix.split(" ");
		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getForeignEncoding() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = foreignEncoding.split(" ");

		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getSearchKeyWords() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = searchKeyWords.split(" ");

		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getSearchButton() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = searchButton.split(" ");

		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	public ArrayList<String> getSearchUrlPrefix() {
		ArrayList<String> strList = new ArrayList<String>();

		String[] keyWords = searchUrlPrefix.split(" ");

		for (String s : keyWords) {
			try {
				strList.add(changeUTF8(s));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return strList;
	}

	// Properties are read as ISO-8859-1; reinterpret the raw bytes as UTF-8
	public static String changeUTF8(String str)
			throws UnsupportedEncodingException {
		// Null passes through as null. Each char up to U+00FF maps back to its single byte, and
		// the bytes are decoded as UTF-8, so a two-byte UTF-8 sequence read as two ISO-8859-1
		// chars becomes one char again.
		if (str != null) {
			byte[] bs = str.getBytes("iso-8859-1");
			return new String(bs, "UTF-8");
		} else {
			return null;
		}
	}

	/**
	 * Loads a data file from a relative path and prints the page-turn, stop, suffix and encoding
	 * lists, one token per line.
	 */
	public static void main(String[] args) {
		String filePath = "./dist/filterpage.data";
		ReadDataFile prop = new ReadDataFile(filePath);

		System.out.println(prop.getPageTurnKeyUp() + "\t"
				+ prop.getPageTurnKeyDown());

		for (String s : prop.getPageTurnKeyUp()) {
			System.out.println(s);
		}

		for (String s : prop.getPageTurnKeyDown()) {
			System.out.println(s);
		}

		for (String s : prop.getStopReg()) {
			System.out.println(s);
		}

		for (String s : prop.getFilterUrlSuffix()) {
			System.out.println(s);
		}

		for (String s : prop.getForeignEncoding()) {
			System.out.println(s);
		}
	}
}
