/*
 * Runs a MapReduce job that turns PC URLs into WAP URLs and groups the PC URLs by the WAP URL they
 * map to. The mapper builds a Web2WapGenerator in setup from two rule file names. It converts the
 * first tab field of each line and emits the WAP URL as key with the PC URL as value. The reducer
 * joins every PC URL for one WAP URL into a single value.
 */
package com.evrovan.web.selector.wapdig;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrWeb2WapGenenerator extends Configured implements Tool {

	public static class IntSumReducer
			extends Reducer<Text, Text, Text, Text> {

		public void reduce(Text key, Iterable<Text> values,
				Context context
		) throws IOException, InterruptedException {

			StringBuffer pc_url = new StringBuffer();
			for (Text val : values)
				pc_url.append(val.toString() + "\t");

			context.write(key, new Text(pc_url.toString()));
		}
	}

	public static class TokenizerMapper
			extends Mapper<Object, Text, Text, Text> {

		Web2WapGenerator generator = null;

		protected void setup(Context context) throws IOException, InterruptedException {
			generator = new Web2WapGenerator("filtered_redirect_rules.txt", "site_level_rule.txt");
		}

		public void map(Object key, Text value, Context context
		) throws IOException, InterruptedException {

			String[] segs = value.toString().split("\t");
			String pc_url = segs[0];
			String wap_url = generator.web2wap(pc_url);
			// A null or empty result means no WAP form was produced, and the line is dropped.
			if (wap_url != null && wap_url.length() > 0) {
				context.write(new Text(wap_url), new Text(pc_url));
			}

		}
	}

	public int run(String[] args) throws Exception {

		Job job = new Job(getConf(), "web2wap");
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
		Tool tool = new MrWeb2WapGenenerator();
		System.exit(ToolRunner.run(tool, args));
	}
}
