/*
 * Flattens a page, through SAX callbacks, into lines: each anchor becomes one line
 * "<a>url\ttext</a>" that holds its nested tags and text, other tags each become their own line,
 * and text outside anchors becomes a line for each callback. strOneLine holds the line being
 * built; aflag marks that an anchor is open, and lmasker marks that a script or style element is
 * open. Raw href values are also collected, and each callback records timing and memory figures.
 * initVal must run before each new document because the lists are reused.
 */
package com.evrovan.web.selector.pfe;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class ContentHandlerTester implements ContentHandler {

    boolean inTitle = false;

    /**
     * Raw href values, before completion or encoding.
     */
    ArrayList<String> hrefs = new ArrayList<String>(128);

    ArrayList<String> lines = new ArrayList<String>(1024);

    String strOneLine = "";

    boolean aflag = false;
    boolean lmasker = false;

    /**
     * These are used to complete and encode anchor URLs; initVal resets them to empty and utf-8.
     */
    String pageurl = "";
    String pageEncoding = "utf-8";

    long memStartDoc;
    long memEndDoc;
    long pointStartDoc;
    long pointEndDoc;
    long startsaxtime;
    long insaxtime;

    long memStartEle;
    long pointStartEle;
    long debugStartEleTime;
    long timeStartEleTime;

    long memEndEle;
    long pointEndEle;
    long debugEndEleTime;
    long timeEndEleTime;

    long memChar;
    long pointChar;
    long debugCharTime;
    long timeCharTime;

    public void initVal() {
        inTitle = false;
        hrefs.clear();
        lines.clear();
        strOneLine = "";
        aflag = false;
        lmasker = false;
        pageurl = "";
        pageEncoding = "utf-8";
        timeStartEleTime = 0;
        timeEndEleTime = 0;
        timeCharTime = 0;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
        Runtime runtime = Runtime.getRuntime();

        pointStartDoc = System.nanoTime();
        // Used heap in whole MiB by integer division: 52,428,800 bytes gives 50.
        memStartDoc = (runtime.totalMemory() - runtime.freeMemory())
                / (1024l * 1024l);

        startsaxtime = System.nanoTime();

    }

    @Override
    public void endDocument() throws SAXException {
        Runtime runtime = Runtime.getRuntime();

        pointEndDoc = System.nanoTime();
        memEndDoc = (runtime.totalMemory() - runtime.freeMemory())
                / (1024l * 1024l);

        // Nanoseconds from startDocument to endDocument.
        insaxtime = System.nanoTime() - startsaxtime;
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {

        Runtime runtime = Runtime.getRuntime();

        pointStartEle = System.nanoTime();
        memStartEle = (runtime.totalMemory() - runtime.freeMemory())
                / (1024l * 1024l);
        /** 开始时间 */
        debugStartEleTime = System.nanoTime();

        if (qName.equals("title")) {
            inTitle = true;
        } else if (qName.equals("a")) {
            int hrefIndex = atts.getIndex("href");
            if (-1 != hrefIndex) {
                hrefs.add(atts.getValue(hrefIndex));
            }
        }

        if (qName.equals("a")) {
            aflag = true;
            strOneLine += "<" + qName + ">";
            // 处理href属性
            for (int i = 0; i < atts.getLength(); i++) {
                if (atts.getLocalName(i).equals("href")) {

                    String outUrl;
                    try {
                        // The completed and normalized URL is followed by a tab only if it
                        // contains no "javascript"; otherwise the line has no tab, and anaType1 in
                        // ArrayContentParser reads it as text with an empty URL.
                        outUrl = URIProc.complete(pageurl, URIProc.urlEncoder(
                                atts.getValue(i), pageEncoding));
                        outUrl = URIProc.outputUrlProc(outUrl);
                        if (outUrl.indexOf("javascript") == -1)
                            strOneLine += outUrl + "\t";
                    } catch (URISyntaxException e) {
                        // On a bad URI no URL goes into the line.
                        e.printStackTrace();
                    }

                }
            }
        } else if (qName.equals("script") || qName.equals("style")) {
            // Flushes strOneLine, including any open anchor line, as one line; characters then
            // drops all text until the end tag.
            lmasker = true;
            strOneLine += "<" + qName + ">";
            lines.add(strOneLine);

            strOneLine = "";
        } else {
            // Inside an anchor, other tags are folded into the anchor line, so its text can carry
            // markup that checkBlock strips later.
            if (aflag) {
                strOneLine += "<" + qName + ">";
            } else {
                strOneLine += "<" + qName + ">";
                lines.add(strOneLine);

                strOneLine = "";
            }
        }

        // The three time totals add up nanoseconds across all callbacks; the point, mem and debug
        // fields keep only the latest call's values.
        timeStartEleTime += System.nanoTime() - debugStartEleTime;

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        Runtime runtime = Runtime.getRuntime();

        pointEndEle = System.nanoTime();
        memEndEle = (runtime.totalMemory() - runtime.freeMemory())
                / (1024l * 1024l);
        /** 开始时间 */
        debugEndEleTime = System.nanoTime();

        if (qName.equals("title")) {
            inTitle = false;
        }

        if (qName.equals("a")) {
            aflag = false;
            strOneLine += "</" + qName + ">";

            lines.add(strOneLine);

            strOneLine = "";
        } else if (qName.equals("script") || qName.equals("style")) {
            lmasker = false;
            strOneLine += "</" + qName + ">";

            qName = "<" + qName + ">";

            lines.add(strOneLine);

            strOneLine = "";
        } else {
            if (aflag) {
                strOneLine += "</" + qName + ">";
            } else {
                strOneLine += "</" + qName + ">";

                qName = "<" + qName + ">";

                lines.add(strOneLine);

                strOneLine = "";
            }
        }

        timeEndEleTime += System.nanoTime() - debugEndEleTime;

    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        Runtime runtime = Runtime.getRuntime();

        pointChar = System.nanoTime();
        memChar = (runtime.totalMemory() - runtime.freeMemory())
                / (1024l * 1024l);
        /** 开始时间 */
        debugCharTime = System.nanoTime();

        int usefulCharNum = 0;
        if (!lmasker) {
            for (int i = start; i < start + length; i++) {
                // Keeps only characters above space that are not U+00A0, so "a b" becomes "ab".
                if (ch[i] > ' ' && ch[i] != (char) (160)) {
                    usefulCharNum += 1;
                    strOneLine += ch[i];
                }
            }
        }
        // Outside an anchor, each callback with kept text emits a line, so text split across
        // callbacks yields several lines; inside an anchor, the text accumulates until </a>.
        if (!aflag && usefulCharNum != 0) {

            lines.add(strOneLine);

            strOneLine = "";
        }

        timeCharTime += System.nanoTime() - debugCharTime;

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

}
