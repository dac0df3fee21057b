/*
 * Classifies a crawl failure, given as a FailureGroup ordinal plus a type code, as permanent,
 * disallowed, or server/DNS related, and converts timestamps to a day difference. The type code is
 * read as an HTTP status in the HTTP group and as a FailureRuleCode ordinal in the RULE group; a
 * group or rule number out of range makes every check return false. Because the ints are mapped
 * through values() by position, reordering either enum changes the meaning of stored codes.
 */
package com.evrovan.web.selector;

import com.evrovan.web.selector.Protocol.FailureGroup;
import com.evrovan.web.selector.Protocol.FailureRuleCode;

public abstract class Utils {
	/**
	 * True only for HTTP 404 and for the rule codes INVALURI, ERRORREDIR, INVALIDPAGE,
	 * INVALID_PAGESIZE and INSIGNIFICANT_PAGE.
	 */
	public static boolean isPermanentError(int failure_group, int failure_type) {
		if (failure_group < 0
				|| failure_group >= FailureGroup.values().length) {
			return false;
		}
		FailureGroup fail_group = FailureGroup.values()[failure_group];
		switch (fail_group) {
		case HTTP:
			switch (failure_type) {
			case 404:
				return true;
			default:
				return false;
			}
		case RULE:
			if (failure_type < 0
					|| failure_type >= FailureRuleCode.values().length) {
				return false;
			}
			FailureRuleCode fail_type = FailureRuleCode.values()[failure_type];
			switch (fail_type) {
			case NONE:
			case NOSSLCTX:
			case FILETYPE:
			case DOMAIN_FILTERED:
			case URL_PREFIX_FILTERED:
			case DUPLICATION:
			case NOHOSTINFO:
			case TOOMANYREDIR:
			case NOREDIR:
			case URLTOOLONG:
			case URLTYPE_DISALLOWED:
			case SUBDOMAIN_EXCEED:
			case ROBOTS_TXT:
			case URL_REGEX_FILTERED:
			case IP_FILTERED:
			case DEPTH_EXCEED:
			case TOO_MANY_URL:
			case UNFETCH_SUCCESS_RESULT:
			case TRANSFORM_FILTERED:
			case SIZE_EXCEED:
			case SKIP_SUCC:
				return false;
			case INVALURI:
			case ERRORREDIR:
			case INVALIDPAGE:
			case INVALID_PAGESIZE:
			case INSIGNIFICANT_PAGE:
				return true;
			}
		// A rule code not named in the inner switch falls through from the RULE case to here and
		// yields false.
		default:// NONE, SSL, SERVER, DNS, SELECTOR
			return false;
		}// switch
	}

	/**
	 * True only for rule-group failures from filters such as file type, domain, URL prefix or
	 * regex, subdomain limits, robots.txt, or SKIP_SUCC; every other group returns false.
	 */
	public static boolean isDisallowedError(int failure_group, int failure_type) {
		if (failure_group < 0
				|| failure_group >= FailureGroup.values().length) {
			return false;
		}
		FailureGroup fail_group = FailureGroup.values()[failure_group];
		switch (fail_group) {
		case RULE:
			if (failure_type < 0
					|| failure_type >= FailureRuleCode.values().length) {
				return false;
			}
			FailureRuleCode fail_type = FailureRuleCode.values()[failure_type];
			switch (fail_type) {
			case FILETYPE:
			case DOMAIN_FILTERED:
			case URL_PREFIX_FILTERED:
			case SUBDOMAIN_EXCEED:
			case ROBOTS_TXT:
			case URL_REGEX_FILTERED:
			case SKIP_SUCC:
				return true;
			case NONE:
			case NOSSLCTX:
			case INVALURI:
			case DUPLICATION:
			case NOHOSTINFO:
			case TOOMANYREDIR:
			case NOREDIR:
			case URLTOOLONG:
			case ERRORREDIR:
			case INVALIDPAGE:
			case URLTYPE_DISALLOWED:
			case INVALID_PAGESIZE:
			case IP_FILTERED:
			case DEPTH_EXCEED:
			case TOO_MANY_URL:
			case UNFETCH_SUCCESS_RESULT:
			case INSIGNIFICANT_PAGE:
			case TRANSFORM_FILTERED:
			case SIZE_EXCEED:
			default:
				return false;
			}
		default:// NONE, HTTP, SSL, SERVER, DNS, SELECTOR
			return false;
		}
	}

	public static boolean isServerDnsError(int failure_group, int failure_type) {
		if (failure_group < 0
				|| failure_group >= FailureGroup.values().length) {
			return false;
		}
		FailureGroup fail_group = FailureGroup.values()[failure_group];
		switch (fail_group) {
		case HTTP:
			switch (failure_type) {
			case 144:
			case 147:
			case 247:
			case 248:
			case 503:
			case 403:
			case 504:
			case 244:
			case 246:
			case 502:
			case 500:
				// 400 Bad Request
			case 400:
				return true;
			default:
				return false;
			}
		// SERVER and DNS failures count regardless of their type code.
		case SERVER:
		case DNS:
			return true;
		default:// NONE, SSL, RULE, SELECTOR
			return false;
		}
	}

	/**
	 * Days from a time in epoch seconds (a url property's time) to a time in epoch milliseconds
	 * (the clock).
	 */
	public static float daydiff(long nowMillis, int thenSeconds) {
		// The millisecond clock is truncated to whole seconds first; for example nowMillis
		// 172800000 and thenSeconds 86400 give (172800 - 86400) / 86400 = 1.0 days, and a
		// thenSeconds later than now gives a negative result.
		return (nowMillis / 1000L - thenSeconds) / 86400f;
	}

}
