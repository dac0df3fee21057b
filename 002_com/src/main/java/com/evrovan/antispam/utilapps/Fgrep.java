/*
 * Map-only fixed-string search. Every argument except the last two is a search word, the
 * second-to-last is the input path list, and the last is the output directory. Words reach the
 * mappers through the configuration, and each mapper writes matching lines keyed by their source
 * file and counts them. After the job, the driver prints the total, then shows, saves or skips the
 * result depending on the saveAs setting.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Fgrep extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new Fgrep(), args);
		System.exit(status);
	}

	public static class FgrepMapper extends
			Mapper<LongWritable, Text, Text, Text> {

		String[] words;
		String file;
		String encoding = "gbk";
		/**
		 * Per-task match total; it is added to the job counter once, in cleanup, instead of on
		 * every line.
		 */
		long matches = 0;
		Text keyText = new Text();
		Text valueText = new Text();
		 
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			words = context.getConfiguration().getStrings("words");
			if (words == null)
				throw new RuntimeException("no word specified!");
			for (int i = 0; i < words.length; i++)
				words[i] = URLDecoder.decode(words[i], "gbk");
			System.out.println(Arrays.toString(words));
			Path path = ((FileSplit) context.getInputSplit()).getPath();
			file = path.toString();
			// Lines are decoded with the "encoding" setting, or GBK when it is unset; words are
			// always decoded as GBK.
			encoding = context.getConfiguration().get("encoding");
			encoding = encoding == null ? "gbk" : encoding;
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = new String(value.getBytes(), 0, value.getLength(),
					encoding);
			// The break means a line is written and counted at most once, even when several words
			// match it.
			for (String word : words) {
				if (line.contains(word)) {
			        keyText.set(file);
			        valueText.set(line);
					context.write(keyText,valueText);
					matches++;
					break;
				}
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			Counter counter = context.getCounter("User Defined Counters",
					"matches");
			counter.increment(matches);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		String output = args[args.length - 1];
		output = output.trim();
		// A single trailing slash is removed, e.g. "/out/" becomes "/out", so the glob below
		// becomes "/out/part*".
		if (output.lastIndexOf('/') == output.length() - 1)
			output = output.substring(0, output.length() - 1);
		// Passed as one string, so several inputs can be given comma-separated; setInputPaths
		// splits them.
		String inputs = args[args.length - 2];
		// Words are all arguments before the last two; e.g. args "a b in out" give words a and b.
		String[] words = new String[args.length - 2];
		for (int i = 0; i < words.length; i++)
			words[i] = URLEncoder.encode(args[i], "gbk");
		getConf().setStrings("words", words);
		Job job = new Job(getConf());
		job.setJobName("fgrep " + Arrays.toString(words));
		job.setJarByClass(Fgrep.class);

		job.setMapperClass(FgrepMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputFormatClass(GBKOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, new Path(output));

        job.setNumReduceTasks(0);
		
		boolean ok = job.waitForCompletion(true);
		long matches = job.getCounters()
				.findCounter("User Defined Counters", "matches").getValue();
		System.err.println("matches: " + matches);

		System.err.println("output: " + output);
		String saveAs = getConf().get("saveAs", "-");
		if ("-".equals(saveAs)) {
			// With the default saveAs of "-", results under 1000 matches are printed by running fs
			// -cat on the part files. Larger results are only reported.
			if (matches < 1000) {
				String[] command = new String[] { "-cat", output + "/part*" };
				new FsShell(getConf()).run(command);
			} else {
				System.err.println("The result is too big to print.");
			}
		} else {
			// Any other saveAs value is a local file path, and the part files are merged into it.
			String[] command = new String[] { "-getmerge", output, saveAs };
			new FsShell(getConf()).run(command);
		}

		// Returns 0 when the job succeeded and 1 otherwise, whatever the printing step did.
		return ok ? 0 : 1;
	}
}
