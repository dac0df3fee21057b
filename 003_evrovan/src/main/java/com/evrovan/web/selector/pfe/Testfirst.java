/*
 * Manual driver for the HTML parsing step: main loads a few daemon settings from the config file
 * named by the first argument, reads a local HTML file into a page with a fixed URL, and parses it
 * with TagSoup into a ContentHandlerTester. getType and anaType1 classify single lines of tagged
 * text and split anchor lines into their two parts.
 */
package com.evrovan.web.selector.pfe;

import com.evrovan.web.selector.offsum.OriginalPage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Testfirst {
	
	/**
	 * Holds the two parts anaType1 splits from a line: the text before the tab and the text after
	 * it.
	 */
	public class Type1Info{
		String anchor;
		String anchor_text;
	}
	
	public OriginalPage readFile(String fileName) {
		OriginalPage page = new OriginalPage();
		
		String retStr = "";
		String ref = "";
		String out="";
		File file = new File(fileName);
		BufferedReader reader = null;
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			int line = 1;
			// 一次读入一行，直到读入null为文件结束
			while ((tempString = reader.readLine()) != null) {
				// readLine drops line terminators, so lines are joined with no separator; on an
				// IOException the text read so far is still used.
				retStr += tempString;
				
				line++;
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		// getBytes with no argument encodes with the platform default charset.
		page.setBody(retStr.getBytes());
		page.setUrl("http://bbs.example/bbs/view.php?id=guest&page=23&sn1=&divpage=1&sn=off&ss=on&sc=on&select_arrange=hit&desc=desc&no=88");
		return page;
	}
	
	public static void main(String[] args) throws InterruptedException, UnsupportedEncodingException {

		if (args.length < 1) {
			System.err.println("NEED CONFIG FILE");
			return;
		}
		UrlSelectionDaemon.confFilePath = args[0];

		ReadPropFile prop = new ReadPropFile(UrlSelectionDaemon.confFilePath);
		prop.getPortNum();
		prop.getThreadNum();
		UrlSelectionDaemon.pageTurnKeyUp = prop.getPageTurnKeyUp();
		UrlSelectionDaemon.pageTurnKeyDown = prop.getPageTurnKeyDown();
		UrlSelectionDaemon.stopReg = prop.getStopReg();
		UrlSelectionDaemon.filterUrlSuffix = prop.getFilterUrlSuffix();
		
		Testfirst ts = new Testfirst();
		OriginalPage page = new OriginalPage();
		OriginalPage html = ts.readFile("/search/someuser/tmp/encode.html");
		
		page.setBody(html.getBody());
		page.setUrl(html.getUrl());
		System.out.println(page.getUrl());
		
		ByteArrayInputStream bais = new ByteArrayInputStream(page.getBody(), 0, page.getBody().length);
		Parser parser = new Parser();
		Charset charset = null;
		charset = Charset.defaultCharset();
		ContentHandlerTester tch = new ContentHandlerTester();
		tch.pageurl = page.getUrl();

		// pageEncoding is set to a fixed name while the SAX input below uses the JVM default
		// charset, so the two can differ.
		tch.pageEncoding="EUC-KR";
		parser.setContentHandler(tch);
		try {
			InputSource is = new InputSource(bais);
			is.setEncoding(charset.name());
			parser.parse(is);// parse the page body from bais
		} catch (IOException e) {
			// Each exception is rethrown and caught at once, which just prints it and lets main
			// continue.
			try {
				throw e;
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		} catch (SAXException e) {
			try {
				throw e;
			} catch (SAXException e1) {
				e1.printStackTrace();
			}
		}
		
		List<InterParser> parserList = new ArrayList<InterParser>();
		parserList.add(new ForeignLangParser());
		ArrayList<OutputInfo> outinfo = new ArrayList<OutputInfo>();
		for (InterParser ana : parserList) {
		}
	}
	
	public int getType(String line){
		int typeNum=0;
		
		// The anchor check comes first because an "<a>...</a>" line also matches the general tag
		// pattern; "<a>x</a>" gives 1, "<br>" gives 2, "plain" gives 3.
		if(line.startsWith("<a>") && line.endsWith("</a>")){
			typeNum=1;
		}
		else if(line.startsWith("<") && line.endsWith(">")){
			typeNum=2;
		}
		else{
			typeNum=3;
		}
		return typeNum;
	}
	
	public Type1Info anaType1(String line){
		Type1Info type1 = new Type1Info();
		
		// Expects a line starting with "<a>" and ending with "</a>"; "<a>u\tHi</a>" has its tab at
		// 4 and length 11, giving anchor "u" (3 to 4) and text "Hi" (5 to 7).
		if(line.indexOf('\t')!=-1){
			int startPos = 3;
			int midPos = line.indexOf('\t');
			int endPos = line.length()-4;
			
			type1.anchor = line.substring(startPos,midPos);
			type1.anchor_text = line.substring(midPos+1, endPos);
		}
		else{
			// Without a tab the anchor is empty and everything between the tags is text, so
			// "<a>Hi</a>" gives "Hi"; lines shorter than 7 characters throw
			// StringIndexOutOfBoundsException.
			int startPos = 3;
			int endPos = line.length()-4;
			
			type1.anchor = "";
			type1.anchor_text = line.substring(startPos, endPos);
		}
		
		return type1;
	}
	
}
