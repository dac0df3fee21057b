/*
 * Counts, for each sitemap, how many records name it and how many of those records' prefixes
 * appear in each of two prefix lists. ScanMapper pairs each record's sitemap with the prefix that
 * UrlPrefixUtils.getPrefixV2 gives for its url. ScanReducer loads prefix1.txt and prefix2.txt in
 * setup, then tallies the prefixes grouped under each sitemap.
 */
package com.evrovan.web.selector.siteplatform;

import com.evrovan.web.selector.wapdig.UrlPrefixUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSitemapStat extends Configured implements Tool {
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		
		protected void setup(Context context) throws IOException {
		}
		
		
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			FileSplit fs = (FileSplit) context.getInputSplit();
			fs.getPath().getParent().getParent().getName();
			String[] segs = value.toString().split("\t");
			// Lines with at least four tab fields are grouped by field 3, the sitemap, with the
			// prefix of the url in field 0 as the value; a null prefix drops the line.
			if (segs.length >= 4) {
				String sitemap = segs[3];
				String prefix = UrlPrefixUtils.getPrefixV2(segs[0]);
				if (prefix != null) {
					context.write(new Text(sitemap), new Text(prefix));
				}
			}
		}
	}
	
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		HashSet<String> prefix1 = new HashSet<String>();
		HashSet<String> prefix2 = new HashSet<String>();
		protected void setup(Context context) throws IOException {
			// prefix1.txt and prefix2.txt are opened by relative path, so they must sit in the
			// task's working directory; only lines without a tab are kept.
			BufferedReader reader = new BufferedReader(new FileReader(new File("prefix1.txt")));
			String line = null;
			while((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				if(segs.length == 1) {
					String site = segs[0];
					prefix1.add(site);
				}
			}
			reader.close();
			reader = new BufferedReader(new FileReader(new File("prefix2.txt")));
			while((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				if(segs.length == 1) {
					String site = segs[0];
					prefix2.add(site);
				}
			}
			reader.close();
		}
		
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			int sitemap_c = 0;
			int prefix1_c = 0;
			int prefix2_c = 0;
			// Every value is counted, duplicates included, and one value can count toward both
			// sets. For example, values a, a, b with a only in prefix1 give 3, 2 and 0.
			for (Text val : values) {
				sitemap_c++;
				if(prefix1.contains(val.toString())) {
					prefix1_c ++;
				}
				if(prefix2.contains(val.toString())) {
					prefix2_c ++;
				}				
			}
			// Each output line holds the sitemap followed by the total, the prefix1 count and the
			// prefix2 count, separated by tabs.
			context.write(key, new Text(new StringBuilder().append(sitemap_c).append("\t").append(prefix1_c)
					.append("\t").append(prefix2_c).toString()));
		}
	}
	
	
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "SitemapStat");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrSitemapStat();
		System.exit(ToolRunner.run(tool, args));
	}
}
