package com.evrovan.web.selector.pfe;

/**
 * Urls the daemon does not parse at all.
 */
public class UrlPreFilter {

	/**
	 * @return whether the url ends with one of the configured FilterUrlSuffix entries (case
	 *         ignored), such as a picture or an archive
	 */
	public static boolean isSpecialPage(String url) {
		String lower = url.toLowerCase();
		for (String suffix : UrlSelectionDaemon.filterUrlSuffix) {
			// Empty suffixes are skipped because every url ends with the empty string and would be
			// filtered.
			if (suffix.length() > 0 && lower.endsWith(suffix.toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
