/*
 * Produces, for every URL in a normalized index, its DocId together with a flag telling whether
 * the URL also appears in a low-quality input. The first input path is read by the index mapper,
 * which takes the URL before the first space. The other paths are read by the low-quality mapper,
 * which takes the URL before the first tab. Both mappers key on the URL and put the source file
 * path and a marker in the value, so the reducer sees every source of one URL together. A custom
 * partitioner places each URL by a DocId256-derived cycle.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 对norm index中的每个url输出其docid，并标记该url是否出现在低质量输入中（1为出现，0为未出现）
 */
public class LowQualityDataFormat extends Configured implements Tool {
	private static class LowQualityMapper extends
			Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		/**
		 * MultipleInputs wraps each split in TaggedInputSplit, which is not public, so its
		 * getInputSplit method is reached by reflection to get the underlying FileSplit; a plain
		 * FileSplit is used as it is. Any reflection failure is rethrown as an IOException.
		 */
		private String getFilePath(Mapper.Context context) throws IOException {
			InputSplit split = context.getInputSplit();
			Class<? extends InputSplit> splitClass = split.getClass();

			FileSplit fileSplit = null;
			if (splitClass.equals(FileSplit.class)) {
				fileSplit = (FileSplit) split;
			} else if (splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// begin reflection hackery...

				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod.invoke(split);
				} catch (Exception e) {
					// wrap and re-throw error
					throw new IOException(e);
				}
				// end reflection hackery
			}

			return fileSplit.getPath().toString();
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {

			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");

			// The URL is the first tab-separated field; the value carries the source path and the
			// marker string the reducer searches for.
			String url = line.split("\t")[0];

			String filepath = this.getFilePath(context);

			context.write(new Text(url), new Text(filepath + "\tlow quality"));

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	private static class NormIndexMapper extends
			Mapper<Object, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		private String getFilePath(Mapper.Context context) throws IOException {
			InputSplit split = context.getInputSplit();
			Class<? extends InputSplit> splitClass = split.getClass();

			FileSplit fileSplit = null;
			if (splitClass.equals(FileSplit.class)) {
				fileSplit = (FileSplit) split;
			} else if (splitClass.getName().equals(
					"org.apache.hadoop.mapreduce.lib.input.TaggedInputSplit")) {
				// begin reflection hackery...

				try {
					Method getInputSplitMethod = splitClass
							.getDeclaredMethod("getInputSplit");
					getInputSplitMethod.setAccessible(true);
					fileSplit = (FileSplit) getInputSplitMethod.invoke(split);
				} catch (Exception e) {
					// wrap and re-throw error
					throw new IOException(e);
				}
				// end reflection hackery
			}

			return fileSplit.getPath().toString();
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {

			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");

			// String.split drops trailing empty strings, so a line of only spaces gives an empty
			// array and is skipped. An empty line gives one empty field and is still written.
			if(line.split(" ").length>=1){
				String url = line.split(" ")[0];

				String filepath = this.getFilePath(context);

				context.write(new Text(url), new Text(filepath + "\tnorm index"));
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	private static class HitReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {

			boolean norm = false;
			boolean lq = false;
			String hit_url = "";
			String lq_source = "";
			String index_source = "";

			for (Text t : values) {
				// Sources are told apart by searching each value for its marker; when several
				// values carry the same marker, the path of the last one is kept.
				if (t.toString().contains("low quality")) {
					lq = true;
					lq_source = t.toString().split("\t")[0];
				}
				if (t.toString().contains("norm index")) {
					norm = true;
					index_source = t.toString().split("\t")[0];
				}
			}

			
			
			
			// Only URLs present in the index are written, flagged 1 when they also occur in a
			// low-quality input and 0 otherwise; URLs seen only in low-quality input produce
			// nothing. The output key is the DocId string of the URL.
			if (norm && lq) {
				DocId docid = new DocId(key.toString());
				String docid_str = docid.getDocId();
				
				context.write(new Text(docid_str), new Text("2:(6,6)" + "\t" + "1"));
				
			}
			
			if (norm && !lq) {
				DocId docid = new DocId(key.toString());
				String docid_str = docid.getDocId();
				
				context.write(new Text(docid_str), new Text("2:(6,6)" + "\t" + "0"));
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
		}
	}

	public static class UrlSelectPartitioner extends Partitioner<Text, Object> {

		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			// The URL is turned into a DocId256 URL id and mapped with numPartitions - 1, then one
			// is added. The partition therefore depends only on the URL, so both mappers' records
			// for one URL meet in the same reducer.
			byte[] docid = DocId256.getUrlId(DocId256.url2docId(key.toString()));
			int cycle = DocId256.getUrlIdCycleByNumber(docid,
					numPartitions - 1) + 1;
			return cycle;
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new LowQualityDataFormat(), args);
		System.exit(ret);
	}

	@SuppressWarnings("deprecation")
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 4) {
			System.out
					.println("./LowQualityDataFormat <input_norm_index> <input_lq> <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}

		// Every argument except the last two is an input path; the second-to-last is the output
		// directory and the last is the reducer count. With four arguments there is one
		// low-quality input.
		Path[] inputPaths = new Path[args.length - 2];

		for (int i = 0; i < args.length - 2; ++i) {
			inputPaths[i] = new Path(args[i]);
		}

		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();

		Job job = new Job(conf);

		// Only the first path goes to the index mapper; every later input path goes to the
		// low-quality mapper.
		for (int i = 0; i < 1; ++i) {
			MultipleInputs.addInputPath(job, inputPaths[i],
					TextInputFormat.class, NormIndexMapper.class);
		}
		for (int i = 1; i < args.length - 2; ++i) {
			MultipleInputs.addInputPath(job, inputPaths[i],
					TextInputFormat.class, LowQualityMapper.class);
		}

		job.setJobName("LowQualityUrlFilter");
		job.setJarByClass(LowQualityDataFormat.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(HitReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numReduceTasks);
		job.setPartitionerClass(UrlSelectPartitioner.class);
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;

	}

}
