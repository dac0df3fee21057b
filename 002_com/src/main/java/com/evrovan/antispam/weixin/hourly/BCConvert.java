package com.evrovan.antispam.weixin.hourly;

/**
 * Converts between full-width (quanjiao) and half-width (banjiao) characters. The full-width
 * forms U+FF01..U+FF5E map onto ASCII '!'..'~', and the ideographic space U+3000 onto ' '.
 */
public class BCConvert {

	private static final char SBC_SPACE = '\u3000';
	private static final char DBC_SPACE = ' ';
	private static final char DBC_CHAR_START = '!';
	private static final char DBC_CHAR_END = '~';
	private static final int CONVERT_STEP = 0xFEE0;

	/** Full-width to half-width; other characters stay as they are. */
	public static String qj2bj(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c >= DBC_CHAR_START + CONVERT_STEP && c <= DBC_CHAR_END + CONVERT_STEP) {
				buf.append((char) (c - CONVERT_STEP));
			} else if (c == SBC_SPACE) {
				buf.append(DBC_SPACE);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/** Half-width to full-width; other characters stay as they are. */
	public static String bj2qj(String src) {
		if (src == null) {
			return null;
		}
		StringBuilder buf = new StringBuilder(src.length());
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c >= DBC_CHAR_START && c <= DBC_CHAR_END) {
				buf.append((char) (c + CONVERT_STEP));
			} else if (c == DBC_SPACE) {
				buf.append(SBC_SPACE);
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
