/*
 * Picks which discovered URLs to schedule and caps how many each site gets. ScanMapper tags URLs
 * from outlinks and unfinished inputs and drops outlinks whose prefix is on a blacklist file.
 * ScanPartitioner routes every URL of a site to one reducer. ScanReducer counts URLs per site and
 * writes each URL into a newurls or unfinished output directory, or drops it. Its per-site counts
 * are only complete because of that partitioning.
 */
package com.evrovan.web.selector.siteplatform;

import com.evrovan.web.selector.wapdig.UrlPrefixUtils;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrScheduler extends Configured implements Tool {
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Blacklisted URL prefixes, filled once per task in setup and read by each map call.
		 */
		HashSet<String> prefix = new HashSet<String>();
		protected void setup(Context context) throws IOException {
			Configuration conf = context.getConfiguration();
			String filename = conf.get("prefix.blacklist");

			System.out.println(new StringBuilder().append("filename:  ").append(filename).toString());
			// The path named by prefix.blacklist is opened on the task's local filesystem; if it
			// can't be opened, setup throws and the task fails. Only lines without a tab are kept
			// as prefixes.
			BufferedReader reader = new BufferedReader(new FileReader(new File(filename)));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				if (segs.length == 1) {
					String p = segs[0];
					prefix.add(p);
				}
			}
			reader.close();
		}
		
		
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			FileSplit fs = (FileSplit) context.getInputSplit();
			// The input file's grandparent directory name picks the record type: a name containing
			// outlinks or unfinished selects the branch, and files under any other directory emit
			// nothing.
			String fname = fs.getPath().getParent().getParent().getName();
			String[] segs = value.toString().split("\t");
			if (fname.indexOf("outlinks")>=0) {
				// Outlinks records need at least four tab fields. The url is field 0, and field 2
				// decides the tag: a case-insensitive False makes it normlinks, and any other
				// value makes it newsubmit.
				if (segs.length < 4) {
					return;
				}
				String p = UrlPrefixUtils.getPrefixV2(segs[0]);
				if (prefix.contains(p)) {					
					context.getCounter("Monitor", "prefix_filtered").increment(1);
					return;
				}
				if (segs[2].equalsIgnoreCase("False")) {
					context.write(new Text(segs[0]), new Text("normlinks"));					
					context.getCounter("Monitor", "normlinks").increment(1);
				} else {
					context.write(new Text(segs[0]), new Text("newsubmit"));
					context.getCounter("Monitor", "newsubmit").increment(1);
				}
			} else if(fname.indexOf("unfinished")>=0) {
				context.write(new Text(segs[0]), new Text("unfinished"));		
				context.getCounter("Monitor", "unfinished").increment(1);
			}
		}
	}
	
	// Partitions by site so that each site's URLs are counted in a single reducer.
	private static class ScanPartitioner extends Partitioner<Text, Text> {
		@Override
		public int getPartition(Text key, Text value, int numPartitions) {
			String url = key.toString();
			String site = URLUtils.getDomainWithoutPort(url);
			// Masking with Integer.MAX_VALUE clears the sign bit so the partition is never
			// negative; for example, a hashCode of -5 becomes 2147483643, which with 10 partitions
			// gives 3.
			return (site.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
	
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Counts of URLs written per site, kept across reduce calls for the whole task.
		 */
		HashMap<String,Integer> site2cnt = new HashMap<String, Integer>();
		int max_num = 1000000;
		int unfinished_max_num = 30000000;
		MultipleOutputs<Text, Text> mos;
		protected void setup(Context context) throws IOException {
			mos = new MultipleOutputs<Text, Text>(context);					
		}
		
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			String url = key.toString();
			String site = URLUtils.getDomainWithoutPort(url);
			boolean is_retain = false;
			for (Text val : values) {				
				// is_retain is true when any tag for the URL is newsubmit or unfinished; normlinks
				// tags alone leave it false.
				if(val.toString().equalsIgnoreCase("newsubmit")|| val.toString().equalsIgnoreCase("unfinished")) {
					is_retain = true;
					break;
				}
			}
			// A site's first 1,000,000 URLs go to newurls whatever their tags. After that, only
			// retained URLs go to unfinished, up to 30,000,000 in all, and the rest are dropped
			// without counting. For example, with 1,000,000 already counted, a normlinks URL is
			// dropped, while a newsubmit URL goes to unfinished and raises the count to 1,000,001.
			if (site2cnt.containsKey(site)) {
				int cnt = site2cnt.get(site);
				if (cnt < max_num) {
					cnt = cnt+1;
					site2cnt.put(site, cnt);	
					// The base path newurls/part places these files in a newurls subdirectory of
					// the job output, and the null value leaves just the URL on each line.
					mos.write(key, null, "newurls/part");
				} else if (cnt < unfinished_max_num && is_retain) {
					cnt = cnt+1;
					site2cnt.put(site, cnt);	
					mos.write(key, null, "unfinished/part");
				} else {
					return;
				}
			} else {
				site2cnt.put(site, 1);
				mos.write(key, null, "newurls/part");
			}
		}
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Closing mos is needed so the named output files are finished when the task ends.
			mos.close();
		}
	}
	
	
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "SiteMapScheduler");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setPartitionerClass(ScanPartitioner.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		// Lazy output creates a default part file only when something is written to it. The
		// reducer writes only through mos, so no empty default part files appear.
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrScheduler();
		System.exit(ToolRunner.run(tool, args));
	}
}
