/*
 * Two-string record for one path step; both fields start empty.
 */
package com.evrovan.antispam.site.video.bean;

public class PathNode {
    public String attr_node;
    public String index_node;

    public PathNode() {
        attr_node = "";
        index_node = "";
    }
}
