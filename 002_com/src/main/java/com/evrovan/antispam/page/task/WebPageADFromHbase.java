/*
 * Scans the web page table in HBase with a MapReduce job and writes one line for each inner page
 * in which an ad block extractor finds at least five ad blocks. The mapper reads the url and the
 * compressed HTML of each row. It skips rows without an http url, rows without a body and home
 * pages, then inflates the body and hands it to the extractor. The reducer keeps the first value
 * per key, so identical ad lines collapse to one. Counters in the WebPageFrameWork group record
 * how many rows end at each step.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.AdPageUtil;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.web.selector.adrecognize.AdBlockExtractor;
import com.evrovan.web.selector.adrecognize.Block;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WebPageADFromHbase extends Configured implements
		Tool {

	/**
	 * The extractor is built once per task in setup from a model named adblock.model and reused
	 * for every row; the two Text holders are reset before each write.
	 */
	public static class MapperClass extends TableMapper<Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		private AdBlockExtractor ad_extractor;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			ad_extractor = new AdBlockExtractor("adblock.model");
		}

		@Override
		public void map(ImmutableBytesWritable row, Result value,
				Context context) throws IOException, InterruptedException {
			// Counters are looked up on every row, but the same group and name return the same
			// counter, so totals add up across calls.
			Counter scan_page_num = context.getCounter("WebPageFrameWork",
					"scan_page_num");
			Counter ad_page_num = context
					.getCounter("WebPageFrameWork", "ad_page_num");
			
			Counter scan_home_num = context
					.getCounter("WebPageFrameWork", "scan_home_num");
			Counter scan_inner_num = context
					.getCounter("WebPageFrameWork", "scan_inner_num");
			Counter ad_err_num = context
					.getCounter("WebPageFrameWork", "ad_err_num");
			
			Counter decompress_err_num = context
					.getCounter("WebPageFrameWork", "dec_err_num");
			Counter url_null_num = context
					.getCounter("WebPageFrameWork", "url_null_num");
			Counter html_null_num = context
					.getCounter("WebPageFrameWork", "html_null_num");
			Counter ad_size_small = context
					.getCounter("WebPageFrameWork", "ad_size_small_num");
			Counter html_decompress_null = context
					.getCounter("WebPageFrameWork", "decompress_null_num");
			
			byte[] url_bytes = value.getValue(
					Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url);
			String url = url_bytes == null ? null : new String(url_bytes);

			byte[] bytes = value.getValue(Meta.CF_WEBKITDB_Body,
					Meta.QF_WEBKITDB_Body_Html);
			// Every row is counted before the checks, so scan_page_num equals url_null_num +
			// html_null_num + scan_home_num + dec_err_num + decompress_null_num + ad_err_num +
			// scan_inner_num; the order of the checks decides which single counter a rejected row
			// lands in.
			scan_page_num.increment(1);
			// A missing url, or one not starting with http such as a bare host name, is counted as
			// url_null_num and dropped.
			if(url == null || !url.startsWith("http")){
				url_null_num.increment(1);
				return;
			}
			if(bytes==null || bytes.length==0){
				html_null_num.increment(1);
				return;
			}
			// Home pages are counted and dropped before inflation, so only inner pages reach the
			// extractor.
			if (WebUtils.isHomePage(url)) {
				scan_home_num.increment(1);
				return;
			}
			
			// The body is read in the zlib format that Inflater expects by default; one inflate
			// call fills at most the 4 MiB buffer, so a page that inflates to more keeps only its
			// first 4 MiB.
			Inflater decompresser = new Inflater();
			decompresser.setInput(bytes, 0, bytes.length);
			byte[] output = new byte[1024 * 1024 * 4];
			int len = 0;
			try {
				len = decompresser.inflate(output);
			} catch (DataFormatException e) {
				e.printStackTrace();
				decompress_err_num.increment(1);
				return;
			} catch (Exception e){
				e.printStackTrace();
			}

			// The string covers only the inflated bytes of the buffer and uses the platform
			// default charset.
			String html = new String(output, 0, len);
			List<Block> ads = new ArrayList<Block>();
			// An empty decoded string, for example after an inflate that produced 0 bytes, is
			// counted as decompress_null_num.
			if(html.isEmpty() || html==null){
				html_decompress_null.increment(1);
				return ;
			}
			try {
				ads = ad_extractor.extractAdBlock(url, html);
			} catch (Exception e) {
				e.printStackTrace();
				ad_err_num.increment(1);
				return ;
			}
			StringBuffer sb = new StringBuffer();
			StringBuffer page_sb = new StringBuffer();
			boolean barAd = false;
			scan_inner_num.increment(1);
			// Five or more blocks mark an ad page: with 5 blocks the line formatted by
			// AdPageUtil.showAd becomes the key and the value is empty, while with 4 blocks only
			// ad_size_small_num grows. Each page reaching this point is counted once in
			// scan_inner_num, so that counter equals ad_page_num plus ad_size_small_num.
			if(ads.size() >= 5){
				ad_page_num.increment(1);
				String ad_str = AdPageUtil.showAd(url, ads);
				keyText.set(ad_str);
				valueText.set("");
				context.write(keyText, valueText);
			}else{
				ad_size_small.increment(1);
			}
			
		}
	}

	/**
	 * Writes only the first value of each key; because the mapper's values are all empty, an ad
	 * line produced by several rows comes out once.
	 */
	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Grows once per distinct key, not once per value.
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			for (Text value : values) {
				context.write(key, value);
				break;
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();

		int status = ToolRunner.run(conf, new WebPageADFromHbase(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Expects the output directory, then the reducer count; for example, out 10 writes to out
		// with 10 reducers.
		if (args.length < 2) {
			System.err.println("./WebPageADFromHbase  <result> <#task>");
			System.exit(1);
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = this.getConf();
		Job job = new Job(conf, this.getClass().getName());
		job.setJarByClass(WebPageADFromHbase.class);

		// Reads one version of each cell from the attribute and body families only, caching 100
		// rows per round trip; setBatch(100) caps each Result at 100 cells, so a row with more
		// cells reaches map in pieces.
		Scan scan = new Scan();
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);
		// When processUrl is set, both the start row and the stop row become the document id that
		// DocId256.url2docId gives for that url; without it the whole table is scanned.
		String process_url = conf.get("processUrl", null);
		if (process_url != null) {
			byte[] docid = DocId256.url2docId(process_url);
			byte[] begin = docid.clone();
			byte[] end = docid.clone();
			scan.setStartRow(begin);
			scan.setStopRow(end);
		}

		TableMapReduceUtil.initTableMapperJob(
				Meta.TN_WEBKITDB.toString(), // input table
				scan, // scan instance to control CF and attribute selection
				MapperClass.class, // mapper
				Text.class, // mapper output key
				Text.class, // mapper output value
				job);
		job.setReducerClass(DumpReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);

		Path output = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, output);
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// Returns 0 on success and 2 on job failure; 1 is used above for too few arguments.
		return succeed ? 0 : 2;
	}
}
