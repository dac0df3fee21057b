/*
 * Tokenizes a string with a moving offset: each read returns the text before the next delimiter,
 * or a fixed number of characters, and advances past it. The typed readers parse the next token.
 * Reads must follow the field order of the text. split calls next(delimiter) until it returns
 * null, so a trailing delimiter yields a trailing empty string: "a|" gives [a, ""], and "" gives
 * [""].
 */
package com.evrovan.sogourank.tool;

import java.util.ArrayList;
import java.util.List;


public class SimpleScanner {
	private String text;
	private int offset;

	/**
	 * Prints sample splits and then reads a few tokens from the last sample.
	 */
	public static void main(String[] args) {
		String text = "3|abc|你好|2.0";
		System.out.println(split(text, "|"));
		text = "3|abc|你好|2.0|";
		System.out.println(split(text, "|"));
		text = "3|abc|你好|2.0||";
		System.out.println(split(text, "|"));
		text = "|3|abc|你好|2.0||";
		System.out.println(split(text, "|"));

		SimpleScanner scanner = new SimpleScanner(text, 0);
		String deli = "|";
		System.out.println(scanner.next(scanner.nextInt(deli)));
		scanner.skip(deli);
		System.out.println(scanner.next(deli));
		System.out.println(scanner.next(deli));
		System.out.println(scanner.next(deli));
	}

	public SimpleScanner(String text, int offset) {
		this.text = text;
		this.offset = offset;
	}

	public SimpleScanner(String text) {
		this(text, 0);
	}

	public static List<String> split(String text, String delimiter) {
		if (delimiter == null || delimiter.isEmpty() || text == null) {
			throw new IllegalArgumentException("text or delimiter is empty");
		}
		List<String> slices = new ArrayList<String>();
		SimpleScanner scanner = new SimpleScanner(text);
		for (;;) {
			String slice = scanner.next(delimiter);
			if (slice == null) {
				break;
			}
			slices.add(slice);
		}
		return slices;
	}

	/**
	 * Like split, but each slice is wrapped in new String.
	 */
	public static List<String> splitString(String text, String delimiter) {
		List<String> slices = split(text, delimiter);
		for (int i = 0; i < slices.size(); i++) {
			slices.set(i, new String(slices.get(i)));
		}
		return slices;
	}

	/**
	 * No bounds check is done here; a later read fails if offset passes the end.
	 */
	public void skip(int length) {
		offset += length;
	}

	/**
	 * The delimiter must sit exactly at offset. Otherwise the method throws, showing up to
	 * delimiter length plus 10 characters from that point.
	 */
	public void skip(String delimiter) {
		if (text.startsWith(delimiter, offset)) {
			offset += delimiter.length();
		} else {
			int end = offset + delimiter.length() + 10;
			if (end > text.length()) {
				end = text.length();
			}
			String state = text.substring(offset, end);
			String detail = String
					.format("skip error, delimiter is \"%s\", current position is \"%s\"",
							delimiter, state);
			throw new IndexOutOfBoundsException(detail);
		}
	}

	/**
	 * Reads exactly length characters and throws if fewer remain.
	 */
	public String next(int length) {
		String r = text.substring(offset, offset + length);
		offset += length;
		return r;
	}

	public String nextString(int length) {
		String r = next(length);
		return r != null ? new String(r) : r;
	}

	public String next(String delimiter) {
		try {
			// An offset past the end marks exhaustion; it is set only by the no-delimiter branch
			// below.
			if (offset > text.length()) {
				return null;
			}
			int end = text.indexOf(delimiter, offset);
			if (end < 0) {
				String r = text.substring(offset);
				// Moves offset past text.length() so the following call returns null. Without
				// this, the last token would be returned forever.
				offset = text.length() + delimiter.length();
				return r;
			} else {
				String r = text.substring(offset, end);
				offset = end + delimiter.length();
				return r;
			}
		} catch (StringIndexOutOfBoundsException e) {
			throw new RuntimeException(text);
		}
	}

	public String nextString(String delimiter) {
		String r = next(delimiter);
		return r != null ? new String(r) : r;
	}

	/**
	 * A null token from an exhausted scanner makes these parsers throw.
	 */
	public short nextShort(String delimiter) {
		return Short.parseShort(next(delimiter));
	}

	public int nextInt(String delimiter) {
		return Integer.parseInt(next(delimiter));
	}

	public long nextLong(String delimiter) {
		return Long.parseLong(next(delimiter));
	}

	public double nextDouble(String delimiter) {
		return Double.parseDouble(next(delimiter));
	}

	public double nextFloat(String delimiter) {
		return Float.parseFloat(next(delimiter));
	}

	public boolean nextBoolean(String delimiter) {
		return Boolean.parseBoolean(next(delimiter));
	}
}
