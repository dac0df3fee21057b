package com.evrovan.web.selector.pfe;

import java.util.ArrayList;

/**
 * One selector of the page-feature daemon: it looks at a page's flattened lines (see
 * {@link ContentHandlerTester}) and its text, and returns the urls it selects.
 */
public interface InterParser {

	/**
	 * @param url the page's url (its redirect target when it has one)
	 * @param lines the page as lines: tags, "&lt;a&gt;url\ttext&lt;/a&gt;" links and text
	 * @param OriPageStr the whole decoded page
	 * @return the selected urls, each with its selectType; empty when the page is not selected
	 */
	ArrayList<OutputInfo> anaArray(String url, ArrayList<String> lines, String OriPageStr);
}
