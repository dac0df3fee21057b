package com.evrovan.web.selector.pfe;

/**
 * Reads values out of the fetcher's text blocks, which hold one "Name: value" a line: the HTTP
 * header, and the fetching info (the fetch attributes such as Original-Size).
 */
public class HttpHeadDecode {

	/**
	 * @return the Original-Size of the fetching info: the length of the page once inflated; null
	 *         when it is not there
	 */
	public static String getBodyLenth(String fetchingInfo) {
		return getValue(fetchingInfo, "Original-Size");
	}

	/**
	 * @return what follows "charset=" in the header's Content-Type, up to a space or the line's
	 *         end (a ';' after it stays); null when there is none
	 */
	public static String getChartset(String httpHeader) {
		String type = getValue(httpHeader, "Content-Type");
		if (type == null) {
			return null;
		}
		int pos = type.toLowerCase().indexOf("charset=");
		if (pos < 0) {
			return null;
		}
		String charset = type.substring(pos + "charset=".length()).trim();
		int end = charset.indexOf(' ');
		if (end >= 0) {
			charset = charset.substring(0, end);
		}
		charset = charset.replace("\"", "").replace("'", "");
		return charset.length() > 0 ? charset : null;
	}

	private static String getValue(String block, String name) {
		if (block == null) {
			return null;
		}
		for (String line : block.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}
}
