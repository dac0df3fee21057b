/*
 * Scans the web page table in HBase and writes the page url with an xpath for each inner page
 * whose main content a rule-based extractor resolves to exactly one element. The mapper drops rows
 * without an http url, home pages and rows with empty HTML before extraction. The reducer keeps
 * the first xpath per url. Counters are recorded under the WebPageFrameWork group.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.web.selector.maincontent.Element;
import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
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

public class WebPageMainBlock extends Configured implements
		Tool {

	/**
	 * The extractor is created once per task in setup and reused for every row; the static Text
	 * holders are reset before each write.
	 */
	public static class MapperClass extends TableMapper<Text, Text> {
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();
		RuleBasedMainContentExtractor main_content;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			main_content = new RuleBasedMainContentExtractor();
		}

		@Override
		public void map(ImmutableBytesWritable row, Result value,
				Context context) throws IOException, InterruptedException {
			Counter offsum_counter = context.getCounter("WebPageFrameWork",
					"dump offsum pages");
			Counter error_counter = context
					.getCounter("WebPageFrameWork", "Error!");
			Counter judge_counter = context.getCounter("WebPageFrameWork",
					"judge spam pages");
			Counter html_counter = context
					.getCounter("WebPageFrameWork", "get html page ");
			// HbaseUtil supplies the row's HTML and url as strings.
			String html = HbaseUtil.getHtml(value);
			String url = HbaseUtil.getUrl(value);
			
			// Every row is counted as dump offsum pages, while get html page counts only the rows
			// that pass the url, home page and empty-HTML checks.
			offsum_counter.increment(1);
			if(url == null || !url.startsWith("http"))
				return;
			if (WebUtils.isHomePage(url)) {
				return;
			}
			if(html==null || html.length()==0)
				return;
			html_counter.increment(1);
			try {
				List<Element> blocks = main_content.extractMainContent(url,
						html);
				// Zero or several candidate blocks mean there is no single main block, so the page
				// yields nothing; with exactly one block the output line is the url, a tab, then
				// the block's xpath.
				if(blocks.size()!=1)
					return;
				Element f = blocks.get(0);
				keyText.set(url);
				valueText.set(f.xpath);
				judge_counter.increment(1);
				context.write(keyText, valueText);
			} catch (Exception e) {
				error_counter.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Grows once per distinct url.
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			// Only the first xpath for each url is written; any further values for the same url
			// are dropped.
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
		int status = ToolRunner.run(new WebPageMainBlock(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Expects the output directory, then the reducer count.
		if (args.length < 2) {
			System.err.println("./WebPageMainBlock  <result> <#task>");
			System.exit(1);
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = this.getConf();
		Job job = new Job(conf, this.getClass().getName());
		job.setJarByClass(WebPageMainBlock.class);

		// Reads one version from the attribute and body families, caching 100 rows per round trip,
		// with at most 100 cells per Result; processUrl, if set, sets both the start row and the
		// stop row to that url's document id.
		Scan scan = new Scan();
		scan.setMaxVersions(1);
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		scan.addFamily(Meta.CF_WEBKITDB_Body);
		scan.setBatch(100);
		scan.setCaching(100);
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
		// Returns 0 on success and 2 on job failure.
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}
}
