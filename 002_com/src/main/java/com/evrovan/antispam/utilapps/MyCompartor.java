package com.evrovan.antispam.utilapps;

import java.util.Comparator;

/**
 * Orders DAConvert's items by their keys.
 */
public class MyCompartor implements Comparator<Item> {
	@Override
	public int compare(Item a, Item b) {
		// String order by UTF-16 code units; a null key throws NullPointerException.
		return a.key.compareTo(b.key);
	}
}
