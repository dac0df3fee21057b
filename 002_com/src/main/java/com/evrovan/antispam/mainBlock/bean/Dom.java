/*
 * Stores a parsed HTML tree as parallel lists indexed by node number: tag name, attributes, own
 * text, parent index and child indexes, plus word count, id, class, visibility and sort values.
 * Callers add one entry per node to each list and bump tagNum. Downward methods (travel,
 * getAllText, getAllVisableText) recurse through children from an index. Upward methods (isAnchor,
 * getParentIdArr, the xpath builders, getParentIdStr) follow parent links until the index leaves
 * 0..tagNum-1. clear() empties everything so the instance can be reused.
 */
package com.evrovan.antispam.mainBlock.bean;

import com.evrovan.web.selector.maincontent.HtmlContentHandler;

import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.AttributesImpl;

public class Dom {

	/**
	 * Every walk treats an index below 0 or at or above tagNum as absent, so tagNum must equal the
	 * number of nodes held in the lists.
	 */
	private int tagNum;
	private List<String> tagname;
	private List<Integer> wordCount;
	private List<StringBuffer> content;
	private List<AttributesImpl> attributes;

	private List<String> id;
	private List<String> cla;
	private List<Boolean> visable;
	/**
	 * A root needs a parent value outside 0..tagNum-1, such as -1, or the upward loops never stop.
	 */
	private List<Integer> parent;
	private List<Integer> tagSort;

	/**
	 * travel and the text methods visit child indexes in the order they appear in each node's
	 * list.
	 */
	private List<List<Integer>> children;

	public Dom() {
		tagname = new ArrayList<String>();
		wordCount = new ArrayList<Integer>();
		content = new ArrayList<StringBuffer>();
		attributes = new ArrayList<AttributesImpl>();
		id = new ArrayList<String>();
		cla = new ArrayList<String>();
		visable = new ArrayList<Boolean>();
		parent = new ArrayList<Integer>();
		tagSort = new ArrayList<Integer>();

		children = new ArrayList<List<Integer>>();
	}

	/**
	 * The lists are emptied, not replaced, so list references taken earlier through the getters
	 * now see empty lists.
	 */
	public void clear() {
		tagNum = 0;
		tagname.clear();
		wordCount.clear();
		content.clear();
		attributes.clear();
		id.clear();
		cla.clear();
		parent.clear();
		tagSort.clear();

		children.clear();
		visable.clear();
	}

	public List<Integer> getTagSort() {
		return tagSort;
	}

	public void setTagSort(List<Integer> tagSort) {
		this.tagSort = tagSort;
	}

	public List<StringBuffer> getContent() {
		return content;
	}

	/**
	 * A StringBuffer must already exist at idx, or content.get throws IndexOutOfBoundsException.
	 */
	public void AddContent(int idx, String cont) {
		content.get(idx).append(cont);
	}

	public List<AttributesImpl> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<AttributesImpl> attributes) {
		this.attributes = attributes;
	}

	public List<String> getTagname() {
		return tagname;
	}

	public void setTagname(List<String> tagname) {
		this.tagname = tagname;
	}

	public List<Integer> getWordCount() {
		return wordCount;
	}

	public void setWordCount(List<Integer> wordCount) {
		this.wordCount = wordCount;
	}

	public List<String> getId() {
		return id;
	}

	public void setId(List<String> id) {
		this.id = id;
	}

	public List<String> getCla() {
		return cla;
	}

	public void setCla(List<String> cla) {
		this.cla = cla;
	}

	public List<Boolean> getVisable() {
		return visable;
	}

	public void setVisable(List<Boolean> visable) {
		this.visable = visable;
	}

	public List<Integer> getParent() {
		return parent;
	}

	public void setParent(List<Integer> parent) {
		this.parent = parent;
	}

	public List<List<Integer>> getChildren() {
		return children;
	}

	public void setChildren(List<List<Integer>> children) {
		this.children = children;
	}

	public int getTagNum() {
		return tagNum;
	}

	public void setTagNum(int tagNum) {
		this.tagNum = tagNum;
	}

	public void IncreTagNum() {
		tagNum++;
	}

	/**
	 * Each attribute becomes a space, the name, an equals sign and the value in double quotes.
	 * Values are appended exactly as stored.
	 */
	private String printAttribute(AttributesImpl attributes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < attributes.getLength(); i++) {
			sb.append(" ").append(attributes.getQName(i)).append("=\"")
					.append(attributes.getValue(i)).append("\"");
		}
		return sb.toString();
	}

	/**
	 * Rebuilds markup for idx and its subtree: the open tag with attributes, the node's own text,
	 * each child's markup, then the close tag. Example: node 0 is div with text "hi" and its only
	 * child, node 1, is p with text "x", giving <div>hi<p>x</p></div>. A node's text always comes
	 * before its children's markup. An out-of-range idx gives "".
	 */
	public String travel(int idx) {
		StringBuffer sb = new StringBuffer();
		String cont = null;
		String attri = null;
		
			if (idx < tagNum && idx > -1) {
				sb.append("<").append(tagname.get(idx));
				attri = printAttribute(attributes.get(idx));
				if (null!=attri && attri.length()>0) sb.append(attri);
				sb.append(">");
				cont = content.get(idx).toString();
				if (cont.length()>0){
					sb.append(cont);
				}

				for (int i = 0; i < children.get(idx).size(); i++) {

					sb.append(travel(children.get(idx).get(i)));
				}
				sb.append("</").append(tagname.get(idx)).append(">");
			}
		
		return sb.toString();
	}

	/**
	 * Same depth-first walk as travel but without tags: own text first, then each child's text in
	 * turn.
	 */
	public String getAllText(int idx) {
		StringBuffer sb = new StringBuffer();
		String cont = null;
		
			if (idx < tagNum && idx > -1) {
				cont = content.get(idx).toString();
				if (cont.length()>0){
					sb.append(cont);
				}

				for (int i = 0; i < children.get(idx).size(); i++) {
					sb.append(getAllText(children.get(idx).get(i)));
				}
			}
		
		return sb.toString();
	}

	/**
	 * idx must be in range because attributes.get runs before the bounds check. A node's own text
	 * counts only when it has a webkit_style that passes IsVisable. Its children are still visited
	 * and judged by their own styles.
	 */
	public String getAllVisableText(int idx) {
		StringBuffer sb = new StringBuffer();
		String cont = null;
		String webkit_style = attributes.get(idx).getValue("webkit_style");
		boolean visable = true;
		// A node with no webkit_style attribute is treated as hidden.
		if (null==webkit_style){
			visable = false;
		} else {
			visable = IsVisable(webkit_style);
		}
		
		
		if (idx < tagNum && idx > -1) {
			if (visable){
				cont = content.get(idx).toString();
				if (cont.length()>0){
					sb.append(cont);
				}

			}			
			for (int i = 0; i < children.get(idx).size(); i++) {

				sb.append(getAllVisableText(children.get(idx).get(i)));
			}
		}

		return sb.toString();
	}

	/**
	 * Splits the style on ";" and returns false when any declaration whose text contains "width"
	 * or "height" has the value "0px", ignoring case. For example, "width:0px;color:red" gives
	 * false, "width: 10px" gives true, and "height:0" gives true because only "0px" matches. The
	 * check is a substring test, so "line-height:0px" also counts as hidden.
	 */
	private boolean IsVisable(String webkit_style) {
		String[] tags = webkit_style.trim().split(";");
		if (null==tags) {
			return false;
		}
		for (int i=0;i<tags.length;i++){
			if (tags[i].contains("width") || tags[i].contains("height")){
				String[] values = tags[i].split(":");
				if (values.length>1){
					if (values[1].trim().equalsIgnoreCase("0px")){
						return false;
					}
				}			
			}
		}
		
		return true;
	}

	/**
	 * Climbs from idx through its ancestors and returns true at the first "a" tag it meets.
	 */
	public boolean isAnchor(int idx) {
		boolean ret = false;
		String tag_name = null;
		while (idx > -1 && idx < tagNum) {
			tag_name = tagname.get(idx);
			if (tag_name != null && "a".equals(tag_name)) {
				ret = true;
				break;
			}
			idx = parent.get(idx);
		}

		return ret;
	}

	/**
	 * Returns idx followed by its ancestors, nearest first with the root last. An out-of-range idx
	 * gives an empty list.
	 */
	public ArrayList<Integer> getParentIdArr(int idx) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		while (idx > -1 && idx < tagNum) {
			list.add(idx);
			idx = parent.get(idx);
		}

		return list;
	}

	/**
	 * Walks the ancestor list in reverse, root first. For each node it builds an Xpath from the
	 * tag, HtmlContentHandler.getFulltag of tag, id and class, and the node's tagSort, then
	 * appends that object's string form. Id and class are read from the attributes here, not from
	 * the id and cla lists.
	 */
	public String getXpath_new(int idx) {
		StringBuffer xpath_str = new StringBuffer();
		String id_str = null;
		String cla_str = null;
		String tagName = null;
		ArrayList<Integer> pid = getParentIdArr(idx);
		Xpath xpath = null;
		int tag_sort = 0;
		for (int i = pid.size() - 1; i > -1; i--) {
			idx = pid.get(i);
			tagName = this.tagname.get(idx);
			id_str = attributes.get(idx).getValue("id");
			cla_str = attributes.get(idx).getValue("class");
			tag_sort = this.tagSort.get(idx);
			String full_xpath = HtmlContentHandler.getFulltag(tagName, id_str, cla_str);
			xpath = new Xpath(tagName, full_xpath, tag_sort);
			if (null != id_str) {
				id_str = id_str.trim();
			}
			if (null != cla_str) {
				cla_str = cla_str.trim();
			}
			xpath_str.append(xpath);
			idx = this.parent.get(idx);
		}
		

		return xpath_str.toString();
	}

	public String getXpath(int idx) {
		StringBuffer xpath = new StringBuffer();
		String id_str = null;
		String cla_str = null;
		ArrayList<Integer> pid = getParentIdArr(idx);
		for (int i = pid.size() - 1; i > -1; i--) {
			idx = pid.get(i);
			id_str = id.get(idx);
			cla_str = cla.get(idx);
			if (null != id_str) {
				id_str = id_str.trim();
			}
			if (null != cla_str) {
				cla_str = cla_str.trim();
			}

			xpath.append("/").append(tagname.get(idx));

			if ((id_str != null && !"".equals(id_str))
					|| (cla_str != null && !"".equals(cla_str))) {
				xpath.append("[");
				if (id_str != null && !"".equals(id_str)) {
					xpath.append("@id=").append(id_str).append(" ");
				}
				if (cla_str != null && !"".equals(cla_str)) {
					xpath.append("@class=").append(cla_str);
				}
				xpath.append("]");
			}
			
			idx = this.parent.get(idx);
		}
		
		return xpath.toString();
	}

	/**
	 * Joins idx and its ancestors with "-". For example, node 5 whose parent is 2, whose parent is
	 * root 0, gives "5-2-0". An out-of-range idx gives "".
	 */
	public String getParentIdStr(int idx) {
		StringBuffer sb = new StringBuffer();
		if (idx > -1 && idx < tagNum) {
			sb.append(idx);
			idx = parent.get(idx);
		}

		while (idx > -1 && idx < tagNum) {
			sb.append("-");
			sb.append(idx);
			idx = parent.get(idx);
		}

		return sb.toString();
	}
}
