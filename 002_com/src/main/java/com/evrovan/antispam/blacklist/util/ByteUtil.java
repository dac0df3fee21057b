package com.evrovan.antispam.blacklist.util;

/**
 * Big-endian conversions behind StringCache's short string keys: a number becomes its bytes, the
 * leading zero bytes are dropped two at a time, and each pair of bytes packs into one char.
 */
public class ByteUtil {

	/**
	 * Big-endian: the most significant byte lands at index 0, so 0x0102L gives 0,0,0,0,0,0,1,2.
	 */
	public static byte[] getBytes(long value) {
		byte[] bytes = new byte[8];
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	public static byte[] getBytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 3; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/** Drops leading zero byte pairs, keeping at least one pair, so that getChars loses nothing. */
	public static byte[] trim2(byte[] bytes) {
		int start = 0;
		// The bound start + 2 < length keeps the last pair, so {0,0,0,0} trims to {0,0}, never to
		// an empty array.
		while (start + 2 < bytes.length && bytes[start] == 0 && bytes[start + 1] == 0)
			start += 2;
		byte[] trimmed = new byte[bytes.length - start];
		System.arraycopy(bytes, start, trimmed, 0, trimmed.length);
		return trimmed;
	}

	/** Packs each pair of bytes into one char, the first byte high; an odd last byte stands alone. */
	public static char[] getChars(byte[] bytes) {
		char[] chars = new char[(bytes.length + 1) / 2];
		// An odd length puts the lone byte first as chars[0], so pairs line up from the end:
		// {1,2,3} gives 0x0001, 0x0203.
		int off = bytes.length % 2;
		if (off == 1)
			chars[0] = (char) (bytes[0] & 0xff);
		for (int i = off; i < bytes.length; i += 2)
			chars[(i + 1) / 2] = (char) (((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff));
		return chars;
	}

	/** Unpacks each char into two bytes, high byte first. */
	public static byte[] getBytes(char[] chars) {
		byte[] bytes = new byte[chars.length * 2];
		for (int i = 0; i < chars.length; i++) {
			bytes[2 * i] = (byte) (chars[i] >> 8);
			bytes[2 * i + 1] = (byte) chars[i];
		}
		return bytes;
	}

	/**
	 * Reads big-endian; with more than 8 bytes only the last 8 survive the shifts.
	 */
	public static long getLong(byte[] bytes) {
		long value = 0;
		for (byte b : bytes)
			value = (value << 8) | (b & 0xff);
		return value;
	}

	public static int getInt(byte[] bytes) {
		// Keeps the low 32 bits of getLong, so a 4-byte array round-trips getBytes(int).
		return (int) getLong(bytes);
	}
}
