package com.evrovan.web.selector;

/**
 * Fetch failure codes as the spider reports them: a group, and within the RULE group a rule code.
 * Both are stored in the URL library as their ordinals (group 5 is RULE; rule code 25, SKIP_SUCC,
 * is the last), so the order of the constants is part of the stored format.
 */
public final class Protocol {
	private Protocol() {
	}

	public enum FailureGroup {
		/**
		 * Add new groups only at the end, since inserting or reordering shifts the stored
		 * ordinals.
		 */
		NONE, HTTP, SSL, SERVER, DNS, RULE, SELECTOR
	}

	public enum FailureRuleCode {
		/**
		 * The same rule holds here: stored codes 0 to 25 map to these constants in this order.
		 */
		NONE, NOSSLCTX, INVALURI, FILETYPE, DOMAIN_FILTERED, URL_PREFIX_FILTERED, DUPLICATION,
		NOHOSTINFO, TOOMANYREDIR, NOREDIR, URLTOOLONG, ERRORREDIR, INVALIDPAGE, URLTYPE_DISALLOWED,
		INVALID_PAGESIZE, SUBDOMAIN_EXCEED, ROBOTS_TXT, URL_REGEX_FILTERED, IP_FILTERED, DEPTH_EXCEED,
		TOO_MANY_URL, UNFETCH_SUCCESS_RESULT, INSIGNIFICANT_PAGE, TRANSFORM_FILTERED, SIZE_EXCEED,
		SKIP_SUCC
	}
}
