/*
 * Parses an HTML page with TagSoup and reports candidate main content blocks, each with size
 * features. processMainBlock first registers the tab-separated marked xpaths with the handler and
 * then parses. The handler yields the DOM, the indices of candidate blocks and, for each marked
 * xpath, the node indices it matched. Static helpers walk the DOM's child-index lists recursively
 * to count descendants, images and iframes and to join text. Each block is labelled 1 when its
 * node was matched by a marked xpath and -1 otherwise, and marked xpaths that matched nothing are
 * returned separately.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.bean.FindBlock;
import com.evrovan.antispam.mainBlock.bean.FindBlockResult;
import com.evrovan.antispam.mainBlock.tagsoup.FindMainBlockHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ccil.cowan.tagsoup.AttributesImpl;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FindMainBlock {

    private FindMainBlockHandler handler;
    private Parser parser;

    public FindMainBlock() {
        handler = new FindMainBlockHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }

    /**
     * Depth-first concatenation of the trimmed content stored for idx, followed by the text of
     * each child in order, with no separator; an index outside 0..tagNum-1 yields an empty string.
     */
    private static String getAllText(Dom dom, int idx) {
        StringBuffer sb = new StringBuffer();
        String cont = null;

        if (idx < dom.getTagNum() && idx > -1) {
            cont = dom.getContent().get(idx).toString();
            cont = cont.trim();
            if (cont.length() > 0) {
                sb.append(cont);
            }
            for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                sb.append(getAllText(dom, dom.getChildren().get(idx).get(i)));
            }
        }
        return sb.toString();
    }

    /**
     * Counts all descendants but not the node itself: a node with two children, one of which has
     * three children, gives 2 + 3 = 5; out-of-range indices count 0.
     */
    private static int getAllChild(Dom dom, int idx) {
        int count = 0;
        if (idx < dom.getTagNum() && idx > -1) {
            count += dom.getChildren().get(idx).size();
            for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                count += getAllChild(dom, dom.getChildren().get(idx).get(i));
            }
        }
        return count;
    }

    /**
     * Counts img tags in the subtree, the node itself included, whose src ends after its last dot
     * in jpg, png, gif or jpeg, compared case-insensitively; "a/b.PNG" counts, while a src without
     * a dot does not.
     */
    private static int getAllImg(Dom dom, int idx) {
        int img_num = 0;
        String tagname = null;
        String suffix = null;
        int suffix_idx = 0;
        String img_src = null;
        if (idx < dom.getTagNum() && idx > -1) {
            for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                img_num += getAllImg(dom, dom.getChildren().get(idx).get(i));
            }
            tagname = dom.getTagname().get(idx);
            if (tagname.equalsIgnoreCase("img")) {
                img_src = dom.getAttributes().get(idx).getValue("src");
                if (img_src != null) {
                    suffix_idx = img_src.lastIndexOf(".");
                    if (suffix_idx != -1) {
                        suffix = img_src.substring(suffix_idx + 1);
                        suffix = suffix.toLowerCase();
                        if ("jpg".equals(suffix)
                                || "png".equals(suffix)
                                || "gif".equals(suffix)
                                || "jpeg".equals(suffix)) {
                            img_num += 1;
                        }
                    }
                }
            }
        }

        return img_num;
    }

    /**
     * Counts iframe and object tags in the subtree, including the node at idx itself.
     */
    private static int getAllIframe(Dom dom, int idx) {
        int iframe_num = 0;
        String tagname = null;
        if (idx < dom.getTagNum() && idx > -1) {
            for (int i = 0; i < dom.getChildren().get(idx).size(); i++) {
                iframe_num += getAllIframe(dom, dom.getChildren().get(idx).get(i));
            }
            tagname = dom.getTagname().get(idx);
            if (tagname.equalsIgnoreCase("iframe") || tagname.equalsIgnoreCase("object")) {
                iframe_num += 1;
            }
        }

        return iframe_num;
    }

    public FindBlockResult processMainBlock(String url, String xpaths,
                                            String html) {
        // Clears state from the previous page; the mark xpaths must be added after this and before
        // parsing so that they take part in this parse.
        handler.clear();
        // An xpaths string without tabs gives one marked xpath; the array order is relied on below
        // to map markXpathGoal entries back to their xpath.
        String[] xpatharr = xpaths.split("\t");
        HashMap<Integer, Integer> xpath_map = new HashMap<Integer, Integer>();
        for (int i = 0; i < xpatharr.length; i++) {
            handler.addMarkXpath(xpatharr[i]);
        }
        try {
            parser.parse(new InputSource(new StringReader(html)));
            if (handler.isIs_abnormal_page()) {
                return null;
            }
            Dom dom = handler.getDom();
            FindBlockResult block_result = new FindBlockResult();
            ArrayList<FindBlock> block_vec = new ArrayList<FindBlock>();
            FindBlock block = null;
            String cont = null;
            String inner_html = null;
            String xpath = null;
            int dom_num = 0;
            int img_num = 0;
            int iframe_num = 0;
            ArrayList<Integer> main_idx = handler.getMainBlocks();
            ArrayList<ArrayList<Integer>> markXpathGoal = handler.getMarkXpathGoal();
            // map each matched node index to the position of its marked xpath
            for (int i = 0; i < markXpathGoal.size(); i++) {
                ArrayList<Integer> goals = markXpathGoal.get(i);
                for (int j =0; j < goals.size(); j++) {
                    // Only the key set is used later; a node matched by several xpaths keeps the
                    // last position.
                    xpath_map.put(goals.get(j), i);
                }
            }
            for (int i = 0; i < main_idx.size(); i++) {
                block = new FindBlock();
                int idx = main_idx.get(i);
                // All four walks start from the same candidate index, so each subtree is traversed
                // once per metric.
                dom_num = getAllChild(dom, idx);
                img_num = getAllImg(dom, idx);
                iframe_num = getAllIframe(dom, idx);
                cont = this.getAllText(dom, idx);
                inner_html = dom.travel(idx);
                xpath = dom.getXpath_new(main_idx.get(i));
                block.setCon_size(cont.length());
                block.setXpath(xpath);
                block.setDom_num(dom_num);
                block.setHtml(inner_html);
                block.setImg_num(img_num);
                block.setIframe_num(iframe_num);
                block_vec.add(block);
                if (xpath_map.containsKey(idx)) {
                    block.setGoal(1);
                } else {
                    block.setGoal(-1);
                }
            }
            // markXpathGoal entry i belongs to xpatharr[i], and an xpath that matched no node is
            // reported here.
            ArrayList<String> noXpath = new ArrayList<String>();
            for (int i = 0; i < markXpathGoal.size(); i++) {
                ArrayList<Integer> goals = markXpathGoal.get(i);
                if (goals.size() == 0) {
                    noXpath.add(xpatharr[i]);
                }
            }
            block_result.setNoXpath(noXpath);
            block_result.setBlocks(block_vec);
            return block_result;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other failure also returns null; the url is printed to identify the failing
            // page.
            e.printStackTrace();
            System.out.println(url);
        }

        return null;
    }

}
