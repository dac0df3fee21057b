/*
 * URL-decodes and URL-encodes text in a given charset, defaulting to "utf8". Any failure yields an
 * empty string instead of an exception, and both results are trimmed.
 */
package com.evrovan.sogourank.tool;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class StringCoder {
	public static String decode(String strHttp, String code) {
		String curResult = "";
		try {
			// Rewrites "% d" and "% a" to %20 and "% 9" to %09 before decoding, because URLDecoder
			// rejects a "%" followed by a space as an illegal escape.
			if (strHttp.indexOf("% d") >= 0)
				strHttp = strHttp.replaceAll("% d", "%20");
			if (strHttp.indexOf("% a") >= 0)
				strHttp = strHttp.replaceAll("% a", "%20");
			if (strHttp.indexOf("% 9") >= 0)
				strHttp = strHttp.replaceAll("% 9", "%09");
			curResult = URLDecoder.decode(strHttp, code);
		} catch (Exception ex) {

		}
		// The trim also strips spaces or tabs that decoding placed at either end.
		return curResult.trim();
	}

	public static String decode(String strHttp) {
		return decode(strHttp, "utf8");
	}

	public static String encode(String strHttp, String code) {
		String curResult = "";
		try {
			curResult = URLEncoder.encode(strHttp, code);
		} catch (Exception ex) {

		}
		return curResult.trim();
	}

	public static String encode(String strHttp) {
		return encode(strHttp, "utf8");
	}
}
