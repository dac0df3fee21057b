/*
 * Data holder for a node's names, its accumulated text and two boolean flags.
 */
package multipage.maincontent.copy;

class DomNode {
	String name = "";
	String full_name = "";
	StringBuffer text = new StringBuffer();
	boolean is_maincontent = false;
	boolean parent_is_maincontent = false;
}
