/*
 * Builds a flat Dom from TagSoup SAX events and finds the nodes where the given block xpaths
 * begin. Each recorded start tag appends one entry to the Dom's parallel lists: name, word count,
 * text buffer, children, parent, same-name sibling ordinal and attributes. domStack holds the
 * indexes of the open elements so that end tags and text reach the right node. Callers must clear,
 * then call addMarkXpath for each block, then parse. While no match is open, each new element's
 * stack path is compared with the marks; a hit is stored in markXpathGoal and mainBlocks, and
 * matching pauses until that element closes. After more than 10000 tags the page is flagged
 * abnormal and later events are ignored.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mainBlock.bean.Dom;
import com.evrovan.antispam.mainBlock.bean.Feature;
import com.evrovan.antispam.mainBlock.bean.Xpath;
import com.evrovan.web.selector.maincontent.HtmlContentHandler;

import java.io.IOException;
import java.util.ArrayList;

import org.ccil.cowan.tagsoup.AttributesImpl;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * 爬取视频选集handler类 用于获取视频选集页的信息，作为选集页和非选集页的分类特征
 */
public class VideoCollectionHandler implements ContentHandler {
	/** 页面解析结果dom */
	private Dom dom;
	/** 解析结果的locator */
	private Locator locator;
	/** 解析标签时的标签栈，用来记录标签的父子关系 */
	private ArrayList<Integer> domStack;
	/** 是否是非正常页面的标志位 */
	private boolean is_abnormal_page;
	/** 匹配的xpath */
	private ArrayList<ArrayList<Xpath>> markXpaths;
	/** 标记匹配的xpath路径 */
	private int goal_mark_xpath_idx;
	/** 匹配的xpath对应的节点的位置下标,格式为[im_mark_xpaths_index[block_index]] */
	private ArrayList<ArrayList<Integer>> markXpathGoal;
	/** 匹配到的主要区块 */
	private ArrayList<Integer> mainBlocks;

	public ArrayList<ArrayList<Integer>> getMarkXpathGoal() {
		return markXpathGoal;
	}

	public VideoCollectionHandler() {
		dom = new Dom();
		domStack = new ArrayList<Integer>();
		markXpaths = new ArrayList<ArrayList<Xpath>>();
		is_abnormal_page = false;
		goal_mark_xpath_idx = -1;
		markXpathGoal = new ArrayList<ArrayList<Integer>>();
		mainBlocks = new ArrayList<Integer>();
	}

	/**
	 * clear 清空数据
	 */
	public void clear() {
		// Resets every per-page list and flag but keeps the same list objects, so lists obtained
		// earlier through getters now show the cleared contents.
		dom.clear();
		domStack.clear();
		markXpaths.clear();
		is_abnormal_page = false;
		goal_mark_xpath_idx = -1;
		markXpathGoal.clear();
		mainBlocks.clear();
	}

	public ArrayList<Integer> getMainBlocks() {
		return mainBlocks;
	}

	public void setMainBlocks(ArrayList<Integer> mainBlocks) {
		this.mainBlocks = mainBlocks;
	}

	public Locator getLocator() {
		return locator;
	}

	public void setLocator(Locator locator) {
		this.locator = locator;
	}

	public ArrayList<Integer> getDomStack() {
		return domStack;
	}

	public void setDomStack(ArrayList<Integer> domStack) {
		this.domStack = domStack;
	}

	public ArrayList<ArrayList<Xpath>> getMarkXpaths() {
		return markXpaths;
	}

	/**
	 * Splitting a path with a leading slash drops the empty first piece: "/html/body/div" gives
	 * three Xpath steps, one per depth, which checkXpaths lines up with domStack. A matching empty
	 * goal list is added so both lists keep the same index.
	 */
	public void addMarkXpath(String find_xpath) {
		ArrayList<Xpath> markXpath = new ArrayList<Xpath>();
		String[] splits = find_xpath.split("/");
		for (int i = 1; i < splits.length; i++)
			markXpath.add(new Xpath(splits[i]));
		markXpaths.add(markXpath);

		markXpathGoal.add(new ArrayList<Integer>());
	}

	public Dom getDom() {
		return dom;
	}

	public void setDom(Dom dom) {
		this.dom = dom;
	}

	/**
	 * 设置当前文档的locator
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	/**
	 * 标签解析前的操作 (暂时为空)
	 */
	@Override
	public void startDocument() throws SAXException {
	}

	/**
	 * 标签解析后的操作 (暂时为空)
	 */
	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * @param prefix
	 *            需要定义的前缀
	 * @param uri
	 *            URI
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

	/**
	 * @param prefix
	 *            前缀映射结束 (暂时为空)
	 */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * 设置特征
	 * 
	 * @param atts
	 *            atts
	 * @param feature
	 *            feature
	 */
	public void setFeatureFromAtts(Attributes atts, Feature feature) {
		// attributes属性抽id... css class style等seter filter不必要的内容重新seter
		String id = atts.getValue("id");
		// Raw id and class values, including null, are stored for each node before cleaning; style
		// is not stored in the Dom.
		dom.getId().add(id);
		if (id != null) {// 去空白、/ &nbsp; &gt;
			id = id.replaceAll("[ \t\r\n/]?(&nbsp;)?(&gt;)?", "");
			if (id.length() > 0)
				feature.addId(id);
		}
		String class_attr = atts.getValue("class");
		dom.getCla().add(class_attr);
		if (class_attr != null) {// 去空白、/ &nbsp; &gt;
			class_attr = class_attr.replaceAll("[ \t\r\n/]?(&nbsp;)?(&gt;)?", "");
			if (class_attr.length() > 0)
				feature.addClass(class_attr);
		}
		String style_attr = atts.getValue("style");
		if (style_attr != null) {// 去\r\n &nbsp; &gt;
			style_attr = style_attr.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
			if (style_attr.length() > 0)
				feature.addStyle(style_attr);
		}
	}

	/**
	 * 检查当前标签栈是否与给定的xpath匹配(不比较最外两层)
	 */
	private boolean checkXpaths(ArrayList<Xpath> markXpath) {

		// Depth must match exactly, because each step is compared with the node at the same stack
		// position.
		if (domStack.size() != markXpath.size()) {
			return false;
		}

		String tagName = null;
		String id = null;
		String cla = null;
		Xpath tmp_xpath = null;
		int tag_idx;
		int idx = domStack.size() - 1;
		int tag_sort = 0;
		// Compares nodes from the innermost outward, stopping at depth 2, so the first two steps
		// are never checked. For each node an Xpath is rebuilt from its tag name, its id/class
		// full tag and its sibling ordinal, then compared with equals.
		for (; idx > 1; idx--) {
			tag_idx = domStack.get(idx);
			tagName = dom.getTagname().get(tag_idx);
			id = dom.getAttributes().get(tag_idx).getValue("id");
			cla = dom.getAttributes().get(tag_idx).getValue("class");
			tag_sort = dom.getTagSort().get(tag_idx);
			String full_xpath = HtmlContentHandler.getFulltag(tagName, id, cla);
			tmp_xpath = new Xpath(tagName, full_xpath, tag_sort);
			if (!tmp_xpath.equals(markXpath.get(idx))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 新开始的标签检查是否匹配某个markXpath
	 * 
	 * @return 匹配的markXpath下标，未匹配返回-1
	 */
	private int CheckMarkXpathStart(AttributesImpl atts) {

		String cla = atts.getValue("class");
		if ("home_left".equals(cla)) {
			System.out.println();
		}
		ArrayList<Xpath> markXpath = null;
		int i = 0;
		// Returns the first mark whose path equals the current stack. The new element is already
		// on domStack, so a match ends at that element.
		for (i = 0; i < markXpaths.size(); i++) {
			markXpath = markXpaths.get(i);
			// 子节点全部匹配的情况下
			if (checkXpaths(markXpath))
				break;
		}
		if (i == markXpaths.size())
			i = -1;
		return i;
	}

	/**
	 * 检查当前标签栈是否仍匹配下标为xpath_idx的markXpath，用于判断匹配块是否结束
	 */
	private boolean CheckMarkXpathEnd(int xpath_idx) {
		// An out-of-range index counts as no match.
		if (xpath_idx > -1 && xpath_idx < markXpaths.size()) {
			ArrayList<Xpath> markXpath = null;

			markXpath = markXpaths.get(xpath_idx);
			if (checkXpaths(markXpath))
				return true;
		}
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		if (is_abnormal_page)
			return;
		// The check runs before the count grows, so the element that crosses 10000 is still
		// recorded and only later events are dropped.
		if (this.dom.getTagNum() > 10000)
			is_abnormal_page = true;

		this.dom.IncreTagNum();// tag_num++
		String tag_name = qName;
		this.dom.getTagname().add(tag_name);// ArrayList.add O(1)
		this.dom.getWordCount().add(0);
		StringBuffer stringBuffer = new StringBuffer();
		this.dom.getContent().add(stringBuffer);
		ArrayList<Integer> children = new ArrayList<Integer>();
		this.dom.getChildren().add(children);

		int p_idx = 0;
        int c_idx =0;
        // The new node's index is the incremented count minus one, which is its position in every
        // parallel list.
        c_idx = this.dom.getTagNum() - 1;

        if (domStack.size() > 0) {
			p_idx = domStack.get(domStack.size() - 1);
			this.dom.getParent().add(p_idx);

			children = (ArrayList<Integer>) this.dom.getChildren().get(p_idx);
			// Ordinal among same-name siblings: the nearest earlier sibling whose name matches
			// case-sensitively gives its ordinal plus one, so children div, p, div get 1, 1, 2. A
			// root node gets 0.
			int tagSort = 1;
			for (int i = children.size() - 1; i > -1; i--) {
				int s_idx = children.get(i);
				if (this.dom.getTagname().get(s_idx).equals(tag_name)) {
					tagSort = tagSort + this.dom.getTagSort().get(s_idx);
					break;
				}

			}
			this.dom.getTagSort().add(tagSort);
			children.add(c_idx);

		} else {
			this.dom.getParent().add(-1);
			this.dom.getTagSort().add(0);

		}
		// Pushed before the mark check so that checkXpaths sees the new element at the top of the
		// stack.
		domStack.add(c_idx);

		// Only AttributesImpl values are kept and checked against the marks. Any other attribute
		// type stores null and skips matching.
		if (atts instanceof AttributesImpl) {
			this.dom.getAttributes().add((AttributesImpl) atts);

			// While a matched block is open no new match is searched for, so nested matches are
			// not recorded as separate blocks.
			if (goal_mark_xpath_idx == -1) {
				goal_mark_xpath_idx = CheckMarkXpathStart((AttributesImpl) atts);
				if (goal_mark_xpath_idx > -1
						&& goal_mark_xpath_idx < markXpathGoal.size()) {
					markXpathGoal.get(goal_mark_xpath_idx).add(c_idx);
					// 取出匹配块内第一个节点
					mainBlocks.add(c_idx);
				}
			}

		} else {
			this.dom.getAttributes().add(null);
		}

	}

	public boolean isIs_abnormal_page() {
		return is_abnormal_page;
	}

	public void setIs_abnormal_page(boolean is_abnormal_page) {
		this.is_abnormal_page = is_abnormal_page;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (is_abnormal_page)
			return;

		String tagName = null;
		// Pops until an open element with the same name, ignoring case, is removed, which also
		// closes any unclosed inner tags. If no name matches, the stack is emptied.
		while (domStack.size() > 0) {

			// The open match ends when the stack, just before a pop, equals its path again, that
			// is, when the matched element is on top as it is removed.
			if (goal_mark_xpath_idx > -1
					&& CheckMarkXpathEnd(goal_mark_xpath_idx)) {
				goal_mark_xpath_idx = -1;
			}
			int idx = domStack.get(domStack.size() - 1);
			tagName = this.dom.getTagname().get(idx);
			domStack.remove(domStack.size() - 1);
			if (qName.equalsIgnoreCase(tagName)) {
				break;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (is_abnormal_page)
			return;
		String s = String.valueOf(ch, start, length);
		// Text is appended only to the innermost open element; its ancestors' buffers get nothing.
		int idx = domStack.get(domStack.size() - 1);
		this.dom.AddContent(idx, s);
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

	/**
	 * @param args
	 *            自测入参
	 * @function 自测函数
     * @throws IOException
     *             输入输出异常
	 */
	public static void main(String[] args) throws IOException {
		return;
	}
};
