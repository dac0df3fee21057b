/*
 * Provides the same URL helpers by slicing the string at UrlInfo char offsets instead of using
 * java.net.URL, plus search-result URL checks for three engines and a small query-string parser.
 * The host is taken from the text up to UrlInfo's host tail. The scheme is dropped by skipping
 * three characters past the first colon, and a second colon cuts off the port. Each search check
 * needs an exact http prefix, then looks for engine-specific parameter names in the map from
 * parseUrlQueryString, which splits with mySplit.
 */
package com.evrovan.base;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils_zk {
	static Pattern ipUrlPattern = Pattern
			.compile("^http://(\\d+\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?$");
	public static String getDomain(String url) {
		UrlInfo ui = new UrlInfo(url);
		// Offsets are applied to the chars of url; an IPv4 host span matching ipUrlPattern
		// replaces the domain with the bare address.
		String domain = url.substring(ui.getDomainHead(),ui.getDomainTail());
		String host = url.substring(ui.getHostHead(),ui.getHostTail());
		Matcher m = ipUrlPattern.matcher(host);		
		if (m.matches()) {
				domain = m.group(1);
		}
		return domain;
	}

	public static String getHome(String url) {
		UrlInfo ui = new UrlInfo(url);
		// Keeps everything from the start of the URL through the host tail, scheme included, then
		// appends '/'.
		String host = url.substring(0, ui.getHostTail());
		if (host != null) {
			return host + "/";
		}
		return host;
	}
	
	public static String getHost(String url) {
		UrlInfo ui = new UrlInfo(url);
		String host = url.substring(0, ui.getHostTail());
			
		int i = host.indexOf(':');
		int j = host.indexOf(':',i+1);
		if(j<0) return host.substring(i+3);
		return host.substring(i+3,j);
	}

	public static String getHost2(String url) {
		String host = getHost(url);
		// Any host containing .blog.sohu.com collapses to blog.sohu.com, so all such blogs count
		// as one host; other hosts pass through.
		if(host.indexOf(".blog.sohu.com")!=-1) return "blog.sohu.com";
		return host;		
	}

	public static String getHostWithPort(String url) {
		UrlInfo ui = new UrlInfo(url);
		String host = url.substring(0, ui.getHostTail());
		// Same slicing as getHost, so the text returned stops before any port colon.
		int i = host.indexOf(':');
		int j = host.indexOf(':',i+1);
		if(j<0) return host.substring(i+3);
		return host.substring(i+3,j);
	}
	
	public static String getDocId(String url) {
		return new DocId(url).getDocId();
	}

	public static boolean isTopHomePage(String url) {
		
		String domain = WebUtils_zk.getDomain(url);
		if (url.equals("http://" + domain + "/")) {
			return true;
		}
		if (url.equals("http://www." + domain + "/")) {
			return true;
		}
		if (url.equals("http://" + domain)) {
			return true;
		}
		if (url.equals("http://www." + domain)) {
			return true;
		}
		return false;
	}

	public static boolean isHomePage(String url) {
		String host = getHostWithPort(url);		
		// host carries no port, so a URL that names a port does not equal either rebuilt form.
		if (url.equals("http://" + host + "/")) {
			return true;
		}
		if (url.equals("http://" + host)) {
			return true;
		}
		return false;
	}

	
	public static boolean isSogouResultUrl(String url) {
		if (url == null)
			return false;
		// After this exact prefix, a parameter named query must be present; an empty value such as
		// query= still counts.
		if (url.startsWith("http://www.evrovan.com/") == false)
			return false;
		Map<String, String> paras = parseUrlQueryString(url);
		return paras.containsKey("query");
    }
	/**
	 * Any one of these parameter names marks a result URL on the baidu prefix.
	 */
	public static final String[] baiduQueryNames = {"wd","w","q1","word"};
	public static boolean isBaiduResultUrl(String url) {
		if (url == null)
			return false;
		if (url.startsWith("http://www.baidu.com/") == false)
			return false;
		Map<String, String> paras = parseUrlQueryString(url);
		for(String name:baiduQueryNames)
		{
			if(paras.containsKey(name)) return true;
		}
		return false;				
    }
	
	public static boolean isGoogleResultUrl(String url) {
		if (url == null)
			return false;
		if (url.startsWith("http://www.google.com.hk/") == false)
			return false;
		Map<String, String> paras = parseUrlQueryString(url);
		return paras.containsKey("q");
    }
    

	  public static Map<String,String> parseUrlQueryString(String url)
	  {
		  Map<String,String> map = new HashMap<String,String>();
		  // Text after the first '?' is split on '&'; a slice needs '=' past index 0, so =x and
		  // bare flags are skipped, the value keeps further '=' and escapes, and a repeated name
		  // keeps its last value. Example: ?a=1&b&a=2&c=x=y gives a=2 and c=x=y.
		  int i = url.indexOf('?');
		  if(i<0) return map;
		  String query = url.substring(i+1);
		  String[] slices = mySplit(query,"&");
		  for(String slice:slices)
		  {
			  int j = slice.indexOf('=');
			  if(j > 0)
			  {
				  String name = slice.substring(0,j);
				  String value = slice.substring(j+1);
				  map.put(name, value);
			  }
		  }
		  return map;
	  }
	  
	public static String[] mySplit(String inputStr, String splitStr) {

		try {
			int startPos = 0, splitPos = 0;
			ArrayList<String> buf = new ArrayList<String>(1000);
			// Splits on the literal separator, not a regex; empty segments between separators are
			// kept but a trailing one is not. Example: a&&b& gives a, an empty string, and b;
			// empty input gives an empty array.
			while ((splitPos = inputStr.indexOf(splitStr, startPos)) != -1) {
				String segStr = inputStr.substring(startPos, splitPos);
				buf.add(segStr);
				startPos = splitPos + splitStr.length();
			}
			if (startPos != inputStr.length()) {
				String segStr = inputStr.substring(startPos);
				buf.add(segStr);
			}
			String[] retArray = new String[buf.size()];
			buf.toArray(retArray);
			return retArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Only the last of each run of url assignments takes effect.
	 */
	public static void main(String[] args) {
		String url = "http://10.12.12.232:80/a.jsp";
		url = "http://www.dlemm.hn.gy";
		url = "http://aaa.blog.sohu.com/aaa";
		System.out.println(WebUtils_zk.getHome(url));
		System.out.println("DOMAIN"+WebUtils_zk.getDomain(url));
		System.out.println(WebUtils_zk.getHost(url));
		System.out.println(WebUtils_zk.getHost2(url));

		UrlInfo ui = new UrlInfo(url);
		String domain = url.substring(ui.getDomainHead(),ui.getDomainTail());
		String host = url.substring(ui.getHostHead(),ui.getHostTail());
		Matcher m = ipUrlPattern.matcher(host);		
		if (m.matches()) {
				domain = m.group(1);
		}
		System.out.println(domain+"\t"+host+"\t");

		System.out.println(getHost(url));
		System.out.println("HERE");
		url="http://beijing.blog.sohu.com/";
		System.out
				.println(WebUtils_zk.isTopHomePage(url));
		System.out
				.println(WebUtils_zk.isHomePage(url));
		url="http://aaa.abc.com.tw/";
		url="http://bj.blog.sohu.com.cn";
        System.out.println("domain:"+getDomain(url));
		System.exit(0);
	}
}
