/*
 * Mines crawled pages for URLs listed in a sample file and measures how alike the pages sharing a
 * URL pattern are. The mapper's setup loads the sample file into a URL-to-pattern map. For each
 * matching record, map inflates every content item, reads the title and fuzzy signature from the
 * XML item and the text and anchor from the HTML snapshot, and holds them in mapper fields. write
 * then emits one tab-joined line keyed by pattern. The reducer compares each line with the one
 * before it and outputs the count, the equal-title and equal-signature ratios, and the mean edit
 * distances.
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

public class BadPatternMiner extends Configured implements Tool {

	private static class ScanMapper extends
			Mapper<ImmutableBytesWritable, OffsumPageWritableV2, Text, Text> {

		private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy
				.getInstance();

		/**
		 * URL to pattern, filled in setup; a URL listed under several patterns keeps the pattern
		 * from the last line read.
		 */
		HashMap<String, String> url2pattern = new HashMap<String, String>();
		String title = "";
		String fuzzy_sig = "";
		String url = "";
		String redirect_url = "";

		/**
		 * Failure code of the last decompression: 1 for an oversize item, 2 for empty content, 3
		 * for a length mismatch; it becomes part of the error counter name in map.
		 */
		int rc = 0;

		private org.ccil.cowan.tagsoup.Parser parser = new org.ccil.cowan.tagsoup.Parser();
		private HtmlContentHandlerV2 htmlContentHandler = new HtmlContentHandlerV2();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			String inputFile = ((FileSplit) context.getInputSplit()).getPath()
					.toString();
			System.out.println(inputFile);

			// The byte-order-mark check is registered before the statistical guesser, so a BOM
			// decides the charset when one is present.
			codepageDetectorProxy.add(new ByteOrderMarkDetector());
			codepageDetectorProxy.add(JChardetFacade.getInstance());

			// The handler receives the SAX events from every parse, so its text and anchor buffers
			// are what write reads afterwards.
			parser.setContentHandler(htmlContentHandler);

			BufferedReader reader = new BufferedReader(new FileReader(new File(
					"sample_urls2.txt")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String segs[] = line.split("\t");
				String pattern = segs[0];

				// Column 0 is the pattern, column 1 is skipped, and every column from index 2 on
				// is a sample URL.
				for (int i = 2; i < segs.length; i++) {
					url2pattern.put(segs[i], pattern);
				}
			}
			reader.close();
		}

		private void parseXpage(String xpage)
				throws ParserConfigurationException, SAXException, IOException,
				XPathExpressionException {
			// parse xml by xpath
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// crawled content: do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xpage)));

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();
			XPathExpression expr = xpath.compile("//title");
			Node node = (Node) expr.evaluate(doc, XPathConstants.NODE);
			if (node != null) {
				title = node.getTextContent();
			}
			// An empty field is replaced by "NULL" because split("\t") in the reducer drops
			// trailing empty strings, which would leave fewer than five columns.
			if (title.length() == 0) {
				title = "NULL";
			}

			expr = xpath.compile("//fuzzy-sig");
			node = (Node) expr.evaluate(doc, XPathConstants.NODE);
			if (node != null) {
				fuzzy_sig = node.getTextContent();
			}
			if (fuzzy_sig.length() == 0) {
				fuzzy_sig = "NULL";
			}
		}

		private void write(Context context) throws IOException,
				InterruptedException {
			// Only URLs mapped to a non-empty pattern produce output; map has already filtered out
			// URLs missing from the map.
			String pattern = url2pattern.get(url);
			if ((pattern == null) || (pattern.length() == 0)) {
				return;
			}

			String text = htmlContentHandler.text.toString();
			String anchor = htmlContentHandler.anchor.toString();
			// Every part of the pattern is optional, so it also matches empty strings; replaceAll
			// skips those and removes only tabs, CRs, newlines, "&nbsp;" and "&gt;". Removing tabs
			// keeps the five output columns intact for the reducer's split.
			text = text.replaceAll("[\t\r\n]?(&nbsp;)?(&gt;)?", "");
			anchor = anchor.replaceAll("[\t\r\n]?(&nbsp;)?(&gt;)?", "");

			if (text.length() == 0) {
				text = "NULL";
			}
			if (anchor.length() == 0) {
				anchor = "NULL";
			}

			Text out_val = new Text();
			// The value has five columns (url, title, fuzzy signature, text, anchor), and the
			// reducer reads them by index 0 to 4.
			out_val.set(url + "\t" + title + "\t" + fuzzy_sig + "\t" + text
					+ "\t" + anchor);
			context.write(new Text(pattern), out_val);
		}

		private byte[] decompress(OffsumPageWritableV2.ContentItem ci) throws Exception {
			int originalSize = ci.originalSize;
			// 4194304 bytes is 4 MiB, the cap on the output buffer allocated below from
			// originalSize.
			if (originalSize > 4194304) {
				rc = 1;
				throw new Exception("error");
			}
			if (ci.content.length == 0) {
				rc = 2;
				throw new Exception("error");
			}
			Inflater decompresser = new Inflater();

			decompresser.setInput(ci.content);
			byte[] output = new byte[originalSize];
			// A single inflate call must yield exactly originalSize bytes; for example, a declared
			// 1000 bytes that inflate to 800 gives rc 3.
			int resultLength = decompresser.inflate(output);
			if (resultLength != originalSize) {
				rc = 3;
				throw new Exception("error");
			}
			decompresser.end();
			return output;
		}

		private void parseHtmlPage(String htmlPage) throws IOException,
				SAXException {
			// Carriage returns are removed first so that a CRLF blank line also matches "\n\n".
			// Everything before the first blank line, such as a header block, is dropped, and a
			// page with no blank line is parsed whole.
			htmlPage = htmlPage.replaceAll("\r", "");
			int html_begin = htmlPage.indexOf("\n\n");
			if (html_begin >= 0) {
				htmlPage = htmlPage.substring(html_begin);
			}

			parser.parse(new InputSource(new StringReader(htmlPage)));
		}

		@Override
		protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV2 value, Context context)
				throws IOException, InterruptedException {
			if (key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1);
				return;
			}
			if (value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1);
				return;
			}
			url = value.url;
			if (!url2pattern.containsKey(url)) {
				context.getCounter("SCANNER", "not_in_map_url").increment(1);
				return;
			}

			try {
				for (OffsumPageWritableV2.ContentItem ci : value.contentItems) {
					// xmlpage items are decoded as UTF-16LE, while snapshot items are decoded with
					// a charset detected from up to their first 50000 bytes.
					if (ci.type.equals("xmlpage")) {
						byte[] output = decompress(ci);
						String xpage = new String(output, 0, ci.originalSize,
								Charset.forName("UTF-16LE"));
						parseXpage(xpage);
					} else if (ci.type.equals("snapshot")) {
						byte[] output = decompress(ci);

						ByteArrayInputStream in = new ByteArrayInputStream(output);
						Charset charset = codepageDetectorProxy
								.detectCodepage(in, 50000);

						String htmlPage = new String(output, 0,
								ci.originalSize, charset);
						parseHtmlPage(htmlPage);
					}
				}

				write(context);
			} catch (Throwable e) {
				e.printStackTrace();
				context.getCounter("SCANNER", "ErrorContent:" + rc)
						.increment(1);
			}
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Records whose text or anchor is longer than 10000 characters are skipped and do not
			// count toward cnt.
			int len_limit = 10000;
			String last_sig = "";
			String last_title = "";
			StringBuffer last_text = new StringBuffer();
			StringBuffer last_anchor = new StringBuffer();

			double d1 = 0.0;
			double d2 = 0.0;
			double sig_same_cnt = 0;
			double title_same_cnt = 0;
			int cnt = 0;

			for (Text val : values) {
				String segs[] = val.toString().split("\t");
				// url title fuzzy text anchor
				if (segs[3].length() > len_limit || segs[4].length() > len_limit) {
					continue;
				}

				// The first kept record only seeds the previous values, and each later record is
				// compared with the record just before it in arrival order. For titles A, A, B:
				// title_same_cnt is 1 and cnt is 3, so the ratio is 0.333; since the divisor is
				// cnt, the ratio can reach at most (cnt-1)/cnt.
				if (cnt == 0) {
					last_title = segs[1];
					last_sig = segs[2];
					last_text.append(segs[3]);
					last_anchor.append(segs[4]);
				} else {
					if (segs[2].equals(last_sig)) {
						sig_same_cnt++;
					}
					if (segs[1].equals(last_title)) {
						title_same_cnt++;
					}

					d1 += PageSimilarityCalculator
							.minEditDistance(last_text.toString(), segs[3]);
					d2 += PageSimilarityCalculator.minEditDistance(
							last_anchor.toString(), segs[4]);

					last_sig = segs[2];
					last_title = segs[1];
					last_text.setLength(0);
					last_text.append(segs[3]);
					last_anchor.setLength(0);
					last_anchor.append(segs[4]);
				}
				cnt++;
			}

			// The output value is count, title ratio, signature ratio, mean text distance and mean
			// anchor distance, tab-separated.
			if (cnt > 0) {
				Text out_val = new Text();
				out_val.set(cnt + "\t" + title_same_cnt / cnt + "\t"
						+ sig_same_cnt / cnt + "\t" + d1 / cnt + "\t" + d2
						/ cnt);
				context.write(key, out_val);
			}
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		// Configures the mapper and reducer, the page input format and the GBK output format;
		// returns 0 when the job succeeds and 1 otherwise.
		Job job = new Job(getConf(), "BadPatternMiner");
		job.setJarByClass(getClass());
		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setInputFormatClass(OffsumPageInputFormatV2.class);
		job.setOutputFormatClass(GBKOutputFormat.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new BadPatternMiner();
		System.exit(ToolRunner.run(tool, args));
	}

}
