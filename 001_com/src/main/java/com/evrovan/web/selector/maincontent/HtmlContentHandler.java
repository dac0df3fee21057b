package com.evrovan.web.selector.maincontent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler (for TagSoup) that collects the block elements of a page with their xpaths and the
 * visible text standing directly in each; reused across documents, startDocument clears it.
 */
public class HtmlContentHandler extends DefaultHandler {
	static final Set<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList(
			"div", "td", "table", "ul", "ol", "dl", "article", "section", "form", "body"));
	static final Set<String> HIDDEN_TAGS = new HashSet<String>(Arrays.asList(
			"script", "style", "noscript", "select", "option", "textarea", "head"));

	/** One open element. */
	static class Node {
		String name;
		Element element;
		Node block;	// nearest open block element, itself if it is one
		boolean hidden;
		boolean in_a;
		HashMap<String, Integer> child_sorts = new HashMap<String, Integer>();
	}

	ArrayList<Node> stack = new ArrayList<Node>();
	List<Element> blocks = new ArrayList<Element>();

	/**
	 * Full tag of an element: tag, id and class joined by "-", e.g. ul-A-B for
	 * &lt;ul id=A class=B&gt;; a missing value stays empty, blanks and "/" are dropped.
	 */
	public static String getFulltag(String tag, String id, String cla) {
		return tag + "-" + clean(id) + "-" + clean(cla);
	}

	private static String clean(String s) {
		return s == null ? "" : s.replaceAll("[\\s/]", "");
	}

	public List<Element> getBlocks() {
		return blocks;
	}

	@Override
	public void startDocument() throws SAXException {
		stack.clear();
		blocks = new ArrayList<Element>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		String name = qName.toLowerCase();
		Node parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		int sort = 0;
		if (parent != null) {
			Integer n = parent.child_sorts.get(name);
			sort = n == null ? 1 : n + 1;
			parent.child_sorts.put(name, sort);
		}
		Node node = new Node();
		node.name = name;
		Element e = new Element();
		e.name = name;
		String id = atts.getValue("id");
		String cla = atts.getValue("class");
		e.full_name = getFulltag(name, id, cla);
		String attr = "";
		if (id != null && id.trim().length() > 0)
			attr = "@id='" + id.trim() + "'";
		if (cla != null && cla.trim().length() > 0)
			attr += (attr.length() > 0 ? " and " : "") + "@class='" + cla.trim() + "'";
		String parent_xpath = parent == null ? "" : parent.element.xpath;
		String parent_num_xpath = parent == null ? "" : parent.element.num_xpath;
		e.xpath = parent_xpath + "/" + name + (attr.length() > 0 ? "[" + attr + "]" : "");
		e.num_xpath = parent_num_xpath + "/" + e.full_name + "[" + sort + "]";
		node.element = e;

		String style = atts.getValue("style");
		boolean display_none = style != null && style.toLowerCase().replaceAll("\\s", "").indexOf("display:none") >= 0;
		node.hidden = (parent != null && parent.hidden) || display_none || HIDDEN_TAGS.contains(name);
		node.in_a = (parent != null && parent.in_a) || name.equals("a");
		node.block = BLOCK_TAGS.contains(name) || parent == null ? node : parent.block;
		if (node.block == node)
			blocks.add(e);
		stack.add(node);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = qName.toLowerCase();
		// pops until the element that closes, which also closes the unclosed ones inside it
		while (!stack.isEmpty()) {
			Node node = stack.remove(stack.size() - 1);
			if (node.name.equals(name))
				break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (stack.isEmpty())
			return;
		Node node = stack.get(stack.size() - 1);
		if (node.hidden)
			return;
		String s = new String(ch, start, length).replaceAll("[\\s\u00a0\u3000]", "");
		Element block = node.block.element;
		block.text.append(s);
		if (node.in_a)
			block.link_text_len += s.length();
	}
}
