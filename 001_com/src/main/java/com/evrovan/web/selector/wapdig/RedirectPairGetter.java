/*
 * Runs a MapReduce job over crawled page records. The mapper tells PC and WAP crawls apart by
 * whether the input file's parent directory ends in "pcua", and it counts pages and redirects of
 * each kind. For WAP pages with a Final-Redirect attribute, it emits the site as key and the page
 * URL with its redirect target as value. The reducer writes each pair as a line of its own,
 * grouped by site.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/** 获取移动端页面的重定向url对 */

public class RedirectPairGetter extends Configured implements Tool {

	private static class ScanMapper
			extends Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

		protected void setup(Context context) throws IOException, InterruptedException {

			FileSplit fileSplit = (FileSplit) context.getInputSplit();
			// Prints the split's path to the task's standard output log.
			System.out.println(fileSplit.getPath());
		}

		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value,
				Context context) throws IOException, InterruptedException {

			if (key == null)
				return;

			String url = value.url.toString();
			String site = URLUtils.getDomainWithoutPort(url);

			FileSplit fileSplit = (FileSplit) context.getInputSplit();
			String parent = fileSplit.getPath().getParent().toString();
			if (parent.endsWith("pcua"))
				context.getCounter("Monitor", "pc_url").increment(1);
			else
				context.getCounter("Monitor", "wap_url").increment(1);

			// Only WAP pages with a final redirect reach the output; PC redirects are just
			// counted.
			OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");
			if (redirected_url != null) {

				if (parent.endsWith("pcua")) {
					context.getCounter("Monitor", "pc_redirect").increment(1);
				} else {
					context.getCounter("Monitor", "wap_redirect").increment(1);
					// Redirects that land on a homepage are counted and dropped before the error
					// check.
					if (UrlUtils.urlIsHomepage(redirected_url.val.toString()))
					{
						context.getCounter("Monitor", "wap_redirect2homepage").increment(1);
						return;
					}
					OriginPageWritable.Attribute errorCodeAttr = value.getAttribute("Error-Reason");
					// Any Error-Reason drops the pair; only the RULE 12 reason gets its own
					// counter.
					if (errorCodeAttr != null) {
						if (errorCodeAttr.val.toString().equals("RULE 12")) {
							context.getCounter("Monitor", "wap_redirect2rule12").increment(1);
						}
						return;
					}

					context.write(
							new Text(site),
							new Text(url + "\t" + redirected_url.val.toString()));
				}
			}
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		SiteRedirectRuleMinerV2 site_miner = new SiteRedirectRuleMinerV2();


		@Override
		public void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			for (Text val : values) {
				// The site key only groups the pairs. Each value is written as the key with a null
				// value, which gives lines of page URL and redirect target.
				context.write(val, null);
			}

		}
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "WapRedirectUrlGetter");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// OriginPageInputFormatV3 supplies the page records the mapper reads; the mapper casts the
		// split to FileSplit, so this format must produce file splits.
		job.setInputFormatClass(OriginPageInputFormatV3.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new RedirectPairGetter();
		System.exit(ToolRunner.run(tool, args));
	}
}
