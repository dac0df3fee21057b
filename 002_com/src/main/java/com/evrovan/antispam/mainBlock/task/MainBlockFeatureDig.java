/*
 * Runs a Hadoop job that extracts main-block features from stored web pages and groups them by the
 * cluster value the extractor assigns. run takes the output path, reducer count and input paths,
 * and attaches DumpMapper with OffsumPageInputFormatV3 to each input. Each mapper task builds one
 * MainBlockFeatureExtractor in setup. For every page whose HTML is under 5 MB, it emits the
 * cluster as key and a tab-separated feature row as value. DumpReducer writes all rows unchanged,
 * so each output file holds its rows sorted and grouped by cluster.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.MainBlockFeatureExtractor;
import com.evrovan.antispam.mainBlock.bean.MainBlockFeature;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainBlockFeatureDig extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockFeatureDig(), args);
		System.exit(res);
	}

	/**
	 * Arguments are the output path, the reduce task count, then one or more input paths. With
	 * fewer than three it prints the usage and exits with status 1. The return value 0 or 2 is
	 * passed to System.exit by main.
	 */
	@Override
	public int run(String[] args) throws Exception {
		// ======check args======
		if (args.length < 3) {
			System.err.println("./MainBlockFeatureExtractor <result> <#task> <input>...");
			System.exit(1);
		}
		// ====== intial ======
		int i = 0;
		String output = args[i++];
		int task_num = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = Job.getInstance(conf, "MainBlockFeatureExtractor");
		job.setJarByClass(MainBlockFeatureDig.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		// set job var
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(task_num);
		// add inputs
		while (i < args.length) {
			MultipleInputs.addInputPath(job, new Path(args[i++]), OffsumPageInputFormatV3.class, DumpMapper.class);
		}
		// set output file
		Path outpath = new Path(output);
		FileOutputFormat.setOutputPath(job, outpath);
		boolean success = job.waitForCompletion(true);
		System.err.println("output: " + output);
		return success ? 0 : 2;
	}

	/**
	 * Emits one cluster-keyed feature row per page whose HTML is non-null, under the size bound,
	 * and yields a feature block; every other record produces nothing.
	 */
	public static class DumpMapper extends Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		static int numReducers;
		static Text keyt = new Text();
		static Text valuet = new Text();
		private Page page = null;
		MainBlockFeatureExtractor extractor;

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException, InterruptedException {
			super.setup(context);
			extractor = new MainBlockFeatureExtractor();
			InputSplit inputSplit = context.getInputSplit();
			Class<? extends InputSplit> inputSplitClass = inputSplit.getClass();
			FileSplit fileSplit = null;

			// MultipleInputs wraps splits in the non-public TaggedInputSplit, so reflection
			// unwraps it only to log the file path. A failure is printed and ignored, and a plain
			// FileSplit is not logged.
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
			Counter counter7 = context.getCounter("WebPageFrameWork", "get mainblock page ");

			if (value == null)
				return;
			counter.increment(1);
			try {
				page = value.toPage();
				if (page == null)
					return;
				String html = page.getHtml();
				// Extraction runs only when the HTML exists and is shorter than 5 * 1024 * 1024 =
				// 5,242,880 characters. Larger or missing HTML is skipped, and the record is
				// counted only by the dump counter.
				if (html != null && html.length() < 5 * 1024 * 1024) {
					counter6.increment(1);
					MainBlockFeature block = extractor.extractor(html);
					if (block != null) {
						counter7.increment(1);
						// Row layout, tab-separated in this order: URL, xpath_num, a constant 0,
						// cont_len, node_num, img_num, frame_num, all_cont_len, all_node_num,
						// novel_chapter, link_num, js_num, xpath_html. That is thirteen fields,
						// and inserting or reordering one shifts every later column in the output.
						StringBuffer sb = new StringBuffer();
						sb.append(page.getUrl()).append("\t");
						sb.append(block.getXpath_num()).append("\t").append(0)
						.append("\t").append(block.getCont_len()).append("\t").append(block.getNode_num())
						.append("\t").append(block.getImg_num()).append("\t").append(block.getFrame_num())
						.append("\t").append(block.getAll_cont_len()).append("\t").append(block.getAll_node_num())
						.append("\t").append(block.getNovel_chapter()).append("\t").append(block.getLink_num())
						.append("\t").append(block.getJs_num()).append("\t").append(block.getXpath_html());
						// Keying by cluster rather than URL sends all pages of one cluster to the
						// same reducer, so their rows end up adjacent in one output file.
						keyt.set(block.getCluster());
						valuet.set(sb.toString());
						context.write(keyt, valuet);
					}
				}
			} catch (Exception e) {
				// An exception from conversion, extraction or writing is counted under Error! and
				// printed. Only that record is lost, and the task continues.
				counter5.increment(1);
				e.printStackTrace();
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}

	/**
	 * Identity reducer: it writes each row under its cluster key, so the output is only
	 * partitioned and sorted by cluster.
	 */
	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			for (Text value : values)
				context.write(key, value);
		}

		@Override
		protected void cleanup(org.apache.hadoop.mapreduce.Reducer.Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

}
