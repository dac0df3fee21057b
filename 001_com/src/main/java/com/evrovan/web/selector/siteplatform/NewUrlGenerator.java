/*
 * Marks URLs as new or unfinished by merging outlinks, history and unfinished inputs. ScanMapper
 * tags each URL by the directory its input came from and drops history entries of sites listed in
 * all_crawled_sites.txt. ScanReducer gathers a URL's tags and writes it as new, as unfinished, or
 * not at all.
 */
package com.evrovan.web.selector.siteplatform;

import com.evrovan.web.selector.urllib.URLUtils;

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

public class NewUrlGenerator extends Configured implements Tool {
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		/**
		 * Sites whose history records are ignored, loaded once per task from all_crawled_sites.txt
		 * in the working directory; only lines without a tab are kept.
		 */
		HashSet<String> all_crawled_sites = new HashSet<String>();

		protected void setup(Context context) throws IOException {
			BufferedReader reader = new BufferedReader(new FileReader(new File("all_crawled_sites.txt")));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				if (segs.length == 1) {
					String site = segs[0];
					all_crawled_sites.add(site);
				}
			}
			reader.close();
		}

		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			FileSplit fs = (FileSplit) context.getInputSplit();
			String fname = fs.getPath().getParent().getParent().getName();
			// Lines are split on single spaces. The input file's grandparent directory name
			// selects which branch reads the line, and files under any other directory emit
			// nothing.
			String[] segs = value.toString().split(" ");
			if (fname.indexOf("outlinks")>=0) {
				if (segs.length < 2) {
					return;
				}
				// Outlinks lines need at least two fields; the url in field 1 becomes the key, and
				// field 0 travels in the value after an outlinks tag.
				context.write(new Text(segs[1]), new Text(new StringBuilder().append("outlinks\t").append(segs[0]).toString()));
				context.getCounter("Monitor", "outlinks").increment(1);
			} else if (fname.indexOf("history")>=0) {
				// History lines from a site in all_crawled_sites are dropped here. Such a URL
				// never carries a history tag, so its outlinks still make it new in the reducer.
				String site = URLUtils.getDomainWithoutPort(segs[0]);
				if (all_crawled_sites.contains(site)) {
					return;
				}
				context.write(new Text(segs[0]), new Text("history"));
				context.getCounter("Monitor", "history").increment(1);
			} else if (fname.indexOf("unfinished")>=0) {
				context.write(new Text(segs[0]), new Text("unfinished"));
				context.getCounter("Monitor", "unfinished").increment(1);
			}
		}
	}

	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException {

		}

		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			key.toString();
			boolean is_history = false;
			boolean is_new = false;
			boolean is_unfinished = false;
			boolean not_dup = false;
			for (Text val : values) {
				String val_s = val.toString();				
				if(val_s.startsWith("outlinks")) {
					is_new = true;
					// not_dup is set when any outlinks value contains notdup anywhere, which
					// includes field 0 carried over from the map side.
					if(val_s.indexOf("notdup")>=0) {
						not_dup = true;
					}
				} else if(val_s.startsWith("unfinished")) {
					is_unfinished = true;					
				} else if(val_s.startsWith("history")) {
					is_history = true;
				}												
			}
			// A URL is new if tagged outlinks and not seen in history; one tagged only unfinished
			// and not seen in history is written as unfinished.
			if((is_new&&!is_history) || not_dup) {
				context.write(key, new Text("new"));
				context.getCounter("Monitor_Reducer", "Newurls").increment(1);
			} else if(is_unfinished && !is_history) {
				context.write(key, new Text("unfinished"));
				context.getCounter("Monitor_Reducer", "Unfinished").increment(1);
			}
		}

	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "SiteMapNewUrlGenerator");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new NewUrlGenerator();
		System.exit(ToolRunner.run(tool, args));
	}
}
