package com.evrovan.web.selector.maincontent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Finds the main content blocks of a page by rules on the text standing directly in each block:
 * enough text, not mostly link text, and not much less than the best block. Blocks nested in a
 * chosen block are left out. One instance must not be used by two threads at once.
 */
public class RuleBasedMainContentExtractor {
	/** Least visible characters (blanks removed) of a main block. */
	static final int MIN_TEXT_LEN = 30;
	/** A block whose link text is this share of its text or more is navigation. */
	static final double MAX_LINK_RATIO = 0.5;
	/** A further block must hold at least this share of the best block's text. */
	static final double MIN_SHARE_OF_BEST = 0.3;

	private Parser parser;
	private HtmlContentHandler handler;

	public RuleBasedMainContentExtractor() {
		handler = new HtmlContentHandler();
		parser = new Parser();
		parser.setContentHandler(handler);
	}

	/**
	 * Returns the main blocks of the page, the one with the most text first; an empty list when no
	 * block passes the rules.
	 */
	public List<Element> extractMainContent(String url, String html) throws IOException, SAXException {
		parser.parse(new InputSource(new StringReader(html)));
		List<Element> candidates = new ArrayList<Element>();
		for (Element e : handler.getBlocks()) {
			int len = e.text.length();
			if (len >= MIN_TEXT_LEN && e.link_text_len < len * MAX_LINK_RATIO)
				candidates.add(e);
		}
		Collections.sort(candidates, new Comparator<Element>() {
			public int compare(Element a, Element b) {
				return b.text.length() - a.text.length();
			}
		});
		List<Element> result = new ArrayList<Element>();
		for (Element e : candidates) {
			if (!result.isEmpty() && e.text.length() < result.get(0).text.length() * MIN_SHARE_OF_BEST)
				break;
			boolean nested = false;
			for (Element r : result) {
				if (e.num_xpath.startsWith(r.num_xpath + "/") || r.num_xpath.startsWith(e.num_xpath + "/")) {
					nested = true;
					break;
				}
			}
			if (!nested)
				result.add(e);
		}
		return result;
	}
}
