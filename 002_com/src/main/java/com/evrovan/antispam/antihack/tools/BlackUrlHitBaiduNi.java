/*
 * Joins a page-view list against one or more blacklists and outputs every url present in both. The
 * first input path is read by BaiduNiMapper, which keys each url with its pv and source file under
 * the tag "baidu ni"; each later input is read by BlackMapper, which keys the url with its source
 * file under the tag "blacklist url". HitReducer receives every value for one url together and
 * writes a record only when both tags occurred. run maps the arguments to inputs, output and
 * reduce count.
 */
package com.evrovan.antispam.antihack.tools;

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
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class BlackUrlHitBaiduNi extends Configured implements Tool {
	private static class BlackMapper extends
			Mapper<Object, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		
		/**
		 * Returns the path of the file this record's split comes from, so output can name its
		 * source. Inputs added through MultipleInputs arrive wrapped in TaggedInputSplit, which is
		 * not public, so its getInputSplit method is reached by reflection to get the underlying
		 * FileSplit; any reflection failure is rethrown as an IOException.
		 */
		private String getFilePath(Context context) throws IOException{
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
			  }
			  return fileSplit.getPath().toString();
			  }
		
		
		protected void map(Object key, Text value,
				Context context) throws IOException,
				InterruptedException {
			// Decodes only the first getLength bytes, because the array behind a Text can be
			// longer than its valid content.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");
			// Only the first tab-separated field is used as the join key; the value puts the file
			// path first so the reducer can read it as field 0.
			String url = line.split("\t")[0];
			String filepath = getFilePath(context);
			context.write(new Text(url),
					new Text(filepath+"\tblacklist url"));

		}

		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);

		}
	}

	private static class BaiduNiMapper extends
			Mapper<Object, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		private String getFilePath(Context context) throws IOException{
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
			  }
			  return fileSplit.getPath().toString();
			  }
		protected void map(Object key, Text value,
				Context context) throws IOException,
				InterruptedException {
			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");
			// Needs at least two tab-separated fields. The value is url, pv, path and the tag, in
			// the order HitReducer reads them back as fields 0, 1 and 2.
			String url = line.split("\t")[0];
			String pv =  line.split("\t")[1];
			String filepath = getFilePath(context);
			context.write(new Text(url),new Text(url+"\t"+pv+"\t"+filepath+"\tbaidu ni"));

		}

		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);

		}
	}

	private static class HitReducer extends
			Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}


		/**
		 * Each value is tested for both tags by substring search. When several values carry the
		 * same tag, the last one delivered by the shuffle wins, so with duplicate rows the
		 * reported pv and source file can come from any of them.
		 */
		protected void reduce(Text key, Iterable<Text> values,
				Context context)
				throws IOException, InterruptedException {
			boolean ni = false;
			boolean black = false;
			String hit_url = "";
			String lq_source = "";
			String baidu_pv = "";
			String ni_source = "";
			String user = "reviewer@mail.example";
			for (Text t : values) {

				if (t.toString().contains("blacklist url")) {
					black = true;
					lq_source = t.toString().split("\t")[0];

				}
				if (t.toString().contains("baidu ni")) {
					ni = true;
					hit_url = t.toString().split("\t")[0];
					baidu_pv = t.toString().split("\t")[1];
					ni_source = t.toString().split("\t")[2];

				}
			}

			// The line holds pv, url, the fixed user string twice, the page-view source file and
			// the blacklist source file; e.g. values "a\t5\tp1\tbaidu ni" and "p2\tblacklist url"
			// under key a give 5, a, user, user, p1, p2 joined by tabs.
			if (ni && black) {
				context.write(new Text(key), new Text(baidu_pv+ "\t" + hit_url + "\t" + user + "\t"+user+"\t"+ni_source +"\t" + lq_source));
			}
		}

		protected void cleanup(Context context)
				throws IOException, InterruptedException {

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new BlackUrlHitBaiduNi(), args);
		System.exit(ret);
	}
	
	/**
	 * Arguments are one or more inputs, then output, then reduce count; with exactly four, args 0
	 * and 1 are the page-view and blacklist inputs. Fewer than four prints usage and ends the JVM
	 * with status 1 instead of returning.
	 */
	public int run(String[] args) throws Exception {
		if (args.length < 4) {
			System.out
					.println("./BlackUrlHitBaiduNi <input_ni> <input_black> <output> <reducetasks>");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < args.length - 2; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length-2];
		int numReduceTasks = Integer.parseInt(args[args.length-1]);
		Configuration conf = getConf();

		Job job = new Job(conf);
		// The loop runs once, so only inputPaths[0] is read by BaiduNiMapper.
		for (int i = 0; i < 1; i++) {
			MultipleInputs.addInputPath(job, inputPaths[i],
					TextInputFormat.class, BaiduNiMapper.class);
		}

		// Every input from index 1 up to the output argument is treated as a blacklist.
		for (int i = 1; i < args.length - 2; i++) {
			MultipleInputs.addInputPath(job, inputPaths[i],
					TextInputFormat.class, BlackMapper.class);
		}
		job.setJobName("BlackUrlHitBaiduNi");
		job.setJarByClass(BlackUrlHitBaiduNi.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(HitReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);

		// Returns 0 on success and 2 when the job fails.
		return success ? 0 : 2;
	}

}
