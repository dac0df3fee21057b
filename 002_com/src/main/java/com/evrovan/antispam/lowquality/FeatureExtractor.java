/*
 * Parses an HTML page with TagSoup into a DOM handler and turns the result into a Feature. init
 * must run first to build the handler and the parser wired to it. Subclasses override getFeature
 * to read the handler's DOM once a page is parsed.
 */
package com.evrovan.antispam.lowquality;

import com.evrovan.antispam.mainBlock.tagsoup.DomParseHandler;

import java.io.IOException;
import java.io.StringReader;

import org.apache.hadoop.conf.Configuration;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FeatureExtractor {
    protected DomParseHandler handler;
    protected Parser parser;

    /**
     * Returns null for pages the handler marks abnormal, and for any parse or extraction
     * exception, which is only printed. Clearing the handler first keeps one page's DOM from
     * leaking into the next, since the same handler is reused for every call.
     */
    public Feature extract(String htmlPage) {
        Feature feature = null;
        handler.clear();
        try {
            parser.parse(new InputSource(new StringReader(htmlPage)));
            if (handler.isIs_abnormal_page()) {
                return null;
            }
            feature = getFeature();
            return feature;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public Feature getFeature() {
        return new Feature();
    }

    public void init(Configuration conf) throws IOException {
        handler = new DomParseHandler();
        parser = new Parser();
        parser.setContentHandler(handler);
    }
}
