/*
 * Scans the webkit HBase table in a MapReduce job and reports how much page area ad blocks cover
 * on each crawled page. The mapper keeps rows that have an http URL and a non-empty compressed
 * HTML body and that are not home pages. It inflates the HTML, runs the ad-block model on it, sums
 * block coverage under four nested size and position filters, and emits a stats key with block
 * geometry as the value. The reducer writes one line per key. When the optional processUrl setting
 * is given, the scan is bounded by that URL's docid.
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
import java.util.Iterator;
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

public class WebPageMainBlockFromHbase extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		int status = ToolRunner.run(conf, new WebPageMainBlockFromHbase(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Expects the output directory and then the reducer count, and ignores any further
		// arguments; ToolRunner has already removed generic options such as -D.
		if (args.length < 2) {
			System.err.println("./WebPageADFromHbase "+" <result> <#task>");
			System.exit(1);
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = getConf();
		Job job = new Job(conf, getClass().getName());
		job.setJarByClass(WebPageMainBlockFromHbase.class);
		// Reads only the newest cell version of the attribute and body families, 100 rows per
		// batch and per cache fill.
		Scan scan = new Scan();
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);
		String process_url = conf.get("processUrl", null);
		if (process_url != null) {
			byte[] docid = DocId256.url2docId(process_url);
			// Clones the docid so the scan keeps its own start and stop arrays.
			byte[] begin = docid.clone();
			byte[] end = docid.clone();
			scan.setStartRow(begin);
			scan.setStopRow(end);
		}
		TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(),
				scan, MapperClass.class, Text.class, Text.class, job);

		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// parseInt throws NumberFormatException if the second argument is not an integer.
		job.setNumReduceTasks(reduceCount);
		Path output = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, output);
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// Returns 0 on success and 2 on job failure; exit code 1 is used only for the usage error.
		return succeed ? 0 : 2;
	}

	public static class MapperClass extends TableMapper<Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		private AdBlockExtractor ad_extractor;
		private Inflater decompresser;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// The model is loaded once per map task, and the single Inflater is reused for every
			// row.
			ad_extractor = new AdBlockExtractor("adblock.model");
			decompresser = new Inflater();
		}

		@Override
		public void map(ImmutableBytesWritable row, Result value, Context context)
				throws IOException, InterruptedException {
			Counter scan_page_num = context.getCounter("WebPageFrameWork",
					"scan_page_num");
			Counter ad_page_num = context.getCounter("WebPageFrameWork",
					"ad_page_num");
			Counter scan_home_num = context.getCounter("WebPageFrameWork",
					"scan_home_num");
			Counter ad_err_num = context.getCounter("WebPageFrameWork",
					"ad_err_num");
			
			byte[] urlBytes = value.getValue(Meta.CF_WEBKITDB_Attributes, Meta.QF_WEBKITDB_Attributes_url);
			String url = urlBytes == null ? null : new String(urlBytes); 
			byte[] bytes =value.getValue(Meta.CF_WEBKITDB_Body,Meta.QF_WEBKITDB_Body_Html); 
				
			// Rows without an http URL or without a body are dropped silently, while home pages
			// are counted and then dropped; none of these count as scanned pages.
			if(url == null || !url.startsWith("http")){
				return;
			}
			if(bytes==null || bytes.length==0){
				return;
			}
			if(WebUtils.isHomePage(url)){
				scan_home_num.increment(1);
				return;
			}
			// the inflater is shared between rows, so clear the previous stream first
			decompresser.reset();
			decompresser.setInput(bytes, 0, bytes.length);
			
			// One inflate call into a 4 MiB (4194304-byte) buffer, so at most that many bytes of
			// HTML are decoded per page, using the platform default charset.
			byte[] output = new byte[1024 * 1024 * 4]; 
			int inflated;
			try {
				inflated = decompresser.inflate(output);
			} catch (DataFormatException e) {
				e.printStackTrace();
				return;
			} 
			String html = new String(output, 0, inflated);
			
			scan_page_num.increment(1);
			System.err.println(url + " " + html.length());
			List<Block> ads = new ArrayList<Block>();
			try {
				// If extraction fails, the page is counted in ad_err_num and emits nothing.
				ads = ad_extractor.extractAdBlock(url, html);
			} catch (Exception e) {
				e.printStackTrace();
				ad_err_num.increment(1);
				return;
			} 
			StringBuffer sbk = new StringBuffer(); 
			StringBuffer sb = new StringBuffer(); 
			System.err.println(url + " " + html.length() + " " + ads.size());
			// Pages with no ad blocks emit no record.
			if (ads.size() > 0) {
				Block p;
				int ret;
				int area1=0;
				int area2=0;
				int area3=0;
				int area4=0;
				float ratio1=0;
				float ratio2=0;
				float ratio3=0;
				float ratio4=0;
				for (int i = 0; i < ads.size(); i++) {
					p = ads.get(i);
					// Each block adds "xpath_left_top_width_height#" to the value string.
					sb.append(p.xpath).append("_").append(p.left).append("_")
							.append(p.top).append("_").append(p.width)
							.append("_").append(p.height).append("#");
					// area1 sums the cover of every block. area2 sums only blocks with width or
					// height of at most 500, area3 narrows that to left and top of at least 10,
					// and area4 further to width*height at most 250000. For example, a 600x400
					// block at (20,30) passes all four filters, since 240000 ≤ 250000.
					ret=AdPageUtil.getCover(p.left,p.top,p.width,p.height,1500,900);
					area1+=ret;
					if(p.width <=500 || p.height <=500){
						area2+=ret;
						if (p.left >=10 && p.top>=10){
							area3+=ret;
							if(p.width*p.height<=250000){
								area4+=ret;
							}
						}
					}
					// The ratios are recomputed after each block, so the written values reflect
					// all blocks; for example, area1 = 300000 gives ratio1 = 0.25.
					ratio1 = area1/(float)1200000;
					ratio2 = area2/(float)1200000;
					ratio3 = area3/(float)1200000;
					ratio4 = area4/(float)1200000;
				}
				// The key is url, ratio1..ratio4 and area1..area4, separated by tabs.
				sbk.append(url).append("\t").append(ratio1).append("\t").append(ratio2)
						.append("\t").append(ratio3).append("\t").append(ratio4)
						.append("\t").append(area1).append("\t")
				        .append(area2).append("\t")
				        .append(area3).append("\t")
				        .append(area4);
				keyText.set(sbk.toString());
				valueText.set(sb.toString());
				ad_page_num.increment(1);
				context.write(keyText, valueText);
			} 
		}
	}

	/**
	 * Writes each key with only its first value, so identical keys from different rows become one
	 * output line. The counter counts distinct keys.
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
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			Iterator<Text> iterator = values.iterator();
			if (iterator.hasNext()) {
				Text value = iterator.next();
				context.write(key, value);
				return;
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}
}
