/*
 * Walks a string from a moving offset, returning either fixed-length pieces or the text up to the
 * next delimiter, and parses those pieces as numbers or booleans. All reads share the one offset
 * field, so calls must follow the order in which fields appear in the text, and each read moves
 * offset past what it consumed, delimiter included. The static split helpers build a fresh scanner
 * at position 0 and call next(String) until it returns null, collecting every field.
 */
package com.evrovan.antispam.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 用简单的字符串操作来分割字符串。
 *
 */
public class SimpleScanner {

	public static void main(String[] args) {
		String text = "3|abc|\ufffd\ufffd\ufffd|2.0";
		text = "3|abc|\ufffd\ufffd\ufffd|2.0|";
		text = "3|abc|\ufffd\ufffd\ufffd|2.0||";
		text = "|3|abc|\ufffd\ufffd\ufffd|2.0||";
		// Only the last assignment reaches the scanner: its leading delimiter yields an empty
		// first field, and the two trailing delimiters yield two empty fields after "2.0" before
		// null ends the loop.
		SimpleScanner scanner = new SimpleScanner(text, 0);
		final String deli = "|";
		for (String s = scanner.next(deli); s != null; s = scanner.next(deli)) {
			System.out.println(s);
		}
	}

	private String text; // 所有字符串
	/**
	 * May move past text.length(); next(String) treats any offset greater than the length as
	 * exhausted.
	 */
	private int offset; // 截取开始索引

	public SimpleScanner(String s, int offset) {
		this.text = s;
		this.offset = offset;
	}

	/**
	 * 从开头开始
	 *
	 * @param s
	 */
	public SimpleScanner(String s) {
		this(s, 0);
	}

	public static List<String> split(String text, String delimiter) {
		// An empty delimiter would loop forever, because indexOf("") matches at offset itself, so
		// each call returns "" and advances offset by zero.
		if (delimiter == null || delimiter.isEmpty() || text == null) {
			throw new IllegalArgumentException("text or delimiter is empty");
		}
		List<String> slices = new ArrayList<String>();
		SimpleScanner scanner = new SimpleScanner(text);

		// Trailing and empty fields are kept: "a|b|" gives ["a", "b", ""], and "" gives [""].
		for (String slice = scanner.next(delimiter); slice != null; slice = scanner.next(delimiter)) {
			slices.add(slice);
		}
		return slices;
	}

	/**
	 * 分割后使用new String(String)复制每个子串
	 *
	 * @param text
	 * @param delimiter
	 * @return
	 */
	public static List<String> splitString(String text, String delimiter) {
		List<String> slices = split(text, delimiter);
		for (int i = 0; i < slices.size(); i++) {
			// Each element is replaced in place in the list that split returned.
			slices.set(i, new String(slices.get(i)));
		}
		return slices;
	}

	/**
	 * 跳过指定长度
	 *
	 * @param length 字符串长度
	 */
	public void skip(int length) {
		// There is no bounds check; a later read fails if this moves offset outside the text.
		this.offset += length;
	}

	public void skip(String slice) {
		// Consumes slice only when it sits exactly at offset; otherwise the message shows slice
		// plus up to slice.length()+10 characters from offset, clipped at the end of text.
		if (text.startsWith(slice, offset)) {
			offset += slice.length();
		} else {
			int end = offset + slice.length() + 10;
			if (end > text.length()) {
				end = text.length();
			}
			String state = text.substring(offset, end);
			String detail = String.format("skip error, delimiter is \"%s\", current position is \"%s\"", slice, state);
			throw new IndexOutOfBoundsException(detail);
		}
	}

	/**
	 * 获取定长字符串
	 *
	 * @param length
	 * @return
	 */
	public String next(int length) {
		// substring throws StringIndexOutOfBoundsException when offset+length exceeds the text,
		// and offset is then left unchanged.
		String r = text.substring(offset, offset + length);
		// 更新偏移量
		offset += length;
		return r;
	}

	/**
	 *
	 * 获取定长字符串，用new String(String)复制
	 *
	 *
	 * @param length
	 * @return
	 *
	 */
	public String nextString(int length) {
		String r = next(length);
		return r != null ? new String(r) : r;
	}

	/**
	 * 从text中找到下一个slice位置，并返回子串，如果找不到delimiter，返回从offset起的所有剩余子串。
	 *
	 * @param delimiter 分隔符
	 * @return 分隔符之间的部分
	 */
	public String next(String delimiter) {
		try {
			// 越界
			if (offset > text.length()) {
				return null;
			} else {
				int end = text.indexOf(delimiter, offset);
				// 根据slice找到end，往后移一个slice长度
				if (end < 0) { // slice找不到
					String r = text.substring(offset);
					// 更新偏移量到末尾
					offset = text.length() + delimiter.length();
					return r;
				} else {
					String r = text.substring(offset, end);
					// Skipping the delimiter's full length lets multi-character delimiters work.
					offset = end + delimiter.length();
					return r;
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
			// The whole scanned text becomes the message, with no offset.
			throw new RuntimeException(text);
		}
	}

	/**
	 * 获取slice标记间的值,为新字符串
	 *
	 * @param slice
	 * @return
	 * @see {@link SimpleScanner#next(String)}
	 */
	public String nextString(String slice) {
		String r = next(slice);
		return r != null ? new String(r) : r;
	}

	/**
	 * 获取字符slice标记间的值
	 *
	 * @param delimiter
	 * @return
	 */
	public short nextShort(String delimiter) {
		String r = next(delimiter);
		// Once the text is exhausted, next returns null and parseShort throws
		// NumberFormatException.
		return Short.parseShort(r);
	}

	/**
	 * 获取整数类型值
	 *
	 * @param delimiter
	 * @return
	 * @see {@link SimpleScanner#next(String)}
	 */
	public int nextInt(String delimiter) {
		String r = next(delimiter);
		return Integer.parseInt(r);
	}

	/**
	 * 获取长整型值
	 *
	 * @param delimiter
	 * @return
	 * @see {@link SimpleScanner#next(String)}
	 */
	public long nextLong(String delimiter) {
		String r = next(delimiter);
		return Long.parseLong(r);
	}

	/**
	 * 获取浮点型值
	 *
	 * @param delimiter
	 * @return
	 * @see {@link SimpleScanner#next(String)}
	 */
	public double nextDouble(String delimiter) {
		String r = next(delimiter);
		// Once the text is exhausted, parseDouble receives null and throws NullPointerException.
		return Double.parseDouble(r);
	}

	/**
	 * 浮点型的值
	 *
	 * @param delimiter
	 * @return
	 * @see {@link SimpleScanner#next}
	 */
	public double nextFloat(String delimiter) {
		String r = next(delimiter);
		// Parsed as a float and then widened, so "0.1" comes back as 0.10000000149011612 rather
		// than 0.1.
		return Float.parseFloat(r);
	}

	/**
	 * 布尔值
	 *
	 * @param delimiter
	 * @return
	 * @see {@link SimpleScanner#next}
	 */
	public boolean nextBoolean(String delimiter) {
		String r = next(delimiter);
		// Only "true", ignoring case, gives true; any other text, or null at the end of the text,
		// gives false without an exception.
		return Boolean.parseBoolean(r);
	}

}
