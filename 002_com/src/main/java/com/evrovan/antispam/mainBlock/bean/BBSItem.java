package com.evrovan.antispam.mainBlock.bean;

/**
 * One post of a forum page: its text.
 */
public class BBSItem {
	private String content;

	public String getContent() {
		return content;
	}

	/**
	 * content stays null until this is called.
	 */
	public void setContent(String content) {
		this.content = content;
	}
}
