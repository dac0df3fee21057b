/*
 * Holds the deepth counter, the last_node string and a list of num_xpathes strings.
 */
package multipage.maincontent;

import java.util.ArrayList;

class XpathInfo
{
	int deepth = 0;
	String last_node = "";
	ArrayList<String> num_xpathes = new ArrayList<String>();
}
