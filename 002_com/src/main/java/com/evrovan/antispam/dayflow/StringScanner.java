/*
 * Tokenizes a string with a cursor: offset marks the next unread character, and next(delimiter)
 * returns the text up to the next delimiter and moves past it. The typed next methods parse that
 * token. When no delimiter remains, the rest is returned once and offset is pushed past the end,
 * so the following call returns null; this is how split knows to stop.
 */
package com.evrovan.antispam.dayflow;

import java.util.ArrayList;
import java.util.List;

public class StringScanner {
	private String text;
	private int offset;
	
	public static void main(String[] args) {
		String text = "3|abc|\ufffd\ufffd\ufffd|2.0";
		System.out.println(split(text, "|"));
		text = "3|abc|\ufffd\ufffd\ufffd|2.0|";
		System.out.println(split(text, "|"));
		text = "3|abc|\ufffd\ufffd\ufffd|2.0||";
		System.out.println(split(text, "|"));
		text = "3|abc|a";
		System.out.println(split(text, "|"));
		StringScanner scanner = new StringScanner(text, 0);
		String deli = "|";
		System.out.println(scanner.next("|"));
		System.out.println(scanner.next("|"));
		System.out.println(scanner.next("|"));
		System.out.println(scanner.next("|"));
		System.out.println(scanner.next("|") + ";");
	}

	public StringScanner(String text, int offset) {
		this.text = text;
		this.offset = offset;
	}

	public StringScanner(String text) {
		this(text, 0);
	}
	
	/**
	 * Example: "3|abc|a" with "|" gives [3, abc, a]. A trailing delimiter adds an empty slice, so
	 * "a|" gives [a, ""] and "a||" gives [a, "", ""].
	 */
	public static List<String> split(String text, String delimiter) {
		if (delimiter==null || delimiter.isEmpty() || text==null) {
			throw new IllegalArgumentException("text or delimiter is empty");
		}
		List<String> slices = new ArrayList<String>();
		StringScanner scanner = new StringScanner(text);
		String slice;
		while ((slice = scanner.next(delimiter)) != null) {
			slices.add(slice);
		}
		return slices;
	}
	
	/**
	 * Gives the same slices as split, each replaced by a new String copy.
	 */
	public static List<String> splitString(String text, String delimiter) {
		List<String> slices = split(text, delimiter);
		for (int i=0; i<slices.size(); ++i) {
			slices.set(i, new String(slices.get(i)));
		}
		return slices;
	}
	
	/**
	 * Has no bounds check; a later read past the end throws.
	 */
	public void skip(int length) {
		offset += length;
	}
	
	/**
	 * When the text at the offset does not start with the delimiter, throws
	 * IndexOutOfBoundsException quoting up to the delimiter length plus ten characters from the
	 * offset.
	 */
	public void skip(String delimiter) {
		if (text.startsWith(delimiter, offset)) {
			offset += delimiter.length();
			return;
		}
		int end = offset+delimiter.length()+10;
		if (end>text.length()) end = text.length();
		String state = text.substring(offset, end);
		String detail = String.format("skip error, delimiter is \"%s\", current position is \"%s\"", 
				delimiter, state);
		throw new IndexOutOfBoundsException(detail);
	}

	/**
	 * Throws StringIndexOutOfBoundsException if fewer than length characters remain.
	 */
	public String next(int length) {
		String r = text.substring(offset, offset+length);
		offset+=length;
		return r;
	}
	
	public String nextString(int length) {
		String r = next(length);
		return r!=null ? new String(r) : r;
	}
	
	public String next(String delimiter) {
		try {
			// An offset beyond the text means a previous call already returned the final token.
			if (offset>text.length()) return null;
			int end = text.indexOf(delimiter, offset);
			if (end<0) {
				String r = text.substring(offset);
				offset=text.length() + delimiter.length();
				return r;
			}
			String r = text.substring(offset, end);
			offset=end + delimiter.length();
			return r;
		} catch (StringIndexOutOfBoundsException e) {
			// An out-of-range substring, as with a negative starting offset, is rethrown with the
			// whole text as its message.
			throw new RuntimeException(text);
		}
	}
	
	public String nextString(String delimiter) {
		String r = next(delimiter);
		return r!=null ? new String(r) : r;
	}
	
	/**
	 * After the last token, next returns null, which the numeric parsers here reject with
	 * NumberFormatException; nextBoolean instead returns false.
	 */
	public short nextShort(String delimiter) {
		String r = next(delimiter);
		return Short.parseShort(r);
	}
	
	public int nextInt(String delimiter) {
		String r = next(delimiter);
		return Integer.parseInt(r);
	}

	public long nextLong(String delimiter) {
		String r = next(delimiter);
		return Long.parseLong(r);
	}
	
	public double nextDouble(String delimiter) {
		String r = next(delimiter);
		return Double.parseDouble(r);
	}

	/**
	 * Parses the token as a float and widens it to double.
	 */
	public double nextFloat(String delimiter) {
		String r = next(delimiter);
		return Float.parseFloat(r);
	}
	
	public boolean nextBoolean(String delimiter) {
		String r = next(delimiter);
		return Boolean.parseBoolean(r);
	}

}
