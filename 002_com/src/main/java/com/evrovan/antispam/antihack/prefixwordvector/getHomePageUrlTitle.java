/*
 * Selects crawled home pages whose title contains any of three fixed strings. map decodes each
 * gb18030 line of URL and title. When UtilTools.isHomePage accepts the URL and the title matches,
 * it writes the whole line as the key with an empty value. The reducer relies on the default
 * reduce of Hadoop's base class.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getHomePageUrlTitle extends Configured implements Tool {

	public static void main(String args[]) throws Exception {
		int ret = ToolRunner.run(new getHomePageUrlTitle(), args);
		System.exit(ret);
	}

	/**
	 * Takes input paths, then the output path and reduce count as the last two arguments. Output
	 * goes through GBKOutputFormat with no compression settings.
	 */
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.out
					.println("./getHomePageUrlTitle -files new_bet_word.txt,new_sex_word.txt,wenda.txt,siterank,domainrank,normal_urlnum.top,word_pb.txt,protect.domain,new_youxisifu_word.txt <input1> <input2> ... <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		// With args in1 in2 out 4, the first two become input paths.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("getHomePageUrlTitle");

		job.setJarByClass(getHomePageUrlTitle.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			
			String line = new String(value.getBytes(), 0, value.getLength(),
					"gb18030");
			String[] items = line.split("\t");

			// Lines without a title field, or whose title has at most one character, are dropped.
			if (items.length < 2 || items[1].length() <= 1) return;
			String url = items[0];
			String title = items[1];
			// The three checks are independent, so a home page whose title contains more than one
			// of the strings is written once per match.
			if (UtilTools.isHomePage(url) && title.contains("\ufffd\ufffd\u02fe"))
				context.write(new Text(line), new Text(""));
			if (UtilTools.isHomePage(url) && title.contains("\ufffd\ufffd\u0435\ufffd\ufffd"))
				context.write(new Text(line), new Text(""));
			if (UtilTools.isHomePage(url) && title.contains("\ufffd\u02f2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"))
				context.write(new Text(line), new Text(""));			
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * With no reduce override, Hadoop's base Reducer writes the key once per value, so matched
	 * lines come out sorted by line and duplicates are kept.
	 */
	private static class ParseReducer extends
			Reducer<Text, Text, Text, Text> {
	}
}
