/*
 * Data holder for an element's names, text buffer, position and size, path string, per-tag counts
 * and a flag.
 */
package multipage.maincontent.copy;

import java.util.HashMap;

class Element {
	String name;
	String full_name;
	StringBuffer text;
	int width = 0;
	int top = 0;
	int left = 0;
	int height = 0;
	String xpath = "";
	HashMap<String, Integer> tag2num = new HashMap<String, Integer>();
	boolean child_is_big = false;
	Element() {
		name = "";
		full_name = "";
		text = new StringBuffer();
		tag2num = new HashMap<String, Integer>();
		child_is_big = false;
	}
}
