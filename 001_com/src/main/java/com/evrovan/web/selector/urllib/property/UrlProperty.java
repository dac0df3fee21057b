package com.evrovan.web.selector.urllib.property;

/**
 * The single property record of the older URL library table (web_url_lib, column v:info): fetch
 * history, times, sizes and failure state in one. Versions: 0xFE (UrlPropertyV0).
 */
public abstract class UrlProperty extends Property {

	/** The record in b, or null for an unknown version. */
	public static UrlProperty getFromBytes(byte[] b) {
		// The cast is needed because 0xFE as an int is 254, while b[0] is a signed byte (-2).
		return read(b, b[0] == (byte) 0xFE ? new UrlPropertyV0() : null);
	}
}
