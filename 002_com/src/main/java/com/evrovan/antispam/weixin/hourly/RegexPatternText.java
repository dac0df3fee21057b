/*
 * Static checks of whether a whole string fits one of several phone, QQ or WeChat ID formats, each
 * done with Pattern.matches. Pattern.matches must consume the entire input, so trailing text fails
 * even where a pattern lacks a closing $.
 */
package com.evrovan.antispam.weixin.hourly;

import java.util.regex.Pattern;

public class RegexPatternText {
	public static boolean checkPhone(String phone) {
		String phoneRegexp = "^[0|O|\ufffd\ufffd][1-9][0-9]{1,2}[-_\u04bb\ufffd\ufffd\ufffd\ufffd ]{0,1}[0-9]{3,4}[-_\u04bb\ufffd\ufffd\ufffd\ufffd ]{0,1}[0-9]{4}";
		String phoneRegexp2 = "^[0|O|\ufffd\ufffd][1-9]{1}[0|O|\ufffd\ufffd][-_\u04bb\ufffd\ufffd\ufffd\ufffd ]{0,1}[0-9]{3,4}[-_\u04bb\ufffd\ufffd\ufffd\ufffd ]{0,1}[0-9]{4}";
		if (Pattern.matches(phoneRegexp, phone)||Pattern.matches(phoneRegexp2, phone))
			return true;
		else
			return false;
	}
	
	public static boolean check400Phone(String phone) {
		// Ten digits in all: 400, one digit, then two groups of three, each group optionally
		// preceded by a single separator. The second pattern takes 400 followed by seven digits,
		// e.g. "400-1234567".
		String phoneRegexp = "^400[0-9]{1}[-_~\u04bb ]{0,1}[0-9]{3}[-_~\u04bb ]{0,1}[0-9]{3}";
		String phoneRegexp2 = "^400[-_\u04bb ]{0,1}[0-9]{7}";
		if (Pattern.matches(phoneRegexp, phone) || Pattern.matches(phoneRegexp2, phone))
			return true;
		else
			return false;
	}
	
	public static boolean checkQQ(String qq) {
		// Five to ten digits with no leading zero, e.g. "12345" passes.
		String QQRegexp = "^[1-9][0-9]{4,9}";
		if (Pattern.matches(QQRegexp, qq)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkWeiXin(String weixin) {
		String WXRegexp = "^[a-zA-Z0-9_]{5,}$";
		if (Pattern.matches(WXRegexp, weixin)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean checkmobilePhone(String mobilePhone) {
		// Eleven digits: a three-digit prefix from the listed ranges followed by eight more
		// digits.
		String mobileRegexp = "^((13[0-9])|(14[5,7])|(15[^4,\\D])|(17[6-8])|(18[0-9]))\\d{8}$";
		if (Pattern.matches(mobileRegexp, mobilePhone)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static void main(String[] args) {
		// The sample starts with 0, which [1-9] rejects, so this prints false.
		System.out.println(checkQQ("057182667009"));
	}
}
