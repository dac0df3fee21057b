/*
 * Classifies logged URLs as ad clicks or search result pages by matching fixed lowercase http
 * prefixes with startsWith, and flags a logged item as invalid when it shows no user activity. The
 * ad checks that share the baidu.php prefix rely on the referring page: the click counts as a
 * search ad when the referrer is a search result page, and as a union ad otherwise. Because these
 * checks short-circuit, refer is read only after url matches. A null url throws
 * NullPointerException.
 */
package com.evrovan.sogourank.tool;

import com.evrovan.sogourank.combined.BaseItem;

public class AdvertisementTool {

		
	/**
	 * Has the same URL prefix as isBaiduUnionAdUrl. For a matching url, exactly one of the two
	 * returns true, depending on isBaiduSearchResultPageUrl(refer).
	 */
	public static boolean isBaiduSearchAdUrl(String url, String refer) {
		if (url.startsWith("http://www.baidu.com/baidu.php?") && isBaiduSearchResultPageUrl(refer)) {
			return true;
		}
		return false;
	}

	public static boolean isBaiduUnionAdUrl(String url, String refer) {
		if (url.startsWith("http://www.baidu.com/baidu.php?") && !isBaiduSearchResultPageUrl(refer)) {
			return true;
		}
		return false;
	}

	/**
	 * The refer argument is ignored, so any referrer matches.
	 */
	public static boolean isBaiduNetUnionAdUrl(String url, String refer) {
		if (url.startsWith("http://www.baidu.com/cpro.php?")) {
			return true;
		}
		return false;
	}

	/**
	 * The three prefixes have no trailing "?", so longer paths that start with them also match.
	 */
	public static boolean isSogouSearchAdUrl(String url, String refer) {
		if ((url.startsWith("http://www.evrovan.com/bill_biz") ||
				url.startsWith("http://www.evrovan.com/bill_search") ||
				url.startsWith("http://www.evrovan.com/bill_cpc")) &&
				isSogouSearchResultPageUrl(refer)) {
			return true;
		}
		return false;
	}

	/**
	 * The refer argument is ignored here.
	 */
	public static boolean isSogouUnionAdUrl(String url, String refer) {
		if (url.startsWith("http://a1click.cpc.evrovan.com/bill_cpc?")) {
			return true;
		}
		return false;
	}

	public static boolean isBaiduSearchResultPageUrl(String url) {
		if (url.startsWith("http://www.baidu.com/s?") || url.startsWith("http://www.baidu.com/baidu?word=") || 
				url.startsWith("http://www.baidu.com.cn/s?")) {
			return true;
		}
		return false;
	}

	public static boolean isSogouSearchResultPageUrl(String url) {
		if (url.startsWith("http://www.evrovan.com/sogou?") || url.startsWith("http://www.evrovan.com/sohu?") || 
				url.startsWith("http://www.evrovan.com/web?")) {
			return true;
		}
		return false;
	}

	public static boolean isBaiduAdPageUrl(String url) {
		if (url.startsWith("http://www.baidu.com/baidu.php?") || url.startsWith("http://www.baidu.com/cpro.php?")) {
			return true;
		}
		return false;
	}

	public static boolean isSogouAdPageUrl(String url) {
		if (url.startsWith("http://www.evrovan.com/bill_biz") || url.startsWith("http://www.evrovan.com/bill_search")
				|| url.startsWith("http://www.evrovan.com/bill_cpc") || url.startsWith("http://a1click.cpc.evrovan.com/bill_cpc?")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Invalid means zero clicks, wheel events and key presses, and a stay time of at most 1. For
	 * example, a stay time of 1 with no input returns true, while a stay time of 2 returns false.
	 */
	public static boolean isInvalidUserBehaviour(BaseItem item) {
		if (item.getMouseClick() == 0 && item.getMouseWheel() == 0 && 
				item.getKeyPress() == 0 && item.getStayTime() <= 1) {
			return true;
		}
		return false;
	}

}
