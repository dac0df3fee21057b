/*
 * Holds one prefix rule's inclusive and allow flags; toString joins them with a tab.
 */
package com.evrovan.antispam.blacklist.util;

// 内部结构体
class PrefixValue {
	boolean inclusive;
	boolean allow;
	public PrefixValue(boolean inclusive, boolean allow) {
		this.inclusive = inclusive;
		this.allow = allow;
	}
	@Override
	public String toString() {
		return inclusive+"\t"+allow;
	}
}
