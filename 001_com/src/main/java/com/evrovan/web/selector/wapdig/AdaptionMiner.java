/*
 * Hadoop job that compares each URL's page as crawled with a desktop user agent and as crawled
 * with a mobile one. The mapper inflates each stored page body, detects its charset and parses it
 * with TagSoup into HtmlContentHandler. It then emits a tab-separated record keyed by the
 * lower-cased URL: agent kind, original size, fetch time in milliseconds, title, tags and metas.
 * The reducer keeps the newest record per agent kind and, only when both kinds exist, writes the
 * edit distance between their tag strings, the edit distance between their meta strings, and a
 * code saying which side lacks metas. setup must run before map, because it wires the detectors
 * and the handler into the shared parser.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.wapcoverage.PageSimilarityCalculator;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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

public class AdaptionMiner extends Configured implements Tool {
	private static class ScanMapper extends
			Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

		/**
		 * Reusable output holders that live across map calls; url is replaced by the input
		 * record's own Text on each call rather than filled in.
		 */
		Text url = new Text();
		Text val = new Text();
		Text title = new Text();
		Text title_parser = new Text();
		Text page_size = new Text();
		
		/**
		 * Detectors are added in setup; each map call probes at most the first 50000 bytes of the
		 * inflated page.
		 */
		private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy
				.getInstance();
		private Parser parser = new Parser();
		/**
		 * Collects title, tags and metas during a parse; map reads its fields right after
		 * parser.parse, so the parser and this handler belong to this mapper instance only.
		 */
		private HtmlContentHandler htmlContentHandler = new HtmlContentHandler();
		/**
		 * Parses Fetch-Time values laid out as English day name, month name, day, time and year;
		 * SimpleDateFormat is not thread-safe, which holds up because each mapper owns its own
		 * instance.
		 */
		SimpleDateFormat format = new SimpleDateFormat(
				"EEE MMM dd HH:mm:ss yyyy", Locale.US);

		protected void setup(Context context) throws IOException,
				InterruptedException {
			System.out.println(((FileSplit) context.getInputSplit()).getPath());
			codepageDetectorProxy.add(new ByteOrderMarkDetector());
			codepageDetectorProxy.add(JChardetFacade.getInstance());
			parser.setContentHandler(htmlContentHandler);
		}

		protected void map(ImmutableBytesWritable key, OriginPageWritable value,
				Context context) throws IOException, InterruptedException {
			
			// Cleared per record because these Text fields keep their contents between map calls.
			title.clear();
			title_parser.clear();
			
			if (key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1);
				return;
			}
			if (value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1);
				return;
			}

			url = value.url;

			// Stays false unless parsing finishes, so failed or empty bodies report NULL tags and
			// metas instead of handler output.
			boolean parsed = false;
			if (value.body.getLength() > 0) {
				// rc tags a failure in the counter name and the title. 0 means a missing or
				// non-numeric size, or any later decode or parse error. 1 means the page is
				// oversize. 2 means the inflate came up short.
				int rc = 0;
				try {
					Inflater decompresser = new Inflater();
					OriginPageWritable.Attribute originSizeAttr = value
							.getAttribute("Original-Size");
					
					if (originSizeAttr == null) {
						page_size.set("0");
						throw new IOException("NULL Original-Size");
					}

					page_size.set(originSizeAttr.val.toString());
					
					int originalSize = Integer.parseInt(originSizeAttr.val
							.toString());

					// The cap is 4*1024*1024 = 4194304 bytes; a declared size of 4194305 fails
					// with rc 1 before any buffer is allocated.
					if (originalSize > 4 * 1024 * 1024) {
						rc = 1;
						throw new Exception("error");
					}
					
					decompresser.setInput(value.body.get(), value.body.getOffset(), value.body.getLength());
					// The buffer is sized exactly to the declared size, so inflate cannot go past
					// it; a shorter result, such as 900 of 1000 bytes, gives rc 2.
					byte[] output = new byte[originalSize];
					int resultLength = decompresser.inflate(output);
					if (resultLength != originalSize) {
						rc = 2;
						throw new Exception("error");
					}
					decompresser.end();
					
					ByteArrayInputStream in = new ByteArrayInputStream(output);
					Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);

					String htmlPage = new String(output, 0, resultLength, charset);
					
					// if it's a mobile page without wap version
					if (htmlPage.indexOf("您访问的页面无手机页面") >= 0 || htmlPage.indexOf("Your phone to access the page without the page") >= 0) {
						context.getCounter("Monitor", "no mobile version").increment(1);
						return;
					}
					
					parser.parse(new InputSource(new StringReader(htmlPage)));
					parsed = true;
					title_parser.set(htmlContentHandler.title.toString().trim());
				} catch (Throwable e) {
					title_parser.set("___ERROR___:" + rc);
					context.getCounter("SCANNER", "ErrorContent:" + rc).increment(1);
				}
			} else {
				title.set("NULL");
			}
			
			OriginPageWritable.Attribute fetchTimeAttr = value.getAttribute("Fetch-Time");
			
			// Records without Fetch-Time are dropped silently, and so is any record that carries
			// Error-Reason, with no counter.
			if (fetchTimeAttr == null) return;
			
			String err_reason = "";
			OriginPageWritable.Attribute errorCodeAttr = value.getAttribute("Error-Reason");
			if (errorCodeAttr != null){
				err_reason = "Error-Reason: " + errorCodeAttr.val;
				return;
			}
			
			// The agent kind comes from the input directory name: a parent path ending in pcua is
			// desktop, and every other directory is treated as mobile.
			String path = ((FileSplit) context.getInputSplit()).getPath().getParent().toString();
		
			String ua = "";
			if (path.endsWith("pcua")) {
				ua = "pcua";
			} else {
				ua = "wapua";
				// Mobile-directory records whose crawl User-Agent contains either listed substring
				// are counted and skipped.
				OriginPageWritable.Attribute crawl_ua = value.getAttribute("User-Agent");
				if (crawl_ua != null && crawl_ua.val.toString().indexOf("Android") >= 0) {
					context.getCounter("Monitor", "wap android ua").increment(1);
					return;
				} else if (crawl_ua != null && crawl_ua.val.toString().indexOf("Sogou mobile spider") >= 0) {
					context.getCounter("Monitor", "sogou mobile spider ua").increment(1);
					return;
				}
			}
			
			try {
				// An unparseable Fetch-Time drops the record and bumps the invalid_date counter.
				Date date = format.parse(fetchTimeAttr.val.toString());
				if (title_parser.getLength() == 0) title_parser.set("NULL");
				String tags = parsed ? htmlContentHandler.tags.toString() : "";
				if (tags.length() == 0) tags = "NULL";
				String metas = parsed ? htmlContentHandler.metas.toString() : "";
				if (metas.length() == 0) metas = "NULL";
				// The reducer reads this field order by position: 0 agent, 1 size, 2 fetch millis,
				// 3 title, 4 tags, 5 metas. Empty values become NULL so that no column is blank.
				val.set(ua + '\t' + page_size + '\t' + date.getTime() + '\t' + title_parser + '\t' + tags + '\t' + metas);
				// Keys are lower-cased so the desktop and mobile crawls of one URL meet in the
				// same reduce call regardless of case.
				context.write(new Text(url.toString().toLowerCase()), val);
			} catch (ParseException e) {
				e.printStackTrace();
				context.getCounter("SCANNER", "ErrorContent:invalid_date").increment(1);
			}
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// group the page with the latest crawl time
			HashMap<String,String> ua2info = new HashMap<String,String>();
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				String ua = segs[0];
				// Replaces only on a strictly later time, so with equal fetch times the first
				// value seen wins; times 100 then 250 keep the 250 record.
				if (ua2info.containsKey(ua)) {
					String info = ua2info.get(ua);
					String[] segs2 = info.split("\t");
					long crawl_time = new Long(segs[2]);
					long crawl_time2 = new Long(segs2[2]);
					if (crawl_time2 < crawl_time) {
						ua2info.put(ua, val.toString());
					}
				} else {
					ua2info.put(ua, val.toString());
				}		
			}
			
			String pc_tags = "";
			String wap_tags = "";
			String pc_metas = "";
			String wap_metas = "";
			
			if (ua2info.containsKey("pcua")) {
				String[] segs = ua2info.get("pcua").split("\t");
				pc_tags = segs[4]; //tail tags
				pc_metas = segs[5]; //meta string
			}
			if (ua2info.containsKey("wapua")) {
				String[] segs = ua2info.get("wapua").split("\t");
				wap_tags = segs[4];
				wap_metas = segs[5];
			}
			
			// Both strings are non-empty exactly when both agent kinds were seen, since the mapper
			// writes NULL rather than empty tags; URLs crawled by only one agent produce no
			// output.
			if (pc_tags.length() > 0 && wap_tags.length() > 0) {
				Double d1 = PageSimilarityCalculator.minEditDistance(pc_tags, wap_tags);
				Double d2 = PageSimilarityCalculator.minEditDistance(pc_metas, wap_metas);
				// Worked values: desktop metas NULL with mobile present gives 1, mobile NULL only
				// gives 2, both NULL gives 1+2 = 3, and both present gives 0.
				int page_character = 0;
				//0,mixture; 1, pure-pc-auto; 2, pure-wap-auto; 3, TODO: meta-info
				if (pc_metas.equals("NULL")) {
					page_character++;
				}
				if (wap_metas.equals("NULL")) {
					page_character += 2;
				}
				// Output after the key is tag distance, meta distance, then the code.
				context.write(key, new Text(d1.toString() + '\t' + d2.toString() + '\t' + page_character));
			}
		}
	}

	/**
	 * Builds the job from getConf, which ToolRunner fills from generic command-line options;
	 * returns 0 on success and 1 otherwise.
	 */
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "AdaptionMiner");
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
		Tool tool = new AdaptionMiner();
		System.exit(ToolRunner.run(tool, args));
	}
}
