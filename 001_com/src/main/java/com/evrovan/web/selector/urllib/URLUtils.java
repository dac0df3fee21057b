package com.evrovan.web.selector.urllib;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Parts of a URL by java.net.URL; each returns null for a URL that does not parse.
 */
public class URLUtils {

	private static URL parse(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/** The host, lowercase, without the port. */
	public static String getDomainWithoutPort(String url) {
		URL u = parse(url);
		// A URL with no host, such as file:/x, gives "" rather than null.
		return u == null ? null : u.getHost().toLowerCase();
	}

	/** The host, lowercase, with ":port" when the URL names one. */
	public static String getDomain(String url) {
		URL u = parse(url);
		if (u == null) {
			return null;
		}
		// getPort is -1 only when no port is written, so an explicit :80 is kept.
		return u.getPort() < 0 ? u.getHost().toLowerCase() : u.getHost().toLowerCase() + ":" + u.getPort();
	}

	/** The registered domain of the host (see UrlInfo), such as sohu.com for http://news.sohu.com/ or news.sohu.com. */
	public static String getMainDomain(String url) {
		String host = getDomainWithoutPort(url.matches("[\\w.-]+(:\\d+)?") ? "http://" + url : url);
		// An unparsable url, or one with no host, such as file:/x, gives null.
		if (host == null || host.isEmpty()) {
			return null;
		}
		return new UrlInfo("http://" + host + "/").getDomain();
	}

	/** The path with "?query" when there is one; "/" for an empty path. */
	public static String getPathWithQueryString(String url) {
		URL u = parse(url);
		if (u == null) {
			return null;
		}
		String file = u.getFile();
		return file.isEmpty() ? "/" : file;
	}
}
