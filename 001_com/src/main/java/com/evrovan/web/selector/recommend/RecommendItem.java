/*
 * Holds one recommended page: its url and title plus the uv and pv counters used by the reranker.
 * toString renders them as semicolon-terminated pairs, such as uv:3;pv:5;title:null;url:...;
 */
package com.evrovan.web.selector.recommend;

public class RecommendItem {
    public String url = null;
    public long uv = 0;
    public long pv = 0;
    public String title = null;

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(new StringBuilder("uv:").append(uv).append(";").toString());
        sb.append(new StringBuilder("pv:").append(pv).append(";").toString());
        sb.append(new StringBuilder("title:").append(title).append(";").toString());
        sb.append(new StringBuilder("url:").append(url).append(";").toString());

        return sb.toString();
    }
}
