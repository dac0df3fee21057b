/*
 * Extracts host, port and domain from http URLs and tests whether a URL is a home page. getDomain
 * and domainOf rely on UrlInfo offsets into the URL's bytes, while getHost, getHostWithPort and
 * getHome use java.net.URL. getHost and getHostWithPort print the stack trace and return null for
 * a malformed URL.
 */
package com.evrovan.base;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebUtils {
	static Pattern ipUrlPattern = Pattern
			.compile("^http://(\\d+\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?$");
	public static String getDomain(String url) {
		UrlInfo ui = new UrlInfo(url);
		String host = new String(Arrays.copyOfRange(url.getBytes(), ui.getHostHead(), ui.getHostTail()));
		String domain = new String(Arrays.copyOfRange(url.getBytes(), ui.getDomainHead(), ui.getDomainTail()));
		Matcher m = ipUrlPattern.matcher(host);
		if (m.matches()) {
				domain = m.group(1);
		}
		return domain;
	}

	public static String getHome(String url) {
		String host = getHostWithPort(url);
		return "http://" + host + "/";
	}

	public static String getHost(String url) {
		
		URL u = null;
		try {
			 u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		return u.getHost();
	}
	public static String getHostWithPort(String url) {
		URL u = null;
	
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		String host = u.getHost();

		int port = u.getPort();

		// getPort returns -1 when the URL names no port, so the host is returned alone; an
		// explicit :80 is still kept.
		if (port < 0)
			return host;

		return host + ":" + String.valueOf(port);
	}

	public static String getDocId(String url) {
		return new DocId(url).getDocId();
	}

	public static boolean isTopHomePage(String url) {
		String domain = WebUtils.getDomain(url);
		
                if (url.equals( "http://"+domain+"/")) return true;
                if (url.equals( "http://www."+domain+"/")) return true;
                if (url.equals( "http://"+domain)) return true;
                if (url.equals( "http://www."+domain)) return true;
		return false;
	}

	public static boolean isHomePage(String url) {
		String home = getHome(url);		
		if (home.equals(url)) {
			return true;
		}
		if (home.equals(url + '/')) {
			return true;
		}
		return false;
	}

	
	public static String domainOf(String url) {
		UrlInfo ui = new UrlInfo(url);
		return new String(Arrays.copyOfRange(url.getBytes(), ui.getDomainHead(), ui.getDomainTail()));
	}
	public static void main(String[] args) {
		 
		String url = "__PRIVATE_FILTER__0cd2af9a961f9add-71c9aba1a07f4e34-7e21d6d452413219634a6729eb85097e";
		System.out.println(url);
		System.out.println("Domain:"+WebUtils.getDomain(url));
		System.out.println("Home:"+WebUtils.getHome(url));
		System.out.println("Home with Port:"+WebUtils.getHostWithPort(url));
		System.out.println("Domain:" + domainOf(url));
		System.out.println("isHome:" + WebUtils.isHomePage(url));
		System.out.println("isTop:" + WebUtils.isTopHomePage(url));
		System.out.println("DocId:" + WebUtils.getDocId(url));
		System.out.println("Host:" + WebUtils.getHost(url));
		System.exit(0);
	}
}
