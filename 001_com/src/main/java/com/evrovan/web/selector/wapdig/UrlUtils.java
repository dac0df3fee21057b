package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.util.regex.Pattern;

/**
 * Url checks of the redirect miners: where a redirect lands.
 */
public class UrlUtils {
	/** A last path segment that names an error page: 404, error, notfound, not_found. */
	static final Pattern ERROR_PAGE = Pattern.compile("(?i).*/[^/?]*(404|error|not_?found)[^/?]*(\\?.*)?$");

	public static boolean urlIsHomepage(String url) {
		return UrlLibrary.urlIsHomepage(url);
	}

	public static boolean urlIsErrorPage(String url) {
		// Without "://" the search starts at index 2; a URL with no slash after the host has no
		// path and is never an error page.
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return path > 0 && ERROR_PAGE.matcher(url.substring(path)).matches();
	}
}
