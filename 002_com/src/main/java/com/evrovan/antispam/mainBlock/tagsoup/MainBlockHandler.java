package com.evrovan.antispam.mainBlock.tagsoup;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.bean.Element;
import com.evrovan.antispam.mainBlock.bean.Feature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;


public class MainBlockHandler implements ContentHandler {

    //document locator
    Locator locator;
    /**
     * Open elements, outermost first, kept at the same depth as domStack so the two are pushed and
     * popped together.
     */
    private Vector<Element> path;
    ArrayList<Integer> domStack;
    /**
     * Candidate elements keyed by Dom index.
     */
    private HashMap<Integer, Element> candidates;
    /**
     * One "/tag" or "/tag[...]" step per open element; a step is cut off at its last slash when
     * the element closes.
     */
    StringBuffer xpath;
    private boolean is_abnormal_page;

    private int start_idx;
    /**
     * Elements whose Dom index is at or above this are not added to candidates; Integer.MAX_VALUE
     * means no limit.
     */
    private int end_idx;

    public boolean isIs_abnormal_page() {
        return is_abnormal_page;
    }

    public void setIs_abnormal_page(boolean is_abnormal_page) {
        this.is_abnormal_page = is_abnormal_page;
    }

    public int getStart_idx() {
        return start_idx;
    }

    public void setStart_idx(int start_idx) {
        this.start_idx = start_idx;
    }

    public int getEnd_idx() {
        return end_idx;
    }

    public void setEnd_idx(int end_idx) {
        this.end_idx = end_idx;
    }


    int idx = 0;
    private Dom dom;

    public Dom getDom() {
        return dom;
    }

    public void setDom(Dom dom) {
        this.dom = dom;
    }

    public MainBlockHandler() {
        path = new Vector<Element>();
        candidates = new HashMap<Integer, Element>();
        xpath = new StringBuffer();
        is_abnormal_page = false;
        dom = new Dom();
        domStack = new ArrayList<Integer>();
        start_idx = 0;
        end_idx = Integer.MAX_VALUE;
    }

    public void clear() {
        idx = 0;
        path.clear();
        candidates.clear();
        xpath.setLength(0);
        is_abnormal_page = false;
        dom.clear();
        domStack.clear();
        start_idx = 0;
        end_idx = Integer.MAX_VALUE;
    }


    public HashMap<Integer, Element> getCandidates() {
        return candidates;
    }

    public void setCandidates(HashMap<Integer, Element> candidates) {
        this.candidates = candidates;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    @Override
    public void startDocument() throws SAXException {
        clear();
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


    public void setFeatureFromAtts(Attributes atts, Feature feature) {
        String id = atts.getValue("id");
        dom.getId().add(id);
        if (id != null) {
            id = id.replaceAll("[ \t\r\n/]?(&nbsp;)?(&gt;)?", "");
            if (id.length() > 0) {
                feature.addId(id);
            }
        }


        String class_attr = atts.getValue("class");

        dom.getCla().add(class_attr);
        if (class_attr != null) {

            if ((class_attr.indexOf("footer") != -1) || (class_attr.indexOf("copyright") != -1)) {
                end_idx = dom.getTagNum();
            }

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

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        if (is_abnormal_page)
            return;
        Element element = new Element();
        element.setTag(qName);
        Feature feature = new Feature();
        setFeatureFromAtts(atts, feature);
        String attr_str = "";
        // Only the first cleaned id and class are used: id "main" and class "box" give
        // "/div[@id='main' and @class='box']", and neither gives "/div".
        if (feature.getIds().size() > 0) {
            attr_str += "@id='" + feature.getIds().get(0) + "'";
        }

        if (feature.getClasses().size() > 0) {
            if (attr_str.length() > 0) {
                attr_str += " and ";
            }
            attr_str += "@class='" + feature.getClasses().get(0) + "'";

        }

        if (attr_str.length() > 0) {
            xpath.append("/" + qName + "[" + attr_str + "]");
        } else {
            xpath.append("/" + qName);
        }

        // A path over 2000 characters or more than 10000 recorded tags stops further processing,
        // though the current element is still stored in full.
        if (xpath.length() > 2000) {
            is_abnormal_page = true;
        }

        if (dom.getTagNum() > 10000) {
            is_abnormal_page = true;
        }


        feature.setXpath(xpath.toString());
        element.setFeature(feature);
        path.add(element);

        // After the increment, the tag count minus one is this element's Dom index, pushed at the
        // same depth as its Element on path.
        dom.IncreTagNum();
        dom.getTagname().add(qName.intern());
        dom.getWordCount().add(0);
        dom.getChildren().add(new ArrayList<Integer>());

        if (domStack.size() > 0) {
            dom.getParent().add(domStack.get(domStack.size() - 1));
            dom.getChildren().get(domStack.get(domStack.size() - 1)).add(dom.getTagNum() - 1);
        } else
            dom.getParent().add(-1);
        domStack.add(dom.getTagNum() - 1);
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (is_abnormal_page)
            return;
        // Pops path, xpath and domStack together until the element whose tag equals qName ignoring
        // case. A popped candidate takes the index at the top of domStack, which is its own
        // because the stacks share depth.
        Element e = null;
        while (path.size() > 0) {
            e = path.get(path.size() - 1);
            if (e.isIs_mainblock()) {
                e.setIdx(domStack.get(domStack.size() - 1));
                if (e.getIdx() < end_idx) {
                    candidates.put(e.getIdx(), e);
                }
            }

            xpath.delete(xpath.lastIndexOf("/"), xpath.length());
            path.remove(path.size() - 1);
            domStack.remove(domStack.size() - 1);
            if (qName.equalsIgnoreCase(e.getTag())) {
                break;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (is_abnormal_page)
            return;
        Element e = path.get(path.size() - 1);
        String tag = e.getTag();
        Feature feature = e.getFeature();

        String s = String.valueOf(ch, start, length);
        // Counts characters after cleaning, so "Hi there" adds 7 to the feature and to the
        // innermost element's Dom count.
        s = s.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
        feature.increWordCount(s.length());
        if (dom.getWordCount().size() > path.size() - 1) {
            int old_count = dom.getWordCount().get(domStack.get(domStack.size() - 1));
            dom.getWordCount().set(domStack.get(domStack.size() - 1), old_count + s.length());
        }


        // Pieces of two characters or fewer, and text in script, style or link, add to the counts
        // but never make a candidate.
        if (s.length() > 2 && !tag.equalsIgnoreCase("script") && !tag.equalsIgnoreCase("style") && !tag.equalsIgnoreCase("link")) {


            // mark ancestors as having content until one already is
            Element el = null;
            // Stopping at the first marked ancestor is enough, since marking always continues up
            // to the root or to an already marked element, so everything above a marked one is
            // marked.
            for (int i = path.size() - 1; i >= 0; i--) {
                el = path.get(i);
                if (el.isHas_norm_content()) {
                    break;
                } else {
                    el.setHas_norm_content(true);
                }
            }

            e.setIs_mainblock(true);

            feature.addContent(s);

        }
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


    /**
     * Reads a.html as UTF-8 into a 4 MiB buffer with one read and parses it with TagSoup using
     * this handler. It then prints each candidate whose cleaned character count exceeds 20 as
     * count, text, Dom index and path, separated by tabs.
     */
    public static void main(String[] args) throws IOException {
        FileInputStream f_stream = new FileInputStream(new File("a.html"));
        byte[] bs = new byte[4194304];
        int len = f_stream.read(bs);
        String s = new String(bs, 0, len, "UTF-8");
        f_stream.close();


        MainBlockHandler htmlContentHandler = new MainBlockHandler();
        Parser parser = new Parser();
        parser.setContentHandler(htmlContentHandler);
        try {
            parser.parse(new InputSource(new StringReader(s)));
            HashMap<Integer, Element> strs = htmlContentHandler.getCandidates();
            int area = 0;


            Set<Integer> key_set = strs.keySet();

            Iterator<Integer> it = key_set.iterator();
            Integer key = null;
            Element ele = null;
            Feature fea = null;
            while (it.hasNext()) {
                key = it.next();
                ele = strs.get(key);
                fea = ele.getFeature();
                if (fea.getWordCount() > 20)
                    System.out.println(fea.getWordCount() + "\t" + fea.getContent().toString() + "\t" + ele.getIdx() + "\t" + fea.getXpath());
            }
            System.out.println("area ratio: " + area / (1440.0 * 900.0));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

}
