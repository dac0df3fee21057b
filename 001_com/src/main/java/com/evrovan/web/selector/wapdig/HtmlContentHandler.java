/*
 * Collects three things from one SAX parse of an HTML page: the title text, a sequence of element
 * names with closing tags marked by a slash, and the value of every meta tag attribute.
 * startDocument clears all three buffers, so one instance can be reused across documents.
 * endDocument turns tabs into spaces so the results fit tab-separated output.
 */
package com.evrovan.web.selector.wapdig;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HtmlContentHandler implements ContentHandler {
	boolean inTitle = false;
	StringBuilder title = new StringBuilder();
	StringBuffer tags = new StringBuffer();
	StringBuilder metas = new StringBuilder();
	
	int len_limit=5000;

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		inTitle = false;
		title.setLength(0);
		tags.setLength(0);
		metas.setLength(0);
	}

	@Override
	public void endDocument() throws SAXException {
		inTitle = false;
		// Drops the separator space added before the first tag name.
		if (tags.charAt(0) == ' ')
			tags.deleteCharAt(0);
		
		String tmp=metas.toString().replaceAll("\t"," ");
		metas.setLength(0);
		metas.append(tmp);
		
		tmp=tags.toString().replaceAll("\t"," ");
		tags.setLength(0);
		tags.append(tmp);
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
		// Only the element just opened sets inTitle; any other start or end tag clears it, so
		// title text that follows a nested element is not collected.
		if (localName.equalsIgnoreCase("title")) {
			inTitle = true;
		} else {
			inTitle = false;
		}
		
		// The limit is checked before appending, so tags can run slightly past len_limit
		// characters.
		if(tags.length()<len_limit)
			tags.append(" " + localName);

		if (localName.equalsIgnoreCase("meta")) {

			for(int i=0;i<atts.getLength(); i++){
				metas.append(atts.getValue(i)+" ");
			}

			return;

		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		inTitle = false;
		if(tags.length()<len_limit)
			tags.append(" /" + localName);

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// A chunk is added only if the title then stays under 4096 characters; a chunk that would
		// cross the limit is dropped whole.
		if (inTitle && title.length() + length < 4096) {
			title.append(ch, start, length);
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
}
