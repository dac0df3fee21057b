/*
 * Runs a MapReduce job that reads crawled page snapshots, keeps only pages whose URL gets a hit
 * expression from the URL extractor, and asks an expiry checker about each of them. main passes
 * ExtractReducer as the reducer, run builds the job from the command line, ExtractMapper emits the
 * URL with an expiry count and template for each checked page, and the reducer keeps one such line
 * per URL. The mapper's two extractors are created once per task in setup and reused for every
 * record, so setup must run before map.
 */
package com.evrovan.antispam.expired.task;

import com.evrovan.antispam.mainBlock.bean.ExpireResult;
import com.evrovan.antispam.expired.util.ExpiredExtractor;
import com.evrovan.antispam.expired.util.UrlExtractor;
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

public class CheckExpired extends Configured implements Tool {
	public static void main(final String[] args) throws Exception {
		int status = ToolRunner.run(new CheckExpired(ExtractReducer.class), args);
		System.exit(status);
	}
	
	/**
	 * Reducer that run puts on the job; the constructor supplies it so the same job setup can be
	 * launched with a different reduce step.
	 */
	private Class<? extends org.apache.hadoop.mapreduce.Reducer<?, ?, ?, ?>> reducerClass = null;
	public CheckExpired(
			Class<? extends org.apache.hadoop.mapreduce.Reducer<?, ?, ?, ?>> reducerClass) {
		this.reducerClass = reducerClass;
	}
	
	/**
	 * Arguments are one or more input paths, then the output path, then the reduce task count. For
	 * "a b out 8" the inputs are a and b, the output is out and 8 reducers run. Returns 0 when the
	 * job succeeds and 2 when it fails.
	 */
	public int run(String[] args) throws Exception {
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
		job.setJarByClass(CheckExpired.class);
		job.setMapperClass(ExtractMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(reducerClass);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(numTasks);
		
		// The input format yields ImmutableBytesWritable keys with OffsumPageWritableV3 values,
		// matching ExtractMapper's type parameters; results are written through GBKOutputFormat.
		job.setInputFormatClass(OffsumPageInputFormatV3.class);
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}
	
	public static class ExtractMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text>{
		private ExpiredExtractor extractor;
		private UrlExtractor urlExtractor;
		
		@Override
		protected void setup(Context context) throws IOException,
		InterruptedException {
			extractor = new ExpiredExtractor( );
			urlExtractor = new UrlExtractor();
		}

		@Override
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, Context context)
		throws IOException, InterruptedException {
			// Any exception from decoding or checking a record is printed and swallowed, so a bad
			// page loses only its own output instead of failing the task.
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
				if(url.length() == 0 || page.getHtml().length() == 0) {
					return;
				}
				
				// Home pages are counted and skipped before any expression lookup or expiry check.
				if(UtilTools.isHomePage(url)) {
					Counter ct = context.getCounter("My Counters", "homepage");
					ct.increment(1);
					return;
				}
				
				// A null expression from the URL extractor leaves the page unchecked and
				// unwritten.
				String expression = urlExtractor.getHitExpression(url);
				if(expression == null) {
					return;
				}
				
				String html = page.getHtml();
				ExpireResult result = extractor.checkExpire(url, html );
				if(result == null) {
					return;
				}
				
				
				// The value is the expiry count and the template separated by a tab, so count 3
				// with template T gives "3\tT". Pages with count 0 are still written but are not
				// added to the expired counter.
				StringBuilder builder = new StringBuilder();
				builder.append(result.getCount()).append("\t").append(result.getTemplate());
				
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
			// Only the first value seen for each URL is written, so a URL produced by several
			// inputs yields one output line; which value wins depends on the order in which the
			// framework delivers them.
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
