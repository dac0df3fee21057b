/*
 * Runs a MapReduce job that checks every crawled page snapshot for expiry and writes one line per
 * URL with the result. ExtractMapper decodes each page, skips empty records and home pages, passes
 * the URL and HTML to ExpiredExtractor and emits the count and template. ExtractReducer, chosen in
 * main, keeps the first value per URL. The extractor is built once per task in setup and shared by
 * all map calls.
 */
package com.evrovan.antispam.expired.task;

import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class IsExpired extends Configured implements Tool {
	public static void main(final String[] args) throws Exception {
		int status = ToolRunner.run(new IsExpired(ExtractReducer.class), args);
		System.exit(status);
	}
	
	/**
	 * Reduce class handed in by main and set on the job in run, so callers can swap the reduce
	 * step.
	 */
	private Class<? extends org.apache.hadoop.mapreduce.Reducer<?, ?, ?, ?>> reducerClass = null;
	public IsExpired(
			Class<? extends org.apache.hadoop.mapreduce.Reducer<?, ?, ?, ?>> reducerClass) {
		this.reducerClass = reducerClass;
	}
	
	public int run(String[] args) throws Exception {
		// Expects one or more input paths, then the output path, then the reduce task count: "p1
		// p2 p3 out 16" reads three inputs into out with 16 reducers. With fewer than three
		// arguments the usage line is printed and the process exits with status 1.
		if(args.length < 3) {
			System.err.println("./tools.jar <input>+ <output> <#taskNum>");
			System.exit(1);
		}
		int len = args.length;
		Path[] inputs = new Path[len-2];
		for(int i=0; i<len-2; i++) {
			inputs[i] = new Path(args[i]);
		}
		Path output = new Path(args[len-2]);
		int numTasks = Integer.parseInt(args[len-1]);
		
		Configuration conf = getConf();
		Job job = new Job(conf, "extract expired using snapshot");
		job.setJarByClass(IsExpired.class);
		job.setMapperClass(ExtractMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(reducerClass);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(numTasks);
		
		job.setInputFormatClass(OffsumPageInputFormatV3.class);
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}
	
	public static class ExtractMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text>{
		private ExpiredExtractor extractor;
		
		@Override
		protected void setup(Context context) throws IOException,
		InterruptedException {
			extractor = new ExpiredExtractor();
		}

		@Override
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context)
		throws IOException, InterruptedException {
			// Exceptions are printed and swallowed, so a single malformed page loses only its own
			// output.
			try {
				if(value == null) {
					System.out.println("bad record");
					return;
				}
				
				Page page = value.toPage();
				if(page == null) {
					return;
				}
				String url = page.getUrl();
				// Records with an empty URL or empty HTML are dropped silently; home pages are
				// counted before they are dropped.
				if(url.length() == 0 || page.getHtml().length() == 0) {
					return;
				}
				
				if(UtilTools.isHomePage(url)) {
					Counter ct = context.getCounter("My Counters", "homepage");
					ct.increment(1);
					return;
				}
				

				String html = page.getHtml();
				// No URL filter runs before this call, so every non-home page with content is
				// checked; a null result means nothing is written.
				ExpireResult result = extractor.checkExpire(url, html );
				if(result == null) {
					return;
				}
				
				
				StringBuilder builder = new StringBuilder();
				builder.append(result.getCount()).append("\t").append(result.getTemplate());
				
				// The value is count, tab, template. The expired counter counts only pages with a
				// positive count, though pages with a zero count are still emitted.
				context.write(new Text(url), new Text(builder.toString()));
				
				if(result.getCount() > 0) {
					Counter ct = context.getCounter("My Counters", "expired doc num");
					ct.increment(1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static class ExtractReducer extends Reducer<Text, Text, Text, Text>{
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
		throws IOException, InterruptedException {
			// flag turns false after the first write, so later values for the same URL are
			// iterated but skipped.
			boolean flag = true;
			for(Text value : values) {
				if(!flag) {
					continue;
				}
				
				context.write(key, value);
				flag = false;
			}
		}
	}

}
