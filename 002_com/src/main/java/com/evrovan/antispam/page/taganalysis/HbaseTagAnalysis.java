/*
 * Scores each page in the web page table for spam markers in its iframes, images, scripts, anchors
 * and lists. HbaseMapper packs each row's fetch time and compressed html into one value keyed by
 * "domain\turl". TagAnalysisReducer loads a whitelist and four junk lists in setup. For each value
 * it splits off the fetch time, inflates the html and parses it with jsoup under a 450-second
 * timeout. It then runs the HtmlParser checks and writes one tab-separated summary key with a
 * detail value.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HbaseTagAnalysis extends Configured implements Tool {
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

	public static void main(String[] args) throws Exception {
		HBaseConfiguration.create();
		int status = ToolRunner.run(new HbaseTagAnalysis(), args);
		System.exit(status);
	}

	/**
	 * Uses the same one-version scan of the attribute and body families; the output path and
	 * reducer count come from the last two arguments, and earlier ones are ignored.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = this.getConf();
		Job job = new Job(conf, "Hbase Tag Analysis");
		job.setJarByClass(HbaseTagAnalysis.class);

		Scan scan = new Scan();
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);

		TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan, HbaseMapper.class, Text.class,
				BytesWritable.class, job);

		Path output = new Path(args[args.length - 2]);
		int numTasks = Integer.parseInt(args[args.length - 1]);
		job.setReducerClass(TagAnalysisReducer.class);
		job.setNumReduceTasks(numTasks);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}

	public static class HbaseMapper extends TableMapper<Text, BytesWritable> {
		static Text keyText = new Text();
		static Text valueText = new Text();
		String url = null;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		protected void map(ImmutableBytesWritable row, Result value, Context context) throws IOException,
				InterruptedException {
			Counter getPage_error = context.getCounter("Hbase Page", "get hbase page error");
			Counter count = context.getCounter("Hbase Page", "get page");
			String url_temp = null;
			// Stays "unknown" when the UrlInfo offsets make substring throw.
			String domain = "unknown";
			try {
				url_temp = HbaseUtil.getUrl(value);
				UrlInfo ui = new UrlInfo(url_temp);
				try {// add domain key
					domain = url_temp.substring(ui.getDomainHead(), ui.getDomainTail());
				} catch (Exception e) {

				}
				Text keyText = new Text();
				byte[] data = value.getValue(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html);

				byte[] fetch_time = "Fetch-Time".getBytes();
				byte[] time = value.getValue(Meta.CF_WEBKITDB_Attributes, fetch_time);

				// First 40 bytes hold the fetch time, the compressed html follows.
				BytesWritable bw = new BytesWritable();
				// Example: a 25-byte fetch time and 1000 bytes of html give a 1040-byte value:
				// bytes 0–24 hold the time, 25–39 stay zero, and 40–1039 hold the html. The
				// reducer slices at the same offset 40, so the two must change together.
				byte[] result = new byte[40 + data.length];
				bw.setSize(result.length);
				System.arraycopy(time, 0, result, 0, time.length);
				System.arraycopy(data, 0, result, 40, data.length);

				if (result != null) {
					bw.set(result, 0, result.length);
					// Keying by url groups a page's values; the domain rides along so the reducer
					// can print it without recomputing it.
					keyText.set(domain + '\t' + url_temp);
					context.write(keyText, bw);
					count.increment(1);
				} else {
					getPage_error.increment(1);
					System.err.println("something null!");
				}
			} catch (Exception e) {
				// A missing body or fetch-time cell gives a null array and a NullPointerException
				// here, so that row is counted as an error and skipped.
				getPage_error.increment(1);
				System.err.println("exception!");
				return;
			}
		}

	}

	public static class TagAnalysisReducer extends Reducer<Text, BytesWritable, Text, Text> {
		HtmlParser hp = null;
		/**
		 * Static, so reducer instances in one JVM share these sets; they are filled from files in
		 * the working directory.
		 */
		static Set<String> domain_whitelist = new HashSet<String>();
		static Set<String> junk_in_ImgScript = new HashSet<String>();
		static Set<String> junk_in_IframeScript = new HashSet<String>();
		static Set<String> junk_in_DomainScript = new HashSet<String>();
		static Set<String> junkDomain_refer = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			// Each list file is optional: an IOException, including a missing file, is swallowed
			// and that set stays empty. Lines starting with # are skipped and the others are
			// stored untrimmed.
			File file = new File("domain.whitelist");
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(file));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					if (tempString.startsWith("#"))
						continue;
					domain_whitelist.add(tempString);
				}
				reader.close();
			} catch (IOException e) {

			}

			File file1 = new File("junkImgScript.url");

			try {
				reader = new BufferedReader(new FileReader(file1));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					if (tempString.startsWith("#"))
						continue;
					junk_in_ImgScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {

			}

			File file2 = new File("junkIframeScript.url");

			try {
				reader = new BufferedReader(new FileReader(file2));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					if (tempString.startsWith("#"))
						continue;
					junk_in_IframeScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {

			}

			File file3 = new File("junkDomainScript.url");

			try {
				reader = new BufferedReader(new FileReader(file3));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					if (tempString.startsWith("#"))
						continue;
					junk_in_DomainScript.add(tempString);
				}
				reader.close();
			} catch (IOException e) {

			}

			File file4 = new File("junkDomainScript.domain");
			try {
				reader = new BufferedReader(new FileReader(file4));
				String tempString = null;
				while ((tempString = reader.readLine()) != null) {
					if (tempString.startsWith("#"))
						continue;
					junkDomain_refer.add(tempString);
				}
				reader.close();
			} catch (IOException e) {

			}
			// HtmlParser gets all five sets, so every list must be loaded before this point.
			hp = new HtmlParser(domain_whitelist, junk_in_ImgScript, junk_in_IframeScript, junk_in_DomainScript,
					junkDomain_refer);

		}

		@Override
		protected void reduce(final Text key, Iterable<BytesWritable> values, Context context) throws IOException,
				InterruptedException {

			Counter jsoup_timeout = context.getCounter("TagAnalysis", "jsoup parse timeout");
			Counter other_error = context.getCounter("TagAnalysis", "Error");
			Counter getPage_error = context.getCounter("TagAnalysis", "decompress html page error");

			Document doc = null;
			// The mapper's key is split on tabs; only the first two pieces are used as domain and
			// url.
			String[] key_str = key.toString().split("\t");
			String domain = key_str[0];
			final String url = key_str[1];

			for (BytesWritable value : values) {
				int size = value.getSize();
				// Values of size zero are skipped.
				if (size == 0) {
					continue;
				}
				ExecutorService executor = Executors.newSingleThreadExecutor();
				String html_temp = null;
				byte[] info = value.getBytes();

				// Undoes the mapper's layout: the first 40 bytes are the fetch time and the rest
				// is the deflate stream.
				byte[] fetch_time = Arrays.copyOfRange(info, 0, 40);
				byte[] data = Arrays.copyOfRange(info, 40, info.length);
				// decompress
				Inflater decompresser = new Inflater();

				decompresser.setInput(data, 0, data.length);
				// One inflate call into a 20 MiB (20 × 1024 × 1024) buffer; no output past that is
				// read, and the text uses the platform default charset.
				byte[] output = new byte[20 * 1024 * 1024];
				try {
					int resultLength = decompresser.inflate(output);
					html_temp = new String(output, 0, resultLength);
				} catch (DataFormatException e1) {
					// A corrupt stream ends the whole reduce call for this key, not just this
					// value.
					e1.printStackTrace();
					getPage_error.increment(1);
					return;
				}
				if (html_temp == null) {
					return;
				}
				final String html = html_temp;
				try {
					// Parse in a separate thread so a slow page can be abandoned after the timeout.
					FutureTask<Document> future = new FutureTask<Document>(new Callable<Document>() {
						@Override
						public Document call() throws Exception {
							return Jsoup.parse(html, url);
						}
					});
					executor.execute(future);
					try {
						// Waits up to 450 seconds. On timeout or any parse failure it cancels the
						// task with interrupt, stops the executor and writes the url with
						// "TimeOut" in place of a summary.
						doc = future.get(450, TimeUnit.SECONDS);
					} catch (Exception e) {
						jsoup_timeout.increment(1);
						future.cancel(true);
						executor.shutdownNow();
						context.write(new Text(url), new Text("TimeOut"));
						return;
					}
					// Each value gets its own single-thread executor, so every exit path shuts it
					// down to stop its thread.
					executor.shutdownNow();

					if (doc == null || url == null)
						return;

					// process is the only call given doc, so it runs before the getters, which get
					// only the url and numeric arguments (30 and 500).
					hp.process(doc, url);

					IFRAME_UNIT iu = hp.GetOutIframe(url);

					IMG_UNIT img_u = hp.GetImg_v2(url, 30);
					// Null units are replaced by empty ones so the fields read below always exist.
					if(img_u==null){
						img_u=new IMG_UNIT();
					}
					if(iu==null){
						iu=new IFRAME_UNIT();
					}
					
					String script_str = hp.GetOutScript(url);

					String a_spam = hp.GetOutA(url, 500);

					UL_UNIT uu = hp.GetUl();
					// iframe_antispam and img_antispam turn the units into the verdict text placed
					// in the summary key.
					iframe_antispam iframe_a = new iframe_antispam(url, iu);
					String iframe_toReturn = iframe_a.process();
					img_antispam img_a = new img_antispam(url, img_u);
					String img_toReturn = img_a.process();

					// the 1st output
					StringBuilder toWrite_sb = new StringBuilder("D:");

					// In order, the key holds D:domain, URL:, FETCH_TIME:, the iframe and image
					// verdicts, the src spam fields, UL_RATIO, UL_LI_SIZE, ANCHOR_SPAM and the
					// script text, all tab-separated.
					toWrite_sb.append(domain);
					toWrite_sb.append('\t');
					toWrite_sb.append("URL:");
					toWrite_sb.append(url);
					toWrite_sb.append('\t');
					toWrite_sb.append("FETCH_TIME:");
					// String.trim removes every char up to U+0020, so the zero padding of the
					// 40-byte slot is dropped.
					toWrite_sb.append(new String(fetch_time).trim());
					toWrite_sb.append('\t');
					toWrite_sb.append(iframe_toReturn);
					toWrite_sb.append('\t');
					toWrite_sb.append(img_toReturn);
					toWrite_sb.append('\t');
					toWrite_sb.append("IFRAME_SRC_SPAM:");
					toWrite_sb.append(iu.spam);
					toWrite_sb.append('\t');
					toWrite_sb.append("IMG_SRC_SPAM:");
					toWrite_sb.append(img_u.spam);
					toWrite_sb.append('\t');
					toWrite_sb.append("UL_RATIO:");
					toWrite_sb.append(uu.ratio);
					toWrite_sb.append('\t');
					toWrite_sb.append("UL_LI_SIZE:");
					toWrite_sb.append(uu.li_size);
					toWrite_sb.append('\t');
					toWrite_sb.append("ANCHOR_SPAM:");
					toWrite_sb.append(a_spam);
					toWrite_sb.append('\t');
					toWrite_sb.append(script_str);

					// the 2nd output
					Text toWriteKey = new Text(toWrite_sb.toString());
					// The value gives the iframe and image detail lists behind a DetailInfo:
					// prefix, separated by a tab.
					StringBuilder sb_value = new StringBuilder();
					sb_value.append("DetailInfo:");
					sb_value.append(iu.print_noSpamSrc());
					sb_value.append('\t');
					sb_value.append(img_u.print_noSpamSrc());
					Text toWriteValue = new Text(sb_value.toString());

					context.write(toWriteKey, toWriteValue);
				} catch (IOException ie) {
					// An IOException, including a failed write, skips this value without counting
					// it; any other exception is counted under Error.
					executor.shutdownNow();
					continue;
				} catch (Exception exception) {

					executor.shutdownNow();
					other_error.increment(1);
					exception.printStackTrace();
				}
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
}
