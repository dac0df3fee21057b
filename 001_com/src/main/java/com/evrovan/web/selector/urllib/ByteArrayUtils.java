package com.evrovan.web.selector.urllib;

/**
 * Byte array helpers for dumps and binary record files.
 */
public class ByteArrayUtils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Lowercase hex of the bytes from offset to the end, two digits a byte; "" for null.
	 */
	public static String BytesToHexString(byte[] b, int offset) {
		if (b == null) {
			return "";
		}
		// An offset past the end gives a negative capacity and throws.
		StringBuilder sb = new StringBuilder((b.length - offset) * 2);
		for (int i = offset; i < b.length; i++) {
			// The mask after the shift drops the sign bits of a negative byte; e.g. -1 gives ff.
			sb.append(HEX[(b[i] >> 4) & 0x0f]).append(HEX[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * The int stored in the four bytes at offset, least significant byte first (the order the
	 * record files written on x86 machines use).
	 */
	public static int byte2Int(byte[] b, int offset) {
		// & 0xff keeps each byte unsigned; e.g. 01 00 00 00 gives 1, ff ff ff ff gives -1.
		return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16
				| (b[offset + 3] & 0xff) << 24;
	}
}
