/*
 * Counts a job's input records through the "Monitor"/"url_num" counter, which is reported when the
 * job finishes because waitForCompletion is called with verbose set to true. The mapper writes no
 * output, so the counter value is the whole result.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrStatUrlNum extends Configured implements Tool {

	
	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {
		
		protected void setup(Context context) throws IOException, InterruptedException {
		     Configuration conf = context.getConfiguration();
		     String type = conf.get("type");
		}
		
		
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// The counter rises once per input record, whatever the record contains.
			context.getCounter("Monitor", "url_num").increment(1);
		}
	}


	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "GetWapSiteUrls");
		job.setJarByClass(getClass());

		job.setMapperClass(TokenizerMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrStatUrlNum();
		System.exit(ToolRunner.run(tool, args));
	}

}
