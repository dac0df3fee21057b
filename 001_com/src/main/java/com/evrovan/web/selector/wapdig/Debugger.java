/*
 * Runs the same desktop-versus-mobile pipeline as AdaptionMiner, but only for four fixed URLs. The
 * mapper inflates, charset-detects and parses each matching page, then emits the same six-column
 * record keyed by the lower-cased URL. The reducer keeps the newest record per agent kind and,
 * when both kinds exist, prints the two meta strings side by side instead of scores. Unlike
 * AdaptionMiner, it does not drop pages for the no-mobile-version marker and filters only one
 * User-Agent substring. setup must run before map to attach the detectors and the handler to the
 * parser.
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

public class Debugger extends Configured implements Tool {
	private static class ScanMapper extends
			Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

		/**
		 * Reusable holders kept across map calls; url is replaced by the input record's Text on
		 * each call.
		 */
		Text url = new Text();
		Text val = new Text();
		Text title = new Text();
		Text title_parser = new Text();
		Text page_size = new Text();
		
		/**
		 * Detectors are attached in setup; detection reads at most the first 50000 bytes of each
		 * inflated page.
		 */
		private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy
				.getInstance();
		private Parser parser = new Parser();
		/**
		 * The parser's content handler; map copies its title, tags and metas right after each
		 * parse.
		 */
		private HtmlContentHandler htmlContentHandler = new HtmlContentHandler();
		/**
		 * Expects Fetch-Time as English day name, month name, day, time and year; one instance per
		 * mapper, since SimpleDateFormat is not thread-safe.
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
			
			title.clear();
			title_parser.clear();
			// Locals set only after a successful parse, so a failed or empty body leaves them
			// empty, and they become NULL below.
			String tags = "";
			String metas = "";
			
			if (key == null) {
				context.getCounter("SCANNER", "NullKey").increment(1);
				return;
			}
			if (value == null) {
				context.getCounter("SCANNER", "NullValue").increment(1);
				return;
			}

			url = value.url;
			// Case-insensitive allow-list: every other URL returns before any decompression work.
			if (!url.toString().equalsIgnoreCase("http://www.382222.com/") && 
				!url.toString().equalsIgnoreCase("http://boss.exmail.qq.com/") && 
				!url.toString().equalsIgnoreCase("http://bkzs.ucas.ac.cn/") && 
				!url.toString().equalsIgnoreCase("http://home.bato.cn/"))
				return;

			if (value.body.getLength() > 0) {
				// rc marks the failure: 0 for a missing or bad size or a decode or parse error, 1
				// for oversize, 2 for a short inflate.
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

					// 4*1024*1024 = 4194304 bytes; anything larger fails with rc 1 before
					// allocation.
					if (originalSize > 4 * 1024 * 1024) {
						rc = 1;
						throw new Exception("error");
					}
					
					decompresser.setInput(value.body.get(), value.body.getOffset(), value.body.getLength());
					// Sized to the declared length, so any shortfall from inflate, such as 900 of
					// 1000 bytes, gives rc 2.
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
					parser.parse(new InputSource(new StringReader(htmlPage)));
					title_parser.set(htmlContentHandler.title.toString().trim());
					tags = htmlContentHandler.tags.toString();
					metas = htmlContentHandler.metas.toString();
				} catch (Throwable e) {
					title_parser.set("___ERROR___:" + rc);
					context.getCounter("SCANNER", "ErrorContent:" + rc).increment(1);
				}
			} else {
				title.set("NULL");
			}
			
			OriginPageWritable.Attribute fetchTimeAttr = value.getAttribute("Fetch-Time");
			
			// Pages without Fetch-Time, or with any Error-Reason, are dropped without a counter.
			if (fetchTimeAttr == null) return;
			
			String err_reason = "";
			OriginPageWritable.Attribute errorCodeAttr = value.getAttribute("Error-Reason");
			if (errorCodeAttr != null){
				err_reason = "Error-Reason: " + errorCodeAttr.val;
				return;
			}
			
			// A parent directory ending in pcua means desktop; any other directory is taken as
			// mobile.
			String path = ((FileSplit) context.getInputSplit()).getPath().getParent().toString();
		
			String ua = "";
			if (path.endsWith("pcua")) {
				ua = "pcua";
			} else {
				ua = "wapua";
				// Only this one substring is filtered, so mobile-directory pages from other crawl
				// agents pass through.
				OriginPageWritable.Attribute crawl_ua = value.getAttribute("User-Agent");
				if (crawl_ua != null && crawl_ua.val.toString().indexOf("Android") >= 0) {
					context.getCounter("Monitor", "wap android ua").increment(1);
					return;
				}
			}
			
			try {
				Date date = format.parse(fetchTimeAttr.val.toString());
				if (title_parser.getLength() == 0) title_parser.set("NULL");
				if (tags.length() == 0) tags = "NULL";
				if (metas.length() == 0) metas = "NULL";
				// Six columns in the order the reducer indexes: agent, size, fetch millis, title,
				// tags, metas.
				val.set(ua + '\t' + page_size + '\t' + date.getTime() + '\t' + title_parser + '\t' + tags + '\t' + metas);
				// Lower-casing the key lets both agent crawls of a URL reach one reduce call.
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
				if (ua2info.containsKey(ua)) {
					String info = ua2info.get(ua);
					String[] segs2 = info.split("\t");
					long crawl_time = new Long(segs[2]);
					long crawl_time2 = new Long(segs2[2]);
					// Strictly later times replace the kept record, so on a tie the first value
					// seen stays.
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
			
			// True only when both agent kinds were seen, because mapped tags are never empty.
			if (pc_tags.length() > 0 && wap_tags.length() > 0) {
				Double d1 = PageSimilarityCalculator.minEditDistance(pc_tags, wap_tags);
				Double d2 = PageSimilarityCalculator.minEditDistance(pc_metas, wap_metas);
				// Output after the key is the desktop metas, a ^o^ separator column, then the
				// mobile metas, for comparing the two by eye.
				context.write(key, new Text(pc_metas + "\t^o^\t" + wap_metas));
			}
		}
	}

	/**
	 * Submits under the job name AdaptionMiner, configured from getConf; returns 0 on success and
	 * 1 otherwise.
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
		Tool tool = new Debugger();
		System.exit(ToolRunner.run(tool, args));
	}
}
