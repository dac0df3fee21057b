package com.evrovan.web.selector.pfe;

/**
 * One url that a parser selected. selectType: 1 FILTER, 2 PAGELIST, 3 FOREIGN, 4 WAPPAGE,
 * 5 SEARCH; comm is the parser's remark (the page number for a page list).
 */
public class OutputInfo {
	String url = "";
	int selectType;
	String comm = "";
}
