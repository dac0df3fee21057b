/*
 * Classifies single UTF-16 chars by hard-coded inclusive code-point ranges: full-width digits and
 * letters, full-width punctuation, a CJK ideograph block plus two private-use blocks treated as
 * Chinese, and ranges counted as spacing or undefined. It also converts strings between half-width
 * and full-width forms. isGraphChar builds on isDigitSBC, isLetterSBC and isSpaceChar, and
 * isSpaceChar falls back to isUndefinedChar, so changing a range in one method also changes its
 * callers. isUrl combines isChineseChar with fixed substring checks. All methods are static and
 * keep no state.
 */
package com.evrovan.base;

public class UnicodeUtil {
    
    public static final char FIRST_DBC = 0X21;//Character:! 
    public static final char LAST_DBC = 0X7E;//Character:~ 
	/**
	 * True for the block 0xE0D0–0xE814, for SPACE (0x3000), or for anything isUndefinedChar
	 * accepts, so an unassigned char counts as space; e.g. 0x0100 returns true through
	 * isUndefinedChar.
	 */
	public static boolean isSpaceChar(char c){
		if(c>=0xE0D0&&c<=0xE814)
			return true;
		if(c==SPACE)
			return true;/*全角空格*/
		if(isUndefinedChar(c))
			return true;
		return false;
	};
	
	/**
	 * A char in any listed inclusive range returns true, e.g. 0x4000 falls in 0x33D6–0x4DFF. These
	 * ranges are not disjoint from isPunctuationSBC: 0xFF60 lies both in 0xFF5F–0xFFDF here and in
	 * 0xFF01–0xFFFF there, so a char can be space-like and punctuation at once.
	 */
	public static boolean isUndefinedChar(char c){
		if(c>=0X100&&c<=0X38F)
			return true;
		if(c>=0X460&&c<=0X200F)/*未定义，有少量应该为中文标点*/
			return true;
		if(c>=0X2040&&c<=0X20FF)
			return true;
		if(c>=0X21A0&&c<=0X2200)
			return true;
		if(c>=0X22C0&&c<=0X245F)/*已定义，为较少见字符，暂当作未定义*/
			return true;
		if(c>=0X24A0&&c<=0X24FF)/*已定义，为较少见字符，暂当作未定义*/
			return true;
		if(c>=0X2650&&c<=0X2FFF)
			return true;
		if(c>=0X3130&&c<=0X3191)
			return true;
		if(c>=0X31A0&&c<=0X321F)
			return true;
		if(c>=0X3244&&c<=0X327F)
			return true;
		if(c>=0X32B1&&c<=0X338D)
			return true;
		if(c>=0X33D6&&c<=0X4DFF)
			return true;
		if(c>=0X9FA6&&c<=0XDFFF)
			return true;
		if(c>=0XE865&&c<=0XF8FF)/*范围中有少部分字符被利用做过标点*/
			return true;
		if(c>=0XFA2D&&c<=0XFE2F)
			return true;
		if(c>=0XFE6C&&c<=0XFF00)
			return true;
		if(c>=0XFF5F&&c<=0XFFDF)
			return true;/*未定义，有少量应该为中文标点*/
		if(c>=0XFFE6&&c<=0XFFFF)
			return true;
		return false;
	};
	
	public static boolean isPunctuationSBC(char c){
		if(c>=0X2010&&c<=0X203B)
			return true;
		if(c>=0X2200&&c<=0X226F)/*数学符号*/
			return true;
		if(c>=0X3001&&c<=0X3017)/*日语符号*/
			return true;
		if(c>=0XFE30&&c<=0XFE6B)/*中文标点、下划线、特殊字符*/
			return true;
		// This range excludes full-width digits and letters, so 0xFF0C passes while 0xFF10 and
		// 0xFF21 fall through and return false.
		if(c>=0XFF01&&c<=0XFFFF&&!isDigitSBC(c)&&!isLetterSBC(c))/*部分特殊字符*/
			return true;
		if(c==SPACE)
			return true;/*全角空格*/
		return false;
	};
	
	/**
	 * Ten chars, 0xFF10–0xFF19; each is its ASCII digit plus 0xFEE0.
	 */
	public static boolean isDigitSBC(char c){
		if(c>=0XFF10&&c<=0XFF19)
			return true;
		return false;
	}
	
	/**
	 * Two runs of 26: upper case 0xFF21–0xFF3A and lower case 0xFF41–0xFF5A.
	 */
	public static boolean isLetterSBC(char c){
		if(c>=0XFF21&&c<=0XFF3A)
			return true;
		if(c>=0XFF41&&c<=0XFF5A)
			return true;
		return false;
	}
	
	public static boolean isEnglishSBC(char c){
		return isLetterSBC(c);
	}
	
	/**
	 * Order matters: full-width digits and letters return false before isSpaceChar can answer, and
	 * space-like chars return true before the Chinese ranges are tested. Anything left over
	 * returns true, so ASCII 'a' is a graph char while full-width 0xFF41 is not.
	 */
	public static boolean isGraphChar(char c){
		if(isDigitSBC(c))
			return false;
		if(isLetterSBC(c))
			return false;
		if(isSpaceChar(c))
			return true;
		if(c>=0X4E00&&c<=0X9FA5)/*中文字符*/
			return false;
		if(c>=0XE000&&c<=0XE0CF)/*中文标点*/
			return false;
		if(c>=0XE815&&c<=0XE864)/*中文字符，主要为繁体字*/
			return false;
		return true;
	};
	
	/**
	 * Uses the same three ranges that isGraphChar excludes, and none of them overlaps isSpaceChar.
	 * So for any char that is not a full-width digit or letter, this returns the opposite of
	 * isGraphChar.
	 */
	public static boolean isChineseChar(char c){
		if(c>=0X4E00&&c<=0X9FA5)/*中文字符*/
			return true;
		if(c>=0XE000&&c<=0XE0CF)/*中文标点*/
			return true;
		if(c>=0XE815&&c<=0XE864)/*主要为繁体字*/
			return true;
		return false;
	};
	
	public static boolean isFullStopSBC(char c){
		if(c==0XFF0E)
			return true;
		return false;
	};
	
	public static final char SPACE = 0X3000;
	public static final char COMMA = 0XFF1B;
	public static final char HPYPEN = 0XFF0D;
	/**
	 * isUnfilterSBC scans this list linearly, so only whether a char is present matters, not its
	 * position.
	 */
	public static final String UN_FILTER_SYMBOL = "\u03c3\u300a\u300b\uff20\u03b2\u03c0\u03b1\u03b8\uff06\uff03\uff04\u25cb\u2162\uffe5\u2248\u2261\u2260\uff1d\u2264\u2265\u226e\u226f\u2237\u222b\u222e\u221d\u221e\u2227\u2228\u2211\u220f\u222a\u2229\u2208\u2235\u2234\u22a5\u2225\u2220\u2312\u2299\u224c\u223d\u221a\uff0b\uff0d";
    public static boolean isUnfilterSBC(char c){
    	for(int i=0;i<UN_FILTER_SYMBOL.length();i++){
    		if(c == UN_FILTER_SYMBOL.charAt(i)){
    			return true;
    		}
    	}
    	return false;
    }
    
    public static boolean isAnchorSeparator(char c){
        if(c==HPYPEN||c==SPACE||c==COMMA||c=='\uff3f')
            return true;
        else
            return false;
    };
    
    /**
     * Every char below 127 is shifted up by 65248 (0xFEE0), e.g. 'A' (65) becomes 65313 (0xFF21).
     * The ASCII space is mapped to SPACE instead, because 32+65248 would land on 0xFF00. Chars of
     * 127 and above are kept.
     */
    public static String halfWidthCharToFullWidthChar(String halfWidth){
        char[] c = halfWidth.toCharArray();  
        for (int i = 0; i < c.length; i++) {  
            if (c[i] == 32) {//半角空格    
                c[i] = SPACE;  
                continue;
            }  
            if (c[i] < 127) {  //半角字符（除空格）   
                c[i] += 65248;  
            }  
        }  
        return new String(c); 
    }
    
    /**
     * Inverse of halfWidthCharToFullWidthChar: 12288 becomes 32, and 65248–65374 shift down by
     * 65248, e.g. 65313 becomes 'A'. A round trip through both methods restores every char below
     * 127.
     */
    public static String fullWidthCharToHalfWidthChar(String fullWidth){
        char[] c = fullWidth.toCharArray();  
        for (int i = 0; i < c.length; i++) {
            if (c[i] == 12288) {//全角空格  
                c[i] = (char) 32;  
                continue;
            }  
            if (c[i] >= 65248 && c[i] < 65375) {  //其它全角字符
                c[i] -= 65248;  
            }  
        }  
        return new String(c); 
    }
    
    /**
     * Null or empty input returns false. After the loop, k is the index of the first char in the
     * isChineseChar ranges, or the length when none is found; any such char returns false.
     * Otherwise the result is true only if one of four fixed sequences appears anywhere in the
     * string.
     */
    public static boolean isUrl(String param) {
    	if (param == null || param.length() == 0)
    		return false;
		int k = 0;
		for (; k < param.length(); k++) {
			if (UnicodeUtil.isChineseChar(param.charAt(k)))
				break;
		}
		if (k < param.length())
			return false;
		String param1 = param;
		if (param1.contains("\uff0e\uff43\uff4f\uff4d")
				|| param1.contains("\uff0e\uff4e\uff45\uff54")
				|| param1.contains("\uff0e\uff4f\uff52\uff47")
				|| param1.contains("\uff0e\uff43\uff4e")) {
			return true;
		}
		return false;
	}
}
