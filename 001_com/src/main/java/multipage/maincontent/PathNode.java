/*
 * Holds two string parts of a path step, both starting empty.
 */
package multipage.maincontent;

class PathNode 
{
	String attr_node;
	String index_node;
	PathNode()
	{
		attr_node = "";
		index_node = "";
	}
}
