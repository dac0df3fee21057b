/*
 * Serializable record for one node: an xpath, accumulated text, lists of ids, classes and styles,
 * and a running word count. ObjectToString and StringToObject turn a Feature into a String and
 * back through Java serialization. Each byte is mapped to one char through ISO-8859-1, so the
 * round trip keeps every byte.
 */
package com.evrovan.antispam.mainBlock.bean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class Feature implements Serializable {

	/**
	 * With the version id fixed, strings written before a field change may fail to deserialize
	 * after it.
	 */
	private static final long serialVersionUID = 1L;

	private String xpath;
	private StringBuffer content;
	private Vector<String> ids;
	private Vector<String> classes;
	private Vector<String> styles;

	private int wordCount = 0;

	public Vector<String> getIds() {
		return ids;
	}

	public void addId(String id) {
		ids.add(id);
	}

	public Vector<String> getClasses() {
		return classes;
	}

	public void addClass(String claz) {
		classes.add(claz);
	}

	public Vector<String> getStyles() {
		return styles;
	}

	public void addStyle(String style) {
		styles.add(style);
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	/**
	 * Adds to the total instead of replacing it; for example, calls with 3 and then 4 leave 7.
	 */
	public void increWordCount(int wordCount) {
		this.wordCount += wordCount;
	}

	public int getWordCount() {
		return wordCount;
	}

	public void setWordCount(int wordCount) {
		this.wordCount = wordCount;
	}

	public Feature() {
		ids = new Vector<String>();
		classes = new Vector<String>();
		styles = new Vector<String>();
		content = new StringBuffer();
	}

	public StringBuffer getContent() {
		return content;
	}

	public void addContent(String content) {
		this.content.append(content);
	}

	public static String ObjectToString(Feature feature) throws IOException {
		ByteArrayOutputStream bytes_stream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes_stream);
		oos.writeObject(feature);
		byte[] bytes = bytes_stream.toByteArray();
		// ISO-8859-1 maps all 256 byte values one-to-one to chars, so the binary stream survives
		// as text, which a multi-byte charset would not promise.
		return new String(bytes, "ISO8859-1");
	}

	public static Feature StringToObject(String str)
			throws ClassNotFoundException, IOException {
		// Must use the same charset as ObjectToString to get the original bytes back.
		byte[] bytes = str.getBytes("ISO8859-1");
		ByteArrayInputStream bytes_input_stream = new ByteArrayInputStream(
				bytes);
		ObjectInputStream ois = new ObjectInputStream(bytes_input_stream);
		// The cast throws ClassCastException if the string holds some other serialized type.
		return (Feature) ois.readObject();
	}

}
