/*
 * Flags rows of the same tab-separated layout using seven fixed threshold rules over columns 4 to
 * 16. Each rule that matches writes the whole input line as the key, with "ruleN" as the value, so
 * one line can be written up to seven times. Before any map call, setup loads a text classifier
 * from files in the task's working directory. ParseReducer writes nothing for the keys it
 * receives. The job wiring matches WeixinToMLFeature: trailing output path and reduce count, plus
 * LZO-compressed output.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.thunlp.text.classifiers.BasicTextClassifier;
import org.thunlp.text.classifiers.LinearBigramChineseTextClassifier;

public class getBadWeixinUrl extends Configured implements Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * The classifier is static, so it is shared by all mapper instances in the task JVM.
		 */
		public static BasicTextClassifier classifier = new BasicTextClassifier();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The category list must be loaded first, because the classifier below is sized by
			// getCategorySize().
			classifier.loadCategoryListFromFile("category");
			classifier
					.setTextClassifier(new LinearBigramChineseTextClassifier(classifier
							.getCategorySize()));
			// Loads the model from the task's current working directory.
			classifier.getTextClassifier().loadModel("./");
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");

			String[] items = line.split("\t");
			// Only the first 17 columns are needed here, so shorter rows are skipped and later
			// columns are ignored.
			if (items.length >= 17) {
				String outer_url = items[0];
				String inner_url = items[1];
				String open_id = items[2];
				String title = items[3];
				String title_length = items[4];
				String content_html_length = items[5];
				String stuffing = items[6];
				String spamContent = items[7];
				String content = items[8];
				String content_length = items[9];
				String special_chars_in_title = items[10];
				String content_start_with_title = items[11];
				String html_code = items[12];
				String all_content_transparent = items[13];
				String title_sex_ratio = items[14];
				String contains_gif = items[15];
				String contains_video = items[16];
				// A non-numeric or empty field makes a parse throw. The rest of that line's rules
				// are then skipped, and the line is printed to stderr. Rules that already matched
				// keep their written records.
				try {
					// rule 1
					if ((spamContent.equals("1"))
							&& (Integer.parseInt(content_html_length) < 2600)
							&& (Integer.parseInt(title_length) >= 40)) {
						context.write(new Text(line), new Text("rule1"));
					}

					// rule 2
					if ((spamContent.equals("1"))
							&& (Integer.parseInt(content_html_length) < 1900)
							&& (stuffing.equals("1"))) {
						context.write(new Text(line), new Text("rule2"));
					}

					// rule 3
					if ((spamContent.equals("0"))
							&& (Integer.parseInt(content_html_length) < 2600)
							&& (Integer.parseInt(title_length) >= 40)
							&& (Integer.parseInt(content_length) < 10)
							&& (special_chars_in_title.equals("1"))) {
						context.write(new Text(line), new Text("rule3"));
					}

					// rule 4
					if ((spamContent.equals("1"))
							&& (Integer.parseInt(content_html_length) < 2600)
							&& (Integer.parseInt(content_length) < 10)
							&& (content_start_with_title.equals("1"))) {
						context.write(new Text(line), new Text("rule4"));
					}

					// rule 5
					if ((spamContent.equals("1")) && (stuffing.equals("1"))
							&& (Integer.parseInt(content_length) < 150)
							&& (content_start_with_title.equals("1"))) {
						context.write(new Text(line), new Text("rule5"));
					}

					// rule 6
					if ((Double.parseDouble(title_sex_ratio) >= 0.77)
							&& (Integer.parseInt(title_length) >= 40)
							&& (Integer.parseInt(content_length) < 130)) {
						context.write(new Text(line), new Text("rule6"));
					}

					// rule 7
					if ((all_content_transparent.contains("1"))
							&& (spamContent.contains("1"))
							&& (contains_gif.contains("1"))
							&& (contains_video.contains("0"))) {
						context.write(new Text(line), new Text("rule7"));
					}
				} 
				catch (Exception e) {
					System.err.println(line);
				}
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * The body is empty, so no reduce output is written. With zero reduce tasks, Hadoop writes the
	 * map output directly instead.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@SuppressWarnings("unchecked")
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new getBadWeixinUrl(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		// Generic options such as -files are removed by ToolRunner before run receives args, so
		// the count here covers only the inputs, output and reduce count.
		if (args.length < 3) {
			System.out
					.println("./getBadHost -files get_badwords.txt <input1> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}

		// Every argument except the last two is an input path; the second-to-last is the output
		// directory and the last is the reduce-task count.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}

		String to = args[(args.length - 2)];

		int numReduceTasks = Integer.parseInt(args[(args.length - 1)]);

		Configuration conf = getConf();
		@SuppressWarnings("deprecation")
		Job job = new Job(conf);

		job.setJobName("getBadWeixinUrl");
		job.setJarByClass(getBadWeixinUrl.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		// The old mapred.* keys request block-compressed LZO output, so the LzopCodec class must
		// be on the task classpath.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration()
				.set("mapred.output.compression.codec",
						"com.hadoop.compression.lzo.LzopCodec");
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		// Returns 0 when the job succeeds and 2 otherwise.
		return success ? 0 : 2;
	}

}
