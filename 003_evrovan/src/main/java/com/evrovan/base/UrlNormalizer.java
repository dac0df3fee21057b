/*
 * Builds alternative spellings of forum-list URLs and strips extra query parameters from several
 * site URL shapes so that variants of one page can be matched. getNormalizedUrlList takes a full
 * http URL and returns candidate URLs. The keyword is re-encoded to GBK when the URL says
 * ie=utf-8, then further candidates drop a fixed trailing escape, cut at an encoded space, remove
 * spaces and plus signs, and change letter case. isBaiduTiebaHomePage checks for a kw parameter,
 * and baiduUrlNormalize works on scheme-less URLs that may be percent-encoded as a whole. The
 * methods share no state.
 */
package com.evrovan.base;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UrlNormalizer {
	public static ArrayList<String> getNormalizedUrlList(String url)
	{
		ArrayList<String> list = new ArrayList<String>();
		// Only URLs with this exact http prefix are expanded; any other URL yields an empty list
		// unless it matches the video-site branch below.
		if(url.startsWith("http://tieba.baidu.com/f?kw="))
		{
			// The keyword runs from just after the first '=' (the one in kw=) to the first '&', or
			// to the end of the URL. Example: ...f?kw=abc&ie=utf-8 gives query abc.
			int beginIndex = url.indexOf("=")+1;
			int endIndex = url.indexOf("&");
			if(endIndex < 0)
			{
				endIndex = url.length();
			}
			String query = url.substring(beginIndex,endIndex);
			if(query.length() > 0)
			{
				// The keyword is decoded as UTF-8 and re-encoded as GBK so all later variants use
				// GBK escapes; an unsupported charset or a malformed escape is swallowed and query
				// stays as it was.
				if(url.indexOf("ie=utf-8") > 0)
				{
					try {
						query = URLEncoder.encode(URLDecoder.decode(query,"utf8"),"gbk");
					} catch (UnsupportedEncodingException e) {
					} catch (IllegalArgumentException e) {
					}
				}
				// The first entry is the full keyword URL, so any non-empty keyword yields at
				// least one item.
				String normalizeUrl = "http://tieba.baidu.com/f?kw="+query;
				list.add(normalizeUrl);
				// A keyword ending in this six-character escape gets an extra entry without it,
				// and query itself is shortened, so every later variant is built from the trimmed
				// keyword.
				if(query.endsWith("%B0%C9"))
				{
					query = query.substring(0,query.length()-6);
					if(query.length() > 0)
					{
						normalizeUrl = "http://tieba.baidu.com/f?kw="+query;
						list.add(normalizeUrl);
					}
				}
				// spaceIndex > 0 ignores a leading encoded space; the part before the first space
				// is added only if it still holds a percent escape. Example: %AA%BB%20cd gives
				// kw=%AA%BB.
				int spaceIndex = query.indexOf("%20");
				if(spaceIndex > 0)
				{
					String subQuery = query.substring(0,spaceIndex);
					if(subQuery.indexOf("%")>=0)
					{
						normalizeUrl = "http://tieba.baidu.com/f?kw="+subQuery;
						list.add(normalizeUrl);
					}
				}
				// Encoded spaces and literal plus signs (URLEncoder writes a space as '+') are
				// both removed, and the stripped form is added only when it differs. Example:
				// a%20b+c becomes abc.
				String newquery = query.replaceAll("%20", "");
				newquery = newquery.replaceAll("\\+", "");
				if(newquery.length() > 0)
				{
					if(newquery.equals(query)==false)
					{
						normalizeUrl = "http://tieba.baidu.com/f?kw="+newquery;
						list.add(normalizeUrl);
					}
					// Case variants are tried only when no percent escape remains; upper and lower
					// case are each added only if they differ. Example: Abc adds ABC and abc.
					if(newquery.indexOf("%")<0)
					{
						String uQuery = newquery.toUpperCase();
						if(uQuery.equals(newquery)==false)
						{
							normalizeUrl = "http://tieba.baidu.com/f?kw="+uQuery;
							list.add(normalizeUrl);
						}
						String lQuery = newquery.toLowerCase();
						if(lQuery.equals(newquery)==false)
						{
							normalizeUrl = "http://tieba.baidu.com/f?kw="+lQuery;
							list.add(normalizeUrl);
						}
					}
				}
				
			}
		}else if(url.startsWith("http://www.iqiyi.com/")&&url.indexOf("?") > 0)
		{
			// For video-site URLs with a query string, the single entry is the URL cut before the
			// first '?'.
			String normalizeUrl = url.substring(0, url.indexOf("?"));
			list.add(normalizeUrl);
		}
		return list;
	}
	
	/**
	 * 判断是否是贴吧结果首页
	 * @param url 
	 * @return true or false
	 * http://tieba.baidu.com/f?kw=%E4%B8%8B%E8%8A%B1%E5%9B%AD&ie=utf-8&fr=wwwt	true
	 * http://tieba.baidu.com/f?wd=liyi&kw=liyi&sc=hao123  	true
	 * http://tieba.baidu.com/f?   						false
	 * http://tieba.baidu.com/f?a=b&c=d						false
	 */
	public static boolean isBaiduTiebaHomePage(String url)
	{
		// After the exact http prefix, every '&'-separated parameter following the first '?' is
		// scanned, so kw may appear at any position.
		if(url == null || url.startsWith("http://tieba.baidu.com/f?") ==false) return false;
		String[] keyValues = url.substring(url.indexOf("?")+1).split("&");
		for(int i=0;i<keyValues.length;i++)
		{
			if(keyValues[i].startsWith("kw="))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 去掉贴吧、百科、知道和奇艺url中无关的参数
	 * @param url
	 * @return
	 */
	public static String baiduUrlNormalize(String url){
		if (url.startsWith("tieba.baidu.com/") || url.startsWith("tieba.baidu.com%2F")){
			//去掉&fr=后面的所有参数
			int splitPos = url.indexOf("&fr=");
			if (splitPos > 0)
				url = url.substring(0, splitPos);
			else{
				// When the whole URL is percent-encoded the separator appears as %26fr%3D, so the
				// same cut is tried on that form.
				splitPos = url.indexOf("%26fr%3D");
				if (splitPos > 0)
					url = url.substring(0, splitPos);
			}
		}
		else if (url.startsWith("baike.baidu.com/") || url.startsWith("baike.baidu.com%2F")){
			String temp_url = url;
			// Only temp_url is decoded for parsing; url keeps the input until a rebuilt value is
			// assigned, and a decoding failure leaves parsing on the encoded text.
			if (url.startsWith("baike.baidu.com%2F")){
				try {
					temp_url = URLDecoder.decode(url, "gbk");
				} catch (Exception e) {
				}			
			}	
			/**
			 * 先decode, 然后只保留fromenter=xx和redirected部分，去掉其他参数。
			 */
			int splitPos = temp_url.indexOf("?");
			String fromenter = "";
			String redirect = "";
			// Without a '?' the URL is returned as given. A parameter counts only if it splits
			// into exactly two parts with a non-empty value; fromenter is cut at '#', and any
			// redirected value maps to the fixed word seachword.
			if (splitPos > 0){
				String head = temp_url.substring(0, splitPos);
				String paras = temp_url.substring(splitPos+1);
				String[] items = paras.split("&");
				for (String item:items){
					String[] key_value = item.split("=");
					if (key_value.length == 2 && key_value[1].compareTo("") != 0){
						if (key_value[0].equals("fromenter")){
							fromenter = key_value[1];
							int pos = fromenter.indexOf("#");
							if (pos > 0){
								fromenter = fromenter.substring(0, pos);
							}
						}
						else if (key_value[0].equals("redirected")){
							redirect = "seachword";
						}
					}
				}
				try
				{
					// The rebuilt URL keeps only those parameters and is GBK-encoded as a whole
					// even if the input was plain; with neither present url is unchanged. Example:
					// baike.baidu.com/view/1.htm?fromenter=abc#x&y=2 becomes
					// baike.baidu.com%2Fview%2F1.htm%3Ffromenter%3Dabc.
					if (fromenter.equals("")){
						if (redirect.equals("") == false)
							url = URLEncoder.encode(String.format("%s?%s",head, "redirected=" + redirect), "gbk");
					}		
					else{ 
						if (redirect.equals(""))
							url = URLEncoder.encode(String.format("%s?%s",head, "fromenter=" + fromenter), "gbk");
						else
							url = URLEncoder.encode(String.format("%s?%s&%s",head, "fromenter=" + fromenter,"redirected=seachword"), "gbk");
					}
						
				}
				catch(Exception e)
				{
				}
			}
		}
		else if (url.startsWith("zhidao.baidu.com/") || url.startsWith("zhidao.baidu.com%2F")){
			//去掉.html 及后面所有的参数
			int splitPos = url.indexOf(".html");
			// Example: zhidao.baidu.com/question/12.html?fr=x becomes
			// zhidao.baidu.com/question/12; a URL without .html is unchanged.
			if (splitPos > 0)
				url = url.substring(0, splitPos);				
		}
		else if (url.startsWith("www.qiyi.com/") || url.startsWith("www.qiyi.com%2F")){
			String temp_url = url;
			// Same pattern as the encyclopedia branch: decode as GBK if encoded, keep only the
			// part before '?', and re-encode as GBK; no '?' or an encoding failure leaves url
			// unchanged.
			if (url.startsWith("www.qiyi.com%2F")){
				try {
					temp_url = URLDecoder.decode(url, "gbk");
				} catch (Exception e) {
				}			
			}	
			int splitPos = temp_url.indexOf("?");
			if (splitPos > 0){
				String head_url = temp_url.substring(0, splitPos);
				try {
					url = URLEncoder.encode(head_url, "gbk");
				} 
				catch (Exception e)
				{
				}
			}
		} 
		return url;
	}
	
	public static void main(String[] args) {
		String url = "http://tieba.baidu.com/f?kw=%E4%B8%8B%E8%8A%B1%E5%9B%AD&ie=utf-8&fr=wwwt";
		ArrayList<String> list = UrlNormalizer.getNormalizedUrlList(url);
		for(int i=0;i<list.size();i++)
		{
			System.out.println(list.get(i));
		}
		System.out.println(UrlNormalizer.isBaiduTiebaHomePage("http://tieba.baidu.com/f?kw=%E4%B8%8B%E8%8A%B1%E5%9B%AD&ie=utf-8&fr=wwwt"));
		System.out.println(UrlNormalizer.isBaiduTiebaHomePage("http://tieba.baidu.com/f?wd=liyi&kw=liyi&sc=hao123"));
		System.out.println(UrlNormalizer.isBaiduTiebaHomePage(""));
		System.out.println(UrlNormalizer.isBaiduTiebaHomePage("http://tieba.baidu.com/f?"));
	}

}
