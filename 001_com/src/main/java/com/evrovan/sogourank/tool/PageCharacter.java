/*
 * Defines bit layouts for two 64-bit page-feature words and converts between those words and their
 * text forms. The first word packs single-bit URL flags, multi-bit enumerated fields and quality
 * flags. The PAGECHARA2 constants describe a second word whose flags reuse bit positions 48 to 61,
 * so they must never be tested against the first word. To read an enumerated field, AND the word
 * with its MASK and compare the result with one of the listed values.
 */
package com.evrovan.sogourank.tool;

public class PageCharacter {
	/**
	 * Bits 0 to 6 hold independent URL flags that may be combined with OR.
	 */
	public static final long PAGECHARA_URLINFO_DEPTH1 = 0x0000000000000001L;
	public static final long PAGECHARA_URLINFO_DEPTH2 = 0x0000000000000002L;
	public static final long PAGECHARA_URLINFO_WWW = 0x0000000000000004L;
	public static final long PAGECHARA_URLINFO_INDEX = 0x0000000000000008L;
	public static final long PAGECHARA_URLINFO_QUERY = 0x0000000000000010L;
	public static final long PAGECHARA_URLINFO_NUMERIC_DOMAIN = 0x0000000000000020L;
	public static final long PAGECHARA_URLINFO_CNFILENAME = 0x0000000000000040L;


	/**
	 * The encoding is a 4-bit field in bits 8 to 11. Values 0 to 8 are defined, so (word &
	 * PAGECHARA_ENCODING_MASK) == ENCODING_EN tests for value 3.
	 */
	public static final long PAGECHARA_ENCODING_MASK = 0x0000000000000F00L;
	public static final long ENCODING_OTHERS = 0x0000000000000000L;
	public static final long ENCODING_SCHN = 0x0000000000000100L;
	public static final long ENCODING_TCHN = 0x0000000000000200L;
	public static final long ENCODING_EN = 0x0000000000000300L;
	public static final long ENCODING_JAP = 0x0000000000000400L;
	public static final long ENCODING_KR = 0x0000000000000500L;
	public static final long ENCODING_FR = 0x0000000000000600L;
	public static final long ENCODING_ES = 0x0000000000000700L;
	public static final long ENCODING_AR = 0x0000000000000800L;

	/**
	 * The domain type is a 4-bit field in bits 20 to 23. All 16 codes are used, with 0 meaning
	 * others.
	 */
	public static final long PAGECHARA_DOMAINTYPE_MASK = 0x0000000000F00000L;
	public static final long DOMAINTYPE_OTHERS = 0x0000000000000000L;
	public static final long DOMAINTYPE_GOV_CN = 0x0000000000100000L;
	public static final long DOMAINTYPE_GOV = 0x0000000000200000L;
	public static final long DOMAINTYPE_EDU_CN = 0x0000000000300000L;
	public static final long DOMAINTYPE_EDU = 0x0000000000400000L;
	public static final long DOMAINTYPE_AC_CN = 0x0000000000500000L;
	public static final long DOMAINTYPE_AC = 0x0000000000600000L;
	public static final long DOMAINTYPE_COM_CN = 0x0000000000700000L;
	public static final long DOMAINTYPE_COM = 0x0000000000800000L;
	public static final long DOMAINTYPE_NET_CN = 0x0000000000900000L;
	public static final long DOMAINTYPE_NET = 0x0000000000A00000L;
	public static final long DOMAINTYPE_ORG_CN = 0x0000000000B00000L;
	public static final long DOMAINTYPE_ORG = 0x0000000000C00000L;
	public static final long DOMAINTYPE_CN = 0x0000000000D00000L;
	public static final long DOMAINTYPE_TW = 0x0000000000E00000L;
	public static final long DOMAINTYPE_HK = 0x0000000000F00000L;

	/**
	 * The network segment is a 4-bit field in bits 24 to 27. Only codes 0 to 3 are defined.
	 */
	public static final long PAGECHARA_NETSEGMENT_MASK = 0x000000000F000000L;
	public static final long NETSEGMENT_OTHERS = 0x0000000000000000L;
	public static final long NETSEGMENT_TELECOM = 0x0000000001000000L;
	public static final long NETSEGMENT_NETCOM = 0x0000000002000000L;
	public static final long NETSEGMENT_CERNET = 0x0000000003000000L;

	/**
	 * The document type is a 4-bit field in bits 28 to 31, with codes 0 to 6.
	 */
	public static final long PAGECHARA_DOCTYPE_MASK = 0x00000000F0000000L;
	public static final long DOCTYPE_DEFAULT = 0x0000000000000000L;
	public static final long DOCTYPE_MSDOC = 0x0000000010000000L;
	public static final long DOCTYPE_PDF = 0x0000000020000000L;
	public static final long DOCTYPE_MSPPT = 0x0000000030000000L;
	public static final long DOCTYPE_MSRTF = 0x0000000040000000L;
	public static final long DOCTYPE_PS = 0x0000000050000000L;
	public static final long DOCTYPE_MSXLS = 0x0000000060000000L;
	/**
	 * The document level occupies bits 32 to 39. It splits into three sub-fields: a 2-bit special
	 * level in bits 38 to 39, a 3-bit politics level in bits 35 to 37 and a 3-bit porn level in
	 * bits 32 to 34. Each sub-field is read with its own mask.
	 */
	public static final long PAGECHARA_DOCLEVEL_MASK = 0x000000FF00000000L;
	public static final long PAGECHARA_DOCLEVEL_SPECIAL_MASK = 0x000000C000000000L;
	public static final long DOCLEVEL_SPECIAL_0 = 0x0000000000000000L;
	public static final long DOCLEVEL_SPECIAL_1 = 0x0000004000000000L;
	public static final long DOCLEVEL_SPECIAL_2 = 0x0000008000000000L;
	public static final long DOCLEVEL_SPECIAL_3 = 0x000000C000000000L;
	public static final long PAGECHARA_DOCLEVEL_POLITICS_MASK = 0x0000003800000000L;
	public static final long DOCLEVEL_POLITICS_0 = 0x0000000000000000L;
	public static final long DOCLEVEL_POLITICS_1 = 0x0000000800000000L;
	public static final long DOCLEVEL_POLITICS_2 = 0x0000001000000000L;
	public static final long DOCLEVEL_POLITICS_3 = 0x0000001800000000L;
	public static final long DOCLEVEL_POLITICS_4 = 0x0000002000000000L;
	public static final long DOCLEVEL_POLITICS_5 = 0x0000002800000000L;
	public static final long DOCLEVEL_POLITICS_6 = 0x0000003000000000L;
	public static final long DOCLEVEL_POLITICS_7 = 0x0000003800000000L;
	public static final long PAGECHARA_DOCLEVEL_PORN_MASK = 0x0000000700000000L;
	public static final long DOCLEVEL_PORN_0 = 0x0000000000000000L;
	public static final long DOCLEVEL_PORN_1 = 0x0000000100000000L;
	public static final long DOCLEVEL_PORN_2 = 0x0000000200000000L;
	public static final long DOCLEVEL_PORN_3 = 0x0000000300000000L;
	public static final long DOCLEVEL_PORN_4 = 0x0000000400000000L;
	public static final long DOCLEVEL_PORN_5 = 0x0000000500000000L;
	public static final long DOCLEVEL_PORN_6 = 0x0000000600000000L;
	public static final long DOCLEVEL_PORN_7 = 0x0000000700000000L;
	/**
	 * The page type is a 4-bit field in bits 40 to 43, with codes 0 to 14.
	 */
	public static final long PAGECHARA_PAGETYPE_MASK = 0x00000F0000000000L;
	public static final long PAGETYPE_OTHERS = 0x0000000000000000L;
	public static final long PAGETYPE_NEWS = 0x0000010000000000L;
	public static final long PAGETYPE_BBS = 0x0000020000000000L;
	public static final long PAGETYPE_GUESTBOOK = 0x0000030000000000L;
	public static final long PAGETYPE_BLOG = 0x0000040000000000L;
	public static final long PAGETYPE_DOWNLOAD = 0x0000050000000000L;
	public static final long PAGETYPE_VIDEO = 0x0000060000000000L;
	public static final long PAGETYPE_MUSIC = 0x0000070000000000L;
	public static final long PAGETYPE_KNOWLEDGE = 0x0000080000000000L;
	public static final long PAGETYPE_BEST_ANSWER = 0x0000090000000000L;
	public static final long PAGETYPE_VIDEO_DOWNLOAD = 0x00000A0000000000L;
	public static final long PAGETYPE_NOVEL = 0x00000B0000000000L;
	public static final long PAGETYPE_STUDY = 0x00000C0000000000L;
	public static final long PAGETYPE_GAME = 0x00000D0000000000L;
	public static final long PAGETYPE_NOANSWER = 0x00000E0000000000L;


	/**
	 * Bits 44 to 63 are single-bit quality flags. Bit 63 makes the word negative as a signed long,
	 * which matters when parsing hex text.
	 */
	public static final long PAGECHARA_HAS_DESCRIPTION = 0x8000000000000000L;
	public static final long PAGECHARA_WHITE_LIST = 0x4000000000000000L;
	public static final long PAGECHARA_LINK_DOMINANT = 0x2000000000000000L;
	public static final long PAGECHARA_SPECIAL_TOPIC = 0x1000000000000000L;
	public static final long PAGECHARA_GARBAGE_DETECTED = 0x0800000000000000L;

	public static final long PAGECHARA_LONG_TITLE1 = 0x0400000000000000L;
	public static final long PAGECHARA_GARBAGE_TITLE1 = 0x0200000000000000L;
	public static final long PAGECHARA_HIDDEN_TEXT = 0x0100000000000000L;
	public static final long PAGECHARA_CHNCHAR_FREQ = 0x0080000000000000L;
	public static final long PAGECHARA_DUP_PREFIX = 0x0040000000000000L;
	public static final long PAGECHARA_FRAMESET = 0x0020000000000000L;
	public static final long PAGECHARA_URL_REDIRECT = 0x0010000000000000L;
	public static final long PAGECHARA_FRAMESET_OUTURL = 0x0008000000000000L;
	public static final long PAGECHARA_LARGE_OUTURL = 0x0004000000000000L;
	public static final long PAGECHARA_ENTITY_PAGE = 0x0002000000000000L;
	public static final long PAGECHARA_ADSENSE_DETECTED = 0x0001000000000000L;
	public static final long PAGECHARA_CONCEPT_DETECTED = 0x0000800000000000L;
	public static final long PAGECHARA_IMAGE_DETECTED = 0x0000400000000000L;
	public static final long PAGECHARA_HAS_INDEXVALUE = 0x0000200000000000L;
	public static final long PAGECHARA_LOW_QUALITY = 0x0000100000000000L;

	/**
	 * These flags belong to the second word and sit in bits 48 to 61. This matches the shift in
	 * convertShortStringToPageCharacter2, where an input of 1 becomes PAGECHARA2_USERPAGE.
	 */
	public static final long PAGECHARA2_USERPAGE = 0x0001000000000000L;
	public static final long PAGECHARA2_COMMENTPAGE = 0x0002000000000000L;
	public static final long PAGECHARA2_GARBAGE_PAGE = 0x0004000000000000L;
	public static final long PAGECHARA2_GARBAGEVIDEO = 0x0008000000000000L;
	public static final long PAGECHARA2_HEAPTITLE = 0x0010000000000000L;
	public static final long PAGECHARA2_SECONDPAGE = 0x0020000000000000L;
	public static final long PAGECHARA2_SEARCHPAGE = 0x0040000000000000L;
	public static final long PAGECHARA2_TAOKE = 0x0080000000000000L;
	public static final long PAGECHARA2_LISTPAGE = 0x0100000000000000L;
	public static final long PAGECHARA2_SHOPITEM = 0x0200000000000000L;
	public static final long PAGECHARA2_BBSPAGE = 0x0400000000000000L;
	public static final long PAGECHARA2_DELINVALID = 0x0800000000000000L;
	public static final long PAGECHARA2_TITLEHEAP = 0x1000000000000000L;
	public static final long PAGECHARA2_VIDEOALUM = 0x2000000000000000L;

	/**
	 * The review count is a 3-bit field in bits 14 to 16. Codes 1 to 6 name count ranges; for
	 * example, 0xC000 is code 3, meaning 3 to 6 reviews.
	 */
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_MASK = 0x000000000001C000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_0 = 0x0000000000004000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_1_2 = 0x0000000000008000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_3_6 = 0x000000000000C000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_7_9 = 0x0000000000010000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_10_18 = 0x0000000000014000L;
	public static final long PAGECHARA2_BBS_REVIEW_COUNT_19_U = 0x0000000000018000L;

	/**
	 * The famous-blog level is a 3-bit field in bits 17 to 19. No values are defined for it.
	 */
	public static final long PAGECHARA2_FAMOUS_BLOG_MASK = 0x00000000000E0000L;

	
	/**
	 * Left-pads the text to 16 hex digits and parses each 32-bit half separately. A single
	 * Long.parseLong call with radix 16 rejects anything above Long.MAX_VALUE, so a word with bit
	 * 63 set would fail. For example, "8000000000000001" gives a left half of 0x80000000 and a
	 * right half of 1, combined to 0x8000000000000001. Only the first 16 characters are used, and
	 * non-hex text throws NumberFormatException.
	 */
	public static long character_string_to_long(String str_character) {
		if (str_character == null)
			return 0;
		while (str_character.length() < 16)
			str_character = "0" + str_character;
		long l32bit = Long.parseLong(str_character.substring(0, 8), 16);
		long r32bit = Long.parseLong(str_character.substring(8, 16), 16);
		return (l32bit << 32) | r32bit;
	}

	/**
	 * Long.toHexString treats the value as unsigned and prints lowercase digits. Padding to 16
	 * digits makes the output reversible by character_string_to_long.
	 */
	public static String character_long_to_string(long long_character) {
		String result = Long.toHexString(long_character);
		while (result.length() < 16)
			result = "0" + result;
		return result;
	}
	
	
	
	/**
	 * Parses decimal text and shifts it into bits 48 and up, where the PAGECHARA2 flags sit. For
	 * example, "3" becomes PAGECHARA2_USERPAGE | PAGECHARA2_COMMENTPAGE. Input bits above 15 are
	 * shifted out. Any parse error yields 0.
	 */
	public static long convertShortStringToPageCharacter2(String str_character)
	{
		try
		{
			if(str_character == null||str_character.length() ==0)return 0;
			long result = Long.parseLong(str_character);
			result = result << 48;
			return result;
		}
		catch (Exception e)
		{
			
		}
		return 0;
	}

}
