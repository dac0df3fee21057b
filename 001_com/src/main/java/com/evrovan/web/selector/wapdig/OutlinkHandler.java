/*
 * Works as a SAX content handler driven by a TagSoup parser, collecting a page's outgoing links,
 * title text, a sequence of tag names and its meta data. setUrl must be called before parsing,
 * because startDocument clears the other state and getFullUrl falls back to the page URL when no
 * base element supplied one. Each anchor href is stripped of whitespace and resolved against that
 * base into out_links, so repeated links collapse. endDocument tidies the tag and meta text, and
 * main shows the whole flow on a local file.
 */
package com.evrovan.web.selector.wapdig;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class OutlinkHandler implements ContentHandler {

	boolean inTitle = false;
	StringBuilder title = new StringBuilder();
	/**
	 * Soft cap on the tags buffer: names are appended only while it is shorter than this, so it
	 * can run past 5000 by one entry.
	 */
	int len_limit = 5000;

	public HashSet<String> out_links = new HashSet<String>();
	String base_url = "";
	String page_url = "";

	StringBuffer tags = new StringBuffer();
	StringBuilder metas = new StringBuilder();
	HashMap<String, String> meta_map = new HashMap<String, String>();

	public void setUrl(String url) {
		this.page_url = url;
	}

	/**
	 * Expects a non-empty url, since charAt(0) is read without a check; startElement passes only
	 * non-empty links.
	 */
	public String getFullUrl(String url) {

		// Takes the page URL as base on first use when no base element was seen, or when a base
		// element had no href.
		if (this.base_url == null || this.base_url.length() == 0)
			this.base_url = page_url;

		// Any url starting with "http" is taken as absolute, and this also covers https.
		if (url.startsWith("http") || url.startsWith("ftp://"))
			return url;

		int begin = 0;
		if (this.base_url.startsWith("http://")) begin = 7;
		else if (this.base_url.startsWith("https://")) begin = 8;
		else if (this.base_url.startsWith("ftp://")) begin = 6;

		int site_end = this.base_url.indexOf("/", begin);
		if (site_end < 0) {
			this.base_url = this.base_url + "/";
			site_end = this.base_url.length() - 1;
		}

		String site = this.base_url.substring(0, site_end);
		int path_end = this.base_url.length() - 1;
		while (path_end > site_end) {
			if (this.base_url.charAt(path_end) == '/') break;
			path_end--;
		}

		String path = this.base_url.substring(0, path_end);

		if (url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*"))
			return url;

		if (url.startsWith("//"))
			return begin > 0 ? this.base_url.substring(0, begin - 2) + url : url;

		if (url.charAt(0) == '/')
			return site + url;

		if (!url.startsWith("./") && url.charAt(0) == '.') {
			if (url.startsWith("../")) {
				while (url.startsWith("../")) {
					url = url.substring(3);
					int i = path.length() - 1;
					while (i > site_end) {
						if (path.charAt(i) == '/') break;
						i--;
					}

					if (i < site_end) i = site_end;
					path = path.substring(0, i);
				}
				return path + "/" + url;
			}

			return url;
		}

		if (url.startsWith("./")) {
			url = url.substring(2);
		}

		return path + "/" + url;
	}    //给定url，返回url的绝对路径

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() throws SAXException {
		// Resets per-page state so one handler can parse several pages; page_url is kept across
		// pages.
		inTitle = false;
		title.setLength(0);
		out_links.clear();
		base_url = "";
		tags.setLength(0);
		metas.setLength(0);
		meta_map.clear();
	}

	@Override
	public void endDocument() throws SAXException {
		inTitle = false;
		// Removes the space put before the first tag name, then replaces tabs with spaces so
		// neither the meta text nor the tag text holds a tab.
		if (tags.charAt(0) == ' ')
			tags.deleteCharAt(0);
		String tmp = metas.toString().replaceAll("\t", " ");
		metas.setLength(0);
		metas.append(tmp);
		tmp = tags.toString().replaceAll("\t", " ");
		tags.setLength(0);
		tags.append(tmp);
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
	                         Attributes atts) throws SAXException {

		// inTitle is true only while the innermost open element is title. Any other start or end
		// tag clears it, so title text that follows a nested child is not captured.
		if (localName.equalsIgnoreCase("title"))
			inTitle = true;
		else inTitle = false;

		if (localName.equalsIgnoreCase("base")) {
			this.base_url = atts.getValue("href"); // base url
		}

		if (localName.equalsIgnoreCase("a")) {
			String link = atts.getValue("href");
			//抽取A标签，并且将url进行解析
			if (link != null && link.length() > 0 && !link.startsWith("javascript")) {
				// Whitespace inside an href is removed before resolving, and hrefs starting with
				// "javascript" are skipped.
				link = link.replaceAll("[ \t\r\n]", "");
				if (link.length() > 0)
					this.out_links.add(this.getFullUrl(link));
			}
		}

		if (tags.length() < this.len_limit) // 长度小于 5000-> 分析 tags
		{
			tags.append(" " + localName);
		}

		if (localName.equalsIgnoreCase("meta")) //得到meta信息
		{
			String key = "";
			String value = "";
			// Every attribute value goes into metas. The key comes from name or http-equiv,
			// whichever appears last; id is used only if no key was set before it. content gives
			// the value. For example, for meta name="keywords" content="a,b", meta_map maps
			// keywords to a,b. A pair is stored only when both parts are non-empty.
			for (int i = 0; i < atts.getLength(); i++) {
				metas.append(atts.getValue(i) + " ");
				if (atts.getLocalName(i).equalsIgnoreCase("name")) {
					key = atts.getValue(i);
				} else if (atts.getLocalName(i).equalsIgnoreCase("id")) {
					if (key.length() == 0)
						key = atts.getValue(i);
				} else if (atts.getLocalName(i).equalsIgnoreCase("http-equiv")) {
					key = atts.getValue(i);
				} else if (atts.getLocalName(i).equalsIgnoreCase("content")) {
					value = atts.getValue(i);
				}
			}
			if (key.length() > 0 && value.length() > 0)
				meta_map.put(key, value);
			return;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		inTitle = false;
		if (tags.length() < this.len_limit)
			tags.append(" /" + localName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Title text is kept only while the total stays under 4096 characters; a chunk that would
		// reach that limit is dropped whole.
		if (inTitle && title.length() + length < 4096) {
			title.append(ch, start, length);
		}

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

	public static void main(String[] args) throws IOException {
		FileInputStream f_stream = new FileInputStream(new File("t.htm"));
		// Reads up to 4 MiB in a single read call; len is the byte count actually read.
		byte[] bs = new byte[4096 * 1024];
		int len = f_stream.read(bs);
		ByteArrayInputStream in = new ByteArrayInputStream(bs);

		// use cp detector to spec encoding
		CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();
		codepageDetectorProxy.add(new ByteOrderMarkDetector()); /*检测有没有BOM头*/
		codepageDetectorProxy.add(JChardetFacade.getInstance());
		// Detection looks at up to 50000 bytes of the buffer, and the detected charset then
		// decodes only the len bytes that were read.
		Charset charset = codepageDetectorProxy.detectCodepage(in, 50000); //检测编码类型

		//根据编码类型将字节数组转换成字符串
		String s = new String(bs, 0, len, charset);
		OutlinkHandler htmlContentHandler = new OutlinkHandler();

		//使用 TagSoup 解析 HTML
		Parser parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
		try {
			htmlContentHandler.setUrl("http://m.ettoday.net/travel/");
			parser.parse(new InputSource(new StringReader(s)));  //以文本流的形式交给解析器
			for (String link : htmlContentHandler.out_links) {
				System.out.println(link);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
