package com.evrovan.sogourank.tool;

/**
 * Takes the search query out of a search engine's result page url (the kind NiPatternUtil
 * recognises): the value of its query parameter, url-decoded in the charset that the url's "ie"
 * parameter names, utf8 when it names none.
 */
public class ParseUrlQuery {
	/** Query parameter names: sogou "query", baidu "wd" and "word", google "q". */
	static final String[] QUERY_KEYS = { "query", "wd", "word", "q" };

	/**
	 * Returns "" when the url is null or has no query parameter; the fragment is searched too,
	 * since some result pages keep their parameters behind '#'.
	 */
	public static String getQuery(String url) {
		if (url == null) {
			return "";
		}
		int start = url.indexOf('?');
		if (start < 0) {
			// Without a '?', the parameters behind '#' are used.
			start = url.indexOf('#');
		}
		if (start < 0) {
			return "";
		}
		// Splitting on '#' as well as '&' makes fragment parameters count too.
		String[] params = url.substring(start + 1).split("[&#]");
		String charset = "utf8";
		for (String param : params) {
			// The last "ie=" wins, and an empty "ie=" keeps utf8.
			if (param.startsWith("ie=") && param.length() > 3) {
				charset = param.substring(3);
			}
		}
		// Key order decides when several keys are present: query comes before wd, word and q.
		for (String key : QUERY_KEYS) {
			for (String param : params) {
				// The '=' in the prefix keeps "q" from matching "query" or "qid".
				if (param.startsWith(key + "=")) {
					return StringCoder.decode(param.substring(key.length() + 1), charset);
				}
			}
		}
		return "";
	}
}
