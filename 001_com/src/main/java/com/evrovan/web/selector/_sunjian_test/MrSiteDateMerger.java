/*
 * Joins two per-site counts into one line per site. The mapper tells its inputs apart by the
 * parent directory of each split. Records under a directory ending in "sysop_platform" become
 * "online" values keyed by the site with its scheme removed. All other records become "offline"
 * values keyed by their second column. The reducer keeps one value per tag for each site and
 * writes "offline\tonline" only when both tags were seen.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSiteDateMerger extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String offline_num = "";
			String online_num = "";
			// When a key has several values with the same tag, later ones overwrite earlier ones,
			// so only the last one seen per tag survives; any tag other than "offline" counts as
			// online.
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				if(segs[0].equals("offline")){
					offline_num = segs[1];
				}else{
					online_num = segs[1];
				}
			}
			if(offline_num.length() > 0 && online_num.length() > 0){
				Long offline_num_int = new Long(offline_num);
				Long online_num_int = new Long(online_num);
				
				// The clamp replaces only the text; online_num_int keeps the parsed value, which
				// the negative check below still tests.
				if(online_num_int > offline_num_int){
					online_num = offline_num;
				}
				if(online_num_int < 0){
					// A negative value is reinterpreted as its low 32 bits and replaces whatever
					// text the clamp set; for example -1 becomes 4294967295.
					long mask = 0x00000000ffffffffL;
					online_num_int = online_num_int & mask;
					online_num = online_num_int.toString();
				}
				context.write(key, new Text(offline_num + "\t" + online_num));
			}

		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String path = ((FileSplit) context.getInputSplit()).getPath().getParent().toString();
			if (path.endsWith("sysop_platform")) {
				context.getCounter("Monitor", "online").increment(1);
				String[] segs = value.toString().split("\t");
				String site = segs[0];
				if(site.indexOf("http://") >= 0){
					site = site.substring(7);
				}else if(site.indexOf("https://") >= 0){
					site = site.substring(8);
				}else if(site.indexOf("ftp://") >= 0){
					site = site.substring(6);
				}
				context.write(new Text(site), new Text("online" + "\t" + segs[1]));
			}else {
				context.getCounter("Monitor", "offline").increment(1);
				String[] segs = value.toString().split("\t");
				// Offline records whose third column is below 1000 are counted but not emitted, so
				// their sites never reach the reducer's output.
				if(new Long(segs[2]) >= 1000){
					context.getCounter("Monitor", "valid offline num").increment(1);
					context.write(new Text(segs[1]), new Text("offline" + "\t" + segs[2]));

				}
			}
		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "GetWapSiteUrls");
		job.setJarByClass(getClass());

		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrSiteDateMerger();
		System.exit(ToolRunner.run(tool, args));
	}

}
