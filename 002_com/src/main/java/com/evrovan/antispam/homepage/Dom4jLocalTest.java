/*
 * Reads a local XML file with dom4j and prints the fields GetDisplayDataReducer extracts: title
 * and meta under abstract, the outanchor attribute of flags, and major and othertext under
 * content. If one of those parent elements is missing, element returns null and the chained call
 * throws a NullPointerException.
 */
package com.evrovan.antispam.homepage;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jLocalTest {

	public static void main(String[] args) throws IOException, DocumentException {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(new File("D:/eee.xml"));
		Element root = doc.getRootElement();
		String title = root.element("abstract").elementText("title");
		String meta = root.element("abstract").elementText("meta");
		String outanchor = root.element("flags").attributeValue("outanchor");
		String major = root.element("content").elementText("major");
		String othertext = root.element("content").elementText("othertext");
		
		System.out.println("title:" + title);
		System.out.println("meta:" + meta);
		System.out.println("outanchor:" + outanchor);
		System.out.println("content:" + othertext);
		System.out.println("major:" + major);
	}
}
