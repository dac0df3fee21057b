/*
 * Maps question-page URLs of two Q&A source sites to question URLs on the evrovan site and back.
 * The site id comes from the URL prefix and the question id from the text after it. The forward
 * mapping shifts each digit by 3 mod 10 and prepends a check digit so that the new id's digit sum
 * mod 9 equals the site id. The reverse mapping drops that digit, shifts the others by 7 mod 10,
 * and reads the site id back from the digit sum.
 */
package com.evrovan.base;

public class WendaTrans {
	/**
	 * Site ids are stored as a digit-sum residue mod 9, so they must stay below 9, with 0 meaning
	 * no known site.
	 */
	public static final int INVALID_SITE_ID = 0;
	public static final int BAIDU_SITE_ID = 1;
	public static final int SOSO_SITE_ID = 2;
	public static final int SOGOU_SITE_ID = 3;
	
	public static final String BAIDU_PREFIX = "http://zhidao.baidu.com/question/";
	public static final String BAIDU_SUFFIX = "";
	public static final String SOSO_PREFIX = "http://wenwen.soso.com/z/q";
	public static final String SOSO_SUFFIX = ".htm";
	public static final String SOGOU_PREFIX = "http://wenda.evrovan.com/q/";
	public static final String SOGOU_SUFFIX = ".html";
		
	public static int getSiteId(String url)
	{
		if(url == null) return INVALID_SITE_ID;
		if(url.startsWith(BAIDU_PREFIX))
		{
			return BAIDU_SITE_ID;
		}
		if(url.startsWith(SOSO_PREFIX))
		{
			return SOSO_SITE_ID;
		}
		if(url.startsWith(SOGOU_PREFIX))
		{
			return SOGOU_SITE_ID;
		}
		return INVALID_SITE_ID;
	}
	
	public static String getQuestionIdFromUrl(String url)
	{
		int siteId = getSiteId(url);
		return getQuestionIdFromUrl(url,siteId);
	}
		
	public static String getQuestionIdFromUrl(String url,int siteId)
	{
		if(url == null || siteId == INVALID_SITE_ID) return null;
		String prefix = "";
		switch(siteId)
		{
		case BAIDU_SITE_ID:
			prefix = BAIDU_PREFIX;
			break;
		case SOGOU_SITE_ID:
			prefix = SOGOU_PREFIX;
			break;
		case SOSO_SITE_ID:
			prefix = SOSO_PREFIX;
			break;
		}
		int beginIndex = prefix.length();
		int endIndex = url.indexOf(".", beginIndex);
		if(endIndex < 0)
		{
			endIndex = url.length();
		}
		if(endIndex <= beginIndex)
		{
			return null;
		}
		
		return url.substring(beginIndex, endIndex);
	}
		
	public static String getSogouQuestionId(String qId,int siteId)
	{
		//qId必须是纯数字
		StringBuilder id = new StringBuilder();
		int sum = 0;
		for(char c : qId.toCharArray())
		{
			if(c < '0' || c > '9')
			{
				return null;
			}
			int digit = (c - '0' + 3) % 10;
			id.append(digit);
			sum += digit;
		}
		// The prefix is 9 minus (sum - siteId) mod 9, which is always 1 to 9, and makes the total
		// digit sum equal siteId mod 9. Example: 556018478 for site 1 shifts to 889341701 with sum
		// 41; 9 - 49%9 = 5, giving 5889341701.
		int prefix = 9 - (sum - siteId + 9) % 9;
		
		return prefix + "" + id;  
	}
	
	public static int getSrcSiteId(String sogouQId)
	{
		//sogouQId必须是纯数字
		if(sogouQId == null) return INVALID_SITE_ID;
		int sum = 0;
		for(char c : sogouQId.toCharArray())
		{
			if(c < '0' || c > '9')
			{
				return INVALID_SITE_ID;
			}
			int digit = c - '0';
			sum += digit;
		}
		
		// A digit sum divisible by 9, or any non-digit, yields INVALID_SITE_ID. Example:
		// 5889341701 sums to 46, and 46 % 9 = 1.
		int siteId = sum % 9;  
		
		return siteId;
	}
	
	public static String getSrcQuestionId(String sogouQId)
	{
		long id = 0;
		char[] chars = sogouQId.toCharArray();
		// the first digit is the site checksum prefix
		for(int i = 1; i < chars.length; i++)
		{
			char c = chars[i];
			if(c < '0' || c > '9')
			{
				return null;
			}
			// (d+7)%10 inverts the forward (d+3)%10 shift. Example: 5889341701 drops the 5 and
			// yields 556018478.
			int digit = (c - '0' + 7) % 10;
			id = id * 10 + digit;
		}
		
		return id + ""; 
	}
	
	public static String getSogouUrl(String url)
	{
		if(url == null) return null;
		int siteId = getSiteId(url);
		// Only the two source sites convert; an evrovan URL, an unknown URL or a question id with
		// a non-digit gives null.
		if(siteId == INVALID_SITE_ID || siteId == SOGOU_SITE_ID) return null;
		
		String qId = getQuestionIdFromUrl(url);
		if(qId == null) return null;
		
		String sogouQId = getSogouQuestionId(qId,siteId);
		if(sogouQId == null) return null;
		else
		{
			return SOGOU_PREFIX + sogouQId + SOGOU_SUFFIX;
		}
	}
	public static String getSrcUrl(String url)
	{
		if(url == null) return null;
		int siteId = getSiteId(url);
		if(siteId != SOGOU_SITE_ID) return null;
		String qId = getQuestionIdFromUrl(url);
		if(qId == null) return null;
		String srcQId = getSrcQuestionId(qId);
		// Both the source id and the site come from the whole evrovan id, check digit included; a
		// null id, or any site other than the two sources, gives null.
		int srcSiteId = getSrcSiteId(qId);
		if(srcSiteId == INVALID_SITE_ID || srcQId == null) return null;
		else
		{
			switch(srcSiteId)
			{
			case BAIDU_SITE_ID:
				return BAIDU_PREFIX + srcQId + BAIDU_SUFFIX;
			case SOSO_SITE_ID:
				return SOSO_PREFIX + srcQId + SOSO_SUFFIX;
			}
			return null;
		}
		
	}
	public static void main(String[] args) throws Exception {
		System.out.println(WendaTrans.getSrcUrl("http://wenda.evrovan.com/q/7741111744.html"));
		System.out.println(WendaTrans.getSogouUrl("http://zhidao.baidu.com/question/556018478"));
	}
}
