/*
 * Bean grouping two compiled regex Patterns with three xpath strings. It has no logic, and every
 * field is null until set.
 */
package com.evrovan.antispam.mainBlock.bean;

import java.util.regex.Pattern;

public class BBSXpath {
	/**
	 * Holding compiled Pattern objects lets callers compile once and reuse them. Pattern instances
	 * are immutable, so one can be shared between threads.
	 */
	private Pattern url_pattern;
	private String title_xpath;
	private String content_xpath;
	private String reply_xpath;
	private Pattern reply_pattern;
	
	public Pattern getUrl_pattern() {
		return url_pattern;
	}
	public void setUrl_pattern(Pattern url_pattern) {
		this.url_pattern = url_pattern;
	}
	public String getTitle_xpath() {
		return title_xpath;
	}
	public void setTitle_xpath(String title_xpath) {
		this.title_xpath = title_xpath;
	}
	public String getContent_xpath() {
		return content_xpath;
	}
	public void setContent_xpath(String content_xpath) {
		this.content_xpath = content_xpath;
	}
	public String getReply_xpath() {
		return reply_xpath;
	}
	public void setReply_xpath(String reply_xpath) {
		this.reply_xpath = reply_xpath;
	}
	public Pattern getReply_pattern() {
		return reply_pattern;
	}
	public void setReply_pattern(Pattern reply_pattern) {
		this.reply_pattern = reply_pattern;
	}
}
