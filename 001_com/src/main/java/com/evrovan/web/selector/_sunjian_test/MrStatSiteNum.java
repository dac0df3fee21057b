/*
 * Counts input lines per tag and domain. The mapper splits each line on spaces, treats the first
 * field as a tag and passes the second field to URLUtils.getDomainWithoutPort. It emits
 * "tag\tdomain" with an empty value, and the reducer writes how many lines each key received. Job
 * counters record distinct keys and lines separately for the tags "dup" and "notdup".
 */
package com.evrovan.web.selector._sunjian_test;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrStatSiteNum extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			Integer cnt = 0;
			String[] segs = key.toString().split("\t");
			// The site counters rise once per key and the url counters once per value; keys with
			// other tags still appear in the output but touch no counter.
			if(segs[0].equals("dup")){
				context.getCounter("Monitor", "dupsites").increment(1);
			}else if(segs[0].equals("notdup")){
				context.getCounter("Monitor", "notdupsites").increment(1);
			}
			
			for (Text val : values) {
				if(segs[0].equals("dup")){
					context.getCounter("Monitor", "dupurls").increment(1);
				}else if(segs[0].equals("notdup")){
					context.getCounter("Monitor", "notdupurls").increment(1);
				}
				cnt += 1;
			}
			
			context.write(key, new Text(cnt.toString()));
		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String[] segs = value.toString().split(" ");
			// Lines without a second space-separated field are skipped.
			if (segs.length < 2) {
				return;
			}
			String site = URLUtils.getDomainWithoutPort(segs[1]);
			context.write(new Text(segs[0] + "\t" + site), new Text(""));
		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "StatSiteNum");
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
		Tool tool = new MrStatSiteNum();
		System.exit(ToolRunner.run(tool, args));
	}

}
