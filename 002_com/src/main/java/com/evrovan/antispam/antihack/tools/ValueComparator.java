package com.evrovan.antispam.antihack.tools;

import java.util.Comparator;
import java.util.Map;

/** Orders map entries by their value, highest first, to rank topics by hit count. */
public class ValueComparator implements Comparator<Map.Entry<String, Integer>> {

	public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
		// b is compared with a to put the highest value first. A null value throws
		// NullPointerException.
		return b.getValue().compareTo(a.getValue());
	}
}
