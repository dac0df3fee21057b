/*
 * Turns tab-separated rows of per-article columns into labelled feature lines for a learner. The
 * mapper keeps rows with at least 47 fields and writes a space-separated "name:value" line under
 * the row's second column (items[1]). It adds one binary flag per keyword, using two keyword lists
 * read from local files in setup. The reducer looks each key up in URL sets loaded from local
 * files "positive" and "negative". It writes matches to the named output of the same name,
 * prefixed "1 " or "0 ", and keys found in neither set produce nothing. The predict.format flag
 * only adds a leading "5 " to each mapper line.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WeixinToMLFeature extends Configured implements Tool {

	/**
	 * Both lists are filled once per task in setup and then read by every map call. A keyword's
	 * position in its file becomes its feature number, so reordering or editing a keyword file
	 * changes what each numbered feature means.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		ArrayList<String> title_key_words = new ArrayList<String>(); 
		ArrayList<String> content_key_words = new ArrayList<String>();

		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			int i=0;
			// The relative path resolves against the task's working directory. Each line, trimmed,
			// is one keyword read as UTF-8. A blank line gives an empty keyword, which
			// String.contains matches in every title, so its flag is always 1.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"title_key_words.txt"), "utf-8");
			BufferedReader reader = new BufferedReader(isr);
			String inString = "";
			while ((inString = reader.readLine()) != null) {
				i++;
				title_key_words.add(inString.trim());
			}
			i=0;
			// Same format as the title list, but these keywords are tested against the content
			// column (items[8]).
			isr = new InputStreamReader(new FileInputStream("content_key_words.txt"), "utf-8");
			reader = new BufferedReader(isr);
			while ((inString = reader.readLine()) != null) {
				content_key_words.add(inString.trim());
			}
			reader.close();
			isr.close();
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Only the first getLength() bytes are decoded, because the array returned by
			// Text.getBytes() can be longer than the valid data.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");

			// String.split drops trailing empty strings, so a row whose last columns are empty can
			// end up with fewer than 47 items and be skipped below.
			String[] items = line.split("\t");
			// Read from the job configuration with a default of false. It can be set with -D on
			// the command line, since ToolRunner parses generic options.
			boolean predict = context.getConfiguration().getBoolean(
					"predict.format", false);
			// Rows with fewer than 47 fields produce no output and are not counted. Fields past
			// index 46 are ignored.
			if (items.length >= 47) {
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
				String title_length_diff = items[17];
				String title_contains_qq = items[18];
				String title_contains_weixin = items[19];
				String title_contains_phonenumber = items[20];
				String title_contains_fzzphonenumber = items[21];
				String title_contains_mobilephonenumber = items[22];
				String content_contains_qq = items[23];
				String content_contains_weixin = items[24];
				String content_contains_phonenumber = items[25];
				String content_contains_fzzphonenumber = items[26];
				String content_contains_mobilephonenumber = items[27];
				String bet_char_title_times = items[28];
				String bet_char_content_times = items[29];
                String nickname = items[30];
                String username = items[31];
                String signature = items[32];
                String title_substring = items[33];
                String title_substring_length = items[34];
                String title_substring_count = items[35];
                String ChineseTitle_length = items[36];
                String content_substring = items[37];
                String content_substring_length = items[38];
                String content_substring_count = items[39];
                String charContent_length = items[40];
                String content_url_count = items[41];
                String ChineseContent_length = items[42];
                String img_url = items[43];
                String uniq_img_url = items[44];
                String uniq_content = items[45];
                String prefix_contain_url_number = items[46];
			
				// title and content are not written as values; they only drive the keyword flags
				// appended after the fixed features.
				StringBuilder sb = new StringBuilder();
				// This branch differs from the else branch only by the leading "5 ". The reducer
				// later prepends its own label, so a predict-format line for a positive URL comes
				// out as "1 5 title_length:...".
				if (predict) {
					sb.append("5 title_length:" + title_length
							+ " content_html_length:" + content_html_length
							+ " stuffing:" + stuffing + " spamContent:"
							+ spamContent + " content_length:" + content_length
							+ " special_chars_in_title:"
							+ special_chars_in_title
							+ " content_start_with_title:"
							+ content_start_with_title
							+ " all_content_transparent:"
							+ all_content_transparent + " title_sex_ratio:"
							+ title_sex_ratio + " contains_gif:" + contains_gif
							+ " contains_video:" + contains_video
							+ " title_length_diff:" + title_length_diff
							+ " title_contains_qq:" + title_contains_qq
							+ " title_contains_weixin:" + title_contains_weixin
							+ " title_contains_phonenumber:" + title_contains_phonenumber
							+ " title_contains_fzzphonenumber:" + title_contains_fzzphonenumber
							+ " title_contains_mobilephonenumber:" + title_contains_mobilephonenumber
							+ " content_contains_qq:" + content_contains_qq
							+ " content_contains_weixin:" + content_contains_weixin
							+ " content_contains_phonenumber:" + content_contains_phonenumber
							+ " content_contains_fzzphonenumber:" + content_contains_fzzphonenumber
							+ " content_contains_mobilephonenumber:" + content_contains_mobilephonenumber
							+ " bet_char_title_times:" + bet_char_title_times
							+ " bet_char_content_times:" + bet_char_content_times
							+ " title_substring_length:" + title_substring_length
                            + " title_substring_count:" + title_substring_count
                            + " ChineseTitle_length:" + ChineseTitle_length
                            + " content_substring_length:" + content_substring_length
                            + " content_substring_count:" + content_substring_count
                            + " charContent_length:" + charContent_length
                            + " content_url_count:" + content_url_count
                            + " ChineseContent_length:" + ChineseContent_length
							+ " uniq_img_url:" + uniq_img_url
                            + " uniq_content:" + uniq_content
                            + " prefix_contain_url_number:" + prefix_contain_url_number);
					// For keywords ["free","win"] and the title "win now", this appends "
					// title_key_word_0:0 title_key_word_1:1". Every keyword gets a flag, so each
					// line carries the same feature names.
					for (int i = 0; i < title_key_words.size(); i++) {
						String word = title_key_words.get(i);
						if (title.contains(word)) {
							sb.append(" title_key_word_" + i + ":1");
						} else {
							sb.append(" title_key_word_" + i + ":0");
						}
					}
					for (int i = 0; i < content_key_words.size(); i++) {
						String word = content_key_words.get(i);
						if (content.contains(word)) {
							sb.append(" content_key_word_" + i + ":1");
						} else {
							sb.append(" content_key_word_" + i + ":0");
						}
					}

					// Keying by items[1] sends all rows with the same URL to one reduce call,
					// where the URL is matched against the label sets.
					context.write(new Text(inner_url), new Text(sb.toString()));
				} 
				else {
					sb.append("title_length:" + title_length
							+ " content_html_length:" + content_html_length
							+ " stuffing:" + stuffing + " spamContent:"
							+ spamContent + " content_length:" + content_length
							+ " special_chars_in_title:"
							+ special_chars_in_title
							+ " content_start_with_title:"
							+ content_start_with_title
							+ " all_content_transparent:"
							+ all_content_transparent + " title_sex_ratio:"
							+ title_sex_ratio + " contains_gif:" + contains_gif
							+ " contains_video:" + contains_video
							+ " title_length_diff:" + title_length_diff
							+ " title_contains_qq:" + title_contains_qq
							+ " title_contains_weixin:" + title_contains_weixin
							+ " title_contains_phonenumber:" + title_contains_phonenumber
							+ " title_contains_fzzphonenumber:" + title_contains_fzzphonenumber
							+ " title_contains_mobilephonenumber:" + title_contains_mobilephonenumber
							+ " content_contains_qq:" + content_contains_qq
							+ " content_contains_weixin:" + content_contains_weixin
							+ " content_contains_phonenumber:" + content_contains_phonenumber
							+ " content_contains_fzzphonenumber:" + content_contains_fzzphonenumber
							+ " content_contains_mobilephonenumber:" + content_contains_mobilephonenumber
							+ " bet_char_title_times:" + bet_char_title_times
							+ " bet_char_content_times:" + bet_char_content_times
							+ " title_substring_length:" + title_substring_length
                            + " title_substring_count:" + title_substring_count
                            + " ChineseTitle_length:" + ChineseTitle_length
                            + " content_substring_length:" + content_substring_length
                            + " content_substring_count:" + content_substring_count
                            + " charContent_length:" + charContent_length
                            + " content_url_count:" + content_url_count
                            + " ChineseContent_length:" + ChineseContent_length
							+ " uniq_img_url:" + uniq_img_url
                            + " uniq_content:" + uniq_content
                            + " prefix_contain_url_number:" + prefix_contain_url_number);
					for (int i = 0; i < title_key_words.size(); i++) {
						String word = title_key_words.get(i);
						if (title.contains(word)) {
							sb.append(" title_key_word_" + i + ":1");
						} else {
							sb.append(" title_key_word_" + i + ":0");
						}
					}
					for (int i = 0; i < content_key_words.size(); i++) {
						String word = content_key_words.get(i);
						if (content.contains(word)) {
							sb.append(" content_key_word_" + i + ":1");
						} else {
							sb.append(" content_key_word_" + i + ":0");
						}
					}
					context.write(new Text(inner_url), new Text(sb.toString()));
				}
			}
		}

		@Override
		protected void cleanup(Mapper.Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * The sets are static, so all reducer instances in one JVM share them, and each setup call
	 * adds to them.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		public static HashSet<String> pos_urls = new HashSet<String>();
		public static HashSet<String> neg_urls = new HashSet<String>();
		private MultipleOutputs<Text, Text> mos;

		@SuppressWarnings("unchecked")
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Named outputs written through mos are only completed when mos is closed in cleanup.
			mos = new MultipleOutputs(context);

			// The label files are read as GBK, unlike the mapper's UTF-8 inputs. Only the first
			// tab-separated field of each line is kept, trimmed, as the URL.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"positive"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				String word = line.split("\t")[0].trim();
				pos_urls.add(word);
				// Prints the running set size to stderr once per line read.
				System.err.println(pos_urls.size());

			}
			isr = new InputStreamReader(new FileInputStream("negative"), "gbk");
			br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				String word = line.split("\t")[0].trim();
				neg_urls.add(word);
				System.err.println(neg_urls.size());

			}
			br.close();
			isr.close();
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {

			// The positive set is checked first, so a URL listed in both files is labelled
			// positive only.
			for (Text v : values) {

				if (pos_urls.contains(key.toString())) {
					context.getCounter("reduce.count", "positive.sample")
							.increment(1L);
					// The value is "1 " followed by the mapper's feature line, written to the
					// "positive" named output with the URL as key.
					mos.write("positive", key, new Text("1 " + v));
					// The break makes a positive key write at most one record. A negative key
					// writes one record per value, so three mapper rows with the same URL give
					// three negative lines.
					break;
				}

				else if (neg_urls.contains(key.toString())) {
					context.getCounter("reduce.count", "negative.sample")
							.increment(1L);
					mos.write("negative", key, new Text("0 " + v));
				}
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			// mos is closed before the superclass cleanup so the named-output files are finished
			// when the task ends.
			mos.close();
			super.cleanup(context);
		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new WeixinToMLFeature(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		// With fewer than three arguments, the method prints usage and the received arguments,
		// then exits the JVM with status 1.
		if (args.length < 3) {
			System.out
					.println("./WeixinToMLFeature  <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}

		// Every argument except the last two is an input path. For example, [in1, in2, out, 10]
		// gives inputs in1 and in2, output out, and 10 reduce tasks.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}

		String to = args[(args.length - 2)];
		int numReduceTasks = Integer.parseInt(args[(args.length - 1)]);

		Configuration conf = getConf();
		@SuppressWarnings("deprecation")
		Job job = new Job(conf);

		job.setJobName("WeixinToMLFeature");
		job.setJarByClass(getBadWeixinUrl.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		// These names must match the first argument of the mos.write calls in ParseReducer.
		MultipleOutputs.addNamedOutput(job, "positive",
				TextOutputFormat.class, Text.class, Text.class);
		MultipleOutputs.addNamedOutput(job, "negative",
				TextOutputFormat.class, Text.class, Text.class);

		// The old mapred.* keys request block-compressed LZO output, so the LzopCodec class must
		// be on the task classpath.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration()
				.set("mapred.output.compression.codec",
						"com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		// only create output files when records are actually written
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		boolean success = job.waitForCompletion(true);
		// Returns 0 on success and 2 on failure; main passes this to System.exit.
		return success ? 0 : 2;
	}

}
