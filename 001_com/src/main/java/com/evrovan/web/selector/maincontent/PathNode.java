/*
 * Pairs an attribute string with an index string, both starting empty.
 */
package com.evrovan.web.selector.maincontent;

class PathNode {
    String attr_node;
    String index_node;

    PathNode() {
        attr_node = "";
        index_node = "";
    }
}
