/*
 * Dumps the title and meta text of every page whose URL belongs to one given domain, keyed by URL.
 * run takes any number of page inputs followed by the domain, the output path and the reducer
 * count. The domain travels through the configuration to DumpMapper, which filters on it and calls
 * getTitle. ParseReducer writes each pair through unchanged.
 */
package com.evrovan.antispam.porn;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 输出指定域名下各页面的标题信息
 * 
 */
public class PornWordJudgeTest extends Configured implements Tool {
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");

	public static void main(String args[]) throws Exception {
		int ret = ToolRunner.run(new PornWordJudgeTest(), args);
		System.exit(ret);
	}

	/**
	 * Only the last three arguments have fixed roles; everything before them is a candidate input.
	 * With exactly three arguments, no input path is added.
	 */
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("./PornWordJudge <page_input> <output> reducenum");
			System.out.println(java.util.Arrays.toString(args));
			System.exit(1);
		}
		Configuration conf = getConf();

		FileSystem hdfs = FileSystem.get(conf);

		Vector<Path> inpath = new Vector<Path>();
		// Inputs are the arguments before the domain; a path that does not exist is skipped.
		for (int i = 0; i < args.length - 3; ++i)
			if (hdfs.exists(new Path(args[i])))
				inpath.add(new Path(args[i]));
		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; ++i)
			inputPaths[i] = inpath.elementAt(i);

		String domain = args[args.length - 3];
		conf.set("domain", domain);
		
		Path output = new Path(args[args.length - 2]);
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);


		Job job = new Job(conf);
		job.setJobName("PornWordJudgeTest");
		job.setJarByClass(PornWordJudgeTest.class);

		// 中间key、value的类型
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		// Jop的map、reduce函数
		job.setMapperClass(DumpMapper.class);
		job.setReducerClass(ParseReducer.class);

		// 最终Jop的返回类型
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// reduce的数目
		job.setNumReduceTasks(numReduceTasks);

		// Every existing input path is added.
		for (int i = 0; i < inputPaths.length; ++i)
			MultipleInputs.addInputPath(job, inputPaths[i],
					OffsumPageInputFormatV3.class, DumpMapper.class);
		FileOutputFormat.setOutputPath(job, output);

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}

	/**
	 * 对于指定域名下的每个页面，输出 key=url, value=页面标题信息
	 */

	private static class DumpMapper extends
			Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static Text keyText = new Text();
		static Text valueText = new Text();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		/**
		 * Every record counts toward "pagenum", but a page is parsed only when its URL's domain
		 * equals the configured domain exactly, including case.
		 */
		@Override
		protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV3 value, Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("PornWordJudge", "overtime");
			Counter counter1 = context.getCounter("PornWordJudge", "pagenum");
			counter1.increment(1l);
			
			String domain = context.getConfiguration().get("domain");
			
			if(value != null && value.url != null)
			{
				String url = value.url;
				if(WebUtils.domainOf(url).equals(domain))
				{
					Page page = value.toPage();
					String title = getTitle(page);
					context.write(new Text(url), new Text(title));
				}
			}

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

		/**
		 * Each URL and title pair is written as received, so duplicate URLs keep all their titles.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for (Text value : values) {
				context.write(key, value);
			}
		}
	}


	/**
	 * 从页面中提取标题信息
	 */
	static public String getTitle(Page page) {
		// Unlike the scoring job's version, the title text keeps its case and only the meta
		// contents are lowercased. For example, title "Foo" with keywords "BAR" gives "Foo bar".
		String title = "";
		String description = "";
		String keywords = "";
		if (page.getDocument() != null) {
			if (page.getDocument().select("title").size() != 0)
				title = page.getDocument().select("title").text();

			if (page.getDocument()
					.select("meta[name=keywords]").size() != 0) {
				keywords = page.getDocument()
						.select("meta[name=keywords]").get(0)
						.attr("content");
				title += " " + keywords.toLowerCase();
			}

			if (page.getDocument()
					.select("meta[name=description]").size() != 0) {
				description = page.getDocument()
						.select("meta[name=description]").get(0)
						.attr("content");
				title += " " + description.toLowerCase();
			}

		}
		return title;
	}
}
