/*
 * Stores one page element's xpath, position, size and five lists of attribute values, plus an
 * is_ad flag, and converts it to and from strings in two ways. toString and fromString use a text
 * layout: fields are joined with separator1, list items with separator2, and an empty list is
 * written as "...". ObjectToString and StringToObject wrap Java serialization in an ISO-8859-1
 * string. toPrintString gives a readable dump that fromString cannot parse.
 */
package com.evrovan.web.selector.adrecognize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

public class PageFeature implements Serializable {

	/**
	 * Both separators are passed to String.split as regular expressions; they contain no regex
	 * metacharacters, so they match literally. Any value containing them would split wrongly when
	 * parsed.
	 */
	static String separator1 = "#@#@#@#";
	static String separator2 = "#&#&#&#";

	/**
	 * Stays 0 unless a caller sets it; the text layout neither writes nor reads it.
	 */
	int is_ad = 0;

	int top = 0;
	int left = 0;
	int width = 0;
	int height = 0;
	/**
	 * url and the child_* box are left out of the text layout, so they survive only through Java
	 * serialization.
	 */
	String url = new String();				// load url of this page
	String xpath = new String();			// the current feature xpath
	int child_top = 1000000;				// the bounding box of its sub elements
	int child_left = 1000000;
	int child_bottom = 0;
	int child_right = 0;

	Vector<String> ids = new Vector<String>();			// id,class,style,src,onload attribute values
	Vector<String> classes = new Vector<String>();
	Vector<String> style = new Vector<String>();
	Vector<String> src = new Vector<String>();
	Vector<String> onload = new Vector<String>();


	PageFeature() {

	}


	/**
	 * The field order is fixed: xpath, left, top, width, height, then ids, classes, style, src and
	 * onload. For example, xpath "/a", box 10,20,300,250 and ids [x,y] with the other lists empty
	 * gives "/a#@#@#@#10#@#@#@#20#@#@#@#300#@#@#@#250#@#@#@#x#&#&#&#y" followed by four more
	 * "#@#@#@#..." parts.
	 */
	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append(this.xpath);
		s.append(PageFeature.separator1);

		s.append(this.left);
		s.append(PageFeature.separator1);
		s.append(this.top);
		s.append(PageFeature.separator1);
		s.append(this.width);
		s.append(PageFeature.separator1);
		s.append(this.height);
		s.append(PageFeature.separator1);

		if (this.ids.size() > 0) {
			for (int i=0; i<this.ids.size(); i++) {
				if (i > 0) s.append(PageFeature.separator2);
				s.append(this.ids.get(i));
			}
		} else {
			s.append("...");
		}
		s.append(PageFeature.separator1);

		if (this.classes.size() > 0) {
			for (int i=0; i<this.classes.size(); i++) {
				if (i > 0) s.append(PageFeature.separator2);
				s.append(this.classes.get(i));
			}
		}  else {
			s.append("...");
		}
		s.append(PageFeature.separator1);

		if (this.style.size() > 0) {
			for (int i=0; i<this.style.size(); i++) {
				if (i > 0) s.append(PageFeature.separator2);
				s.append(this.style.get(i));
			}
		} else {
			s.append("...");
		}
		s.append(PageFeature.separator1);

		if (this.src.size() > 0) {
			for (int i=0; i<this.src.size(); i++) {
				if (i > 0) s.append(PageFeature.separator2);
				s.append(this.src.get(i));
			}
		} else {
			s.append("...");
		}
		s.append(PageFeature.separator1);

		if (this.onload.size() > 0) {
			for (int i=0; i<this.onload.size(); i++) {
				if (i > 0) s.append(PageFeature.separator2);
				s.append(this.onload.get(i));
			}
		} else {
			s.append("...");
		}

		return s.toString();
	}

	public String toPrintString() {
		StringBuffer s = new StringBuffer();
		s.append(this.xpath + " " + this.left + " " + this.top + " " + this.width + " " + this.height + "\n");
		s.append("id: " + this.ids.toString() + "\n");
		s.append("class: " + this.classes.toString() + "\n");
		s.append("style: " + this.style.toString() + "\n");
		s.append("src: " + this.src.toString() + "\n");
		s.append("onload: " + this.onload.toString() + "\n");
		return s.toString();
	}

	/**
	 * Reads the segments in the same order toString writes them, using t as a cursor. A short
	 * string throws ArrayIndexOutOfBoundsException and a non-numeric coordinate throws
	 * NumberFormatException. url, is_ad and the child box keep their defaults.
	 */
	public static PageFeature fromString(String s) {
		PageFeature p = new PageFeature();
		String[] segs = s.split(PageFeature.separator1);
		int t = 0;
		p.xpath = segs[t++];

		p.left = Integer.valueOf(segs[t++]);
		p.top = Integer.valueOf(segs[t++]);
		p.width = Integer.valueOf(segs[t++]);
		p.height = Integer.valueOf(segs[t++]);

		// t is advanced inside the test, so segs[t-1] on the next line refers to the same segment
		// that was just checked.
		if (segs[t++].equalsIgnoreCase("...") == false) {
			String[] segs2 = segs[t-1].split(PageFeature.separator2);
			for (int i=0; i<segs2.length; i++) {
				p.ids.add(segs2[i]);
			}
		}

		if (segs[t++].equalsIgnoreCase("...") == false) {
			String[] segs2 = segs[t-1].split(PageFeature.separator2);
			for (int i=0; i<segs2.length; i++) {
				p.classes.add(segs2[i]);
			}
		}

		if (segs[t++].equalsIgnoreCase("...") == false) {
			String[] segs2 = segs[t-1].split(PageFeature.separator2);
			for (int i=0; i<segs2.length; i++) {
				p.style.add(segs2[i]);
			}
		}

		if (segs[t++].equalsIgnoreCase("...") == false) {
			String[] segs2 = segs[t-1].split(PageFeature.separator2);
			for (int i=0; i<segs2.length; i++) {
				p.src.add(segs2[i]);
			}
		}

		if (segs[t++].equalsIgnoreCase("...") == false) {
			String[] segs2 = segs[t-1].split(PageFeature.separator2);
			for (int i=0; i<segs2.length; i++) {
				p.onload.add(segs2[i]);
			}
		}

		return p;
	}


	/**
	 * ISO-8859-1 maps each byte value 0–255 to exactly one char, so StringToObject's getBytes
	 * restores the same bytes.
	 */
	public static String ObjectToString(PageFeature p) throws IOException{
		ByteArrayOutputStream bytes_stream = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes_stream);
		oos.writeObject(p);
		byte[] bytes = bytes_stream.toByteArray();
		return new String(bytes, "ISO8859-1");
	}

	/**
	 * Throws ClassCastException if the stream holds an object that is not a PageFeature.
	 */
	public static PageFeature StringToObject(String s) throws ClassNotFoundException, IOException{
		byte[] bytes = s.getBytes("ISO8859-1");

		ByteArrayInputStream bytes_input_stream = new ByteArrayInputStream(bytes);
		ObjectInputStream ois = new ObjectInputStream(bytes_input_stream);
		return (PageFeature) ois.readObject();
	}

}
