package com.evrovan.sogourank.tool.toy;

/**
 * A url with its count, ordered by count (lowest first, then by url), so that a PriorityQueue of
 * them is a min-heap on the count.
 */
public class UrlCounterItem implements Comparable<UrlCounterItem> {
	private final String url;
	private final int counter;

	public UrlCounterItem(String url, int counter) {
		this.url = url;
		this.counter = counter;
	}

	@Override
	public int compareTo(UrlCounterItem o) {
		if (counter != o.counter) {
			// Compares the counts instead of subtracting them, because a subtraction could
			// overflow for counts far apart.
			return counter < o.counter ? -1 : 1;
		}
		// Equal counts fall back to the url, so two items compare equal only when their urls are
		// the same.
		return url.compareTo(o.url);
	}

	@Override
	public String toString() {
		return url + "\t" + counter;
	}
}
