package com.evrovan.antispam.weixin.hourly;

import com.evrovan.antispam.antihack.tools.UnicodeUtil;

/**
 * Converts between full-width (quanjiao) and half-width (banjiao) characters, with the
 * conversions of {@link UnicodeUtil}.
 */
public class BCConvert {

	/** Full-width to half-width. */
	public static String qj2bj(String src) {
		// Only delegates; what null or empty input yields is up to UnicodeUtil.
		return UnicodeUtil.fullWidthCharToHalfWidthChar(src);
	}

	/** Half-width to full-width. */
	public static String bj2qj(String src) {
		return UnicodeUtil.halfWidthCharToFullWidthChar(src);
	}
}
