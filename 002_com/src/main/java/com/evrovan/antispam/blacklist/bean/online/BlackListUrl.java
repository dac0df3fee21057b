/*
 * Holds a URL and the rest of its input line, split at the first tab or space. The line
 * constructor accepts only URLs containing "://" and reports this through isLoop, while the
 * key/value constructor accepts any pair. mapValue rejoins the two parts with a tab.
 */
package com.evrovan.antispam.blacklist.bean.online;

public class BlackListUrl {
	private boolean loop;
	private String url = null;
	private String other = null;

	/**
	 * With no tab or space, the whole line is the URL and other is empty.
	 */
	public BlackListUrl(String line) {
		loop = false;
		int idx = -1;
		String urlStr = null;
		String otherStr = null;
		for (int i = 0; i < line.length(); i++) {
			if (line.charAt(i) == '\t' || line.charAt(i) == ' ') {
				idx = i;
				break;
			}
		}
		if (idx != -1) {
			urlStr = line.substring(0, idx);
			otherStr = line.substring(idx + 1);
		} else {
			urlStr = line;
			otherStr = "";
		}
		int pos1 = urlStr.indexOf("://");
		if (pos1 < 0)
			return;
		url = urlStr;
		other = otherStr;
		loop = true;
	}

	public BlackListUrl(String key, String value) {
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
