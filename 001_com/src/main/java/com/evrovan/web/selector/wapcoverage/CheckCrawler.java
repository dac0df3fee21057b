/*
 * Hadoop job that checks which sample URLs were actually crawled. The mapper loads the
 * URL-to-pattern map from sample_urls2.txt and emits pattern and URL for every crawled origin page
 * whose URL is in it. The reducer deduplicates the URLs per pattern and writes them as one
 * tab-separated line. Counters record all records read, records in the sample list, and distinct
 * URLs per pattern summed over all patterns.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CheckCrawler extends Configured implements Tool {

	// map the sample page back to origin page
	private static class ScanMapper extends
			Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

		/**
		 * URL to pattern; a URL listed under several patterns keeps the pattern from the last line
		 * read.
		 */
		HashMap<String, String> url_pattern = new HashMap<String, String>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			String inputFile = ((FileSplit) context.getInputSplit()).getPath()
					.toString();
			System.out.println(inputFile);

			BufferedReader reader = new BufferedReader(new FileReader(new File(
					"sample_urls2.txt")));

			String line = null;
			while ((line = reader.readLine()) != null) {
				String segs[] = line.split("\t");
				// Sample URLs start at column index 2; column 0 is the pattern.
				for (int i = 2; i < segs.length; i++) {
					url_pattern.put(segs[i], segs[0]);
				}
			}
			System.out.println(url_pattern.size());
			reader.close();
		}

		@Override
		protected void map(ImmutableBytesWritable key, OriginPageWritable value,
				Context context) throws IOException, InterruptedException {

			if (key == null) {
				return;
			}

			// A broken record comes with a null key and value, so only key is checked.
			String url = value.url.toString();
			// all_num counts every record with a key, while used_num counts only those whose URL
			// is in the sample map.
			context.getCounter("CrawlStat", "all_num").increment(1);

			if (!url_pattern.containsKey(url)) {
				return;
			}
			context.getCounter("CrawlStat", "used_num").increment(1);

			String pattern = url_pattern.get(url);

			context.write(new Text(pattern), new Text(url));
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {

			// The set collapses a URL crawled more than once into one entry, and output order
			// follows the set's iteration order, not input order.
			HashSet<String> urls = new HashSet<String>();
			for (Text val : values) {
				urls.add(val.toString());
			}
			
			// out
			StringBuffer out_value = new StringBuffer("");

			for (String url : urls) {
				context.getCounter("CrawlStat", "uniq_num").increment(1);
				out_value.append(url);
				out_value.append("\t");
			}

			// Removes the trailing tab left after the last URL.
			if (out_value.length() > 0) {
				out_value.deleteCharAt(out_value.length() - 1);
			}

			context.write(key, new Text(out_value.toString()));
		}
	}

	@Override
	public int run(String[] args) throws Exception {

		// Sets Text output types for both the map and final stages and reads origin pages through
		// OriginPageInputFormatV3; returns 0 on success and 1 otherwise.
		Job job = new Job(getConf(), "CheckCrawler");
		job.setJarByClass(getClass());
		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setInputFormatClass(OriginPageInputFormatV3.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new CheckCrawler();
		System.exit(ToolRunner.run(tool, args));
	}

}
