/*
 * Runs a topic-prediction job over text lines of the form url, a tab, then text, such as (url,
 * joined text) lines. The mapper loads an LDA model once per task in setup and emits one (url,
 * prediction) pair per usable line. The reducer writes every value through unchanged, so the
 * reduce step only groups the results by url and spreads them over the requested number of reduce
 * tasks.
 */
package com.evrovan.antispam.homepage;

import com.evrovan.cm.pa.LDAPredictionAPI.LDA;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class HomePageTopicPredictor extends Configured implements Tool {
	
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new HomePageTopicPredictor(), args);
		System.exit(status);
	}

	public int run(String[] args) throws Exception {

		// Arguments are one or more comma-separated input lists, then the output directory, then
		// the reduce task count; e.g. "a,b c out 10" reads a, b and c, writes to out and uses 10
		// reducers.
		if (args.length < 3) {
			System.err.println("./HomePageTopicPredictor <input1,input2...> <output> <#task> " );
			System.exit(1);
		}
		int numTasks = Integer.parseInt(args[args.length - 1]);

		// create job
		Job job = Job.getInstance(getConf(), "HomePageTopicPredictor");
		job.setJarByClass(HomePageTopicPredictor.class);

		job.setMapperClass(ParserMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParserReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);

		ArrayList<Path> inputs = new ArrayList<Path>();
		// Blank entries, e.g. from doubled or trailing commas, are skipped.
		for (int i = 0; i < args.length - 2; i++) {
			String[] inputPathes = args[i].split(",");
			for (String path : inputPathes) {
				if (!path.trim().isEmpty()) {
					inputs.add(new Path(path));
				}
			}
		}
		Path output = new Path(args[args.length - 2]);
		Path[] input = new Path[inputs.size()];
		inputs.toArray(input);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, output);
		System.err.println("OutputPath : " + output);
		boolean succeed = job.waitForCompletion(true);
		// A failed job returns 2, which a caller can tell apart from the exit code 1 used for too
		// few arguments.
		return succeed ? 0 : 2;
	}
	
	public static class ParserMapper extends Mapper<LongWritable, Text, Text, Text> {
		/**
		 * Static, so all mapper instances in one JVM share one model, and setup reinitialises it
		 * for each task.
		 */
		static LDA lda = new LDA();

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context) throws IOException,
				InterruptedException {
			super.setup(context);

			System.err.println("Begin Read LDA...");
			// Both model paths are read from the configuration keys wordmapFilePath and
			// modelFilePath, which can be set with -D options parsed by ToolRunner.
			String wordmapFilePath = context.getConfiguration().get("wordmapFilePath");
			String modelFilePath = context.getConfiguration().get("modelFilePath");
			lda.init(wordmapFilePath, modelFilePath);
			System.err.println("End Read LDA...");
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// Only the first getLength bytes are decoded, because the byte array behind a Text can
			// be longer than its content.
			String line = new String(value.getBytes(), 0, value.getLength(), Charset.forName("UTF-8"));
			String[] columns = line.trim().split("\t");
			// A trimmed line with no tab is counted as bad; columns after the second are ignored.
			if (columns.length < 2) {
				context.getCounter("Record", "Bad Line").increment(1);
				return;
			}
			String url = columns[0];
			String text = columns[1];
			
			String ldaResult = lda.ldaPredict(text);
			// A null prediction is written as the string NULL, so every usable line gets an output
			// record.
			if (ldaResult == null) {
				ldaResult = "NULL";
			}
			context.write(new Text(url), new Text(ldaResult));
		}
	}
	
	public static class ParserReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			for(Text val : values) {
				context.write(key, val);
			}
		}

	}
}
