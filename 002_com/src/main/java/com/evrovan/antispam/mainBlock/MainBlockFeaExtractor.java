/*
 * Measures the blocks a page marks as main content and the page as a whole. extractor parses the
 * HTML with Jsoup and finds elements whose blockfeature attribute matches ismaincontent:true, then
 * gives them a red border. For each block it records one MainBlockFeaItem with text length,
 * descendant elements, images, embedded media, links, scripts and the xpathkey id. It then adds
 * the bordered page HTML, a novel-chapter flag, the page-wide text length and element count, and
 * the clusterid taken from the html element.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.MainBlockFea;
import com.evrovan.antispam.mainBlock.bean.MainBlockFeaItem;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MainBlockFeaExtractor {

	/**
	 * Counts descendant elements at every depth, excluding the element itself and text nodes: a
	 * div holding a p that holds a span gives 2.
	 */
	private int getNode(Element e) {
		int num = 0;
		List<Node> nodes = e.childNodes();
		for (Node n : nodes) {
			if (n instanceof Element) {
				num++;
				num += getNode((Element) n);
			}
		}
		return num;
	}

	private int getImg(Element e) {
		int num = 0;
		Elements el = e.select("img[src]");
		for (Element element : el) {
			String src = element.attr("src");
			if (src == null)
				continue;

			src = src.trim();
			if (src.length() <= 0)
				continue;
			num++;
		}
		return num;
	}

	private boolean isCrumbLink(String text) {
		boolean ret = false;

		if (text.equals("\ufffd\ufffd\u04b3")) {
			return true;
		}

		return ret;
	}

	private boolean isCrumb(String text) {
		boolean ret = false;

		if (text.indexOf("\ufffd\ufffd\ufffd\ufffd\ufffd\u06b5\ufffd\u03bb\ufffd\ufffd") != -1) {
			return true;
		}

		if (text.indexOf("\ufffd\ufffd\u01f0\u03bb\ufffd\ufffd") != -1) {
			return true;
		}

		if (text.indexOf(">>") != -1) {
			return true;
		}

		return ret;
	}

	/**
	 * Returns 0 when the block text looks like a crumb, or when any anchor's text matches the
	 * crumb link, discarding links already counted. Otherwise it counts anchors whose href is
	 * non-empty; unlike getImg, the value is not trimmed.
	 */
	private int getLink(Element e) {
		int num = 0;
		
		if (isCrumb(e.text())) {
			return 0;
		}
		
		Elements el = e.select("a");
		for (Element element : el) {
			String src = element.attr("href");
			String text = element.text();
			
			if (isCrumbLink(text)) {
				return 0;
			}
			if (src == null)
				continue;

			if (src.length() <= 0)
				continue;
			num++;
		}
		return num;
	}

	private int getJs(Element e) {
		
		if (isCrumb(e.text())) {
			return 0;
		}
		
		Elements el = e.select("script");
		return el.size();
	}

	/**
	 * Adds five separate tag counts, so an embed inside an object contributes 1 to each and 2 to
	 * the total.
	 */
	private int getIframe(Element e) {
		int num = 0;
		Elements el = null;

		el = e.select("iframe");
		num += el.size();

		el = e.select("object");
		num += el.size();

		el = e.select("embed");
		num += el.size();

		el = e.select("video");
		num += el.size();

		el = e.select("frame");
		num += el.size();

		return num;
	}
	
	// only the first title element is checked
	private int checkNovelChapter(Element e) {
		
		int ret = 0;
		
		Elements el = null;
		
		el = e.select("title");
		for(Element element : el) {
			String title = element.text();
			if(title.indexOf("\ufffd\u00bd\ufffd") != -1) {
				ret = 1;
			}
			break;
		}
		return ret;
	}

	public MainBlockFea extractor(String htmlPage) {

		Document doc = null;
		doc = Jsoup.parse(htmlPage);

		if (doc == null)
			return null;

		Elements el = null;
		MainBlockFea feature = new MainBlockFea();

		// In Jsoup, ~= takes a regular expression searched within the attribute value, so the
		// token may sit anywhere in blockfeature.
		el = doc.select("[blockfeature~=ismaincontent:true]");

		if (el.size() > 0) {

			el.attr("style", "border:3px solid red;");

			int cont_len = 0;

			int node_num = 0;

			int img_num = 0;

			int frame_num = 0;

			int link_num = 0;

			int js_num = 0;

			String attr = null;
			
			String id = null;
			
			List<MainBlockFeaItem> items = new ArrayList<MainBlockFeaItem>();
			
			MainBlockFeaItem item = null;
			
			for(Element e : el) {
				
				item = new MainBlockFeaItem();
				
				attr =  e.attr("blockfeature");
				
				if(attr != null) {
					// The id is the text between "xpathkey:" (nine characters long) and the next
					// semicolon, so a value "ismaincontent:true;xpathkey:12;" gives "12". Without
					// a following semicolon, id is left as it was.
					int idx = attr.indexOf("xpathkey:");
					if(idx != -1) {
						int idx_1 = attr.indexOf(";", idx);
						if(idx_1 != -1) {
							id = attr.substring(idx + 9, idx_1);
						}
					}
				}
				
				String text = e.text();
				
				cont_len =  text.length();
				node_num = getNode(e);

				img_num = getImg(e);

				frame_num = getIframe(e);

				link_num = getLink(e);

				js_num = getJs(e);
				
				item.setCont_len(cont_len);
				
				item.setNode_num(node_num);
				
				item.setImg_num(img_num);
				
				item.setFrame_num(frame_num);
				
				item.setLink_num(link_num);
				
				item.setJs_num(js_num);
				
				item.setXpath_id(id);
				
				items.add(item);
			}

			feature.setItems(items);
			
		}

		// Taken after the style change, so the stored HTML shows the red borders.
		feature.setAll_html(doc.html());
		
		feature.setNovel_chapter(checkNovelChapter(doc));
		
		feature.setAll_cont_len(doc.text().length());

		feature.setAll_node_num(getNode(doc));
		
		if (feature != null) {
			el = doc.select("html[blockfeature~=clusterid:]");
			if (el.size() > 0) {
				Element e = el.get(0);
				String value = e.attr("blockfeature");
				if (value != null) {
					int idx = value.indexOf("clusterid:");
					if (idx != -1) {
						int idx_1 = value.indexOf(";", idx);
						if (idx_1 != -1) {
							feature.setCluster(value.substring(idx + 10, idx_1));
						}
					}
				}
			}
		}

		return feature;
	}
}
