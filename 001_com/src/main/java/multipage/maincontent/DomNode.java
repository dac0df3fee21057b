/*
 * Plain data holder for one DOM node's name, full name, accumulated text and several flags, all
 * false by default.
 */
package multipage.maincontent;

class DomNode
{
	String name;
	String full_name;
	StringBuffer text;
	boolean is_displaynone = false;
	boolean is_maincontent = false;
	boolean parent_is_maincontent = false;
	boolean is_belong_to_content = false;
	boolean not_belong_to_content = false;
	
	DomNode()
	{
		name = "";
		full_name= "";
		text = new StringBuffer();
	}
}
