/*
 * Pairs two package-visible flags, inclusive and allow, given to its constructor.
 */
package com.evrovan.base;

class PrefixValue {
	boolean inclusive;
	boolean allow;

	public PrefixValue(boolean inclusive, boolean allow) {
		this.inclusive = inclusive;
		this.allow = allow;
	}
}
