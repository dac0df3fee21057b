/*
 * Flags an HTML article as spam when a span inside the js_content div shows white text, either
 * through its own style or by sitting directly inside a white span that sets no color of its own.
 * A set of the white spans seen so far carries that state from one span to the next. The set works
 * because jsoup returns spans in document order, so a parent is recorded before its children are
 * visited. main separately parses a local GBK file and prints each iframe's class and data-src.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlTest {
	private static boolean spamContent(Document doc) {
		int spamContent_counter = 0;
		// Expects the document to contain a div with id js_content; only spans beneath it are
		// examined.
		Element js_content = doc
				.select("div[id=js_content]").first();
		Elements spans = js_content.getElementsByTag("span");

		HashSet<Element> parent = new HashSet<Element>();
		for (int i = 0; i < spans.size(); i++) {
			String styleString = spans.get(i).attr("style");
			Boolean ParentExists = false;
			Element nodeparent;
			// 如果当前节点的兄弟节点为白色字体,且当前节点字体颜色不存在,则该节点的兄弟节点为当前的用图片填充的节点
			if (i >= 1) {
				nodeparent = spans.get(i - 1);
				for (Iterator<Element> itt = parent.iterator(); itt.hasNext();) {
					Element par = itt.next();
					// children() holds direct children only, so a white grandparent does not make
					// a span count.
					if (par.children().contains(spans.get(i))) {
						ParentExists = true;
						nodeparent = par;
						break;
					}
				}
				if (ParentExists) {
					styleString = spans.get(i).attr("style");
					String parent_styleString = nodeparent.attr("style");

					if (styleString.contains("rgb(255, 255, 255)")
							&& !styleString.contains("background")) {
						if (spans.get(i).ownText().length() > 0)
							spamContent_counter++;
					} else {
						if (parent_styleString.contains("rgb(255, 255, 255)")
								&& !parent_styleString.contains("background")) {
							if (!styleString.contains("color")
									&& spans.get(i).ownText().length() > 0)
								spamContent_counter++;
						}
					}
				}
			}
			// A white span that also has a white parent is counted both here and above; that is
			// harmless because only a count of at least one matters.
			if (styleString.contains("rgb(255, 255, 255)")
					&& !styleString.contains("background")) {
				if (spans.get(i).ownText().length() > 0)
					spamContent_counter++;
				// White spans join the parent set even with no text of their own, so an empty
				// white wrapper still marks its children.
				parent.add(spans.get(i));
			}
		}
		if (spamContent_counter >= 1)
			return true;
		else
			return false;
	}
	
	public static void main(String[] args)  throws Exception {
		Document doc = Jsoup.parse(new File("D://ttt.html"),"gbk");
		
		Elements iframe = doc.body().getElementsByTag("iframe");
		for (int i=0;i<iframe.size();i++){
			System.out.println(iframe.get(i).className());
			System.out.println(iframe.get(i).attr("data-src"));
		}
	}
}
