/*
 * Runs a Hadoop job that finds blocks of "invalid" text that repeat across pages of the same site.
 * ScanMapper inflates each stored page body, detects its charset and parses it with TagSoup into a
 * PageFeature through one shared HtmlContentHandler. For each invalid text or invalid title it
 * emits a tab-joined key "model, host, text, is-title", with the serialized feature as the value.
 * ScanReducer groups these keys, drops duplicate URLs and keeps a random sample of pages. When
 * enough distinct URLs share a key, it writes an InvalidModel to the "invalid-model" named output.
 */
package com.evrovan.web.selector.template_dig;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.urllib.URLUtils;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PagesPicker extends Configured implements Tool {

	private static class ScanMapper extends
			Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		/**
		 * Charset detection chain: setup appends the byte-order-mark detector first and the
		 * jchardet facade second.
		 */
		private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy
				.getInstance();
		/**
		 * Reused for every record, so for each page the calls must run in this order: setHtmlPage,
		 * then parse, then getPageFeature.
		 */
		private HtmlContentHandler content_handler;
		Parser parser;
		/**
		 * Reused key builder; each emit clears it with setLength(0) before appending.
		 */
		StringBuffer out_key = new StringBuffer();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			System.out.println(((FileSplit)context.getInputSplit()).getPath());
			codepageDetectorProxy.add(new ByteOrderMarkDetector());
			codepageDetectorProxy.add(JChardetFacade.getInstance());
			content_handler = new HtmlContentHandler("INVALID_WORD");
			parser = new Parser();
			parser.setContentHandler(content_handler);
		}
		/**
		 * Shared inflate target one byte larger than the 4194304-byte cap, so a stream that
		 * inflates past the cap returns 4194305, which can never equal an accepted Original-Size
		 * and ends as rc 2.
		 */
		byte[] output = new byte[4194305];
		Inflater decompresser = new Inflater();

		@Override
		protected void map(ImmutableBytesWritable key,
				OriginPageWritable value, Context context) throws IOException,
				InterruptedException {
			// Logs a timestamp and heap sizes for every record.
			System.out.println(getMemStat());
			if (null == key)
				return;
			if (null == value) {
				return;
			}
			// URLs longer than 256 characters are skipped without being counted.
			if (value.url.toString().length() > 256) {
				return;
			}
			OriginPageWritable.Attribute err_reason = value
					.getAttribute("Error-Reason");
			// Pages carrying an Error-Reason attribute are ignored, and the next check skips empty
			// bodies.
			if (null != err_reason) {
				return;
			}
			if (value.body.getLength() > 0) {
				// Becomes the suffix of the SCANNER counter: 1 for an oversized page, 2 for a
				// length mismatch, and 0 for anything else, such as a missing or non-numeric
				// Original-Size.
				int rc = 0; // content error code.
				try {
					OriginPageWritable.Attribute originSizeAttr = value
							.getAttribute("Original-Size");
					if (null == originSizeAttr) {
						throw (new IOException("NULL Original-Size"));
					}
					int originalSize = Integer.parseInt(originSizeAttr.val
							.toString());
					if (originalSize > 4194304) {
						rc = 1;
						throw (new Exception("error"));
					}
					Inflater decompresser = new Inflater();
					decompresser.setInput(value.body.get(), value.body
							.getOffset(), value.body.getLength());

					// Decompress the page body
					int resultLength = 0;
					try {
						// A DataFormatException is only printed and leaves resultLength at 0, so
						// corrupt data falls into the rc 2 branch unless the declared size is also
						// 0.
						resultLength = decompresser.inflate(output);
					} catch (DataFormatException e) {
						e.printStackTrace();
					}
					if (resultLength != originalSize) {
						rc = 2;
						throw (new Exception("error"));
					}
					decompresser.end();
					ByteArrayInputStream in = new ByteArrayInputStream(output);
					// Limits detection to the first 50000 bytes, or fewer for a short page, so
					// only the current page's bytes are sniffed and not stale bytes in the shared
					// buffer; a 1200-byte page is sniffed over 1200 bytes, a 300000-byte page over
					// 50000.
					int len = resultLength < 50000 ? resultLength : 50000;
					Charset charset = codepageDetectorProxy.detectCodepage(in,
							len);
					String htmlPage = new String(output, 0, resultLength,
							charset);
					content_handler.setHtmlPage(htmlPage);
					try {
						parser.parse(new InputSource(new StringReader(htmlPage)));
						PageFeature page_feature = content_handler
								.getPageFeature();
						page_feature.url.append(value.url);
						// Pages with text_len above 2000 or more than 100 trimmed invalid texts
						// emit nothing.
						if (page_feature.text_len > 2000
								|| page_feature.trimed_invalid_texts.size() > 100)
							return;

						boolean flag = false;
						// Emits one record per trimmed invalid text; host example.com with text
						// "abc" gives the key "model\texample.com\tabc\tfalse", so the same text
						// on the same host is grouped across pages.
						if (page_feature.trimed_invalid_texts.size() > 0) {
							String host = URLUtils.getDomainWithoutPort(value.url.toString());							
							for(int i=0;i<page_feature.trimed_invalid_texts.size();i++){
								out_key.setLength(0);
								out_key.append("model");
								out_key.append("\t");
								out_key.append(host);
								out_key.append("\t");
								out_key.append(page_feature.trimed_invalid_texts.get(i));
								out_key.append("\t");
								out_key.append("false");						
								context.write(new Text(out_key.toString()), new Text(page_feature.toString()));
							}
							flag = true;							
						}
						// An invalid title adds one more record, keyed by the title with "true" in
						// the last field, so one page can feed several keys.
						if (page_feature.title_is_invalid) {
							String host = URLUtils.getDomainWithoutPort(value.url.toString());
							out_key.setLength(0);
							out_key.append("model");
							out_key.append("\t");
							out_key.append(host);
							out_key.append("\t");
							out_key.append(page_feature.title);
							out_key.append("\t");
							out_key.append("true");							
							context.write(new Text(out_key.toString()), new Text(page_feature.toString()));
							flag = true;
						}	
					} catch (SAXException e1) {
						System.out.println(value.url);
						e1.printStackTrace();
					}
				} catch (Throwable e) {
					System.out.println(value.url);
					e.printStackTrace();
					context.getCounter("SCANNER", "ErrorContent:" + rc)
							.increment(1);
				}
			}
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Sets both how many pages are kept per key and how many distinct URLs a key needs before
		 * a model is written.
		 */
		int min_url_num = 10;
		ArrayList<PageFeature> pages = new ArrayList<PageFeature>();
		Set<String> url_set = new HashSet<String>();
		MultipleOutputs<Text, Text> mos;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			mos = new MultipleOutputs<Text, Text>(context);
		}

		/**
		 * For one key, removes duplicate URLs, sums text_len and reservoir-samples up to
		 * min_url_num PageFeatures. pages and url_set are cleared at the start because they are
		 * reused across keys.
		 */
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int cnt = 0;
			url_set.clear();
			pages.clear();
			int text_len = 0;
			String[] arr = key.toString().split("\t");
			// Keys that do not start with "model" are copied value by value to the "page-feature"
			// output, with no sampling.
			if (!arr[0].equals("model")) {
				for (Text val : values) {
					mos.write(val, null, "page-feature");
				}
				return;
			}
			Random random = new Random();
			try {
				for (Text val : values) {
					PageFeature page_feature = PageFeature.fromString(val
							.toString());
					String url = page_feature.url.toString();
					if (url_set.contains(url)) {
						continue;
					}
					url_set.add(url);
					text_len += page_feature.text_len;
					cnt++;
					// Reservoir sampling: the first 10 distinct pages fill the list, and each
					// later one replaces a random slot with probability 10/n. For example, the
					// 20th distinct URL draws from 0..19 and is kept only on draws 0..9.
					if (cnt <= min_url_num) {
						pages.add(page_feature);
						continue;
					}

					int i = random.nextInt(cnt);
					if (i < min_url_num) {
						pages.set(i, page_feature);
					}
				}
			} catch (Exception e) {
				System.out.println(pages.size());
				e.printStackTrace();
			}
			// Keys with fewer than 10 distinct URLs give no model; this check also keeps cnt above
			// zero for the average below.
			if (cnt < min_url_num) {
				return;
			}

			InvalidModel invalid_model = new InvalidModel();
			invalid_model.site = arr[1];
			invalid_model.invalid_text = arr[2];
			invalid_model.is_title = new Boolean(arr[3]);
			invalid_model.url_num = cnt;
			// Integer division, so 25 pages totalling 1010 give 40.
			invalid_model.avg_text_len = text_len / cnt;
			
			String invalid_text_full = "";
			boolean flag = false;
			// In each sampled page, finds the first trimmed text equal to the key text and takes
			// the untrimmed text at the same index, which relies on the two lists being parallel.
			// If all matches agree, that untrimmed form replaces the key text; one disagreement
			// keeps the trimmed key.
			for (int i = 0; i < pages.size(); i++) {
				for (int j = 0; j < pages.get(i).trimed_invalid_texts.size(); j++) {
					String tmp = pages.get(i).trimed_invalid_texts.get(j);
					if (tmp.equals(arr[2])) {			
						String tmp2 = pages.get(i).invalid_texts.get(j);
						if (invalid_text_full.length() == 0) {
							invalid_text_full = tmp2;
						} else if (!invalid_text_full.equals(tmp2)) {
							flag = true;
						}								
						break;
					}
				}	
				if(flag){
					break;
				}
			}	
			if(!flag && invalid_text_full.length() > 0){
				invalid_model.invalid_text = invalid_text_full.toString();
			}
			// The text lists are emptied before serialization, so the written model carries its
			// pages without their invalid texts.
			for (int i = 0; i < pages.size(); i++) {
				pages.get(i).invalid_texts.clear();
				pages.get(i).trimed_invalid_texts.clear();
			}
			invalid_model.pages = pages;
			String out_value = invalid_model.toString();
			mos.write(new Text(out_value), null, "invalid-model");
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			// Closing MultipleOutputs flushes and closes the named output files.
			mos.close();
		}
	}

	/**
	 * Builds a prefix of the form "[yyyy-MM-dd HH:mm:ss][total:free] ", with heap bytes shifted
	 * right by 20 into whole MiB; 536870912 and 104857600 give "[512:100] ".
	 */
	public static String getMemStat() {
		SimpleDateFormat STANDARD_FORMAT = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Runtime runtime = Runtime.getRuntime();
		Date date = new Date(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder(1024);
		sb.append("[").append(STANDARD_FORMAT.format(date)).append("]");
		sb.append("[").append(runtime.totalMemory() >> 20).append(":").append(
				runtime.freeMemory() >> 20).append("] ");
		sb.append("");
		return sb.toString();
	}

	/**
	 * Wires the mapper, the reducer, Text types and OriginPageInputFormatV3. LazyOutputFormat
	 * creates a default output file only if something is written to it, because the reducer writes
	 * through named outputs. Returns 0 on success and 1 otherwise.
	 */
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "PagesPicker");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setInputFormatClass(OriginPageInputFormatV3.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		LazyOutputFormat.setOutputFormatClass(job, GBKOutputFormat.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * ToolRunner parses generic Hadoop options into the configuration before calling run, and its
	 * result becomes the exit code.
	 */
	public static void main(String[] args) throws Exception {
		Tool pageScanner = new PagesPicker();
		System.exit(ToolRunner.run(pageScanner, args));
	}
}
