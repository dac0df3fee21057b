package com.evrovan.antispam.page;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * base page object. contains many common elements in an html page, such as
 * title.
 */
public class Page {
	// base url
	private String url;
	// page html
	private String html;
	// page title
	private String title;
	// spiderHeaders
	private String[] spiderHeaders;
	// responseHeaders
	private String[] responseHeaders;
	// document of page
	private Document document;
	// dynamic attributes(user-defined features)
	private Map<String, Object> dynamicAttributes = new HashMap<String, Object>();

	// For parsing the other type of data page.
	private String xmlPage;
	/**
	 * Result of buildXmlDom; stays null until that succeeds, and getXmlElementByXpath needs it.
	 */
	private DOMResult dom;

	/**
	 * Each feature name may be set only once; a second call throws even when the value is the
	 * same.
	 */
	public void set(String name, Object value) {
		if (dynamicAttributes.containsKey(name)) {
			throw new RuntimeException(String.format(
					"`set` is called more than once for feature ·%s·", name));
		}

		dynamicAttributes.put(name, value);
	}

	public Object get(String name) {
		return dynamicAttributes.get(name);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getHtml() {
		return html;
	}

	/**
	 * Parses html into the document without updating title; setDocument is the path that sets the
	 * title.
	 */
	public void buildHtmlDom() {
		this.document = Jsoup.parse(html);
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getXmlPage() {
		return xmlPage;
	}

	public void setXmlPage(String xmlPage) {
		this.xmlPage = xmlPage;
	}

	/**
	 * An xml string parse to a xml doc object.
	 */
	public void buildXmlDom() {
		// Any parse failure is only printed, so dom may remain null or partially filled.
		try {
			TransformerFactory transFact = TransformerFactory.newInstance();
			// block external entities and DTDs
			transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			Transformer transFormer = transFact.newTransformer();
			dom = new DOMResult();
			// An identity transform with no stylesheet, used only to turn the XML string into a
			// DOM tree.
			transFormer.transform(new StreamSource(new StringReader(xmlPage)),
					dom);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Get some node content for Xpath query string.
	 */
	public String getXmlElementByXpath(String path) {
		try {
			// parse the expression
			XPath xpath = XPathFactory.newInstance().newXPath();
			return getXmlElementByXpath(xpath.compile(path));
		} catch (XPathExpressionException xe) {
			xe.printStackTrace();
			return null;
		}
	}

	/**
	 * Get some node content for a compiled Xpath query.
	 */
	public String getXmlElementByXpath(XPathExpression expression) {
		// When several nodes match, the last one's value wins; no match returns null.
		String value = null;
		try {
			// run the query and get a nodeList
			NodeList nodeList = (NodeList) expression.evaluate(
					dom.getNode(), XPathConstants.NODESET);
			// transverse the result
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node node = nodeList.item(i);
				// For an element the value of its first child is used; an element with no children
				// gives an empty string.
				if (node.getNodeType() == Node.ATTRIBUTE_NODE)
					value = node.getNodeValue();
				else if (node.getNodeType() == Node.ELEMENT_NODE)
					value = node.getFirstChild() == null ? "" : node.getFirstChild().getNodeValue();

			}
		} catch (XPathExpressionException xe) {
			xe.printStackTrace();
			return null;
		}
		return value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
		// document must not be null; its title replaces any earlier title.
		this.setTitle(this.document.title());
	}

	@Override
	public String toString() {
		return String
				.format("Page [url=%s, html=%s, title=%s, spiderHeaders=%s, responseHeaders=%s, document=%s, dynamicAttributes=%s]",
						url, html, title, spiderHeaders, responseHeaders,
						document, dynamicAttributes);
	}

	public String[] getSpiderHeaders() {
		return spiderHeaders;
	}

	public void setSpiderHeaders(String[] spiderHeaders) {
		this.spiderHeaders = spiderHeaders;
	}

	public String[] getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(String[] responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public static void main(String[] args) {
		Page page = new Page();
		System.out.println(page);
	}
}
