/*
 * Plain mutable record for one page node: position and size, xpath, names, collected text and
 * per-tag counts, all starting at zero or empty.
 */
package com.evrovan.antispam.site.video.bean;

import java.util.HashMap;

public class Element {
	public int height = 0;
	public int width;
	public int top;
	public int left;

	public String xpath;
	public String name;
	// <ul id=A class=B> name: ul full_name:ul-A-B
	public String full_name;

	public StringBuffer text;
	public HashMap<String, Integer> tag2num;

	public Element() {
		width = 0;
		top = 0;
		left = 0;
		xpath = "";
		name = "";
		full_name = "";
		text = new StringBuffer();
		tag2num = new HashMap<String, Integer>();
	}
}
