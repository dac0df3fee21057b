package com.evrovan.web.selector.pfe;

import java.util.ArrayList;

/**
 * The FILTER selector: the list blocks of links like the page's own url, found by
 * {@link ArrayContentParser}.
 */
public class FilterParser implements InterParser {

	@Override
	public ArrayList<OutputInfo> anaArray(String url, ArrayList<String> lines, String OriPageStr) {
		// ArrayContentParser keeps a page's state and result list in its fields: one for each page
		return new ArrayContentParser().anaArray(url, lines);
	}
}
