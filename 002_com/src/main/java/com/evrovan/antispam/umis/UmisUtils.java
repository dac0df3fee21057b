/*
 * Helpers that reduce URLs to their registered domain through UrlInfo and build the home-page
 * forms of a domain. Both isDomain and getDomain replace the domain with a bare IPv4 address when
 * the host matches the class pattern. reserveHomePageTuple relies on getDomain to decide which of
 * its three result shapes to return.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.umis.servlet.MySQLConnect;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UmisUtils {
	static Pattern pattern = Pattern.compile("^http://(\\d+\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?$");

	public boolean isDomain(String sou, String subTime) {
		Connection conn = null;
		PreparedStatement statement =null;
		ResultSet rset = null;
		boolean bool = false;
		try {
			// Turns the GBK bytes of the source into an ISO-8859-1 string, one char per byte,
			// before it is bound to the query.
			sou = new String(sou.getBytes("GBK"),"ISO8859-1");
			conn = MySQLConnect.ConnectMySQL();
			// At most one URL from that source and submit date is checked, and any exception
			// leaves the result false.
			String sql = "select url from unmark_data where source = ? and date(submitTime) = ? limit 1";
			System.out.println(sql);
			statement = conn.prepareStatement(sql);
			statement.setString(1, sou);
			statement.setString(2, subTime);
			rset = statement.executeQuery();
			while (rset.next()) {
				String url = rset.getString("url");
				if (isDomain(url))
					bool = true;
			}
		} catch (Exception e) {
		}finally{
			try {
				rset.close();
				statement.close();
				conn.close();
			} catch (Exception e) {
			}
		}
	
		return bool;
	}
	
	public boolean isDomain(String url) {
		if (url.startsWith(".")) {
			url = url.substring(1);
		}
		UrlInfo ui = new UrlInfo(url);
		String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
		String host = url.substring(ui.getHostHead(), ui.getHostTail());
		Matcher m = pattern.matcher(host);
		if (m.matches())
			domain = m.group(1);
		// True only when the URL, after dropping one leading dot, is nothing but its own domain.
		return url.equals(domain);
	}

	public static String getDomain(String url) {
		UrlInfo ui = new UrlInfo(url);
		
		String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
		String host = url.substring(ui.getHostHead(), ui.getHostTail());
		Matcher m = pattern.matcher(host);
		if (m.matches())
			domain = m.group(1);
		return domain;
	}
	
	public static List<String> reserveHomePageTuple(String domain) {
		if (domain.startsWith(".")) {
			domain = domain.substring(1);
		}
		List<String> result = new ArrayList<String>();
		// A single label, such as lc from .lc, yields an empty list.
		if (domain.split("\\.").length==1)
			return result;
		String url = "http://" + domain + "/";
		String mainDomain = getDomain(url);
		// A subdomain gets just itself and its http home page.
		if (!domain.equals(mainDomain)) {
			result.add(domain);
			result.add("http://" +domain + "/");
			return result;
		}
		
		Matcher m = pattern.matcher("http://" + domain);
		if (m.matches()) {
			result.add(domain);
			result.add("http://" +domain + "/");
			return result;
		}
		result.add(domain);
		result.add("." + domain);
		result.add("www." + domain);
		result.add(".www." + domain);
		result.add("http://www." + domain + "/");
		result.add("http://" + domain + "/");
		return result;
	}
	
	public static void main(String[] args) {
		System.out.println(reserveHomePageTuple("haoxh.com"));
		System.out.println(reserveHomePageTuple("www.a.com"));
		System.out.println(reserveHomePageTuple("c.a.com"));
		System.out.println(reserveHomePageTuple("10.12.12.232"));
		System.out.println(reserveHomePageTuple(".lc"));
	}
}
