/*
 * Builds a layout signature of a parsed page from the div elements directly under its body, so
 * pages sharing one skeleton give the same string. judgeBlankPage fills both buffers and calls the
 * recursive getDescendants for each such div.
 */
package com.evrovan.antispam.site.video.bean;

import com.evrovan.antispam.page.Page;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class BlankPage {
		public static boolean judgeBlankPage(Page page, StringBuffer returnKey, StringBuffer returnFeature)
		{
			Document doc = page.getDocument();
			// The URL is appended before the try, so the key buffer is filled even when the method
			// returns false.
			returnKey.append(page.getUrl());
			
			try
			{
				org.jsoup.nodes.Element bodyContent;
				Elements bodyElements = doc.select("body");
				// A page with no body element throws here, and the catch returns false with
				// returnFeature left untouched.
				bodyContent = bodyElements.get(0);
				StringBuilder templateBuilder = new StringBuilder();
				templateBuilder.append("<body>");
				Elements childrenOfBody = bodyContent.children();
				for (org.jsoup.nodes.Element el : childrenOfBody) {
					// Only div children count; each adds "<div:class:id:text length:descendant
					// count>", and no closing body tag is written.
					if(el.tagName().toLowerCase().equals("div")){
						templateBuilder.append("<div");
						String classString = el.className();
						templateBuilder.append(":");
						templateBuilder.append(classString);
						String idString = el.id();
						templateBuilder.append(":");
						templateBuilder.append(idString);
						int textLength = el.text().length();
						templateBuilder.append(":");
						templateBuilder.append(textLength);
						int descendants = getDescendants(el);
						templateBuilder.append(":");
						templateBuilder.append(descendants);
						templateBuilder.append(">");
					}
				}
				
				returnFeature.append(templateBuilder);
				return true;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			return false;
		}
		
		/**
		 * Counts every element below el, not just direct children: two children, one with a child
		 * of its own, give (1+0)+(1+1)=3.
		 */
		private static int getDescendants(org.jsoup.nodes.Element el)
		{
			Elements children = el.children();
			if(children.size() == 0)
				return 0;
			int childrenNum = 0;
			for(org.jsoup.nodes.Element child:children)
				childrenNum = childrenNum + 1 + getDescendants(child);
			return childrenNum;
		}
    }
