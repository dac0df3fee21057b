/*
 * Loads a GBK-encoded word list once, then scans HTML pages for short text snippets that contain
 * any of those words. checkExpire clears the shared TagSoup handler and parses the page into its
 * DOM. getExpireResult then walks every tag index and pairs each matching text with its xpath. The
 * handler and parser are instance fields reused across calls, so one instance handles one page at
 * a time.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.ExpireItem;
import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.mainBlock.tagsoup.DomParseHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ExpireExtractor {

	private DomParseHandler handler;

	private Parser parser;

	/**
	 * Words in file order, filled only by the constructor; a read error stops loading and keeps
	 * the words read so far.
	 */
	private ArrayList<String> dict = new ArrayList<String>();

	public ExpireExtractor(String fn) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					fn), "gbk"));

			// each line holds a dictionary word, optionally followed by a tab and further fields
			String line = br.readLine();
			int idx = 0;
			String word = null;
			while (line != null) {
				idx = line.indexOf('	');
				if (idx > -1) {
					word = line.substring(0, idx);
				} else {
					word = line;
				}
				this.dict.add(word);
				line = br.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			if (br != null) {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			br = null;
		}
		handler = new DomParseHandler();
		parser = new Parser();
		parser.setContentHandler(handler);
	}

	/**
	 * Linear substring scan that returns true as soon as any dictionary word occurs anywhere in
	 * the text, and false for an empty dictionary.
	 */
	private boolean checkDict(String title) {
		boolean isQ = false;
		for (int i = 0; i < dict.size(); i++) {
			if (title.indexOf(dict.get(i)) != -1) {
				isQ = true;
				break;
			}
		}
		return isQ;
	}

	public ExpireResult checkExpire(String htmlPage) {
		ExpireResult result = null;

		// Resets the state left in the handler by the previous parse before it is reused for this
		// page.
		handler.clear();
		try {
			parser.parse(new InputSource(new StringReader(htmlPage)));
			// Null here marks a page the handler flagged as abnormal; parse failures also end in
			// null, so callers cannot tell the two apart.
			if (handler.isIs_abnormal_page()) {
				return null;
			}
			result = getExpireResult();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private ExpireResult getExpireResult() {
		ExpireResult result = new ExpireResult();
		int len = handler.getDom().getTagNum();
		String content = null;
		ArrayList<ExpireItem> items = new ArrayList<ExpireItem>();
		ExpireItem item = null;
		String xpath = null;
		for (int i = 0; i < len; i++) {
			content = handler.getDom().getContent().get(i).toString();
			content = content.trim();
			// short single-line texts that contain a dictionary word
			if (content.indexOf('\n') == -1 && content.indexOf('\t') == -1
					&& content.length() < 50 && checkDict(content)) {
				xpath = handler.getDom().getXpath(i);
				item = new ExpireItem();
				item.setContent(content);
				item.setXpath(xpath);
				items.add(item);
			}
		}
		result.setItems(items);
		return result;
	}
}
