/*
 * Builds one MainBlockFeature for a page whose elements carry blockfeature annotations. extractor
 * parses the HTML with Jsoup and outlines every element matching ismaincontent:true in red. Over
 * those blocks it sums text length, descendant element count, images, embedded media, links and
 * scripts. It also records how many blocks matched and whether one of them is the html element.
 * The page's own totals, novel-chapter flag and clusterid are filled whether or not any block
 * matched.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.MainBlockFeature;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

public class MainBlockFeatureExtractor {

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
	 * Returns 0 for crumb-like block text, or as soon as an anchor's text equals the crumb link.
	 * Otherwise it counts anchors with a non-empty href.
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

	/**
	 * Counts the script elements in the selection, the same value as its size, or returns 0 for
	 * crumb-like text.
	 */
	private int getJs(Element e) {

		int num = 0;

		if (isCrumb(e.text())) {
			return 0;
		}

		Elements el = e.select("script");
		for (Element element : el) {
			num++;
		}
		return num;
	}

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

	public MainBlockFeature extractor(String htmlPage) {

		Document doc = null;
		doc = Jsoup.parse(htmlPage);

		if (doc == null)
			return null;

		Elements el = null;
		MainBlockFeature feature = new MainBlockFeature();

		el = doc.select("[blockfeature~=ismaincontent:true]");

		// With no matching block, the per-block totals are never set and keep MainBlockFeature's
		// defaults.
		if (el.size() > 0) {

			el.attr("style", "border:3px solid red;");

			int cont_len = 0;

			int total_cont_len =  0;

			int node_num = 0;

			int total_node_num = 0;

			int img_num = 0;

			int total_img_num = 0;

			int frame_num = 0;

			int total_frame_num = 0;

			int link_num = 0;

			int total_link_num = 0;

			int js_num = 0;

			int total_js_num = 0;

			int xpath_html = 0;

			// A matched block nested inside another is measured both on its own and as part of its
			// ancestor, so its text and counts enter each total twice.
			for (Element e : el) {

				String text = e.text();
				cont_len =  text.length();
				total_cont_len += cont_len;

				node_num = getNode(e);
				total_node_num += node_num;

				img_num = getImg(e);
				total_img_num += img_num;

				frame_num = getIframe(e);
				total_frame_num += frame_num;

				link_num = getLink(e);
				total_link_num += link_num;

				js_num = getJs(e);
				total_js_num += js_num;
				
				// Set to 1 when any matched block is the html element itself.
				if(e.tagName().equals("html")) {
					xpath_html = 1;
				}
			}

			feature.setXpath_num(el.size());

			feature.setCont_len(total_cont_len);

			feature.setNode_num(total_node_num);

			feature.setImg_num(total_img_num);

			feature.setFrame_num(total_frame_num);

			feature.setLink_num(total_link_num);

			feature.setJs_num(total_js_num);
			
			feature.setXpath_html(xpath_html);
			
		}

		feature.setAll_html(doc.html());
		
		feature.setNovel_chapter(checkNovelChapter(doc));
		
		feature.setAll_cont_len(doc.text().length());

		// Document is itself an Element, so this counts every element of the page, including html.
		feature.setAll_node_num(getNode(doc));
		
		if (feature != null) {
			// Only the first matching html element is read. The cluster is the text between
			// "clusterid:" (ten characters long) and the next semicolon, so "clusterid:abc;" gives
			// "abc"; with no semicolon the cluster stays unset.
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
