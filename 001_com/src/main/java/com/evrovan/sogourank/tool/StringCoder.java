package com.evrovan.sogourank.tool;

import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encode and decode helpers. Both return "" on any failure and trim the result.
 */
public class StringCoder {
	/**
	 * First turns the "% d", "% a" and "% 9" sequences into valid escapes so URLDecoder does not
	 * reject them. If decoding still fails, the result is "". A null input also gives "".
	 */
	public static String decode(String Date, String code) {
		String curResult = "";
		try {
			if (Date.indexOf("% d") >= 0)
				Date = Date.replaceAll("% d", "%20");
			if (Date.indexOf("% a") >= 0)
				Date = Date.replaceAll("% a", "%20");
			if (Date.indexOf("% 9") >= 0)
				Date = Date.replaceAll("% 9", "%09");
			curResult = URLDecoder.decode(Date, code);
		} catch (Exception ex) {

		}
		return curResult.trim();
	}

	public static String decode(String Date) {
		return decode(Date, "utf8");
	}

	/**
	 * A null or bad charset gives "".
	 */
	public static String encode(String strHttp, String code) {
		String curResult = "";
		try {
			curResult = URLEncoder.encode(strHttp, code);
		} catch (Exception ex) {

		}
		return curResult.trim();
	}

	public static String encode(String Date) {
		return encode(Date, "utf8");
	}
}
