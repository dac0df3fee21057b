/*
 * Holds the measured features of one element: its position and size, path and names, collected
 * text, and a per-tag count map, all public and set to zero, empty or new.
 */
package com.evrovan.antispam.mainBlock.tagsoup.bean;

import java.util.HashMap;

/**
 * element features
 *
 */
public class Element {
    public int width;
    public int height = 0;
    public int top;
    public int left;
    public String xpath;
    public String name;
    public String full_name;
    public StringBuffer text;
    public HashMap<String, Integer> tag2num;

    public Element() {
        width = top = left = 0;
        xpath = name = full_name = "";
        text = new StringBuffer();
        tag2num = new HashMap<String, Integer>();
    }
}
