package com.evrovan.antispam.utilapps;

/**
 * One line of DAConvert's input: its first tab field as the sort key and the whole line.
 */
public class Item {
	/**
	 * key is the only field MyCompartor compares; value plays no part in the order.
	 */
	public String key;
	public String value;
}
