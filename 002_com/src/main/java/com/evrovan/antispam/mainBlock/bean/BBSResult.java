/*
 * Pairs a boolean flag with a BBSInfo. They start as false and null.
 */
package com.evrovan.antispam.mainBlock.bean;

public class BBSResult {
	private boolean low;
	private BBSInfo info;
	public boolean isLow() {
		return low;
	}
	public void setLow(boolean low) {
		this.low = low;
	}
	public BBSInfo getInfo() {
		return info;
	}
	public void setInfo(BBSInfo info) {
		this.info = info;
	}
	
	
	
}
