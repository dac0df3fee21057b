/*
 * Joins main-block XPath records with stored page HTML by URL and writes block statistics for each
 * page. run registers one text input of XPath lines handled by XpathMap, and any number of page
 * inputs handled by DumpMapper, both keyed by URL. XpathMap tags its values with an "xpath" prefix
 * while DumpMapper emits raw HTML, so DumpReducer can tell the two apart for each URL. When a URL
 * has both, the reducer runs FindMainBlock and writes the counts, the summed block sizes, and the
 * lists of blocks and unmatched XPaths.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.FindMainBlock;
import com.evrovan.antispam.mainBlock.bean.FindBlock;
import com.evrovan.antispam.mainBlock.bean.FindBlockResult;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainBlockPageCheck extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockPageCheck(), args);
		System.exit(res);

	}

	/**
	 * Arguments are the output path, the reducer count, the XPath text input, then page inputs,
	 * for example "out 8 xp pages1 pages2". The check requires only three. With exactly three, no
	 * page input is added, so no URL gets HTML and the reducer writes nothing.
	 */
	@Override
	public int run(String[] args) throws Exception {
		// ======check args======
		if (args.length < 3) {
			System.err.println("./MainBlockPageCheck <result> <#task> <input_xpath> <input>...");
			System.exit(1);
		}
		// ====== intial ======
		int i = 0;
		String output = args[i++];
		int task_num = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = new Job(conf, "MainBlockPageCheck");
		job.setJarByClass(MainBlockPageCheck.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		// set job var
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(task_num);
		// add xpath input
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, XpathMap.class);
		// add inputs
		while (i < args.length) {
			// Every argument after the XPath input is treated as a page input read through
			// OffsumPageInputFormatV3.
			MultipleInputs.addInputPath(job, new Path(args[i++]), OffsumPageInputFormatV3.class, DumpMapper.class);
		}
		// set output file
		Path outpath = new Path(output);
		FileOutputFormat.setOutputPath(job, outpath);
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " + output);
		return success ? 0 : 2;
	}

	public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			StringBuffer sb = new StringBuffer();
			if (info.length > 3) {
				String url = info[0];
				if (url.startsWith("http")) {
					keyText.set(url);
					sb.setLength(0);
					sb.append("xpath").append(info[2]);
					for (int i = 3; i < info.length; i++) {
						sb.append("\t").append(info[i]);
					}
					valueText.set(sb.toString());
					context.write(keyText, valueText);
				}
			}
		}
	}

	/**
	 * Emits each page's URL with its full HTML as value, untagged, so the reducer treats it as the
	 * HTML side of the join.
	 */
	public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static int numReducers;
		static Text keyt = new Text();
		static Text valuet = new Text();
		private Page page = null;

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			super.setup(context);
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> inputSplitClass = inputSplit.getClass();
			FileSplit fileSplit = null;

			// MultipleInputs wraps splits in the non-public TaggedInputSplit, so reflection
			// unwraps it only to log the file path. Failures are printed and ignored.
			if (!inputSplitClass.equals(FileSplit.class)) {
				if (inputSplitClass.getName().equals("org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
					try {
						Method getInputSplitMethod = inputSplitClass.getDeclaredMethod("getInputSplit");
						getInputSplitMethod.setAccessible(true);
						fileSplit = (FileSplit) getInputSplitMethod.invoke(inputSplit);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
			if (fileSplit != null) {
				System.out.println("read " + fileSplit.getPath().toString());
			}

		}

		@Override
		protected void map(ImmutableBytesWritable key, OffsumPageWritableV3 value, org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
			Counter counter5 = context.getCounter("WebPageFrameWork", "Error!");
			Counter counter6 = context.getCounter("WebPageFrameWork", "get html page ");
			if (value == null)
				return;
			counter.increment(1);
			try {
				page = value.toPage();
				if (page == null)
					return;
				String html = page.getHtml();
				if (html != null) {
					counter6.increment(1);
				}
				keyt.set(page.getUrl());
				valuet.set(html);
				context.write(keyt, valuet);
			} catch (Exception e) {
				counter5.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		private FindMainBlock extractor;
		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.setup(context);
			extractor = new FindMainBlock();
		}

		/**
		 * Called once per URL, so the counter counts distinct URLs. A value beginning with "xpath"
		 * is taken as the XPath record with its five-letter tag removed, and anything else as
		 * HTML. If a URL has several values of either kind, the last one read wins.
		 */
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
			counter.increment(1);
			String xpath = null;
			String html = null;
			String url = key.toString();
			String val_str = null;
			for (Text value : values){
				val_str = value.toString();
				if(val_str.startsWith("xpath")){
					xpath = val_str.substring(5);
				} else {
					html = val_str;
				}
			}
			// A URL that lacks either side of the join, or for which processMainBlock returns
			// null, produces no output.
			if (xpath != null && html != null) {
				// process html
				StringBuffer sb = new StringBuffer();
				FindBlockResult block_result = extractor.processMainBlock(url, xpath, html);
				if(block_result != null){
					ArrayList<FindBlock> block_vec = block_result.getBlocks();
					ArrayList<String> noXpath = block_result.getNoXpath();
					FindBlock block = null;
					int cont_size = 0;
					int dom_num = 0;
					int img_num = 0;
					int iframe_num = 0;
					// Content sizes, DOM counts, image counts and iframe counts are summed over
					// all found blocks; for example, two blocks with content sizes 100 and 50 give
					// cont_size 150.
					for(int i = 0;i < block_vec.size();i++){
						block = block_vec.get(i);
						cont_size += block.getCon_size();
						dom_num += block.getDom_num();
						img_num += block.getImg_num();
						iframe_num += block.getIframe_num();
					}
					// The value starts with the block count, the unmatched XPath count and the
					// four sums, all tab-separated.
					sb.append(block_vec.size()).append("\t").append(noXpath.size()).append("\t").append(cont_size).append("\t").append(dom_num)
							.append("\t").append(img_num).append("\t").append(iframe_num);
					// The block list (each block's toString joined by #) and the unmatched-XPath
					// list (joined by #) are appended only when non-empty. A row therefore has six
					// to eight columns after the URL, and an empty block list moves the XPath list
					// into the seventh column.
					if(block_vec.size() > 0){
						sb.append("\t").append(block_vec.get(0));
						for(int i = 1;i < block_vec.size();i++){
							block = block_vec.get(i);
							sb.append("#").append(block);
						}
					}
					if(noXpath.size() > 0){
						sb.append("\t").append(noXpath.get(0));
						for(int i = 1;i < noXpath.size();i++){
							sb.append("#").append(noXpath.get(i));
						}
					}
					keyText.set(url);
					valueText.set(sb.toString());
					context.write(keyText, valueText);
				}
			}
		}

		@Override
		protected void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
}
