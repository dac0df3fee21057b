package com.evrovan.antispam.mainBlock.bean;

/**
 * A text node that matched an expiry pattern: its text and xpath.
 */
public class ExpireItem {
	private String content;
	private String xpath;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getXpath() {
		return xpath;
	}

	/**
	 * xpath stays null until set; FeatureItem reuses this same pair.
	 */
	public void setXpath(String xpath) {
		this.xpath = xpath;
	}
}
