/*
 * Holds broadcast flags for a name itself and for its subdomains, each paired with an allow flag;
 * toString joins all four with tabs, in constructor order.
 */
package com.evrovan.antispam.blacklist.util.online;

class DomainValue {
	
	public DomainValue(boolean self,boolean selfAllow,boolean sub,boolean subAllow){
		this.self=self;
		this.selfAllow=selfAllow;
		this.sub=sub;
		this.subAllow=subAllow;
	}


	boolean self;  //自身广播
	boolean selfAllow;
	boolean sub;  //子域名广播
	boolean subAllow;
	
	public String toString(){	
		StringBuffer sb=new StringBuffer();
		sb.append(self).append("\t").append(selfAllow).append("\t").append(sub).append("\t").append(subAllow);
		return sb.toString();
	}

}
