/*
 * Defines two 64-bit layouts of page attributes, a basic set and an advanced set whose names start
 * with PAGECHARA2, made of single-bit flags and multi-bit fields read through a MASK constant. It
 * also converts such a word to and from a 16-digit hexadecimal string. A flag is tested with (word
 * & FLAG) != 0. A field is read as (word & MASK) and compared with one of its codes, so codes
 * within one field exclude each other. The two sets give the same bit positions different meanings
 * (bit 0 is DEPTH1 in one and PAGECLASS_INTERNAL in the other), so a word must be decoded with the
 * set it was built from.
 */
package com.evrovan.base;

/**
 * All members are static; the class keeps no state of its own.
 */
public class PageCharacter {
//for basic information set
static public final long PAGECHARA_URLINFO_DEPTH1 		= 1L;
/**
 * URL attributes are independent flags in bits 0 to 6, so several can be set at once, e.g. DEPTH2
 * with QUERY is 2 | 16 = 18.
 */
static public final long PAGECHARA_URLINFO_DEPTH2 		= 2L;
static public final long PAGECHARA_URLINFO_WWW	 		= 4L;//contains www in url
static public final long PAGECHARA_URLINFO_INDEX 		= 8L;//http://u:p@server:port/indexxx
static public final long PAGECHARA_URLINFO_QUERY 		= 16L;
static public final long PAGECHARA_URLINFO_NUMERIC_DOMAIN 	= 32L;
static public final long PAGECHARA_URLINFO_CNFILENAME		= 64L;

//char encoding: Simplified Chinese, Tradition Chinese, English, French, Japanese, Korea, Spanish, others
static public final long PAGECHARA_ENCODING_MASK	= 0x00000F00L;
/**
 * Encoding is a 4-bit code in bits 8 to 11, and OTHERS is code 0, so a word with no encoding set
 * reads as OTHERS. Example: 0x12345 & PAGECHARA_ENCODING_MASK is 0x300, which matches
 * PAGECHARA_ENCODING_EN.
 */
static public final long PAGECHARA_ENCODING_OTHERS	= 0x00000000L;
static public final long PAGECHARA_ENCODING_SCHN 	= 0x00000100L;
static public final long PAGECHARA_ENCODING_TCHN 	= 0x00000200L;
static public final long PAGECHARA_ENCODING_EN	 	= 0x00000300L;
static public final long PAGECHARA_ENCODING_JAP 	= 0x00000400L;
static public final long PAGECHARA_ENCODING_KR	 	= 0x00000500L;
static public final long PAGECHARA_ENCODING_FR	 	= 0x00000600L;
static public final long PAGECHARA_ENCODING_ES	 	= 0x00000700L;
static public final long PAGECHARA_ENCODING_AR	 	= 0x00000800L;

/**
 * Domain type is a 4-bit code in bits 20 to 23 and uses all 16 codes, OTHERS being 0 and HK 0xF,
 * so every masked value matches exactly one constant.
 */
static public final long PAGECHARA_DOMAINTYPE_MASK		= 0x00F00000L;
static public final long PAGECHARA_DOMAINTYPE_OTHERS	= 0x00000000L;
static public final long PAGECHARA_DOMAINTYPE_GOV_CN	= 0x00100000L;
static public final long PAGECHARA_DOMAINTYPE_GOV		= 0x00200000L;
static public final long PAGECHARA_DOMAINTYPE_EDU_CN	= 0x00300000L;
static public final long PAGECHARA_DOMAINTYPE_EDU		= 0x00400000L;
static public final long PAGECHARA_DOMAINTYPE_AC_CN		= 0x00500000L;
static public final long PAGECHARA_DOMAINTYPE_AC		= 0x00600000L;
static public final long PAGECHARA_DOMAINTYPE_COM_CN	= 0x00700000L;
static public final long PAGECHARA_DOMAINTYPE_COM		= 0x00800000L;
static public final long PAGECHARA_DOMAINTYPE_NET_CN	= 0x00900000L;
static public final long PAGECHARA_DOMAINTYPE_NET		= 0x00A00000L;
static public final long PAGECHARA_DOMAINTYPE_ORG_CN	= 0x00B00000L;
static public final long PAGECHARA_DOMAINTYPE_ORG		= 0x00C00000L;
static public final long PAGECHARA_DOMAINTYPE_CN		= 0x00D00000L;
static public final long PAGECHARA_DOMAINTYPE_TW		= 0x00E00000L;
static public final long PAGECHARA_DOMAINTYPE_HK		= 0x00F00000L;

/**
 * Network segment uses bits 24 to 27; codes 0 to 3 are defined.
 */
static public final long PAGECHARA_NETSEGMENT_MASK		= 0x0F000000L;
static public final long PAGECHARA_NETSEGMENT_OTHERS	= 0x00000000L;
static public final long PAGECHARA_NETSEGMENT_TELECOM	= 0x01000000L;
static public final long PAGECHARA_NETSEGMENT_NETCOM	= 0x02000000L;
static public final long PAGECHARA_NETSEGMENT_CERNET	= 0x03000000L;

//Doc Type
static public final long PAGECHARA_DOCTYPE_MASK			= 0xf0000000L;
/**
 * Document type is bits 28 to 31, the top nibble of the low 32 bits; codes 0 to 6 are defined,
 * with DEFAULT as 0.
 */
static public final long PAGECHARA_DOCTYPE_DEFAULT		= 0x00000000L;
static public final long PAGECHARA_DOCTYPE_MSDOC		= 0x10000000L;
static public final long PAGECHARA_DOCTYPE_PDF			= 0x20000000L;
static public final long PAGECHARA_DOCTYPE_MSPPT		= 0x30000000L;
static public final long PAGECHARA_DOCTYPE_MSRTF	 	= 0x40000000L;
static public final long PAGECHARA_DOCTYPE_PS			= 0x50000000L;
static public final long PAGECHARA_DOCTYPE_MSXLS		= 0x60000000L;

/**
 * The doc level mask covers bits 32 to 39 and splits into three sub-fields: SPECIAL in bits 38 to
 * 39 with four levels, POLITICS in bits 35 to 37 and PORN in bits 32 to 34 with eight levels each.
 * Each level is its index shifted into place, e.g. POLITICS_3 is 3 << 35 = 0x1800000000, so one
 * level from each sub-field can be OR-ed together without overlap.
 */
static public final long PAGECHARA_DOCLEVEL_MASK 		= 0x000FF00000000L;
static public final long PAGECHARA_DOCLEVEL_SPECIAL_MASK= 0x00C000000000L;
static public final long PAGECHARA_DOCLEVEL_SPECIAL_0	= 0x000000000000L;
static public final long PAGECHARA_DOCLEVEL_SPECIAL_1	= 0x004000000000L;
static public final long PAGECHARA_DOCLEVEL_SPECIAL_2	= 0x008000000000L;
static public final long PAGECHARA_DOCLEVEL_SPECIAL_3	= 0x00C000000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_MASK= 0x003800000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_0	= 0x000000000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_1	= 0x000800000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_2	= 0x001000000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_3	= 0x001800000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_4	= 0x002000000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_5	= 0x002800000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_6	= 0x003000000000L;
static public final long PAGECHARA_DOCLEVEL_POLITICS_7	= 0x003800000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_MASK	= 0x000700000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_0		= 0x000000000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_1		= 0x000100000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_2		= 0x000200000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_3		= 0x000300000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_4		= 0x000400000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_5		= 0x000500000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_6		= 0x000600000000L;
static public final long PAGECHARA_DOCLEVEL_PORN_7		= 0x000700000000L;

/**
 * Page type is a 4-bit code in bits 40 to 43 with codes 0 to 14 defined. Because the codes exclude
 * each other, the old bits must be cleared with ~PAGECHARA_PAGETYPE_MASK before a new type is set:
 * OR-ing NEWS (1) onto BBS (2) would read back as GUESTBOOK (3).
 */
static public final long PAGECHARA_PAGETYPE_MASK		= 0x0F0000000000L;
static public final long PAGECHARA_PAGETYPE_OTHERS		= 0x000000000000L;
static public final long PAGECHARA_PAGETYPE_NEWS 		= 0x010000000000L;
static public final long PAGECHARA_PAGETYPE_BBS  		= 0x020000000000L;
static public final long PAGECHARA_PAGETYPE_GUESTBOOK	= 0x030000000000L;
static public final long PAGECHARA_PAGETYPE_BLOG		= 0x040000000000L;
static public final long PAGECHARA_PAGETYPE_DOWNLOAD	= 0x050000000000L;
static public final long PAGECHARA_PAGETYPE_VIDEO		= 0x060000000000L;
static public final long PAGECHARA_PAGETYPE_MUSIC 		= 0x070000000000L;
static public final long PAGECHARA_PAGETYPE_KNOWLEDGE 	= 0x080000000000L;
static public final long PAGECHARA_PAGETYPE_BEST_ANSWER = 0x090000000000L;
static public final long PAGECHARA_PAGETYPE_VIDEO_DOWNLOAD = 0x0a0000000000L;
static public final long PAGECHARA_PAGETYPE_NOVEL		= 0x0b0000000000L;
static public final long PAGECHARA_PAGETYPE_STUDY		= 0x0c0000000000L;
static public final long PAGECHARA_PAGETYPE_GAME		= 0x0d0000000000L;
static public final long PAGECHARA_PAGETYPE_NOANSWER	= 0x0e0000000000L;

/**
 * The remaining basic attributes are single-bit flags from bit 63 down to bit 44, just above the
 * page type field. HAS_DESCRIPTION is bit 63, the sign bit, so a word that carries it is negative
 * and must be tested with & rather than by comparing with zero.
 */
static public final long PAGECHARA_HAS_DESCRIPTION   	= 0x8000000000000000L;
static public final long PAGECHARA_WHITE_LIST        	= 0x4000000000000000L;//this is a kind of token, not character
static public final long PAGECHARA_LINK_DOMINANT     	= 0x2000000000000000L;
static public final long PAGECHARA_SPECIAL_TOPIC     	= 0x1000000000000000L;
static public final long PAGECHARA_GARBAGE_DETECTED 	= 0x0800000000000000L;
static public final long PAGECHARA_LONG_TITLE1		 	= 0x0400000000000000L;
static public final long PAGECHARA_GARBAGE_TITLE1    	= 0x0200000000000000L;
static public final long PAGECHARA_HIDDEN_TEXT		 	= 0x0100000000000000L;
static public final long PAGECHARA_CHNCHAR_FREQ			= 0x0080000000000000L;
static public final long PAGECHARA_DUP_PREFIX			= 0x0040000000000000L;
static public final long PAGECHARA_FRAMESET				= 0x0020000000000000L;
static public final long PAGECHARA_URL_REDIRECT			= 0x0010000000000000L;
static public final long PAGECHARA_FRAMESET_OUTURL		= 0x0008000000000000L;//this is not a character
static public final long PAGECHARA_LARGE_OUTURL			= 0x0004000000000000L;//this is not a character
static public final long PAGECHARA_ENTITY_PAGE			= 0x0002000000000000L;
static public final long PAGECHARA_ADSENSE_DETECTED		= 0x0001000000000000L;
static public final long PAGECHARA_CONCEPT_DETECTED		= 0x0000800000000000L;
static public final long PAGECHARA_IMAGE_DETECTED		= 0x0000400000000000L;
static public final long PAGECHARA_HAS_INDEXVALUE		= 0x0000200000000000L;
static public final long PAGECHARA_LOW_QUALITY			= 0x0000100000000000L;

//for advanced information set
static public final long PAGECHARA2_PAGECLASS_INTERNAL		= 0x0000000000000001L;
/**
 * In the advanced set, bits 0 to 2 and 4 to 7 are independent flags; no constant in this class
 * uses bit 3.
 */
static public final long PAGECHARA2_PAGECLASS_TRUSTED 		= 0x0000000000000002L;
static public final long PAGECHARA2_PAGECLASS_INDEX1 		= 0x0000000000000004L;//included in index1
static public final long PAGECHARA2_DATETIME_DETECTED 		= 0x0000000000000010L;
static public final long PAGECHARA2_IMAGE_DETECTED	 		= 0x0000000000000020L;
static public final long PAGECHARA2_TOPIC_FIRST_PAGE	 	= 0x0000000000000040L;
static public final long PAGECHARA2_ADS_FULL_PAGE		 	= 0x0000000000000080L;
/**
 * Best-answer length is a 2-bit range code in bits 8 to 9 with four codes, 0 to 3.
 */
static public final long PAGECHARA2_BESTANS_LEN_MASK 		= 0x0000000000000300L;
static public final long PAGECHARA2_BESTANS_LEN_0_50 		= 0x0000000000000000L;
static public final long PAGECHARA2_BESTANS_LEN_50_300 		= 0x0000000000000100L;
static public final long PAGECHARA2_BESTANS_LEN_300_500 	= 0x0000000000000200L;
static public final long PAGECHARA2_BESTANS_LEN_500_U 		= 0x0000000000000300L;
/**
 * ANSWER_NUM is a lone flag at bit 10, outside the length mask.
 */
static public final long PAGECHARA2_ANSWER_NUM				= 0x0000000000000400L;

static public final long PAGECHARA2_VIDEO_DETECTED			= 0x0000000000001000L;

static public final long PAGECHARA2_FLASH_DETECTED			= 0x0000000000002000L;

/**
 * Review count is a 3-bit field in bits 14 to 16 whose codes start at 1, e.g. COUNT_0 is 1 << 14 =
 * 0x4000. A masked value of 0 therefore means no count was recorded, which differs from a count of
 * zero; code 7 is not defined.
 */
static public final long PAGECHARA2_BBS_REVIEW_COUNT_MASK	= 0x000000000001c000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_0		= 0x0000000000004000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_1_2	= 0x0000000000008000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_3_6	= 0x000000000000c000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_7_9	= 0x0000000000010000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_10_18	= 0x0000000000014000L;
static public final long PAGECHARA2_BBS_REVIEW_COUNT_19_U	= 0x0000000000018000L;

/**
 * Quality, video and title-time levels are 3-bit fields at bits 17 to 19, 21 to 23 and 24 to 26.
 * Each level is its index shifted into place, e.g. QUALITY_5 is 5 << 17 = 0xA0000.
 */
static public final long PAGECHARA2_QUALITY_MASK			= 0x00000000000E0000L;
static public final long PAGECHARA2_QUALITY_0				= 0x0000000000000000L;
static public final long PAGECHARA2_QUALITY_1				= 0x0000000000020000L;
static public final long PAGECHARA2_QUALITY_2				= 0x0000000000040000L;
static public final long PAGECHARA2_QUALITY_3				= 0x0000000000060000L;
static public final long PAGECHARA2_QUALITY_4				= 0x0000000000080000L;
static public final long PAGECHARA2_QUALITY_5				= 0x00000000000a0000L;
static public final long PAGECHARA2_QUALITY_6				= 0x00000000000c0000L;
static public final long PAGECHARA2_QUALITY_7				= 0x00000000000e0000L;

/**
 * The time field is a single bit, so its mask and its value are equal.
 */
static public final long PAGECHARA2_TIME_BIT_MASK			= 0x0000000000100000L;
static public final long PAGECHARA2_TIME_BIT				= 0x0000000000100000L;

static public final long PAGECHARA2_VIDEO_MASK				= 0x0000000000e00000L;
static public final long PAGECHARA2_VIDEO_0					= 0x0000000000000000L;
static public final long PAGECHARA2_VIDEO_1					= 0x0000000000200000L;
static public final long PAGECHARA2_VIDEO_2					= 0x0000000000400000L;
static public final long PAGECHARA2_VIDEO_3					= 0x0000000000600000L;
static public final long PAGECHARA2_VIDEO_4					= 0x0000000000800000L;
static public final long PAGECHARA2_VIDEO_5					= 0x0000000000a00000L;
static public final long PAGECHARA2_VIDEO_6					= 0x0000000000c00000L;
static public final long PAGECHARA2_VIDEO_7					= 0x0000000000e00000L;



static public final long PAGECHARA2_TITLE_TIME_MASK			= 0x000000007000000L;
static public final long PAGECHARA2_TITLE_TIME_0			= 0x000000000000000L;	
static public final long PAGECHARA2_TITLE_TIME_1			= 0x000000001000000L;
static public final long PAGECHARA2_TITLE_TIME_2			= 0x000000002000000L;
static public final long PAGECHARA2_TITLE_TIME_3			= 0x000000003000000L;
static public final long PAGECHARA2_TITLE_TIME_4			= 0x000000004000000L;
static public final long PAGECHARA2_TITLE_TIME_5			= 0x000000005000000L;
static public final long PAGECHARA2_TITLE_TIME_6			= 0x000000006000000L;
static public final long PAGECHARA2_TITLE_TIME_7			= 0x000000007000000L;

//page type
static public final long PAGECHARA2_NEWPAGETYPE_BLOGMAIN   	= 0x0000001000000000L;
/**
 * These page and document type constants are codes 1 to 11 in bits 36 to 39, not separate flags,
 * so they exclude each other: BLOGMAIN | BLOGFINAL gives code 3, which reads as DOCTYPE_PDF.
 */
static public final long PAGECHARA2_NEWPAGETYPE_BLOGFINAL   = 0x0000002000000000L;
static public final long PAGECHARA2_DOCTYPE_PDF			    = 0x0000003000000000L;
static public final long PAGECHARA2_DOCTYPE_MSDOC			= 0x0000004000000000L;
static public final long PAGECHARA2_DOCTYPE_MSPPT			= 0x0000005000000000L;
static public final long PAGECHARA2_DOCTYPE_XLS			    = 0x0000006000000000L;
static public final long PAGECHARA2_DOCTYPE_RTF			    = 0x0000007000000000L;
static public final long PAGECHARA2_DOCTYPE_TXT			    = 0x0000008000000000L;
static public final long PAGECHARA2_DOCTYPE_RAR_ZIP			= 0x0000009000000000L;
static public final long PAGECHARA2_NEWPAGETYPE_BAIKE_		= 0x000000a000000000L;
static public final long PAGECHARA2_NEWPAGETYPE_SOFT_		= 0x000000b000000000L;


//other flag
static public final long PAGECHARA2_USERPAGE			= 0x0001000000000000L;
/**
 * The remaining advanced attributes are single flags in bits 48 to 61.
 */
static public final long PAGECHARA2_COMMENTPAGE 		= 0x0002000000000000L;
static public final long PAGECHARA2_GARBAGE_PAGE  		= 0x0004000000000000L;
static public final long PAGECHARA2_GARBAGEVIDEO  		= 0x0008000000000000L;
static public final long PAGECHARA2_HEAPTITLE  			= 0x0010000000000000L;
static public final long PAGECHARA2_SECONDPAGE  		= 0x0020000000000000L;
static public final long PAGECHARA2_SEARCHPAGE  		= 0x0040000000000000L;
static public final long PAGECHARA2_TAOKE				= 0x0080000000000000L;
static public final long PAGECHARA2_LISTPAGE			= 0x0100000000000000L;
static public final long PAGECHARA2_SHOPITEM			= 0x0200000000000000L;
static public final long PAGECHARA2_BBSPAGE				= 0x0400000000000000L;
static public final long PAGECHARA2_DELINVALID			= 0x0800000000000000L;
static public final long PAGECHARA2_TITLEHEAP			= 0x1000000000000000L;
static public final long PAGECHARA2_VIDEOALUM			= 0x2000000000000000L;

/**
 * The gray field takes the top two bits: GRAY_BIT_0 is bit 62 and GRAY_BIT_1 is bit 63, the sign
 * bit, so a word with GRAY_BIT_1 set is negative.
 */
static public final long  PAGECHARA2_GRAY_BIT_MASK		= 0XC000000000000000L;
static public final long  PAGECHARA2_GRAY_BIT_0     = 0X4000000000000000L;
static public final long  PAGECHARA2_GRAY_BIT_1     = 0X8000000000000000L;

/**
 * Parses up to 16 hex digits into a word and returns 0 for null. The string is left-padded with
 * zeros to 16 digits and each 8-digit half is parsed on its own. Parsing all 16 digits with
 * Long.parseLong throws NumberFormatException when the top digit is 8 or more, but each half fits
 * in 32 bits, so shifting the left half up and OR-ing in the right half rebuilds the value. For
 * example, "8000000000000000" yields PAGECHARA_HAS_DESCRIPTION. Only the first 16 characters are
 * read, and a non-hex digit throws to the caller.
 */
static public long character_string_to_long(String str_character) {
	if(str_character == null) return 0;
	while(str_character.length() < (2*8)) str_character = "0" + str_character;
	
	long l32bit = Long.parseLong(str_character.substring(0, 8), 16);
	long r32bit = Long.parseLong(str_character.substring(8, 16), 16);
	return (l32bit << 32) | (r32bit);
}

/**
 * Formats a word as exactly 16 lowercase hex digits, the form character_string_to_long reads back.
 * Long.toHexString treats the value as unsigned, so negative words already give 16 digits and only
 * smaller values are padded, e.g. 0x300 becomes "0000000000000300".
 */
static public String character_long_to_string(long long_character) {
	String result = Long.toHexString(long_character);
	
	while(result.length() < (2*8)) result = "0" + result;
	return result;	
}

}
