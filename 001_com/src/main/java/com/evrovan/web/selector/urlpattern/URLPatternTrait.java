package com.evrovan.web.selector.urlpattern;

import java.util.Comparator;

/**
 * How specific a pattern is, counted over its fragments: a wildcard fragment such as "[0-9]+"
 * adds one wild part, its length less one to wildpart_length and 1 to total_min_len; a literal
 * adds its length to literal_count and total_min_len. Each version package has its own
 * URLPatternTrait built on this one.
 */
public class URLPatternTrait {
	public int wildpart_count = 0;
	public int wildpart_length = 0;
	public int literal_count = 0;
	public int total_min_len = 0;

	/**
	 * Ranks the more specific pattern higher: the longer shortest match first, then more literal
	 * characters, then narrower wildcards, then fewer of them. A new (all zero) trait ranks below
	 * every pattern with a fragment, so it is the starting bar of a best-match search.
	 */
	public static final Comparator<URLPatternTrait> qaComp = new Comparator<URLPatternTrait>() {
		@Override
		public int compare(URLPatternTrait a, URLPatternTrait b) {
			// "a[0-9]+" gives total_min_len 2, literal_count 1, wildpart_count 1, wildpart_length
			// 5.
			if (a.total_min_len != b.total_min_len)
				return a.total_min_len < b.total_min_len ? -1 : 1;
			if (a.literal_count != b.literal_count)
				return a.literal_count < b.literal_count ? -1 : 1;
			// Reversed sense: the wider wildcard ranks lower.
			if (a.wildpart_length != b.wildpart_length)
				return a.wildpart_length > b.wildpart_length ? -1 : 1;
			// Reversed sense: more wildcard fragments rank lower.
			if (a.wildpart_count != b.wildpart_count)
				return a.wildpart_count > b.wildpart_count ? -1 : 1;
			// Explicit comparisons rather than subtraction, so no field can overflow the result.
			return 0;
		}
	};
}
