/*
 * Data holder for an element's names, text, box size and position, XPath and per-tag counts;
 * numbers start at zero.
 */
package multipage.maincontent;

import java.util.HashMap;

class Element
{
	String name;
	String full_name;
	StringBuffer text;
	int width ;
	int height = 0;
	int top ;
	int left;
	String xpath;
	HashMap<String, Integer> tag2num;
	boolean child_is_big;
	
	Element()
	{
		width = 0;
		top = 0;  
		left= 0;
		xpath = "";
		name = "";
		full_name= "";
		text = new StringBuffer();
		tag2num= new HashMap<String,Integer>();
		child_is_big = false;
	}
}
