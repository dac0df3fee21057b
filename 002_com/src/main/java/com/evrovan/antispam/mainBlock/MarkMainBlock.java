/*
 * Parses an HTML string with TagSoup and sends the SAX events to a MarkMainBlockHandler that is
 * given the xpath to mark. It then rebuilds markup from the handler's Dom, starting at node 0. The
 * parser and handler are created once and reused on every call, so one instance handles one page
 * at a time.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.tagsoup.MarkMainBlockHandler;

import java.io.IOException;
import java.io.StringReader;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MarkMainBlock {

	private MarkMainBlockHandler htmlContentHandler;
	private Parser parser;

	public MarkMainBlock() {
		htmlContentHandler = new MarkMainBlockHandler();
		parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
	}

	public String processMainBlock(String url, String find_xpath, String html) {
		// The shared handler is reset and given this call's xpath before parsing starts.
		htmlContentHandler.clear();
		htmlContentHandler.setMarkXpath(find_xpath);
		try {
			InputSource is = new InputSource(new StringReader(html));
			parser.parse(is);
			// A page flagged abnormal returns null, as every caught failure does, so null does not
			// tell the caller which case happened.
			if ( htmlContentHandler.isIs_abnormal_page() ) {
				return null;
			}
			Dom dom = htmlContentHandler.getDom();	
			String process_html = dom.travel(0);
			
			return process_html;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// Only the catch-all branch prints the url of the failing page.
			System.out.println(url);
		}
		
		return null;
	}
}
