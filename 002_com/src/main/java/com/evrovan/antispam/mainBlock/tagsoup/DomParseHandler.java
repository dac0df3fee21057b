/*
 * Builds a flat, index-based tree from SAX parse events. Each element gets the next index, and
 * parallel lists in the Dom hold its tag name, raw id and class, visibility, text, child indices
 * and parent index. domStack holds the indices of the open elements, so its top is both the parent
 * of a new element and the owner of incoming text. startDocument resets nothing, so clear() must
 * be called between documents.
 */
package com.evrovan.antispam.mainBlock.tagsoup;

import com.evrovan.antispam.mainBlock.bean.Dom;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class DomParseHandler implements ContentHandler {
    private Locator locator;
    /**
     * Indices into the Dom lists of the open elements, outermost first.
     */
    private ArrayList<Integer> domStack;
    private Dom dom;
    /**
     * Once set, every later start, end and text callback returns at once, so the Dom stops growing
     * until clear() or the setter resets it.
     */
    private boolean is_abnormal_page;

    public void clear() {
        dom.clear();
        domStack.clear();
        is_abnormal_page = false;
    }

    public DomParseHandler() {
        dom = new Dom();
        domStack = new ArrayList<Integer>();
        is_abnormal_page = false;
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
     * Appends one id, class and visibility entry for the element about to be stored. It runs
     * before that element is pushed, so the stack top is its parent. An element is hidden when its
     * style contains both "display" and "none", checked as separate words, or when its parent is
     * hidden. For example, a child of a div with style "display:none" gets false even with no
     * style of its own.
     */
    public void setFeatureFromAtts(Attributes atts) {
        String id = atts.getValue("id");
        dom.getId().add(id);

        String class_attr = atts.getValue("class");
        dom.getCla().add(class_attr);

        String style = atts.getValue("style");
        if (style != null && style.contains("display") && style.contains("none")) {
            dom.getVisable().add(false);
        } else if (domStack.size() > 0) {
            if (dom.getVisable().get(domStack.get(domStack.size() - 1)) == false) {
                dom.getVisable().add(false);
            } else {
                dom.getVisable().add(true);
            }
        } else {
            dom.getVisable().add(true);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if (is_abnormal_page)
            return;
        setFeatureFromAtts(atts);
        // The test runs before the count is raised, so the element that trips the limit is still
        // stored in full; only later callbacks are skipped.
        if (dom.getTagNum() > 10000) {
            is_abnormal_page = true;
        }
        // After the increment, the tag count minus one is this element's index, and each list gets
        // one entry so all stay aligned by it.
        dom.IncreTagNum();
        dom.getTagname().add(qName);
        dom.getWordCount().add(0);
        dom.getContent().add(new StringBuffer());
        dom.getChildren().add(new ArrayList<Integer>());

        if (domStack.size() > 0) {
            dom.getParent().add(domStack.get(domStack.size() - 1));
            dom.getChildren().get(domStack.get(domStack.size() - 1)).add(dom.getTagNum() - 1);
        } else
            dom.getParent().add(-1);
        domStack.add(dom.getTagNum() - 1);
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
        // Pops until an element whose tag equals qName ignoring case, so unclosed inner elements
        // close too; with no match the stack empties.
        while (domStack.size() > 0) {

            idx = domStack.get(domStack.size() - 1);
            tagName = dom.getTagname().get(idx);
            domStack.remove(domStack.size() - 1);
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
