/*
 * Collects per-page features from SAX events, used with the TagSoup parser. Nesting counters
 * raised in startElement and lowered in endElement decide, in characters, whether a text run
 * counts as body text, form text, or a short candidate "invalid text": one containing a listed
 * word, or a lone 0. Candidates are counted in invalid_texts. endDocument moves those seen at most
 * 3 times into page_feature, along with the title, the text lengths and a title flag. setHtmlPage
 * must get the same source before parsing, because characters reads its lines at the locator
 * position; startDocument resets state, so one handler can serve many pages.
 */
package com.evrovan.web.selector.template_dig;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import multi.patt.match.ac.AhoCorasick;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HtmlContentHandler implements ContentHandler{
	/**
	 * Candidates this long or longer are dropped unless ASCII-only; also the cap for the widened
	 * tag-wrapped form.
	 */
	int Max_Invalid_Text_len = 50;

	boolean inTitle = false;
	StringBuilder title = new StringBuilder();

	int inDiv = 0;
	AhoCorasick tree;

	// page source split into lines, used to locate invalid texts
	String [] html;

	StringBuffer text = new StringBuffer();
	StringBuffer in_form_text = new StringBuffer();
	/**
	 * Depth counters: each is raised on a matching start tag and lowered on its end tag, so a
	 * value above 0 means the current text lies inside such an element.
	 */
	int in_a = 0, in_display_none = 0, in_script = 0;
	int in_style = 0, in_footer = 0, in_option = 0, in_form = 0;
	int in_li = 0, in_dd = 0, in_input=0, in_button=0;

	PageFeature page_feature = new PageFeature();
	Locator locator;
	ArrayList<String> invalid_words;

	/**
	 * Candidate text mapped to how many times it occurred on the current page.
	 */
	HashMap<String, Integer> invalid_texts = new HashMap<String, Integer>();
	/**
	 * Loads one word per line and builds the matcher; on a read error the trace is printed and the
	 * list keeps what was read, or stays null if the file could not be opened.
	 */
	HtmlContentHandler(String invalid_words_file) {
		tree = new AhoCorasick();
		try {
			FileInputStream f_stream = new FileInputStream(new File(invalid_words_file));
			// The word list is read as GBK. tree.add uses line.getBytes() in the platform charset,
			// which can differ from GBK. Blank lines are skipped, since an empty word would
			// match every string in the indexOf loops.
			BufferedReader reader=new BufferedReader(new InputStreamReader(f_stream, "gbk"));
			invalid_words = new ArrayList<String>();
			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if(line.length() == 0)
					continue;
				invalid_words.add(line);
				tree.add(line.getBytes(), line);
			}
			tree.prepare();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setHtmlPage(String page) {
		this.html = page.split("\n");
	}

	public PageFeature getPageFeature() {
		return page_feature;
	}

	/**
	 * Resets every counter and buffer; startDocument calls it so state never carries over between
	 * pages.
	 */
	public void clear() {
		page_feature.clear();
		in_a = 0; in_display_none =0; in_script = 0; 
		in_style = 0; in_footer = 0; in_option = 0; in_form = 0;
		in_li = 0; in_input = 0; in_button = 0; in_dd = 0;
		inTitle = false;
		text.setLength(0);
		in_form_text.setLength(0);
		title.setLength(0);
		invalid_texts.clear();
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void startDocument() throws SAXException {
		clear();
	}

	public void endDocument() throws SAXException {
		inTitle = false;
		// The title is trimmed and its newlines become spaces before it is appended.
		title = new StringBuilder(title.toString().trim().replace('\n', ' '));
		page_feature.title.append(title);
		page_feature.text_len = text.length();
		page_feature.in_form_text_len = in_form_text.length();
		page_feature.invalid_texts_num = invalid_texts.size();
		// title_is_invalid is set when the title contains any listed word.
		if(title.length() > 0) {
			int i;
			for(i=0; i<invalid_words.size(); ++i) {
				if(title.indexOf(invalid_words.get(i)) >= 0) {
					break;
				}
			}
			if(i < invalid_words.size())
				page_feature.title_is_invalid = true;
		}

		Iterator iter = invalid_texts.entrySet().iterator();
	    while (iter.hasNext()) {
	        Map.Entry entry = (Map.Entry) iter.next();
	        String key = (String) entry.getKey();
	        Integer val = (Integer) entry.getValue();
	        // Texts repeated more than 3 times on one page are left out; each kept text is stored
	        // raw and also passed with the title to InvalidTextTrimer.
	        if(val <= 3) {
	        	page_feature.invalid_texts.add(key);
	        	String trimed_str = InvalidTextTrimer.trimInvalidText(key, page_feature.title.toString());
				page_feature.trimed_invalid_texts.add(trimed_str);
			}
	    }
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		return;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// inTitle is true only right after a title start tag; any other start or end tag clears
		// it.
		if(localName.equalsIgnoreCase("title")) {
			inTitle = true;
		} else {
			inTitle = false;
		}

		if(localName.equalsIgnoreCase("a")) {
			in_a += 1;
		}

		if(localName.equalsIgnoreCase("script") || localName.equalsIgnoreCase("noscript"))
			in_script += 1;

		if(localName.equalsIgnoreCase("style"))
			in_style += 1;

		// Once inside a hidden element, every nested start raises the counter and endElement
		// lowers it on every end, so it is back to 0 when the hidden element closes: for <div
		// style="display:none"><p></p></div> it goes 1, 2, 1, 0.
		if(isDisplayNone(localName, atts))
			in_display_none += 1;
		else if(in_display_none > 0)
			in_display_none += 1;

		if(isFooter(localName, atts))
			in_footer += 1;
		else if(in_footer > 0)
			in_footer += 1;

		if(localName.equalsIgnoreCase("option"))
			in_option += 1;

		if(localName.equalsIgnoreCase("form"))
			in_form += 1;
		
		if(localName.equalsIgnoreCase("li"))
			in_li += 1;
		if(localName.equalsIgnoreCase("dd"))
			in_dd += 1;

		if(localName.equalsIgnoreCase("input"))
			in_input += 1;

		if(localName.equalsIgnoreCase("button"))
			in_button += 1;
	}

	private boolean isDisplayNone(String localName, Attributes atts) {
		String style = atts.getValue("style");
		if(style == null)
			style = "";
		style = style.toLowerCase();
		// Matches the style with or without a space, and with a full-width colon.
		if(style.indexOf("display:none") >= 0 || style.indexOf("display: none") >= 0 || style.indexOf("display：none") >= 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isFooter(String localName, Attributes atts) {
		String attr_id = atts.getValue("id");
		String attr_class = atts.getValue("class");
		if(attr_id == null)
			attr_id = "";
		if(attr_class == null)
			attr_class = "";
		if(attr_id.equalsIgnoreCase("footer") || attr_id.equalsIgnoreCase("foot") || attr_id.equalsIgnoreCase("copyright") ||
				attr_class.equalsIgnoreCase("footer") || attr_class.equalsIgnoreCase("foot") || 
				attr_class.equalsIgnoreCase("copyright"))
			return true;
		else 
			return false;
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		inTitle = false;
		if(localName.equalsIgnoreCase("a")) {
			in_a -= 1;
		}
		if(localName.equalsIgnoreCase("script") || localName.equalsIgnoreCase("noscript"))
			in_script -= 1;

		if(in_display_none > 0) 
			in_display_none -= 1;

		if(localName.equalsIgnoreCase("style"))
			in_style -= 1;

		if(in_footer > 0) 
			in_footer -= 1;

		if(localName.equalsIgnoreCase("option"))
			in_option -= 1;

		if(localName.equalsIgnoreCase("form"))
			in_form -= 1;
		if(localName.equalsIgnoreCase("li"))
			in_li -= 1;

		if(localName.equalsIgnoreCase("dd"))
			in_dd -= 1;
		
		if(localName.equalsIgnoreCase("input"))
			in_input -= 1;
		
		if(localName.equalsIgnoreCase("button"))
			in_button -= 1;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Title text is kept only while the title stays under 4096 chars; past that, further title
		// text falls through to the body checks.
		if(inTitle && title.length()+length < 4096) {
			title.append(ch, start, length);
			return;
		}
		String s = new String(ch, start, length);
		// Text in footers, options, inputs, buttons, links, scripts, hidden elements and styles is
		// ignored entirely.
		if(in_footer > 0 || in_option > 0 || in_input > 0 || in_button > 0)
			return;
		if(in_a > 0 || in_script > 0 || in_display_none > 0 || in_style > 0)
			return;
		// replace the blank chars and entities
		String s2 = s.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?","");
		// Form text goes only to in_form_text and is never a candidate; body runs longer than 4
		// chars after stripping count toward text_len.
		if(in_form > 0) {
			if(s2.length() > 4)
				in_form_text.append(s2);
			return;
		} 
		if(s2.length() > 4)
			text.append(s2);
		// List and definition items count toward text length but are never candidates.
		if(in_li > 0 || in_dd > 0) {
			return;
		}
		// A candidate is under 200 chars, and under Max_Invalid_Text_len unless all ASCII. It must
		// also contain a listed word, or be a single 0 padded with spaces to at most 5 chars.
		if(s.length() >= 200)
			return;
		if(s.length() >= Max_Invalid_Text_len && !isAscii(s)) 
			return;
		int i;
		for(i=0; i<invalid_words.size(); ++i) {
			if(s.indexOf(invalid_words.get(i)) >= 0) {
				break;
			}
		}
		if(i >= invalid_words.size() && !(s.matches("^ *0 *$") && s.length() <= 5)) {
			return;
		}

		// The column is taken as the 1-based position just past the text. Each stripped trailing
		// newline moves back one line and sets the column past that line's end; texts that still
		// span lines are dropped.
		int line = locator.getLineNumber();
		int column = locator.getColumnNumber();
		while(s.startsWith("\n"))
			s = s.substring(1);
		while(s.endsWith("\n")) {
			s = s.substring(0, s.length()-1);
			line -= 1;
			if(line >= 0 && line < html.length) 
				column = html[line].length()+1;
		}
		if(s.indexOf("\n") != -1) {
			return;
		}
		// Example: on the line <div>0</div> with text 0 and column 7, last_char_column is 4 ('>')
		// and next_char_column is 6 ('<'), so s becomes >0<.
		int last_char_column = column-s.length()-2;
		int next_char_column = column-1;
		if(html.length > line && line >= 0) {
			if(last_char_column >=0 && last_char_column < html[line].length() && html[line].charAt(last_char_column) == '>')
				s = ">" + s;
			if(html[line].length() > next_char_column && next_char_column >= 0 && html[line].charAt(next_char_column) == '<')
				s = s + "<";
		}

		// add prefix and postfix
		if(s.matches("^> *0 *<$") && html.length > line && line >= 0) {
			int j=last_char_column-1;

			while(j>=0 && j < html[line].length() && html[line].charAt(j)!='>') j--;
			if(j < 0)
				j = 0;
			String prefix_str = html[line].substring(j, last_char_column);
			s = prefix_str+s;

			j = next_char_column+1;
			while(j>=0 && j < html[line].length() && html[line].charAt(j)!='<') j++;
			if(j >= html[line].length())
				j = html[line].length()-1;

			s+= html[line].substring(next_char_column+1, j+1);

			if(s.length() > Max_Invalid_Text_len)
				return;
		}
		// Counting uses the trimmed text as the key.
		s = s.trim();
		if(invalid_texts.containsKey(s)) {
			Integer num = invalid_texts.get(s);
			num += 1;
			invalid_texts.put(s, num);
		} else 
			invalid_texts.put(s, 1);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
		
	}

	public void skippedEntity(String name) throws SAXException {
		
	}

	/**
	 * Looks at the first byte of each suffix in the platform charset; any byte above 0x80 counts
	 * as non-ASCII.
	 */
	private boolean isAscii(String s) {
		int length = s.length();
		for(int i=0; i<length; ++i) {
			byte []b = s.substring(i).getBytes();
			if((b[0] & 0xFF) > 0x80) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Demo: detects the charset of t.htm, then parses a fixed snippet with words from INVALID_WORD
	 * and prints the candidates it collected.
	 */
	public static void main(String[] args) throws IOException {
		FileInputStream f_stream = new FileInputStream(new File("t.htm"));
		byte [] bs = new byte[4*1024*1024];
		int len= f_stream.read(bs);
		ByteArrayInputStream in = new ByteArrayInputStream(bs);

		CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();
		codepageDetectorProxy.add(new ByteOrderMarkDetector());
		codepageDetectorProxy.add(JChardetFacade.getInstance());
		Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);
		new String(bs, 0, len, charset);

		String s2 = "<html><body><div>test<div>0</div></div><a>test<div>asdf</div></body></html>";
		HtmlContentHandler htmlContentHandler = new HtmlContentHandler("INVALID_WORD");
		Parser parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
		try {
			htmlContentHandler.setHtmlPage(s2);
			parser.parse(new InputSource(new StringReader(s2)));
			List<String> strs = htmlContentHandler.page_feature.invalid_texts;
			for(int i=0; i<strs.size(); ++i)
				System.out.println(strs.get(i));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	}
}
