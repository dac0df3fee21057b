/*
 * Reduce stage paired with GetDisplayDataMapper. For each (url, xml) value it parses the XML with
 * dom4j and writes the url with title, meta, flags/outanchor, content/major and content/othertext
 * joined by single spaces, or with an empty value when the configuration flag only_url is true.
 * Each field is read in its own try block, so a missing element only blanks that field and bumps
 * its error counter. A value that fails to parse is counted in parse.err.count and produces no
 * output. Each value of a key is handled on its own, so a url that arrives twice yields two output
 * records.
 */
package com.evrovan.antispam.homepage;

import java.io.IOException;
import java.io.StringReader;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class GetDisplayDataReducer extends Reducer<Text, Text, Text, Text> {

	// parses the page xml without resolving external entities or DTDs
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// With these three features off, parsing does not load external general entities,
			// external parameter entities or external DTDs; if the parser rejects a feature, the
			// SAXException becomes a DocumentException and takes the caller's parse-error path.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader.read(new StringReader(text));
	}

	@Override
	public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
		for (Text value : values) {
			String title = "";
			String meta = "";
			String outanchor = "";
			String content_major = "";
			String content_othertext = "";
			try {
				Document doc = parseXml(value.toString());
				Element root = doc.getRootElement();
				try {
					// When abstract is missing, element returns null and the call throws, so the
					// catch blanks the field; a missing title child only gives null, which is
					// turned into an empty string.
					title = root.element("abstract").elementText("title");
					if (title == null)
						title = "";
				} catch (Exception e) {
					context.getCounter("reduce.count", "title.err.count").increment(1);
					title = "";
					System.err.println(key.toString());
				}
				try {
					meta = root.element("abstract").elementText("meta");
					if (meta == null)
						meta = "";
				} catch (Exception e) {
					context.getCounter("reduce.count", "meta.err.count").increment(1);
					meta = "";
					System.err.println(key.toString());
				}
				try {
					outanchor = root.element("flags").attributeValue("outanchor");
					if (outanchor == null)
						outanchor = "";
				} catch (Exception e) {
					context.getCounter("reduce.count", "outanchor.err.count").increment(1);
					outanchor = "";
				}
				try {
					content_major = root.element("content").elementText("major");
					if (content_major == null)
						content_major = "";
				} catch (Exception e) {
					context.getCounter("reduce.count", "content.err.count").increment(1);
					content_major = "";
				}
				try {
					content_othertext = root.element("content").elementText("othertext");
					if (content_othertext == null)
						content_othertext = "";
				} catch (Exception e) {
					context.getCounter("reduce.count", "content.err.count").increment(1);
					content_othertext = "";
				}
				context.getCounter("reduce.count", "parse.good.count").increment(1);
				boolean only_url = context.getConfiguration().getBoolean("only_url", false);
				if (only_url) {
					context.write(key, new Text());
				} else {
					context.write(key, new Text(title + " " + meta + " " + outanchor + " " + content_major + " "
							+ content_othertext));
				}
			} catch (DocumentException e) {
				context.getCounter("reduce.count", "parse.err.count").increment(1);
				e.printStackTrace();
			}
		}
	}

}
