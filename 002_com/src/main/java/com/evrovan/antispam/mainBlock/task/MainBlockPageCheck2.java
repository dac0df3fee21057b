/*
 * Joins, per URL, a whole-page feature line with a chunk feature line, and writes the URL when the
 * page is wordy and has images but the chunk is short and has none. TotalMap tags whole-page lines
 * with a "base" prefix and XpathMap passes chunk lines unchanged; both key them by the URL in
 * their first field. UrlPartitioner sends every URL of one host to the same reducer. DumpReducer
 * splits the two kinds by that prefix and compares their counts. run builds the job from the
 * output path, reducer count and two input paths, given in that order.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainBlockPageCheck2 extends Configured implements Tool {

	/**
	 * The exit code is whatever run returns: 0 on success and 2 on job failure; ToolRunner strips
	 * generic Hadoop options from args before run sees them.
	 */
	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockPageCheck2(), args);
		System.exit(res);
	}

	/**
	 * Positional args: args[0] is the output dir, args[1] the reducer count, args[2] is read by
	 * TotalMap as whole-page lines and args[3] by XpathMap as chunk lines.
	 */
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("./MainBlockPageCheck <result> <#task> <input_xpath> <input>...");
			System.exit(1);
		}

		int i = 0;

		String outPath = args[i++];
		int reduce_task_count = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = new Job(conf, "MainBlockPageCheck");

		job.setJarByClass(MainBlockPageCheck2.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setPartitionerClass(UrlPartitioner.class);
		job.setReducerClass(DumpReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduce_task_count);

		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, TotalMap.class);
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, XpathMap.class);

		Path outDir = new Path(outPath);
		FileOutputFormat.setOutputPath(job, outDir);

		boolean succ = job.waitForCompletion(true);

		System.err.println("output: " + outPath);
		return succ ? 0 : 2;
	}

	public static class UrlPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object value, int numPartitions) {

			String url = key.toString();
			UrlInfo ui = new UrlInfo(url);

			// partition by host so that all pages of a site meet in one reducer
			String site = url.substring(ui.getHostHead(), ui.getHostTail());
			// Masking with Integer.MAX_VALUE clears the sign bit so the modulo is never negative:
			// a hash of -5 becomes 2147483643, which with 4 reducers gives partition 3.
			return (site.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	/**
	 * Passes through trimmed chunk lines with more than three tab fields whose first field starts
	 * with "http", keyed by that URL; since such lines begin with "http" they never look like the
	 * "base" tag the reducer checks for.
	 */
	public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			if (info.length > 3) {
				String url = info[0];
				if (url.startsWith("http")) {
					keyText.set(url);
					valueText.set(line);
					context.write(keyText, valueText);
				}
			}
		}
	}

	/**
	 * Applies the same filter as XpathMap but prefixes the whole line with "base", so DumpReducer
	 * can tell page-level lines from chunk lines under one URL key.
	 */
	public static class TotalMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			StringBuffer sb = new StringBuffer();

			if (info.length > 3) {
				String url = info[0];
				if (url.startsWith("http")) {
					keyText.set(url);
					sb.setLength(0);
					// "base" marks whole-page features for the reducer
					sb.append("base").append(line);
					valueText.set(sb.toString());
					context.write(keyText, valueText);
				}
			}
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		// whole-page feature line, kept until the next chunk line is seen
		private String last_prefix = null;
		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

			// Counts reduce calls, which is one per distinct URL key.
			Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
			counter.increment(1);

			String line = null;
			last_prefix = null;
			// The whole-page line and the chunk lines of one URL arrive together here, in any
			// order; the whole-page line is kept and the last chunk line is used.
			for (Text value : values) {
				String v = value.toString();
				if (v.startsWith("base")) {
					// Drops the four-character "base" tag, leaving the original tab-separated
					// line.
					v = v.substring(4);
					last_prefix = v;
				} else {
					line = v;
				}
			}

			// last_prefix holds this URL's whole-page line, if any; it is reset at the start of
			// each call, so a chunk line is only matched with the base line of the same URL.
			if (line == null) {
				// no chunk line for this URL
			} else {
        if (last_prefix != null) {
          // The base line gives word, sentence, image and iframe counts at fields 1 to 4, the
          // chunk line at fields 3 to 6, so a base line needs at least five fields and a chunk
          // line seven or the index throws.
          String[] total_features = last_prefix.split("\t");
          String[] chunk_features = line.split("\t");
          
          int i = 1;
          float total_word_cnt = Float.parseFloat(total_features[i]);
          float chunk_word_cnt = Float.parseFloat(chunk_features[i + 2]);
          i ++;
          float total_sentence_cnt = Float.parseFloat(total_features[i]);
          float chunk_sentence_cnt = Float.parseFloat(chunk_features[i + 2]);
          i ++;
          float total_image_cnt = Float.parseFloat(total_features[i]);
          float chunk_image_cnt = Float.parseFloat(chunk_features[i + 2]);
          i ++;
          float total_iframe_cnt = Float.parseFloat(total_features[i]);
          float chunk_iframe_cnt = Float.parseFloat(chunk_features[i + 2]);
          
          // Example: a page of 150 words and 2 images with a chunk of 30 words and 0 images passes
          // all four tests and is written; a chunk of exactly 50 words fails, since the test is
          // strictly below 50.
          if (total_word_cnt > 100 && chunk_word_cnt < 50 &&
              total_image_cnt > 0 && chunk_image_cnt == 0) {
          	keyText.set(key);
          	// The value is page words, chunk words, then the full chunk line and base line; the
          	// float counts print with a decimal point, e.g. 150.0.
          	valueText.set(total_word_cnt + "\t" + chunk_word_cnt + "\t" + line + "\t" + last_prefix);
          	context.write(keyText, valueText);
          }
          last_prefix = null;
          
        }
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

}
