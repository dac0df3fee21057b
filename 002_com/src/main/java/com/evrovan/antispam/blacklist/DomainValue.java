/*
 * Holds one domain's flags: self and selfAllow for the exact host, sub and subAllow for hosts
 * below it. toString joins all four with tabs.
 */
package com.evrovan.antispam.blacklist;

public class DomainValue{
	boolean self=false;
	boolean selfAllow=false;
	boolean sub=false;
	boolean subAllow=false;		

	public DomainValue(boolean self,boolean selfAllow,boolean sub,boolean subAllow){
		this.self=self;
		this.selfAllow=selfAllow;
		this.sub=sub;
		this.subAllow=subAllow;
	}
	public String toString(){
		return this.self+"\t"+this.selfAllow+"\t"+this.sub+"\t"+this.subAllow;
	}
}
