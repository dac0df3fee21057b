/*
 * Reads sina.htm into one string, then parses a fixed HTML snippet with Jsoup and prints the inner
 * HTML of each element it finds.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class JSoupTester{
	
	public static void main(String args[]){
		try{
			BufferedReader reader = new BufferedReader(new FileReader(new File("sina.htm")));
			String line;
			String s="";
			while((line=reader.readLine())!=null){
				s+=line;
			}
			// Only this literal is parsed; the text read from the file above is overwritten.
			s = "<html><body> bo dy <div>div1<div>div2</div><a>test</a></body></html>";
			Document document = Jsoup.parse(s);
			Elements elements = document.getAllElements();
			Iterator<Element> it = elements.iterator();
			while(it.hasNext()){
				Element e = it.next();
				System.out.println(e.html());
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
