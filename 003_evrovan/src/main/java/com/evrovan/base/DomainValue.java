/*
 * Flags for one domain entry: whether a rule covers the domain itself and its subdomains, and
 * whether each is allowed.
 */
package com.evrovan.base;

class DomainValue {
	public DomainValue(boolean self,  boolean selfAllow, boolean sub, boolean subAllow)
	{
		this.self = self;
		this.selfAllow = selfAllow;
		this.sub = sub;
		this.subAllow = subAllow;
	}
	
	boolean self;
	boolean selfAllow;
	boolean sub;
	boolean subAllow;
	
	public String toString()
	{
		return self + "\t" + selfAllow + "\t" + sub + "\t" + subAllow;
	}
}
