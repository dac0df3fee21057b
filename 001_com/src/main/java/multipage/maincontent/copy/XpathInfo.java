/*
 * Holds a deepth counter, a last-node string and a list of path strings.
 */
package multipage.maincontent.copy;

import java.util.ArrayList;

class XpathInfo {
	int deepth = 0;
	String last_node = "";
	ArrayList<String> num_xpathes = new ArrayList<String>();
	XpathInfo() {
		deepth = 0;
		last_node = "";
		num_xpathes = new ArrayList<String>();
	}
}
