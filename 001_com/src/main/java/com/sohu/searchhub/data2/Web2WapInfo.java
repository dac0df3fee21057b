/*
 * Mutable holder for one URL-mapping rule: source and destination URL, type, priority, domain and
 * a regex string, read and written through plain getters and setters.
 */
package com.sohu.searchhub.data2;

public class Web2WapInfo {
	private String src_url;
	private String dst_url;
	private int type;
	private int priority;
	private String domain;
	private String regex;
	
	public String getSrcUrl() {
		return src_url;
	}
	
	public String getDstUrl() {
		return dst_url;
	}
	
	public int getType() {
		return type;
	}
	
	public int getPriority() {
		return priority;
	}
	public String getDomain() {
		return domain;
	}
	
	public String getRegex() {
		return regex;
	}
	
	public void setSrcUrl(String url) {
		src_url = url;
	}
	
	public void setDstUrl(String url) {
		dst_url = url;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	/**
	 * The argument named regular is stored as dst_url, not regex; regex stays null until setRegex
	 * is called.
	 */
	Web2WapInfo(String url, int type, String regular, String domain, int priority) {
		this.src_url = url;
		this.type = type;
		this.dst_url = regular;
		this.domain = domain;
		this.priority = priority;
	}

	/**
	 * Leaves every string null and both ints zero.
	 */
	public Web2WapInfo() {
	}
}
