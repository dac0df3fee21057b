package com.evrovan.web.selector.pfe;

import org.apache.log4j.Logger;

/**
 * The page-feature daemon's log: what it received, selected ([FEATURE] lines) and how long it
 * took.
 */
public class LogPrint {
	public static final Logger logger = Logger.getLogger(LogPrint.class);
}
