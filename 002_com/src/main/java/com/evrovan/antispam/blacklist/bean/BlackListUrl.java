package com.evrovan.antispam.blacklist.bean;

public class BlackListUrl {
	private boolean loop;
	private String url;
	private String other;
	public BlackListUrl(String line) {
		loop = false;
		url = null;
		other = null;
		int idx = -1;
		String urlStr = null;
		String otherStr = null;
		for ( int i = 0; i < line.length(); i++ ) {
			if ( line.charAt(i) == '\t' || line.charAt(i) == ' ' ) {
				idx = i;
				break;
			}
		}
		if ( idx != -1 ) {
			urlStr = line.substring(0, idx);
			otherStr = line.substring(idx+1);
		} else {
			urlStr = line;
			otherStr = "";
		}
		int pos1 = urlStr.indexOf("://");
		if ( pos1 < 0 ) {
			return;
		}
		this.url = urlStr;
		this.other = otherStr;
		loop = true;
	}
	
	public BlackListUrl(String key, String value) {
		// The key/value form is always accepted, with no check of the URL.
		loop = false;
		url = key;
		other = value;
		loop = true;
	}
	
	public boolean isLoop() {
		return loop;
	}
	public String getUrl() {
		return url;
	}
	public String getOther() {
		return other;
	}
	public String mapValue() {
		return url + "\t" + other;
	}
}
