package com.evrovan.web.selector.urllib.loader;

/**
 * What one loader consumer did: how many rows it sent.
 */
public class Counter {
	/**
	 * Starts at zero, and is a long so that large loads don't wrap.
	 */
	public long count = 0;
}
