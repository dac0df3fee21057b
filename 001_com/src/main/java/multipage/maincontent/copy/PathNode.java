/*
 * Holds two path strings, both starting empty.
 */
package multipage.maincontent.copy;

class PathNode {
	String attr_node;
	String index_node;
	PathNode() {
		attr_node = "";
		index_node = "";
	}
}
