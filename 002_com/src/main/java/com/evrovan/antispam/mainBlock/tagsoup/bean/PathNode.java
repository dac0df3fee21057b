/*
 * Holds two public path-step strings, both starting empty.
 */
package com.evrovan.antispam.mainBlock.tagsoup.bean;

public class PathNode {
    public String attr_node = "";
    public String index_node = "";
}
