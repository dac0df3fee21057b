/*
 * Builds an index-based Dom from SAX parse events, recording each element's position among
 * same-named siblings and its attribute object. While doing so, it watches for elements whose
 * open-element path matches one of a set of registered paths. Paths are added with addMarkXpath
 * before parsing. When no match is open, startElement pushes the new element and tests the whole
 * stack against each path in order. The first hit's index goes into that path's goal list and into
 * mainBlocks, and it stays the open match, blocking further matches, until endElement is about to
 * pop it. clear() resets everything, including the registered paths.
 */
package com.evrovan.antispam.mainBlock.tagsoup;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.Xpath;
import com.evrovan.web.selector.maincontent.HtmlContentHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.AttributesImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class FindMainBlockHandler implements ContentHandler {
    private Locator locator;
    /**
     * Indices of the open elements, outermost first.
     */
    private ArrayList<Integer> domStack;
    private Dom dom;
    private boolean is_abnormal_page;

    /**
     * Registered paths as lists of steps from the root; a path's position here is its number.
     */
    private ArrayList<ArrayList<Xpath>> markXpaths;
    /**
     * For each path number, the indices of the elements that matched it.
     */
    private ArrayList<ArrayList<Integer>> markXpathGoal;
    /**
     * Matched element indices from all paths, in the order they were found.
     */
    private ArrayList<Integer> mainBlocks;

    public ArrayList<ArrayList<Integer>> getMarkXpathGoal() {
        return markXpathGoal;
    }

    /**
     * Number of the path whose match is open, or -1 when a new match may be recorded.
     */
    private int goal_mark_xpath_idx;

    public FindMainBlockHandler() {
        dom = new Dom();
        domStack = new ArrayList<Integer>();
        markXpaths = new ArrayList<ArrayList<Xpath>>();
        is_abnormal_page = false;
        goal_mark_xpath_idx = -1;
        markXpathGoal = new ArrayList<ArrayList<Integer>>();
        mainBlocks = new ArrayList<Integer>();
    }

    /**
     * Registered paths are emptied too, so they must be added again after each clear.
     */
    public void clear() {
        dom.clear();
        domStack.clear();
        markXpaths.clear();
        is_abnormal_page = false;
        goal_mark_xpath_idx = -1;
        markXpathGoal.clear();
        mainBlocks.clear();
    }

    public ArrayList<Integer> getMainBlocks() {
        return mainBlocks;
    }

    public void setMainBlocks(ArrayList<Integer> mainBlocks) {
        this.mainBlocks = mainBlocks;
    }

    public Locator getLocator() {
        return locator;
    }

    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    public ArrayList<Integer> getDomStack() {
        return domStack;
    }

    public void setDomStack(ArrayList<Integer> domStack) {
        this.domStack = domStack;
    }

    public ArrayList<ArrayList<Xpath>> getMarkXpaths() {
        return markXpaths;
    }

    /**
     * Splits on "/" and drops the piece before the first slash, so "/html/body/div" becomes the
     * three steps html, body and div. Each call also adds an empty goal list, keeping both lists
     * at the same positions.
     */
    public void addMarkXpath(String find_xpath) {
        ArrayList<Xpath> markXpath = new ArrayList<Xpath>();
        String splits[] = find_xpath.split("/");
        for (int i = 1; i < splits.length; i++) {
            markXpath.add(new Xpath(splits[i]));
        }
        markXpaths.add(markXpath);
        markXpathGoal.add(new ArrayList<Integer>());
    }

    public Dom getDom() {
        return dom;
    }

    public void setDom(Dom dom) {
        this.dom = dom;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }


    /**
     * Records the raw id and class in the Dom and the cleaned id, class and style in the given
     * feature.
     */
    public void setFeatureFromAtts(Attributes atts, Feature feature) {
        String id = atts.getValue("id");
        dom.getId().add(id);
        if (id != null) {
            // Strips whitespace, slashes, "&nbsp;" and "&gt;" before recording; a value that
            // becomes empty is not added to the feature.
            id = id.replaceAll("[ \t\r\n/]?(&nbsp;)?(&gt;)?", "");
            if (id.length() > 0) {
                feature.addId(id);
            }
        }


        String class_attr = atts.getValue("class");
        dom.getCla().add(class_attr);
        if (class_attr != null) {
            class_attr = class_attr.replaceAll("[ \t\r\n/]?(&nbsp;)?(&gt;)?", "");
            if (class_attr.length() > 0) {
                feature.addClass(class_attr);
            }
        }

        String style_attr = atts.getValue("style");
        if (style_attr != null) {
            style_attr = style_attr.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
            if (style_attr.length() > 0) {
                feature.addStyle(style_attr);
            }
        }
    }

    /**
     * Depth must equal the path length exactly. Levels are then compared from the innermost down
     * to the third, each as an Xpath built from the tag name, the full tag from id and class, and
     * the sibling position. The first two levels are never compared: with depth 4, only levels 3
     * and 2 are checked.
     */
    private boolean checkXpaths(ArrayList<Xpath> markXpath) {
        if (domStack.size() != markXpath.size()) {
            return false;
        }
        int idx;
        String tagName = null;
        String id = null;
        String cla = null;
        Xpath tmp_xpath = null;

        idx = domStack.size() - 1;
        int tag_sort = 0;
        for (; idx > 1; idx--) {
            int tag_idx = domStack.get(idx);
            tagName = dom.getTagname().get(tag_idx);
            id = dom.getAttributes().get(tag_idx).getValue("id");
            cla = dom.getAttributes().get(tag_idx).getValue("class");

            if ("t_fsz".equals(cla)) {
                System.out.println();
            }

            tag_sort = dom.getTagSort().get(tag_idx);
            String full_xpath = HtmlContentHandler.getFulltag(tagName, id, cla);

            tmp_xpath = new Xpath(tagName, full_xpath, tag_sort);
            if (!tmp_xpath.equals(markXpath.get(idx))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number of the first registered path that matches the current stack, or -1.
     */
    private int CheckMarkXpathStart(AttributesImpl atts) {
        String cla = atts.getValue("class");

        if ("t_fsz".equals(cla)) {
            System.out.println();
        }

        int i = 0;
        // Stops at the first match; running past the end means no path matched.
        for (i = 0; i < markXpaths.size(); i++) {
            ArrayList<Xpath> markXpath = null;
            markXpath = markXpaths.get(i);
            if (checkXpaths(markXpath)) {
                break;
            }
        }

        if (i == markXpaths.size()) {
            i = -1;
        }
        return i;
    }

    /**
     * Gives true only for a path number in range whose path still matches the current stack.
     */
    private boolean CheckMarkXpathEnd(int xpath_idx) {
        if (xpath_idx > -1 && xpath_idx < markXpaths.size()) {
            ArrayList<Xpath> markXpath = null;
            markXpath = markXpaths.get(xpath_idx);
            if (checkXpaths(markXpath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if (is_abnormal_page)
            return;

        // The limit is checked before storing, so the element that trips it is kept in full and
        // only later callbacks are skipped.
        if (dom.getTagNum() > 10000) {
            is_abnormal_page = true;
        }

        dom.IncreTagNum();
        dom.getTagname().add(qName);
        dom.getWordCount().add(0);
        dom.getContent().add(new StringBuffer());
        dom.getChildren().add(new ArrayList<Integer>());

        int p_idx = 0;
        int c_idx = 0;
        int s_idx = 0;
        int tagSort = 0;
        // After the increment, the tag count minus one is this element's index, and each
        // per-element list gets one entry for it.
        c_idx = dom.getTagNum() - 1;
        List<Integer> children = null;

        if (domStack.size() > 0) {
            p_idx = domStack.get(domStack.size() - 1);
            dom.getParent().add(p_idx);
            children = dom.getChildren().get(p_idx);
            // position among preceding siblings with the same tag name
            tagSort = 1;
            // Walks the parent's children from the last back to the nearest sibling with the same
            // tag and adds one to its position. With siblings div, p, div, a new div finds the
            // second div (position 2) and gets 3. The new index is appended only after the search,
            // so it cannot find itself; a first such sibling gets 1.
            for (int i = children.size() - 1; i > -1; i--) {
                s_idx = children.get(i);
                if (dom.getTagname().get(s_idx).equals(qName)) {
                    tagSort += dom.getTagSort().get(s_idx);
                    break;
                }
            }
            dom.getTagSort().add(tagSort);
            children.add(c_idx);
        } else {
            dom.getParent().add(-1);
            // A root gets parent -1 and position 0.
            dom.getTagSort().add(0);
        }
        // Pushed before the match test, so checkXpaths sees this element as the innermost level.
        domStack.add(c_idx);


        //store attributes;
        if (atts instanceof AttributesImpl) {
            // Attributes are stored only as TagSoup's AttributesImpl; otherwise a null keeps the
            // list aligned with element indices.
            dom.getAttributes().add((AttributesImpl) atts);
            // While a match is open, nothing is tested, so elements inside a matched one are never
            // recorded.
            if (goal_mark_xpath_idx == -1) {
                goal_mark_xpath_idx = CheckMarkXpathStart((AttributesImpl) atts);
                if (goal_mark_xpath_idx > -1 && goal_mark_xpath_idx < markXpathGoal.size()) {
                    markXpathGoal.get(goal_mark_xpath_idx).add(c_idx);
                    mainBlocks.add(c_idx);
                }
            }
        } else {
            dom.getAttributes().add(null);
        }
    }

    public boolean isIs_abnormal_page() {
        return is_abnormal_page;
    }

    public void setIs_abnormal_page(boolean is_abnormal_page) {
        this.is_abnormal_page = is_abnormal_page;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (is_abnormal_page)
            return;

        int idx;
        String tagName = null;
        while (domStack.size() > 0) {
            // Before each pop, an open match ends if the stack still matches its path. Because
            // depth must equal the path length, that happens only when the matched element is
            // innermost, after which new matches can be recorded.
            if (goal_mark_xpath_idx > -1) {
                if (CheckMarkXpathEnd(goal_mark_xpath_idx)) {
                    goal_mark_xpath_idx = -1;
                }
            }
            idx = domStack.get(domStack.size() - 1);
            tagName = dom.getTagname().get(idx);
            domStack.remove(domStack.size() - 1);
            // Stops after the element whose tag equals qName ignoring case; unclosed inner
            // elements are popped on the way.
            if (qName.equalsIgnoreCase(tagName)) {
                break;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (is_abnormal_page)
            return;
        int idx;
        String s = String.valueOf(ch, start, length);
        // Text is attached to the innermost open element.
        idx = domStack.get(domStack.size() - 1);
        dom.AddContent(idx, s);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data)
            throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    public static void main(String[] args) throws IOException {
    }
}
