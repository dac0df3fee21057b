/*
 * Runs a Hadoop MapReduce job that compares each original URL's page, read from offsum records,
 * with the pages of the variant URLs listed against it in a local file. setup loads the
 * URL-to-tags map and wires a TagSoup parser to an HtmlContentHandlerV2. map inflates each
 * record's xmlpage and snapshot items and fills shared title, fuzzy_sig, text and anchor state
 * through parseXpage and parseHtmlPage, then write emits one tab-separated record per tag. Because
 * that state lives in mapper fields, map must reset it before parsing a record's items and call
 * write only after all of them. ScanReducer joins each original with its variants and writes, per
 * parameter, a signature-match flag and two edit distances.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.web.selector.offsum.OffsumPageInputFormatV2;
import com.evrovan.web.selector.offsum.OffsumPageWritableV2;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Inflater;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ccil.cowan.tagsoup.Parser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InvalidParmsMinerFromOffsumV2 extends Configured implements Tool {
	private static class ScanMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV2, Text, Text> {
		private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy.getInstance();
		HashMap<String, HashSet<String> > parms_urls = new HashMap<String, HashSet<String> >();
		/**
		 * Per-record state written by map, parseXpage and decompress and read by write; map resets
		 * title, fuzzy_sig and redirect_url for each record, and replaces url each time.
		 */
		String title = "";
		String fuzzy_sig = "";
		String url = "";
		String redirect_url = "";
		int rc = 0;
		/**
		 * One parser and one handler are reused for every snapshot; write reads the handler's text
		 * and anchor after parsing.
		 */
		private Parser parser = new Parser();
		private HtmlContentHandlerV2 htmlContentHandler = new HtmlContentHandlerV2();
		protected void setup(Context context) throws IOException, InterruptedException {
			System.out.println(((FileSplit)context.getInputSplit()).getPath());
			// The BOM detector is registered before JChardet, so the proxy consults a byte-order
			// mark first.
			codepageDetectorProxy.add(new ByteOrderMarkDetector());
			codepageDetectorProxy.add(JChardetFacade.getInstance());
			parser.setContentHandler(htmlContentHandler);
			// Each line is original_url then tab-separated parm/url pairs; e.g. "U\tp1\tV1" gives
			// U→{""} and V1→{"p1\tU"}, where the empty tag marks an original.
			BufferedReader reader = new BufferedReader(new FileReader(new File("invalid_parm_urls2.txt")));
			String line;
			while( (line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				String original_url = segs[0];
				if(parms_urls.containsKey(original_url)) {
					HashSet<String> tmp = parms_urls.get(original_url);
					tmp.add("");
					parms_urls.put(original_url, tmp);
				}
				else {
					HashSet<String> tmp = new HashSet<String>();
					tmp.add("");
					parms_urls.put(original_url, tmp);
				}
				for(int i = 1; i < segs.length; ++i) {
					String parm = segs[i];
					// The pre-increment makes each pass consume two fields, so the fields after
					// index 0 must come in parm/url pairs.
					String url = segs[++i];
					
					if(parms_urls.containsKey(url)) {
						HashSet<String> tmp = parms_urls.get(url);
						tmp.add(parm + "\t" + original_url);
						parms_urls.put(url, tmp);
					}
					else {
						HashSet<String> tmp = new HashSet<String>();
						tmp.add(parm + "\t" + original_url);
						parms_urls.put(url, tmp);
					}
				}
			}
			reader.close();
			System.out.println("parms_urls size:  " + parms_urls.size());
		}
		
		/**
		 * Writes into the title and fuzzy_sig fields instead of returning them. A missing node
		 * keeps the value set earlier in the same record, and an empty value becomes NULL.
		 */
		private void parseXpage(String xpage) throws ParserConfigurationException, SAXException, IOException, XPathExpressionException {
			//parse the xpage to get title fuzzy_sig
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads only the given string.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
		    Document doc = db.parse(new InputSource(new StringReader(xpage)));
		    XPathFactory factory = XPathFactory.newInstance();
		    XPath xpath = factory.newXPath();
		    XPathExpression expr = xpath.compile("//title");
		    Node node = (Node)expr.evaluate(doc, XPathConstants.NODE);
		    if(node != null) {
		    	title = node.getTextContent();
		    }
		    if(title.length() == 0) {
		    	title = "NULL";
		    }
		    
		    expr = xpath.compile("//fuzzy-sig");
		    node = (Node)expr.evaluate(doc, XPathConstants.NODE);
		    if(node != null) {
		    	fuzzy_sig = node.getTextContent();
		    }
		    // String.split drops trailing empty strings, so the NULL placeholder keeps the field
		    // count stable for the reducer's indexing.
		    if(fuzzy_sig.length() == 0) {
		    	fuzzy_sig = "NULL";
		    }
		}
		
		/**
		 * Must run after all content items of the record are parsed, because it reads url, title,
		 * fuzzy_sig, redirect_url and the handler's text and anchor.
		 */
		private void write(Context context) throws IOException, InterruptedException {
			HashSet<String> parms_info = parms_urls.get(url);
			String text = htmlContentHandler.text.toString();
			String anchor = htmlContentHandler.anchor.toString();
			// Every group is optional, so each tab, CR, LF, &nbsp; and &gt; is removed wherever it
			// occurs, keeping the tab-separated value intact; e.g. "a\tb&nbsp;c&gt;" becomes
			// "abc".
			text = text.replaceAll("[\t\r\n]?(&nbsp;)?(&gt;)?", "" );
			anchor = anchor.replaceAll("[\t\r\n]?(&nbsp;)?(&gt;)?", "");
			// NULL replaces empty values so the reducer's split still yields the anchor at index
			// 5.
			if(text.length() == 0) {
				text = "NULL";
			}
			if(anchor.length() == 0) {
				anchor = "NULL";
			}
		    
		    //emit form parms em_url
		    Text out_key = new Text();
		    for(String item : parms_info) {
		    	Text out_val = new Text();
			    // The empty tag emits the page's own record keyed by its URL; a variant tag is
			    // keyed by its original URL so the reducer groups them together.
			    if(item.length() == 0) {
			    	out_key.set(url);
			    	out_val.set("NULL" + "\t" + url + "\t" + title + "\t" + fuzzy_sig + "\t" + text + "\t" + anchor);
			    }
			    else {
			    	String[] terms = item.split("\t");
			    	if(terms.length != 2) {
			    		continue;
			    	}		    	
			    	// A variant is dropped when the record had a Final-Redirect URL and
			    	// hasInvalidParm returns true for that URL and this parm.
			    	if(redirect_url.length() > 0 && InvalidParmsUtils.hasInvalidParm(redirect_url, terms[0]) ) {
			    		continue;
			    	}
			    	out_key.set(terms[1]);
			    	out_val.set(terms[0] + "\t" + url + "\t" + title + "\t" + fuzzy_sig + "\t" + text + "\t" + anchor);
			    }
			    context.write(out_key, out_val);
		    }			
		}
		
		/**
		 * Returns exactly originalSize inflated bytes, or sets rc and throws: 1 when originalSize
		 * is over 4 MiB (4,194,304 bytes), 2 for empty content, and 3 when inflate yields fewer
		 * bytes than declared.
		 */
		private byte[] decompress(OffsumPageWritableV2.ContentItem ci) throws Exception {
			int originalSize = ci.originalSize;
			if(originalSize > 4 * 1024 * 1024) {
				rc = 1;
				throw new Exception("error");
			}
			if(ci.content.length <= 0) {
				rc = 2;
				throw new Exception("error");
			}
			Inflater decompresser = new Inflater();
			decompresser.setInput(ci.content);
			byte[] output = new byte[originalSize];
			int resultLength = decompresser.inflate(output);
			if(resultLength != originalSize) {
				rc = 3;
				throw new Exception("error");
			}
			decompresser.end();
			return output;
		}
		
		private void parseHtmlPage(String htmlPage) throws IOException, SAXException {
			// Carriage returns are removed first so that a CRLF blank line also becomes "\n\n".
			// Everything before the first blank line is cut; e.g. "HTTP/1.1 200\r\nA:
			// b\r\n\r\n<html>" is parsed as "\n\n<html>". Without a blank line the whole string is
			// parsed.
			htmlPage = htmlPage.replaceAll("\r", "");
			int html_begin = htmlPage.indexOf("\n\n");
			if(html_begin >= 0) {
				htmlPage = htmlPage.substring(html_begin);
			}
			// Parsing pushes SAX events into htmlContentHandler, whose text and anchor write reads
			// later.
			parser.parse(new InputSource(new StringReader(htmlPage)));
		}
		
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV2 value, Context context) throws IOException, InterruptedException {
			if(key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1);
				return;
			}
			if(value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1);
				return;
			}
			// Stored in a field so write can look up the record's tags after the items are parsed.
			url = value.url;
			if(!parms_urls.containsKey(url)) {
				context.getCounter("SCANNER", "not_in_map_url").increment(1);
				return;
			}
			redirect_url = "";
			title = "";
			fuzzy_sig = "";
			for(String attr : value.attributes) {
				if(attr.startsWith("Final-Redirect")) {
					redirect_url = attr.substring(attr.indexOf(":") + 1).trim();
					System.out.println("redirect:  " + url + "\t" + redirect_url);
				}
			}
			// One try block covers all items and write, so a failure in any item drops the whole
			// record's output and only increments ErrorContent with the current rc.
			try {
				for(OffsumPageWritableV2.ContentItem ci : value.contentItems) {
					if(ci.type.equals("xmlpage")) {
						byte[] output = decompress(ci);
						String xpage = new String(output, 0, ci.originalSize, Charset.forName("UTF-16LE"));
						parseXpage(xpage);
					}
					else if(ci.type.equals("snapshot")) {
						byte[] output = decompress(ci);
						ByteArrayInputStream in = new ByteArrayInputStream(output);
						// Detection reads at most the first 50000 bytes of the inflated snapshot
						// to choose the charset used for decoding.
						Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);
						String htmlPage = new String(output, 0, ci.originalSize, charset);						
						parseHtmlPage(htmlPage);											
					}
				}
				// Called once per record, after every item has updated the shared state.
				write(context);
			}
			catch(Throwable e) {
				e.printStackTrace();
				context.getCounter("SCANNER", "ErrorContent:" + rc).increment(1);
			}
		}
	}
	
	/**
	 * Each value is parm, url, title, fuzzy_sig, text and anchor; the key is the original URL.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Values are keyed by parm, so duplicate parms keep only the last value seen, in an
			// arrival order Hadoop does not fix.
			HashMap<String, String> parms_info = new HashMap<String, String>();
			for(Text val : values) {
				String[] segs = val.toString().split("\t");
				String parm = segs[0];
				parms_info.put(parm, val.toString());
			}
			String original_info = parms_info.get("NULL");
			// Without the original's own record there is nothing to compare against, so the group
			// is dropped.
			if(original_info == null) {
				return;
			}
			String[] original_segs = original_info.split("\t");
			String original_sig = original_segs[3];
			String original_text = original_segs[4];
			String original_anchor = original_segs[5];
			String out_value = "";
			// Each variant appends four fields in HashMap order: parm, true or false for fuzzy-sig
			// equality, then the minEditDistance results for text and for anchor.
			Iterator iter = parms_info.entrySet().iterator();
			int cnt = 0;
			while (iter.hasNext()) {
			    Map.Entry entry = (Map.Entry) iter.next();
			    String parm = (String)entry.getKey();
			    if(parm.equals("NULL")) {
			    	continue;
			    }
			    cnt += 1; 
			    String info = (String)entry.getValue();
			    String[] segs = info.split("\t");
			    String sig = segs[3];
			    String text = segs[4];
			    String anchor = segs[5];
			    if(out_value.length() == 0) {
			    	out_value = parm;
			    }
			    else {
			    	out_value += "\t" + parm;
			    }
			    if(sig.equals(original_sig)) {
			    	out_value += "\t" + "true";
			    }
			    else {
			    	out_value += "\t" + "false";
			    }
			    // Both distances are measured against the original's fields, which hold NULL when
			    // that page had no text or anchors.
			    double d1 = PageSimilarityCalculator.minEditDistance(original_text, text);
			    double d2 = PageSimilarityCalculator.minEditDistance(original_anchor, anchor);
			    out_value += "\t" + d1 + "\t" + d2;
			}
			// cnt counts variants, so an original with no variant records writes nothing.
			if(cnt > 0) {
				context.write(key, new Text(out_value));
			}
		}	
	}
	
	@Override
	public int run(String[] args) throws Exception {
		// Built from getConf(), so paths and other settings must already be in that configuration;
		// run sets none itself.
		Job job = new Job(getConf(), "InvalidParmsMiner");
		job.setJarByClass(this.getClass());
		job.setMapperClass(ScanMapper.class);
	    job.setReducerClass(ScanReducer.class);
	    job.setMapOutputKeyClass(Text.class);
	    job.setMapOutputValueClass(Text.class);
	    job.setInputFormatClass(OffsumPageInputFormatV2.class);
	    job.setOutputFormatClass(GBKOutputFormat.class);
	    // Maps job success to exit code 0 and failure to 1.
	    return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic Hadoop options into the configuration before calling run.
		Tool tool = new InvalidParmsMinerFromOffsumV2();
	    System.exit(ToolRunner.run(tool, args));
	    return;
	}
}
