/*
 * Pulls a page's title, link text and other visible text out of SAX events such as those produced
 * by TagSoup's Parser. Counters track how deeply the parser is inside links, scripts, styles,
 * hidden blocks, footers and form controls, and characters uses them to route or drop each run of
 * text. startDocument resets all state through clear and endDocument tidies the title, so one
 * instance can be reused across parses.
 */
package com.evrovan.web.selector.wapcoverage;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class HtmlContentHandlerV2 implements ContentHandler{
	
	/**
	 * True only between a title start tag and the next start or end tag of any element, so text of
	 * elements nested inside title is not treated as title.
	 */
	boolean inTitle = false;
	StringBuilder title = new StringBuilder();
	int inDiv = 0;
	String html[];
	StringBuffer text = new StringBuffer();
	StringBuffer anchor = new StringBuffer();
	
	/**
	 * Nesting depths; while one of these is above zero, characters drops the text or routes it to
	 * the link buffer.
	 */
	int in_a = 0;
	int in_display_none = 0;
	int in_script = 0;
	int in_style = 0;
	int in_footer = 0;
	int in_option = 0;
	int in_input = 0;
	int in_button = 0;
	
	Locator locator;  
	
	public void setHtmlPage(String page){
		html = page.split("\n");
		
	}
	
	public void clear(){
		in_a = 0;
		in_display_none = 0;
		in_script = 0;
		in_style = 0;
		in_footer = 0;
		in_option = 0;
		in_input = 0;
		in_button = 0;

		inTitle = false;
		text.setLength(0);
		anchor.setLength(0);
		title.setLength(0);
	}

	public void setDocumentLocator(Locator locator) {
		this.locator=locator; 
	}

	public void startDocument() throws SAXException {
		clear();
	}

	public void endDocument() throws SAXException {
		inTitle = false;
		title = new StringBuilder(title.toString().trim().replace('\n', ' '));		
	}

	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		if(localName.equalsIgnoreCase("title")){
			inTitle = true;
		}
		else{
			inTitle = false;
		}
		
		if(localName.equalsIgnoreCase("a")){
			in_a++;
		}

		
		if(localName.equalsIgnoreCase("script") || localName.equalsIgnoreCase("noscript")){
			in_script++;
		}
		
		if(localName.equalsIgnoreCase("style")){
			in_style++;
		}
			
		// Once inside a hidden block, every nested start tag raises the depth and every end tag
		// lowers it, so the block closes with the element that opened it.
		if(isDisplayNone(localName, atts) == true){
			in_display_none++;
		}
		else{
			if(in_display_none > 0){
				in_display_none++;
			}
		}
		
		// Footer depth uses the same subtree counting as the hidden-block depth.
		if(isFooter(localName, atts) == true){
			in_footer++;
		}
		else{
			if(in_footer > 0){
				in_footer++;
			}
		}
		
		if(localName.equalsIgnoreCase("option")){
			in_option++;
		}
		
		if(localName.equalsIgnoreCase("input")){
			in_input++;
		}
		
		if(localName.equalsIgnoreCase("button")){
			in_button++;
		}
		
	}
	
	private boolean isDisplayNone(String localName, Attributes atts){
		String style = atts.getValue("style");
		if(style == null){
			style = "";
		}
		style = style.toLowerCase();
		// Searches the lower-cased style attribute for the listed substrings; an element without a
		// style attribute is never hidden.
		if(style.indexOf("display:none") >= 0 || 
		   style.indexOf("display: none") >= 0 ||
		   style.indexOf("display\u951b\u6b6fone") >= 0){
			return true;
		}
		else{
			return false;
		}
	}

	private boolean isFooter(String localName, Attributes atts){
		String attr_id = atts.getValue("id");
		String attr_class = atts.getValue("class");

		if(attr_id == null){
			attr_id = "";
		}
		if(attr_class == null){
			attr_class = "";
		}
		
		// The whole id or class value must equal one of these names, ignoring case, so
		// class="footer main" does not count.
		if(attr_id.equalsIgnoreCase("footer") || 
		   attr_id.equalsIgnoreCase("foot") ||
		   attr_id.equalsIgnoreCase("copyright") ||
		   attr_class.equalsIgnoreCase("footer") || 
		   attr_class.equalsIgnoreCase("foot") ||
		   attr_class.equalsIgnoreCase("copyright")){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		
		inTitle = false;
		if(localName.equalsIgnoreCase("a")){
			in_a--;
		}

		if(localName.equalsIgnoreCase("script") || localName.equalsIgnoreCase("noscript")){
			in_script--;
		}
		
		// Hidden and footer depths drop on every end tag, matching how every start tag inside them
		// raised them.
		if(in_display_none > 0 ){
			in_display_none--;
		}
	
		if(localName.equalsIgnoreCase("style")){
			in_style--;
		}

		if(in_footer > 0 ){
			in_footer--;
		}
	
		if(localName.equalsIgnoreCase("option")){
			in_option--;
		}
		
		if(localName.equalsIgnoreCase("input")){
			in_input--;
		}
		
		if(localName.equalsIgnoreCase("button")){
			in_button--;
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
				
		// The title is capped: a run that would bring it to 4096 characters or more is not
		// appended and instead falls through to the checks below.
		if(inTitle == true && title.length() + length < 4096){
			title.append(ch, start, length);
			return;
		}
		
		String s = new String(ch, start, length);
		
		// Text inside footers, options, inputs, buttons, scripts, noscript, styles or hidden
		// blocks is discarded.
		if(in_footer > 0 || in_option > 0 || in_input > 0 || in_button > 0 ){
			return;
		}
		
		if(in_script > 0 || in_display_none > 0 || in_style > 0){
			return;
		}
			
		
		// Strips whitespace characters and "&nbsp;"/"&gt;" sequences; each optional group can also
		// match empty.
		String s2 = s.replaceAll("[ \t\r\n]?(&nbsp;)?(&gt;)?", "");
		
		// Length limits apply after stripping, so "hello world" becomes "helloworld" (10
		// characters), which is kept as body text (over 4) but not as link text (needs over 10).
		// Each kept run is prefixed with a space.
		if(in_a > 0){
			if(s2.length() > 10){
				anchor.append(" " + s2);
			}
		}
		else{
			if(s2.length() > 4){
				text.append(" " + s2);
			}
		}
		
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
	 * Manual check that reads t.htm in a single read of at most 4 MiB. It guesses the charset from
	 * a byte-order mark or JChardet over the first 50000 bytes, decodes the bytes read, then
	 * parses that page and an inline snippet with the same handler.
	 */
	public static void main(String[] args) throws IOException {
		FileInputStream f_stream;
		f_stream = new FileInputStream((new File("t.htm")));
		byte bs[] = new byte[1024*1024*4];
		int len = f_stream.read(bs);
		ByteArrayInputStream in = new ByteArrayInputStream(bs);
		
		CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();
	    codepageDetectorProxy.add(new ByteOrderMarkDetector());
	    codepageDetectorProxy.add(JChardetFacade.getInstance());
	    Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);	
	    String s = new String(bs, 0, len, charset);
	    
		String s2;
		s2 = "<html><body>\n\n test0<div>test<div>div2</div></div><a>test<div>asdf</div></body></html>";
		
		HtmlContentHandlerV2 htmlContentHandler = new HtmlContentHandlerV2();
		Parser parser = new Parser();
		parser.setContentHandler(htmlContentHandler);
		
		try {
			htmlContentHandler.setHtmlPage(s);
			
			parser.parse(new InputSource(new StringReader(s)));
			
			// Resets before the second parse; startDocument also clears the counters and buffers.
			htmlContentHandler.clear();
			htmlContentHandler.setHtmlPage(s2);
			parser.parse(new InputSource(new StringReader(s2)));

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

	}
}
