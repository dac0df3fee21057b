/*
 * Cuts a URL at the first separator or digit after the host and returns everything before it; main
 * prints whether a sample title matches a wildcard pattern.
 */
package com.evrovan.web.selector.wapdig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tester {
	static Pattern p = Pattern.compile("[._\\-/?=|%:&0-9]");
	public static String getPrefix( String url ) {
		int begin = 0;
		if ( url.startsWith("http://") ) {
			begin = 7;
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
	public static void main( String args[] ) throws Exception {
		String title = "的手机京东网的";
		System.out.println( title.matches(".*手机.*网.*"));
	}
}
