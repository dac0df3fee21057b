package com.evrovan.antispam.mainBlock.tagsoup;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.Xpath;
import com.evrovan.web.selector.maincontent.HtmlContentHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.ccil.cowan.tagsoup.AttributesImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that records every element into a Dom as parallel per-node lists indexed by element
 * order, and marks the element whose ancestor chain matches the configured mark xpath.
 */
public class MarkMainBlockHandler implements ContentHandler {
    private Locator locator;

    /**
     * Indexes into the Dom lists of the currently open elements, root first; its size is the
     * current nesting depth.
     */
    private ArrayList<Integer> domStack;
    private ArrayList<Xpath> markXpath;
    private boolean findMarkXpath;
    private boolean is_abnormal_page;

    public MarkMainBlockHandler(){
        this.domStack = new ArrayList<Integer>();
        this.markXpath = new ArrayList<Xpath>();
        this.is_abnormal_page = false;
        this.findMarkXpath = false;
    }

    private Dom dom = new Dom();

    /**
     * Resets all per-page state so one handler can be reused across documents.
     */
    public void clear(){
        dom.clear();
        domStack.clear();
        markXpath.clear();
        is_abnormal_page = false;
        this.findMarkXpath = false;
    }

    /**
     * Getter method for instance variable {@link #locator}.
     *
     * @return value of instance variable {@link #locator}
     */
    public Locator getLocator() {
        return locator;
    }

    /**
     * Setter method for instance variable {@link #locator}.
     *
     * @param locator
     *            value to be assigned to instance variable {@link #locator}
     */
    public void setLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * Getter method for instance variable {@link #domStack}.
     *
     * @return value of instance variable {@link #domStack}
     */
    public ArrayList<Integer> getDomStack() {
        return domStack;
    }

    /**
     * Setter method for instance variable {@link #domStack}.
     *
     * @param domStack
     *            value to be assigned to instance variable {@link #domStack}
     */
    public void setDomStack(ArrayList<Integer> domStack) {
        this.domStack = domStack;
    }

    /**
     * Getter method for instance variable {@link #markXpath}.
     *
     * @return value of instance variable {@link #markXpath}
     */
    public ArrayList<Xpath> getMarkXpath() {
        return markXpath;
    }

    /**
     * Setter method for instance variable {@link #markXpath}.
     *
     * @param find_xpath
     *            value to be assigned to instance variable {@link #markXpath}
     */
    public void setMarkXpath(String find_xpath) {
        // The part before the first "/" is skipped, so an absolute path like "/html/body/div"
        // yields three steps. Steps are appended, so calling this twice without clear()
        // concatenates paths.
        String[] splits = find_xpath.split("/");

        for (int i = 1; i < splits.length; i++) {
            markXpath.add(new Xpath(splits[i]));
        }
    }


    /**
     * Getter method for instance variable {@link #dom}.
     *
     * @return value of instance variable {@link #dom}
     */
    public Dom getDom() {
        return dom;
    }

    /**
     * Setter method for instance variable {@link #dom}.
     *
     * @param dom
     *            value to be assigned to instance variable {@link #dom}
     */
    public void setDom(Dom dom) {
        this.dom = dom;
    }

    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    public void startDocument() throws SAXException {

    }

    public void endDocument() throws SAXException {

    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

    }

    public void endPrefixMapping(String prefix) throws SAXException {

    }

    /**
     * The raw id and class, possibly null, are always appended to the Dom so those lists stay
     * aligned with node indexes; only non-empty cleaned values reach the Feature.
     */
    public void setFeatureFromAtts(Attributes atts, Feature feature) {
        String id = atts.getValue("id");
        dom.getId().add(id);
        if (id != null) {
            // Strips at most one whitespace or slash character, each optionally followed by an
            // escaped space or greater-than entity, in every position of the string.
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
            // Unlike id and class, slashes are kept in style values.
            style_attr = style_attr.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
            if (style_attr.length() > 0) {
                feature.addStyle(style_attr);
            }
        }
    }

    private void CheckMarkXpath(AttributesImpl atts){
        if(atts.getValue("class") != null ){
            if(atts.getValue("class").equals("related_info")){
                System.out.println();
            }
        }

        // Only an element at exactly the mark path's depth can match, because the newly pushed
        // element counts toward domStack.
        if(domStack.size() != markXpath.size()){
            return;
        }

        String tagName = null;
        String id = null;
        String cla = null;
        Xpath tmp_xpath = null;
        int idx;
        int tag_idx;
        int tag_sort = 0;
        // Walks from the deepest open element to the root, comparing each against the path step at
        // the same depth; any mismatch stops the check.
        for (idx = domStack.size() - 1; idx > -1; idx--){
            tag_idx = domStack.get(idx);
            tagName = dom.getTagname().get(tag_idx);
            id = dom.getAttributes().get(tag_idx).getValue("id");
            cla = dom.getAttributes().get(tag_idx).getValue("class");
            // Each step compares tag name, full tag built from id and class, and tagSort, so a
            // sibling position difference also fails the match.
            tag_sort = dom.getTagSort().get(tag_idx);

            String full_xpath = HtmlContentHandler.getFulltag(tagName, id, cla);
            tmp_xpath = new Xpath(tagName, full_xpath, tag_sort);
            if(tmp_xpath.equals(markXpath.get(idx)) == false){
                return;
            }
        }

        // Only the first match is marked, since startElement skips this check once the flag is
        // set. The red border is added to the element's own attributes, which the Dom also holds.
        findMarkXpath = true;
        int style_idx = atts.getIndex("style");
        if (style_idx >= 0) {
            atts.setValue(style_idx, "border:3px solid red;");
        } else {
            atts.addAttribute("", "", "style", "", "border:3px solid red;");
        }
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if(is_abnormal_page == true){
            return;
        }
        // Once more than 10000 tags have been seen, this element is still recorded, but every
        // later SAX event is ignored.
        if(dom.getTagNum() > 10000){
            this.is_abnormal_page = true;
        }
        dom.IncreTagNum();
        dom.getTagname().add(qName);
        dom.getWordCount().add(0);

        dom.getContent().add(new StringBuffer());
        dom.getChildren().add(new ArrayList<Integer>());


        // This node's index is tagNum - 1 after the increment; it is linked to the current top of
        // domStack as its child.
        if (domStack.size() > 0) {
            dom.getParent().add(domStack.get(domStack.size() - 1));
            dom.getChildren().get(domStack.get(domStack.size() - 1)).add(dom.getTagNum() - 1);
        } else {
            dom.getParent().add(-1);
        }

        domStack.add(dom.getTagNum() - 1);
        // Attributes that are not AttributesImpl are stored as null, and CheckMarkXpath casts
        // stored attributes without a null check.
        if(atts instanceof AttributesImpl){
            dom.getAttributes().add((AttributesImpl)atts);
            if(!findMarkXpath){
                CheckMarkXpath((AttributesImpl)atts);
            }
        }
        else{
            dom.getAttributes().add(null);
        }
    }

    /**
     * Getter method for instance variable {@link #is_abnormal_page}.
     *
     * @return value of instance variable {@link #is_abnormal_page}
     */
    public boolean isIs_abnormal_page() {
        return is_abnormal_page;
    }

    /**
     * Setter method for instance variable {@link #is_abnormal_page}.
     *
     * @param is_abnormal_page
     *            value to be assigned to instance variable
     *            {@link #is_abnormal_page}
     */
    public void setIs_abnormal_page(boolean is_abnormal_page) {
        this.is_abnormal_page = is_abnormal_page;
    }


    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if(is_abnormal_page == true){
            return;
        }
        String tagName = null;
        // Pops until an open element with the same name, ignoring case, is closed. An end tag with
        // no matching open element empties the whole stack.
        while (domStack.size() > 0) {
            int idx = domStack.get(domStack.size() - 1);
            tagName = dom.getTagname().get(idx);

            domStack.remove(domStack.size() - 1);
            if (qName.equalsIgnoreCase(tagName)) {
                break;
            }
        }
    }

    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if(is_abnormal_page == true){
            return;
        }
        String s = String.valueOf(ch, start, length);
        // Text is attributed to the innermost open element. Text arriving with an empty stack
        // would throw here.
        int idx = domStack.get(domStack.size() - 1);
        dom.AddContent(idx, s);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {

    }

    public void processingInstruction(String target, String data)
            throws SAXException {

    }

    public void skippedEntity(String name) throws SAXException {

    }

    public static void main(String[] args) throws IOException {


    }
}
