/*
 * Flags for one URL prefix: whether it matches a URL equal to itself, and whether a match passes.
 */
package com.evrovan.antispam.blacklist;

public class PrefixValue{
	boolean inclusive=false;			
	boolean allow=false;
	public PrefixValue(boolean inclusive,boolean allow){
		this.inclusive=inclusive;
		this.allow=allow;
	}
}
