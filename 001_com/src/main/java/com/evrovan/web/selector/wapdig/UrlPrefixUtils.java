/*
 * Two ways to cut a URL after its host at the first separator or digit in the path, returning
 * everything before the cut. getPrefix finds the cut with a regex character class and getPrefixV2
 * by scanning characters against a string. Both return null when no '/' follows the host, and the
 * host with its trailing '/' when nothing in the path matches.
 */
package com.evrovan.web.selector.wapdig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPrefixUtils {
	static Pattern p = Pattern.compile("[.\\-_/?=|%:&0-9]");
	/**
	 * indexOf checks single characters, so every character of this string, the brackets included,
	 * stops the scan in getPrefixV2.
	 */
	static String separator = "[.-_/?=|%:&0123456789]";
	public static String getPrefix(final String url) {
		int begin = 0;
		if ( url.startsWith("http://") ) {
			begin = 7;
		} else if ( url.startsWith("https://") ) {
			begin = 8;
		}
		int site_end = url.indexOf("/", begin);
		if (site_end < 0) {
			return null;
		}
		String site = url.substring(0, site_end+1);
		String left_url = url.substring(site_end+1);

		Matcher m = p.matcher(left_url);
		if ( m.find() ) {
			String t = left_url.substring( 0, m.start() );
			String prefix = site + t;
			return prefix;
		}
		return site;
	}
	public static String getPrefixV2(final String url) {
		int begin = 0;
		if ( url.startsWith("http://") ) {
			begin = 7;
		} else if ( url.startsWith("https://") ) {
			begin = 8;
		}
		int site_end = url.indexOf("/", begin);
		if (site_end < 0) {
			return null;
		}
		int i;
		int len = url.length();
		// The scan starts just after the host's '/', so separators inside the host never cut.
		for ( i = site_end + 1; i < len; i++ ) {
			char c = url.charAt(i);
			if ( separator.indexOf(c) >= 0 ) {
				break;
			}
		}
		if ( i < len ) {
			return url.substring(0, i);
		}
		return url.substring(0, site_end+1);
	}
	public static void main( String args[] ) throws Exception {
		// The ':' after "Article" stops the scan, so this sample prints the host followed by
		// "/Article".
		String url = "http://www.nsw88.com/Article:asdf/baimendechenggonganl_1.html";
		String p = getPrefixV2(url);
		System.out.println(p);
	}
}
