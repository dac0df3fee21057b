/*
 * Classifies single UTF-16 chars by fixed numeric code ranges (fullwidth digits and letters,
 * punctuation, CJK ideographs, private-use blocks and a broad "undefined" set) and converts
 * between ASCII and fullwidth forms. The predicates build on one another: isPunctuationSBC
 * excludes isDigitSBC and isLetterSBC, isSpaceChar includes isUndefinedChar, isGraphChar combines
 * these with the CJK ranges, and isUrl uses isChineseChar. The conversions shift by 65248
 * (0xFEE0), the distance from '!' 0x21 to '！' 0xFF01.
 */
package com.evrovan.antispam.util;

/**
 * Unicode编码中特殊符号工具类
 * 
 */
public class UnicodeUtil {

	public static final char COMMA = '；';
	public static final char HPYPEN = '－';
	public static final char SPACE = '　';
	public static final char FIRST_DBC = '!';
	public static final char LAST_DBC = '~';

	public static final String UN_FILTER_SYMBOL = "σ《》＠βπαθ＆＃＄○Ⅲ￥≈≡≠＝≤≥≮≯∷∫∮∝∞∧∨∑∏∪∩∈∵∴⊥∥∠⌒⊙≌∽√＋－";

	/**
	 * 判断是否为锚文本分隔符
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isAnchorSeparator(char ch) {
		// Matches the fullwidth hyphen-minus, ideographic space, fullwidth semicolon and fullwidth
		// low line.
		return ('－' == ch || '　' == ch || '；' == ch || '＿' == ch);
	}

	public static boolean isPunctuationSBC(char ch) {
		int ich = ch;
		// The 0xFF01 range reaches 0xFFFF but drops fullwidth digits and letters: '！' 0xFF01 gives
		// true, and 'Ａ' 0xFF21 gives false.
		return (ich >= 0x2010 && ich <= 0x203B) || (ich >= 0x2200 && ich <= 0x226F)
				|| (ich >= 0x3001 && ich <= 0x3017) || (ich >= 0xfe30 && ich <= 0xfe6b)
				|| (ich >= 0xff01 && ich <= 0xffff && !isDigitSBC(ch) && !isLetterSBC(ch)) || ich == 0x3000;
	}

	/**
	 * 判断是否为空白字符
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isSpaceChar(char ch) {
		int ich = ch;
		// Any char that isUndefinedChar accepts also counts as space here, for example 0x100.
		return (ich >= 0xe0d0 && ich <= 0xe814) || ich == 0x3000 || isUndefinedChar(ch);
	}

	/**
	 * 判断是否为未定义字符
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isUndefinedChar(char ch) {
		int ich = ch;
		// The 0x9FA6–0xDFFF range covers the surrogates, so each half of a supplementary code
		// point is classed as undefined.
		return (ich >= 0x100 && ich <= 0x38f) || (ich >= 0x460 && ich <= 0x200f) || (ich >= 0x2040 && ich <= 0x20ff)
				|| (ich >= 0x21a0 && ich <= 0x2200) || (ich >= 0x22c0 && ich <= 0x245f)
				|| (ich >= 0x24a0 && ich <= 0x24ff) || (ich >= 0x2650 && ich <= 0x2fff)
				|| (ich >= 0x3130 && ich <= 0x3191) || (ich >= 0x31a0 && ich <= 0x321f)
				|| (ich >= 0x3244 && ich <= 0x327f) || (ich >= 0x32b1 && ich <= 0x338d)
				|| (ich >= 0x33d6 && ich <= 0x4dff) || (ich >= 0x9fa6 && ich <= 0xdfff)
				|| (ich >= 0xe865 && ich <= 0xf8ff) || (ich >= 0xfa2d && ich <= 0xfe2f)
				|| (ich >= 0xfe6c && ich <= 0xff00) || (ich >= 0xff5f && ich <= 0xffdf)
				|| (ich >= 0xffe6 && ich <= 0xffff);
	}

	/**
	 * 数字("０"--"９")
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isDigitSBC(char ch) {
		int ich = ch;
		return (ich >= 0xff10 && ich <= 0xff19);
	}

	/**
	 * 字母("Ａ"--"Ｚ","ａ"--"ｚ")
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isLetterSBC(char ch) {
		int ich = ch;
		return (ich >= 0xff21 && ich <= 0xff3a) || (ich >= 0xff41 && ich <= 0xff5a);
	}

	/**
	 * 图形字符（除了私用区之外的汉字）
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isGraphChar(char ch) {
		// Order matters: fullwidth digits and letters are rejected first, then space or undefined
		// chars are accepted before the CJK test, and anything left, ASCII included, is true; 'a'
		// gives true and '中' 0x4E2D gives false.
		if (isDigitSBC(ch) || isLetterSBC(ch)) {
			return false;
		}
		if (isSpaceChar(ch)) {
			return true;
		}

		// 私有区
		int ich = ch;
		if ((ich >= 0x4e00 && ich <= 0x9fa5) || (ich >= 0xe000 && ich <= 0xe0cf)
				|| (ich >= 0xe815 && ich <= 0xe864)) {
			return false;
		}
		return true;
	}

	/**
	 * 汉字
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isChineseChar(char ch) {
		int ich = ch;
		// These are the same three ranges that isGraphChar rejects.
		return (ich >= 0x4e00 && ich <= 0x9fa5) || (ich >= 0xe000 && ich <= 0xe0cf) || (ich >= 0xe815 && ich <= 0xe864);
	}

	/**
	 * 判断是否为全角句号.
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isFullStopSBC(char ch) {
		int ich = ch;
		return (ich == 0xff0e);
	}

	public static boolean isUnfilterSBC(char ch) {
		// σ《》＠βπαθ＆＃＄○Ⅲ￥≈≡≠＝≤≥≮≯∷∫∮∝∞∧∨∑∏∪∩∈∵∴⊥∥∠⌒⊙≌∽√＋－
		for (int i = 0; i < UN_FILTER_SYMBOL.length(); i++) {
			// A linear scan over the symbol string on every call.
			if (ch == UN_FILTER_SYMBOL.charAt(i)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 判断data是否为url
	 * 
	 * @param data
	 * @return
	 */
	public static boolean isUrl(String data) {
		// Any Chinese char rejects the string; the suffixes are matched only in fullwidth form, so
		// "ａ．ｃｏｍ" gives true while ASCII "a.com" gives false unless it first goes through
		// halfWidthCharToFullWidthChar.
		if (data == null || data.length() == 0) {
			return false;
		}
		int i = 0;
		for (; i < data.length(); i++) {
			if (UnicodeUtil.isChineseChar(data.charAt(i))) {
				break;
			}

		}
		if (i < data.length()) {
			return false;
		}

		return data.contains("．ｃｏｍ") || data.contains("．ｎｅｔ") || data.contains("．ｏｒｇ")
				|| data.contains("．ｃｎ");
	}

	/**
	 * 英文字母
	 * 
	 * @param ch
	 * @return
	 */
	public static boolean isEnglishSBC(char ch) {
		return UnicodeUtil.isLetterSBC(ch);
	}

	/**
	 * 半角字符转化为全角字符.
	 * 
	 * @param strHalfWidth
	 * @return
	 */
	public static String halfWidthCharToFullWidthChar(String strHalfWidth) {
		char[] c = strHalfWidth.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// Space maps to ideographic space; every other code below 127 is shifted by 65248, so
			// '!' 33 becomes 0xFF01.
			if (c[i] == 32) { // 半角空格
				c[i] = SPACE;
				continue;
			} else if (c[i] < 127) { // 半角字符
				c[i] = (char) (c[i] + 65248);

			}
		}
		return new String(c);
	}

	/**
	 * 全角字符转换为半角字符.
	 * 
	 * @param strFullWidth
	 * @return
	 */
	public static String fullWidthCharToHalfWidthChar(String strFullWidth) {
		char[] c = strFullWidth.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == SPACE) { // 全角空格
				c[i] = (char) 32;
				continue;
			} else if (c[i] >= 65248 && c[i] < 65375) {
				c[i] = (char) (c[i] - 65248);
			}
		}

		return new String(c);
	}

}
