/*
 * Runs a MapReduce job that reads offsum pages through OffsumPageInputFormatV3 from each input
 * path and extracts main block features from their HTML. For each page whose extraction yields a
 * feature, the mapper emits a tab-separated line of the URL, the numeric features and the xpath
 * HTML, keyed by the feature's cluster. The reducer writes every value back out unchanged, so the
 * output groups these lines by cluster. Counters record pages read, HTML pages tried, features
 * found and errors.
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

/*
 * Extracts main block features from offsum pages, keyed by cluster.
 */
public class DigMainBlockFeature extends Configured implements Tool{
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new DigMainBlockFeature(), args);

		System.exit(res);
	}

	@Override
	public int run(String[] args) throws Exception {
		// With fewer than three arguments the JVM exits with status 1 at once, instead of
		// returning a status to ToolRunner.
		if (args.length < 3) {
			System.err.println("./MainBlockFeatureExtractor <result> <#task> <input>...");
			System.exit(1);
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);


		Configuration conf = getConf();

		Job job = Job.getInstance(conf);
		job.setJobName(getClass().getName());
		job.setJarByClass(DigMainBlockFeature.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);

		// Each input path is registered on its own through MultipleInputs, and all of them use the
		// same input format and DumpMapper.
		while(i < args.length){
			MultipleInputs.addInputPath(job, new Path(args[i++]),
					OffsumPageInputFormatV3.class, DumpMapper.class);
		}

		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}

	public static class DumpMapper extends
		Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		/**
		 * These fields are static, so all mapper instances in one JVM share the same Text objects.
		 */
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();

		private  Page page = null;

		MainBlockFeatureExtractor extractor;

		@Override
		protected void setup(Context context) throws IOException,
			InterruptedException {
			super.setup(context);
			// One extractor is built per mapper in setup and reused for every page that mapper
			// sees.
			extractor  = new MainBlockFeatureExtractor();

			FileSplit fileSplit = null;
			InputSplit inputSplit = context.getInputSplit();
			@SuppressWarnings("unchecked")
			Class<InputSplit> splitClass = (Class<InputSplit>) inputSplit
					.getClass();
			// for MultipleInputs,we should invoke TaggedInputSplit::getInputSplit
			// using reflect
			if (!splitClass.equals(FileSplit.class) && splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					// The wrapped FileSplit is recovered only so the path being read can be
					// logged; on any reflection error fileSplit stays null and nothing is logged.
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
			if (fileSplit != null) {
				System.out.println("read " + fileSplit.getPath().toString());
			}
		}

		@Override
		protected void map(ImmutableBytesWritable key,
					 OffsumPageWritableV3 value, Context context) throws IOException,
			InterruptedException {
			// Counters are looked up by group and name on each call; the same name always returns
			// the same counter.
			Counter pages_counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
			Counter error_counter = context.getCounter("WebPageFrameWork", "Error!");
			Counter html_counter = context.getCounter("WebPageFrameWork", "get html page ");
			Counter mainblock_counter = context.getCounter("WebPageFrameWork", "get mainblock page ");
			if (value == null){
				return;
			}

			pages_counter.increment(1);
			try{
				page = value.toPage();


				if (page == null){
					return;
				}
				String htmlPage = page.getHtml();
				// Pages with no HTML, or with HTML of 5*1024*1024 = 5242880 characters or more,
				// are skipped without being counted as errors.
				if(htmlPage == null || htmlPage.length() >= 5*1024*1024) {

					return;
				}

				html_counter.increment(1);
				// A null feature means no main block was found; such a page is counted as HTML but
				// emits nothing.
				MainBlockFeature feature = extractor.extractor(htmlPage);
				if (feature != null){

					mainblock_counter.increment(1);

					StringBuffer sb = new StringBuffer();

					// The value holds, in order: URL, xpath count, content length, node count,
					// image count, frame count, total content length, total node count, novel
					// chapter, link count, JS count and xpath HTML, all tab-separated.
					sb.append(page.getUrl()).append("\t");

					sb.append(feature.getXpath_num()).append("\t")
									.append(feature.getCont_len()).append("\t")
									.append(feature.getNode_num()).append("\t")
									.append(feature.getImg_num()).append("\t")
									.append(feature.getFrame_num()).append("\t")
									.append(feature.getAll_cont_len()).append("\t")
									.append(feature.getAll_node_num()).append("\t")
									.append(feature.getNovel_chapter()).append("\t")
									.append(feature.getLink_num()).append("\t")
									.append(feature.getJs_num()).append("\t")
									.append(feature.getXpath_html());

					// Keying by cluster makes the shuffle bring all pages of one cluster to the
					// same reducer.
					keyText.set(feature.getCluster());
					valueText.set(sb.toString());
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				// Any exception from converting or extracting a page is counted and logged, and
				// the record is skipped so the task goes on.
				error_counter.increment(1);
				e.printStackTrace();
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException,
			InterruptedException {
		}
	}

	public static class DumpReducer extends
			Reducer<Text, Text, Text, Text> {


		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			// Identity reduce: every value is written under its key, so the only effect is the
			// grouping and sorting by cluster.
			for (Text value : values) {
				context.write(key, value);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}
}
