/*
 * Holds whether a domain rule covers the name itself and its subdomains, and the allow status of
 * each.
 */
package com.evrovan.antispam.blacklist.util;

// 内部结构体
class DomainValue {
	boolean self;
	boolean selfAllow;
	boolean sub;
	boolean subAllow;
	public DomainValue(boolean self, boolean selfAllow, boolean sub,
			boolean subAllow) {
		this.self = self;
		this.selfAllow = selfAllow;
		this.sub = sub;
		this.subAllow = subAllow;
	}
	@Override
	public String toString() {
		return self+"\t"+selfAllow+"\t"+sub+"\t"+subAllow;
	}
}
