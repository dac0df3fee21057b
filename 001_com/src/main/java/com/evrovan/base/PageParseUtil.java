package com.evrovan.base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Helpers for the page record files: a url line, "Key: value" lines ended by an empty line, then
 * the stored content.
 */
public class PageParseUtil {

	/**
	 * Reads one line of UTF-8 and returns it without its "\n" or "\r\n"; null at the end of the
	 * stream.
	 */
	public static String readLine(DataInputStream dis) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = dis.read();
		if (b < 0) {
			// Null only when nothing is left, so an empty line comes back as "".
			return null;
		}
		while (b >= 0 && b != '\n') {
			line.write(b);
			b = dis.read();
		}
		byte[] bytes = line.toByteArray();
		int length = bytes.length;
		// Only one trailing '\r' is removed.
		if (length > 0 && bytes[length - 1] == '\r') {
			length--;
		}
		return new String(bytes, 0, length, "UTF-8");
	}

	/**
	 * Reads up to size bytes into buffer and returns how many it got; fewer only at the end of
	 * the stream.
	 */
	public static int readBytes(DataInputStream dis, byte[] buffer, int size) throws IOException {
		int read = 0;
		while (read < size) {
			// A single read may return fewer bytes than asked, so the loop continues until size or
			// the end of the stream.
			int n = dis.read(buffer, read, size - read);
			if (n < 0) {
				break;
			}
			read += n;
		}
		return read;
	}

	/**
	 * The trimmed value of the first line "key sep value" whose key, trimmed, is keyName; null if
	 * none.
	 */
	public static String getValueByKeyName(List<String> lines, String keyName, String sep) {
		for (String line : lines) {
			int pos = line.indexOf(sep);
			// The line is split at the first sep, so "Date: 10:20" gives "10:20".
			if (pos >= 0 && line.substring(0, pos).trim().equals(keyName)) {
				return line.substring(pos + sep.length()).trim();
			}
		}
		return null;
	}
}
