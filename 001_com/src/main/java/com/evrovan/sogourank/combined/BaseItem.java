package com.evrovan.sogourank.combined;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One "tp=base" record of the browser behaviour log: a page visit with its refer, the machine
 * that made it and what the user did there. A record is one line of tab-separated name=value
 * fields, the text values URL-encoded in UTF-8:
 *
 *   tp=base  yyid=M1  url=http%3A%2F%2Fa.com%2F  refer=...  referframe=...  title=...
 *   staytime=12  mouseclick=1  mousewheel=3  keypress=0  redirect=URL1,URL2
 *
 * Missing fields read as "" and 0.
 */
public class BaseItem {

    /** The encoded URLs the visit was redirected through, in order. */
    public List<String> redirectUrlList = new ArrayList<String>();

    /**
     * Cleared for each line, so one instance can be reused across records.
     */
    private Map<String, String> fields = new HashMap<String, String>();

    public void formatFromString(String line) {
        fields.clear();
        redirectUrlList.clear();
        for (String field : line.split("\t")) {
            int eq = field.indexOf('=');
            // A field without '=' or with an empty name is dropped. A repeated name keeps the
            // later value.
            if (eq > 0) {
                // Only the first '=' splits the field, so a value may contain '='.
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        // Empty items, such as those from "a,,b" or a missing field, are skipped, and the urls
        // stay encoded.
        for (String url : field("redirect").split(",")) {
            if (!url.isEmpty()) {
                redirectUrlList.add(url);
            }
        }
    }

    private String field(String name) {
        String value = fields.get(name);
        return value == null ? "" : value;
    }

    private int number(String name) {
        try {
            // A missing or non-numeric value reads as 0; "staytime=12s" gives 0.
            return Integer.parseInt(field(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The value decoded from UTF-8 percent-encoding, "" when it is not well encoded. */
    private String decoded(String name) {
        try {
            return URLDecoder.decode(field(name), "UTF-8");
        } catch (IllegalArgumentException e) {
            return "";
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return field("url");
    }

    public String getDecodedUrl() {
        return decoded("url");
    }

    /**
     * Returns the raw encoded form; getDecodedRefer decodes it.
     */
    public String getReferUrl() {
        return field("refer");
    }

    public String getDecodedRefer() {
        return decoded("refer");
    }

    public String getReferFrameUrl() {
        return field("referframe");
    }

    public String getMachineId() {
        return field("yyid");
    }

    public String getTitle() {
        return decoded("title");
    }

    public int getStayTime() {
        return number("staytime");
    }

    public int getMouseClick() {
        return number("mouseclick");
    }

    public int getMouseWheel() {
        return number("mousewheel");
    }

    public int getKeyPress() {
        return number("keypress");
    }
}
