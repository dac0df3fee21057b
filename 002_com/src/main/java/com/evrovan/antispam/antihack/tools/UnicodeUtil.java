/*
 * Classifies single chars by fixed code point ranges (full-width digits, letters and punctuation,
 * Chinese characters, ranges counted as undefined or as spaces) and converts strings between
 * half-width and full-width forms or between GBK bytes carried in chars and decoded text. The
 * predicates build on each other: is_punctuation_SBC excludes what is_digit_SBC and is_letter_SBC
 * accept, is_space_char folds in is_undefined_char, and is_graph_char tests digits and letters,
 * then spaces, then the Chinese ranges. Everything is static and holds no state apart from the
 * constants, so calls can come in any order.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class UnicodeUtil
{	
	public final static char FIRST_DBC=0x21;
	public final static char LAST_DBC=0x7e;
	public final static char SPACE=0x3000;
	public final static char COMMA= 0xFF1B;
	public final static char HPYPEN = 0xFF0D;
	public static final String video_char = "\u3000\u89c6\u9891";
	public static final String pic_char = "\u3000\u56fe";
	
	/**
	 * Treats each char as one raw byte, decodes the bytes as GBK, and returns "" unless every byte
	 * pair became one char. For example, a 4-char input must decode to exactly 2 chars, so any
	 * input holding an ASCII byte yields "".
	 */
	public static String encodeStringGBKToUnicode (String input) throws UnsupportedEncodingException
	{
		if (input == null || input.length() == 0) return "";
		if (input.length()%2 != 0) return ""; // 长度不是2的倍数, 则不是GBK双字节编码
		byte[] b = new byte[input.length()];
		for (int i=0; i<input.length(); ++i)
		{
			b[i] = (byte)(input.charAt(i) & 0xFF);
		}
		String output = new String(b, "gbk");
		if (output.length()*2 != input.length()) return "";
		return output;
	}
	
	   public static String encodeStringUnicodeToGBK (String input) throws UnsupportedEncodingException
	    {
	        if (input == null || input.length() == 0) return "";
	        // The even-length rule applies to this Unicode input too, so a 3-character string
	        // returns "" before any encoding is done.
	        if (input.length()%2 != 0) return "";
	        // Encodes to GBK, then maps each byte to one char; the result is kept
	        // only if it is exactly twice as long as the input.
	        byte[] o = input.getBytes("gbk");
	        String output = new String(o, "ISO-8859-1");
	        if (output == null || output.length() == 0 || input.length()*2 != output.length()) return "";
	        return output;
	    }
	  
	    /**
	     * Encodes the input to GBK, then rebuilds one byte from each byte pair using the low 2
	     * bits of the first byte and the low 6 bits of the second. For 0xC3, 0xA4 that gives
	     * (0x03<<6)+0x24 = 0xE4. The rebuilt bytes are decoded as GBK and kept only if they give
	     * half as many chars as the input.
	     */
	    public static String encodeUTF8GBKToRealGBK (String input) throws UnsupportedEncodingException
	    {
	        if (input == null || input.length() == 0) return "";
	        if (input.length()%2 != 0) return "";
	        
	        byte[] o = input.getBytes("gbk");
	        byte[] b = new byte[o.length/2];
	        for (int i=0; i+1<o.length; i+=2)
	        {
	            b[i/2] = (byte)((byte)((byte)(o[i] & 0x03) << 6) + (byte)(o[i+1] & 0x3F));
	        }
	        
	        String output = new String(b, "gbk");
	        if (output == null || output.length() == 0 || input.length() != output.length()*2) return "";
	        
	        return output;
	    }
	
	/**
	 * COMMA holds 0xFF1B and HPYPEN holds 0xFF0D; together with the ideographic space and the
	 * full-width low line, these four chars are the only ones that return true.
	 */
	public static boolean is_anchor_separator(char ch)
	{
		if (ch == HPYPEN || ch==SPACE || ch==COMMA || ch=='＿') return true;
		else return false;

	}
	public static final String UN_FILTER_SYMBOL = "σ《》＠βπαθ＆＃＄○Ⅲ￥≈≡≠＝≤≥≮≯∷∫∮∝∞∧∨∑∏∪∩∈∵∴⊥∥∠⌒⊙≌∽√＋"+HPYPEN;
	/**
	 * is_punctuation_SBC
	 * @param ch
	 *  	12289－12290 12308－12319 不统一
	 * @return
	 */
	public static boolean is_punctuation_SBC(char ch){
		int ich=ch;
		// Within the full-width block, only chars that are neither digits nor letters count. 12288
		// is tested on its own because it sits just below the 12289 range. For example, '（'
		// (65288) counts as punctuation.
		return (ich>=8208 && ich<=8251)||
		(ich>=8704 && ich<=8815) ||
		(ich>=12289 && ich<=12311) ||
		(ich>=65072 && ich<=65131) ||
		(((ich>=65281 && ich<=65535) &&(!is_digit_SBC(ch)) && (!is_letter_SBC(ch))) ||
				ich==12288);
	}
	/**
	 * is_space_char 
	 * @param ch
	 * @return 
	 *      57552 -- 59412, 全角空格, 以及未定义字符
	 */
	public static boolean is_space_char(char ch){
		int ich=ch;
		// Any undefined char also counts as a space, so for example 'ā' (257) returns true here.
		return (ich>=57552 && ich<=59412) || ich==12288 || (is_undefined_char(ch));
	}
	
	/**
	 * is_undefined_char 	
	 * @param ch
	 * @return
	 * 		Unicode 表中没有定义
	 */
	public static boolean is_undefined_char(char ch){
		int ich=ch;
		return 	(ich>=256 && ich<=911) || 	
				(ich>=1120 && ich<=8207) || 
				(ich>=8256 && ich<=8447) || 
				(ich>=8608 && ich<=8704) || 
				(ich>=8896 && ich<=9311) || 
				(ich>=9376 && ich<=9471) || 
				(ich>=9808 && ich<=12287) || 
				(ich>=12592 && ich<=12689) || 
				(ich>=12704 && ich<=12831) || 
				(ich>=12868 && ich<=12927) || 
				(ich>=12977 && ich<=13197) || 
				(ich>=13270&& ich<=19967) || 
				(ich>=40870 && ich<=57343) || 
				(ich>=59493 && ich<=63743) || 
				(ich>=64045 && ich<=65071) || 
				(ich>=65132 && ich<=65280) || 
				(ich>=65375 && ich<=65503) || 
				(ich>=65510 && ich<=65535);
	}
	/**
	 * is_digit_SBC
	 * @param ch
	 * 	based on Unicode, fill space char +65248
	 */
	public static boolean is_digit_SBC(char ch){
		int ich=ch;
		return (ich>=65296 && ich<=65305);
	}
	
	/**
	 * is_letter_SBC
	 * @param ch
	 * @return
	 */
	public static boolean is_letter_SBC(char ch){
		int ich=ch;
		return (ich>=65313 && ich<=65338) || (ich>=65345 && ich<=65370);
		 
	}
	
	/**
	 * is_English@ SBC 
	 * @param ch
	 * @return
	 */
	public static boolean is_english_SBC(char ch){
		return is_letter_SBC(ch);
	}
	
	/**
	 * isChineseCharFullWidth
	 * @param ch
	 * @return
	 *  Chinese Character(Full-width) 
	 *  19968 -- 40869 
	 * 	57344 -- 57551 
	 * 	59413 -- 59492
	 */
	public static boolean is_chinese_char(char ch){
		int ich=ch;
		return (ich>=19968 && ich<=40869) || (ich>=57344 && ich<=57551) || (ich>=59413 && ich<=59492);
	}
	
	/**
	 * is_fullstop_SBC
	 * @param ch
	 * @return 
	 * 		全角句点 65294
	 */
	public static boolean is_fullstop_SBC(char ch)
	{
		int ich=ch;
		return (ich==65294);
	}
	
	/**
	 * is_unfilter_SBC
	 * @param ch
	 *  	全角 中不过滤的符号 
	 * @return boolean
	 */
	public static boolean is_unfilter_SBC(char ch)
	{
		for(int i=0; i<UN_FILTER_SYMBOL.length(); i++)
		{
			if(ch==UN_FILTER_SYMBOL.charAt(i))
				return true;
		}
		return false;
	}
	
	/**
	 * is_graph_char
	 * @param char ch
	 * 			global filter list
	 * @return boolean
	 */
	public static boolean is_graph_char(char ch){
		
		// Order matters: full-width digits and letters return false before the space test, and the
		// space test, which includes the undefined ranges, runs before the Chinese ranges. Plain
		// ASCII such as 'a' falls through to true.
		if(is_digit_SBC(ch)||is_letter_SBC(ch))
			return false;
		else 
			if(is_space_char(ch))			
				return true;
			else 
			{
				if( (ch>=19968 && ch<=40869) || (ch>=57344 && ch<=57551) || (ch>=59413 && ch<=59492))
					return false;
				else
					return true;
			}
	}
	 /**
	  * Returns false on any Chinese char, then accepts only full-width domain endings. A
	  * half-width ".com" does not match, while halfWidthCharToFullWidthChar("a.com") does.
	  */
	 public static boolean isUrl(String data)
	{
		if (data == null || data.length() == 0) return false;
		
		
		int i=0;
		for (i=0; i<data.length(); ++i)
		{
			if (UnicodeUtil.is_chinese_char(data.charAt(i))) break;
		}
		
		if (i < data.length()) return false;
			
		
		return (data.contains("．ｃｏｍ") || data.contains("．ｎｅｔ") 
				|| data.contains("．ｏｒｇ") || data.contains("．ｃｎ")
				);
	}
	 
	 public static String ban_change_to_quan(String str_quan) {
		    char[] c = str_quan.toCharArray();
		        for(int i=0;i<c.length;i++) {
		            // Space maps to the ideographic space 12288. Every other char below 127,
		            // control chars included, moves up by 65248, so 'A' (65) becomes 65313. Chars
		            // from 127 up are left alone.
		            if(c[i]==32) {
		                c[i]=(char)12288;
		            }else if(c[i]<127)
		                c[i]+=65248;
		        }
		    return new String(c);
		}
	
	 
	 /* ban jiao quan 将字符串中的半角字符进行全角化*/	 
	 public  static String halfWidthCharToFullWidthChar(String strHalfWidth) {
		    char[] c = strHalfWidth.toCharArray();
		        for(int i=0;i<c.length;i++) {
		            if(c[i]==32) {
		                c[i]=(char)12288;
		            }else if(c[i]<127)
		                c[i]+=65248;
		        }
		    return new String(c);
		}
	 
	 /* quan jiao ban 转换规则：半角字符 = 全角字符 - FEE0 */
	 public static String fullWidthCharToHalfWidthChar(String strFullWidth) {
	    char[] c = strFullWidth.toCharArray();
	        for(int i=0;i<c.length;i++) {
	            // Maps 12288 back to a space and shifts 65248 to 65374 down by 65248, so 'Ａ'
	            // (65313) becomes 'A' (65). Chars from 65375 up stay unchanged.
	            if(c[i]==12288) {
	                c[i]=(char)32;
	            }else if(c[i]>=65248  //FEE0	
	                       && c[i]<65375)
	                c[i]-=65248;
	        }
	    return new String(c);
	}
	 
	
	public static void main (String args[]) throws IOException
	{
		System.out.println(is_graph_char('（'));
		System.out.println(is_punctuation_SBC('　'));
	}


}
