package com.evrovan.web.selector.adrecognize;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler (for TagSoup) that collects the ad candidates of a page: iframes, ins, embed and
 * object elements and elements whose id or class names an ad. Each candidate's features hold the
 * id, class, style, src and onload values of itself and everything inside it, its box from its
 * width, height, left and top (attributes or style, in px) and the box around its children.
 */
class HtmlContentHandler extends DefaultHandler {
	/**
	 * Matches "ad" as its own token, optionally followed by a digit or a final "s". "top-ad",
	 * "ad_1" and "ads" match; "header" and "load" do not.
	 */
	static final Pattern AD_NAME = Pattern.compile("(?i)(^|[-_ ])ad([-_ 0-9]|s?$)");
	/**
	 * matches() needs the whole tag name to be one of these, so "iframes" is not a candidate.
	 */
	static final Pattern CANDIDATE_TAG = Pattern.compile("iframe|ins|embed|object");

	Vector<Element> ads = new Vector<Element>();
	ArrayList<Element> stack = new ArrayList<Element>();

	@Override
	public void startDocument() throws SAXException {
		// A new vector is made, so a list taken from an earlier document is left as it was.
		ads = new Vector<Element>();
		stack.clear();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		Element e = new Element();
		e.name = qName.toLowerCase();
		PageFeature f = e.feature;
		// The parent's xpath plus this tag, for example "/html/body/div".
		f.xpath = (stack.isEmpty() ? "" : stack.get(stack.size() - 1).feature.xpath) + "/" + e.name;
		addValue(f.ids, atts.getValue("id"));
		addValue(f.classes, atts.getValue("class"));
		addValue(f.style, atts.getValue("style"));
		addValue(f.src, atts.getValue("src"));
		addValue(f.onload, atts.getValue("onload"));
		String style = atts.getValue("style");
		f.width = size(atts.getValue("width"), style, "width");
		f.height = size(atts.getValue("height"), style, "height");
		f.left = size(null, style, "left");
		f.top = size(null, style, "top");
		// Only the element's own first id and class are tested. Its children's values are added
		// later, in endElement.
		boolean ad_name = (f.ids.size() > 0 && AD_NAME.matcher(f.ids.get(0)).find())
				|| (f.classes.size() > 0 && AD_NAME.matcher(f.classes.get(0)).find());
		if (CANDIDATE_TAG.matcher(e.name).matches() || ad_name)
			ads.add(e);
		// Every element goes on the stack, candidate or not, so features collect up through all
		// ancestors.
		stack.add(e);
	}

	private static void addValue(Vector<String> values, String value) {
		if (value != null && value.trim().length() > 0)
			values.add(value.trim());
	}

	/**
	 * A size in px from the attribute, else from the style's property; 0 when neither has one.
	 */
	private static int size(String attr, String style, String property) {
		String value = attr;
		// An attribute such as "100%" or "auto" falls back to the style.
		if ((value == null || !value.trim().matches("-?[0-9]+(px)?")) && style != null) {
			// The required ';' or whitespace before the property keeps "max-width" or
			// "border-left" from matching.
			Matcher m = Pattern.compile("(?i)(^|[;\\s])" + property + "\\s*:\\s*(-?[0-9]+)").matcher(style);
			value = m.find() ? m.group(2) : null;
		}
		if (value == null || !value.trim().matches("-?[0-9]+(px)?"))
			return 0;
		return Integer.parseInt(value.trim().replace("px", ""));
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = qName.toLowerCase();
		// pops until the element that closes, which also closes the unclosed ones inside it
		while (!stack.isEmpty()) {
			Element e = stack.remove(stack.size() - 1);
			// An end tag that matches nothing on the stack pops everything.
			if (!stack.isEmpty())
				addToParent(e.feature, stack.get(stack.size() - 1).feature);
			if (e.name.equals(name))
				break;
		}
	}

	private static void addToParent(PageFeature c, PageFeature p) {
		p.ids.addAll(c.ids);
		p.classes.addAll(c.classes);
		p.style.addAll(c.style);
		p.src.addAll(c.src);
		p.onload.addAll(c.onload);
		// The right edge comes from the child's own box, else from its children's box; left 10
		// with width 300 gives 310.
		int right = c.width > 0 ? c.left + c.width : c.child_right;
		int bottom = c.height > 0 ? c.top + c.height : c.child_bottom;
		// A child with no size of its own or from its children adds nothing to the parent's box.
		if (right > 0 || bottom > 0) {
			p.child_left = Math.min(p.child_left, c.width > 0 ? c.left : c.child_left);
			p.child_top = Math.min(p.child_top, c.height > 0 ? c.top : c.child_top);
			p.child_right = Math.max(p.child_right, right);
			p.child_bottom = Math.max(p.child_bottom, bottom);
		}
	}
}
