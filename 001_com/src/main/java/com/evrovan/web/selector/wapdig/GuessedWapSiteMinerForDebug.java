/*
 * Runs a Hadoop job that reads crawled page records and, for a small filtered set of URLs, emits
 * whether each page looks like a mobile (WAP) site. The mapper's setup loads the candidate URL set
 * and builds one charset detector and one HTML parser, and every map call reuses them. Map filters
 * the record, inflates and decodes the stored body, and parses it so the handler holds the title,
 * out-links and meta tags. It then writes the results of three tests: URL markers, links sharing
 * the page's prefix, and title or meta keywords. The reducer passes each mapper line through,
 * grouped by URL.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.Inflater;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuessedWapSiteMinerForDebug extends Configured implements Tool {
	/**
	 * One instance handles one input split, and its fields carry state from one map call to the
	 * next, so map clears the title fields first and reads the handler only after parsing the
	 * current record.
	 */
	private static class ScanMapper
	extends
	Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		/**
		 * Holds the URL of the current record; map points it at the record's own Text or at the
		 * Final-Redirect value, and isWapPage reads it from here rather than taking a parameter.
		 */
		Text url = new Text();
		Text val = new Text();
		Text title = new Text();
		/**
		 * Parsed and trimmed page title, set to NULL when empty; isWapPage2 reads it.
		 */
		Text title_parser = new Text();
		
		/**
		 * Text of the Original-Size attribute of the last page inflated, or 0 when that attribute
		 * is missing.
		 */
		Text page_size = new Text();

		private CodepageDetectorProxy codepageDetectorProxy;

		private Parser parser;
		private OutlinkHandler htmlContentHandler;

		SimpleDateFormat format;
		
		/**
		 * URLs from the second tab-separated column of guessed_urls.txt; a record goes on only if
		 * its URL, before any redirect, is in this set.
		 */
		HashSet<String> wapurls=new HashSet<String>();
		

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Logs the input split path to the task's standard output.
			System.out.println(((FileSplit) context.getInputSplit()).getPath());

			this.codepageDetectorProxy = CodepageDetectorProxy.getInstance();
			// A byte-order-mark detector and a chardet-based detector are registered with the
			// shared proxy that getHtmlPage queries.
			codepageDetectorProxy.add(new ByteOrderMarkDetector());
			codepageDetectorProxy.add(JChardetFacade.getInstance());

			this.parser = new Parser();
			this.htmlContentHandler = new OutlinkHandler();
			// One parser and one handler serve every record in the split.
			parser.setContentHandler(htmlContentHandler);
			
			format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy",
					Locale.US);
			
			// Read by relative path from the task's working directory; each line needs at least
			// two tab-separated fields, otherwise segs[1] throws and setup fails.
			BufferedReader br=new BufferedReader(new FileReader(new File("guessed_urls.txt")));
			String line;
			while((line=br.readLine())!=null){
				String segs[]=line.split("\t");
				wapurls.add(segs[1]);
			}
			br.close();
		}

		/**
		 * Lower-cases the URL and returns true if it contains any listed marker as a plain
		 * substring, or ends with /m; for example a URL ending in /m gives true, one ending in
		 * /news gives false, and 3g anywhere in host or path counts.
		 */
		public boolean isMobileUrl(String url) {
			url = url.toLowerCase();
			if (url.indexOf("wap") < 0 && url.indexOf("mobile") < 0
					&& url.indexOf("shouji") < 0 && url.indexOf("3g") < 0
					&& url.indexOf("/m/") < 0 && url.indexOf("/m.") < 0
					&& url.indexOf(".m.") < 0 && url.indexOf("android") < 0
					&& url.indexOf("touch") < 0 && url.indexOf("/i.") < 0
					&& url.indexOf("phone") < 0 && url.indexOf("mobi") < 0
					&& !url.endsWith("/m")) {
				return false;
			}
			return true;
		}

		/**
		 * Inflates the zlib body into a buffer of exactly Original-Size bytes, detects the charset
		 * and decodes; returns null for an empty body, a missing or non-numeric Original-Size, a
		 * size above 4 * 1024 * 1024 = 4194304 bytes, an inflated length different from
		 * Original-Size, or any other exception.
		 */
		public String getHtmlPage(OriginPageWritable value) {
			if (value.body.getLength() > 0) {
				// use java api (Inflater) to unzip the file
				int rc = 0;
				try {
					Inflater decompresser = new Inflater();

					// get Original-Size
					OriginPageWritable.Attribute originSizeAttr = value
							.getAttribute("Original-Size");
					if (originSizeAttr == null) {
						page_size.set("0");
						throw new IOException("NULL Original-Size");
					} else {
						page_size.set(originSizeAttr.val.toString());
					}
					int originalSize = Integer.parseInt(originSizeAttr.val
							.toString());

					if (originalSize > 4 * 1024 * 1024) {
						// decompressed page is larger than 4M
						rc = 1;
						throw new Exception("error");
					}

					// Uses the body's offset and length so only the record's bytes of the backing
					// array are fed in.
					decompresser.setInput(value.body.get(), value.body.getOffset(), value.body.getLength());
					byte[] output = new byte[originalSize];
					// One inflate call must fill the whole buffer; a shorter result rejects the
					// page just below.
					int resultLength = decompresser.inflate(output);
					if (resultLength != originalSize) {
						// decompressed page is different from Original-Size
						rc = 2;
						throw new Exception("error");
					}
					decompresser.end();

					ByteArrayInputStream in = new ByteArrayInputStream(output);
					// The detector is given a limit of 50000 bytes of the inflated page.
					Charset charset = codepageDetectorProxy.detectCodepage(in,
							50000);

					String htmlPage = new String(output, 0, resultLength,
							charset);
					return htmlPage;
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}

		public String getWapBasicPrefix(String url) {
			int begin = 0;
			String head = "";
			if (url.startsWith("http://")) {
				begin = 7;
			} else if (url.startsWith("https://")) {
				begin = 8;
			} else if (url.startsWith("ftp://")) {
				begin = 6;
			}
			int site_end = url.indexOf("/", begin);
			if (site_end < 0) {
				url = url + "/";
				site_end = url.length();
			}
			
					
			String site = url.substring(0, site_end);
			int path_end = url.length() - 1;
			// Walks back from the last character to the last slash, stopping at the slash that
			// ends the host, so path never cuts into the host.
			while (path_end > site_end && url.charAt(path_end) != '/') {
				path_end--;
			}
			String path = url.substring(0, path_end);

			String pure_site = site.substring(begin);
			if (pure_site.startsWith("m.") || pure_site.startsWith("wap.")
					|| pure_site.startsWith("3g.")
					|| pure_site.startsWith("mobile.")
					|| pure_site.startsWith("touch.")) {
				return site;

			} else if(url.endsWith("wap.asp")) {
				return url;
			}else
				return path;

		}

		/**
		 * Counts the page's out-links that stay on the same mobile site and returns true at two or
		 * more, collecting the matches into wap_links after clearing it. If the page URL carries
		 * mobile=yes or mobile=2, a link matches by carrying the same parameter; otherwise it
		 * matches by starting with getWapBasicPrefix of the page URL.
		 */
		public boolean isWapPage(ArrayList<String> wap_links) {
			int wap_link = 0;
			int all_link = 0;
			wap_links.clear();

			String wap_url = url.toString();
			String prefix = getWapBasicPrefix(wap_url);

			for (String link : htmlContentHandler.out_links) {
				all_link += 1;

				if (wap_url.indexOf("mobile=yes") >= 0) {
					if (link.indexOf("mobile=yes") >= 0) {
						wap_link++;
						wap_links.add(link);
					}
				} else if (wap_url.indexOf("mobile=2") >= 0) {
					if (link.indexOf("mobile=2") >= 0) {
						wap_link++;
						wap_links.add(link);
					}
				} else {

					if (link.startsWith(prefix)) {
						wap_link++;
						wap_links.add(link);
					}
				}
			}

			if (wap_link >= 2) {
				return true;
			} else
				return false;
		}
		
		/**
		 * True if the lower-cased title contains one of the listed mobile-site phrases or wap (the
		 * regex also accepts the two listed words apart, in that order), if a viewport meta entry
		 * exists, or if the meta description contains one of the listed mobile-version phrases.
		 */
		public boolean isWapPage2(ArrayList<String> wap_links) {
			String title=title_parser.toString();
			title=title.toLowerCase();
			if(title.indexOf("手机网")>=0|| title.indexOf("手机版")>=0
					|| title.matches(".*手机.*网.*")
					|| title.indexOf("wap")>=0|| title.indexOf("触屏")>=0){
				return true;
			}
			HashMap<String, String> meta_map=htmlContentHandler.meta_map;
			if(meta_map.containsKey("viewport")){
				return true;
			}
			if(meta_map.containsKey("description")){
				String desc=meta_map.get("description").toLowerCase();
				if(desc.indexOf("手机版")>=0 || desc.indexOf("触屏版")>=0 || desc.indexOf("wap版")>=0){
					return true;
				}
			}				
			return false;
		}

		@Override
		protected void map(ImmutableBytesWritable key,
				OriginPageWritable value, Context context)
				throws IOException, InterruptedException {
			title.clear();
			title_parser.clear();
			// Null keys and values are counted under SCANNER and skipped.
			if (key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1L);
				return;
			}

			if (value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1L);
				return;
			}

			String err_reason = "";
			// Records carrying an Error-Reason attribute are dropped before any other work.
			OriginPageWritable.Attribute errorCodeAttr = value.getAttribute("Error-Reason");
			if(errorCodeAttr!=null){
				err_reason = "Error-Reason: " + errorCodeAttr.val;
				return;
			}else{
				// The field now refers to the record's own Text object.
				url = value.url;

			}
			
			// Two filters: the URL must be in the guessed set and also equal, ignoring case, one
			// of the four fixed URLs below, so only those pages reach the tests.
			if(!wapurls.contains(url.toString()))
				return;
			
			if(!(url.toString().equalsIgnoreCase("http://m.ycmhz.com.cn/")
				|| url.toString().equalsIgnoreCase("http://m.huoche.net/")
				|| url.toString().equalsIgnoreCase("http://m.ysts8.com/")
				|| url.toString().equalsIgnoreCase("http://m.mtv123.com/"))){
				return;
			}

			context.getCounter("Monitor", "debug urls").increment(1L);

			
			// A non-empty Final-Redirect replaces the URL after filtering, so the URL test, the
			// prefix in isWapPage and the output key all use the redirect target.
			OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");

			if (redirected_url != null && redirected_url.val.toString().length() > 0) {
				url = redirected_url.val;
			}

			// is Url Mobile Url according to rules
			boolean is_mobile_url=true;
			if (isMobileUrl(url.toString()) == false) {
				is_mobile_url=false;
			}


			String htmlPage = getHtmlPage(value);
			
			// Pages that fail to inflate or decode, or decode to an empty string, produce no
			// output.
			if (htmlPage == null || htmlPage.length() == 0) {
				return;
			}

			htmlContentHandler.setUrl(url.toString());
			try {
				// A SAX error prints the stack trace and skips the record.
				parser.parse(new InputSource(new StringReader(htmlPage)));
			} catch (SAXException e) {
				e.printStackTrace();
				return;
			}

			if (htmlPage != null && htmlPage.length() > 0) {
				title_parser.set(htmlContentHandler.title.toString().trim());
				if (title_parser == null || title_parser.toString().length() == 0) {
					title_parser.set("NULL");
				}
				String title=title_parser.toString();
				// Strips tabs, newlines, underscores, pipes, hyphens and spaces so the title
				// cannot break the tab-separated, one-line-per-record output.
				title=title.replaceAll("[\t\n_|\\- ]", "");
				
				// Pages that show a known no-mobile-version notice, in either language, are
				// counted and skipped.
				if (htmlPage.indexOf("您访问的页面无手机页面") >= 0
						|| htmlPage.indexOf("Your phone to access the page without the page") >= 0
								) {
					context.getCounter("Monitor", "no mobile version").increment(1L);
					return;
				}
				
				ArrayList<String> wap_links = new ArrayList<String>();
				boolean is_wap_page=true;
				if (isWapPage(wap_links) == false) {
					is_wap_page=false;
				} 
				
				boolean is_wap_page2=true;
				if(isWapPage2(wap_links) == false) {
					is_wap_page2=false;
				}
				
				// Value has four tab-separated fields: cleaned title, URL-marker result, link-test
				// result and metadata-test result, e.g. Title, true, false, true.
				context.write(new Text(url), new Text(title+"\t"+is_mobile_url+"\t"+is_wap_page+"\t"+is_wap_page2));
			}
		}
	}

	/**
	 * Writes every value unchanged under its key, so the job output is the map output sorted and
	 * grouped by URL.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for (Text val : values) {
				context.write(key, val);
			}
		}
	}

	public int run(String[] args) throws Exception {
		// Uses the page-record input format and GBKOutputFormat, blocks until the job ends, and
		// returns 0 on success or 1 on failure.
		Job job = new Job(getConf(), "GuessedWapSiteMiner");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setInputFormatClass(OriginPageInputFormatV3.class);
		job.setOutputFormatClass(GBKOutputFormat.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner applies generic Hadoop options from args before it calls run.
		Tool tool = new GuessedWapSiteMinerForDebug();
		System.exit(ToolRunner.run(tool, args));
	}

}
