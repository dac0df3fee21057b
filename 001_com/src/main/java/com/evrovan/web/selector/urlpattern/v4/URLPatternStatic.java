package com.evrovan.web.selector.urlpattern.v4;

import java.util.logging.ConsoleHandler;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * What the pattern classes share: their logger (to the console only, at the levels it is set to;
 * INFO and above unless a caller lowers it), the "/" splitter of URL paths, and the origin count
 * at or below which reArrangePatFragsNonLeaf leaves a node's children as they are.
 * The v2 and v3 packages use this one under their own name.
 */
public class URLPatternStatic {
	public static final Logger logger = Logger.getAnonymousLogger();
	/**
	 * Compiled once and shared by every splitter.
	 */
	public static final Pattern PatSlash = Pattern.compile("/");
	public static final int ReArrangePatFragsNonLeafChildrenOriginsCountLimit = 20;

	static {
		logger.addHandler(new ConsoleHandler());
		// Otherwise records would also go to the root logger's console handler and print twice.
		logger.setUseParentHandlers(false);
	}
}
