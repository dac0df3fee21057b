package com.evrovan.web.selector.maincontent;

/**
 * One block of a page as the main content extractor sees it: its tag, its two xpaths and the
 * visible text that stands directly in it (blanks removed), not in a nested block.
 */
public class Element {
	String name = "";
	// <ul id=A class=B> name: ul full_name: ul-A-B
	String full_name = "";
	/** Attribute form, e.g. /html/body/div[@id='main' and @class='box']. */
	public String xpath = "";
	/** Index form: one "/" + full_name + "[n]" step per level, n the rank among same-name siblings (root 0). */
	public String num_xpath = "";
	StringBuffer text = new StringBuffer();
	/** The part of text that stands inside links. */
	int link_text_len = 0;
}
