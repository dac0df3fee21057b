package com.evrovan.web.selector.pfe;

/**
 * Page-feature daemon state shared between classes.
 */
public class StaticInfo {
	/** the encoding of the page handled last */
	public static volatile String encoding;
}
