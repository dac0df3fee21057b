/*
 * Holds the inclusive and allow flags of a prefix entry; toString prints them tab-separated in
 * that order.
 */
package com.evrovan.antispam.blacklist.util.online;

/**
 * 记录前缀白名单和前缀黑名单
 *
 */

class PrefixValue{
	
	
	public PrefixValue(boolean inclusive,boolean allow){
		this.inclusive=inclusive;
		this.allow=allow;
	}
	
	boolean inclusive; // 包含子目录,true是前缀包含子目录，都做过滤
	
	boolean allow; //是否放行，对URL做过滤管控
	
	public String toString(){
		
		
		StringBuffer sb=new StringBuffer();
		sb.append(inclusive).append("\t").append(allow);
		
		return sb.toString();
		
	}

}
