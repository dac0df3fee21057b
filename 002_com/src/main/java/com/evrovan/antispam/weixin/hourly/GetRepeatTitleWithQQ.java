/*
 * A Hadoop MapReduce job that scans tab-separated article records and emits titles that match one
 * of two threshold rules. These rules concern letter-then-digit tokens in the title (field 3) and
 * content (field 8). The mapper keeps only the Chinese characters of the title to measure its
 * length, then counts matches of at least five characters in title and content. It writes the raw
 * title as key and a tab-joined value of prefix result, the two counts and a rule number. The run
 * method builds the job from command-line arguments and returns 0 on success or 2 on failure.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class GetRepeatTitleWithQQ extends Configured implements Tool {
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		/**
		 * Keeps only characters in the CJK range U+4E00 to U+9FA5, so "ab中文1" becomes "中文".
		 */
		public static String clearNotChinese(String buff) {
			return buff.replaceAll("[^\u4e00-\u9fa5]", "");
		}

		public static String clearNotDigit(String buff) {
			// Maps o, O and 〇 to the digit 0 before blanking out every non-digit, so "call 1o2"
			// becomes "     102" and digit runs become space-separated tokens.
			String temp = buff.replaceAll("[o|〇|O]", "0");
			return temp.replaceAll("[^0-9]", " ");
		}

		/*
		 * 传入一个大串，小串 返回小串在大串中出现的次数, 如果出现重复会累加，所以小传入重复词，整体个数会变多
		 */
		public static int subStringCount(String big, String small) {
			// Empty inputs return 0 early; an empty small string would otherwise never advance
			// start.
			if (big.equals("") || small.equals("")) {
				return 0;
			}
			int result_count = 0;
			int start = 0;
			// Counts non-overlapping matches: for big "abab" and small "ab", a match at 0 moves
			// start to 2, a match at 2 moves start to 4, and the loop ends with 2.
			while (big.indexOf(small, start) >= 0
					&& start < big.length()) {
				result_count++;
				start = big.indexOf(small, start) + small.length();
			}
			return result_count;

		}

		public static boolean checkQQ(String qq) {
			// Pattern.matches needs the whole token to match: a nonzero digit followed by 8 or 9
			// digits, so 9 to 10 digits in all.
			String QQRegexp = "^[1-9][0-9]{8,9}";
			return Pattern.matches(QQRegexp, qq);
		}

		/**
		 * Splits the digit-only form of the text on spaces and returns true at the first token
		 * that passes checkQQ; empty tokens from runs of spaces are skipped.
		 */
		public static boolean hasQQ(String title) {
			boolean flag = false;
			String temp = clearNotDigit(title);
			String[] items = temp.split(" ");
			for (String s : items) {
				if (!s.equals("")) {
					flag = checkQQ(s);
					if (flag) {
						return flag;
					}
				}
			}
			return false;
		}

		public static String clearNotCharAndNotDigit(String buff) {
			return buff.replaceAll("[^a-zA-Z0-9]", " ");
		}

		public static boolean checkWeixin(String weixin) {
			// The whole token must be letters, then at least one digit, then optional letters, so
			// "ab12" and "ab12c" match but "12ab" does not.
			String QQRegexp = "^[a-zA-Z]{1,}[0-9]{1,}[a-zA-Z]{0,}";
			return Pattern.matches(QQRegexp, weixin);
		}

		/**
		 * Collects distinct tokens that pass checkWeixin after non-alphanumerics become spaces;
		 * the HashSet drops repeats, and count and flag do not affect the result.
		 */
		public static HashSet<String> titleWeixinCount(String title) {
			int count = 0;
			HashSet<String> result = new HashSet<String>();
			boolean flag = false;
			String temp = clearNotCharAndNotDigit(title);
			String[] items = temp.split(" ");
			for (String s : items) {
				if (!s.equals("")) {
					flag = checkWeixin(s);
					if (flag) {
						result.add(s);
					}
				}
			}
			return result;
		}

		/*
		 * 匹配字母后接数字的串，返回长度不少于5的个数
		 */
		private static int ContentContainsWeiXinNumber2(String content) {
			// Matches are found left to right and are greedy, so in "abc12345 x1" the whole
			// "abc12345" is one match of length 8 and is counted, while "x1" is too short.
			String WeiXinpattern = "[a-zA-Z]{1,}[0-9]{1,}";
			Pattern r = Pattern.compile(WeiXinpattern);
			Matcher m = r.matcher(content);
			int count = 0;
			while (m.find()) {
				if (m.group().length() >= 5) {
					count++;
				}

			}
			return count;

		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Text may hold a backing array longer than its content, so only the first getLength()
			// bytes are decoded as UTF-8.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"utf-8");
			String items[] = line.split("\t");

			// Records with fewer than 30 tab-separated fields are dropped silently; all 30 are
			// bound by index below.
			if (items.length >= 30) {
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

				// Any exception inside the rules prints the raw line to standard error and skips
				// only that record, so one bad record does not fail the task.
				try {
					MaxPrefix mp = new MaxPrefix();
					// 只取中文
					String ChineseTitle = clearNotChinese(title);

					// 最大前缀
					String result = mp.findMaxPrefix2(ChineseTitle);
					int maxcount = result.length();
					// 重复个数
					int titlecount = subStringCount(ChineseTitle, result);
					String DigitTitle = clearNotDigit(title);
					hasQQ(DigitTitle);
					// 微信号的个数 出现5位以上认为是微信号
					int title_weixin_count = ContentContainsWeiXinNumber2(title);
					int content_weixin_count = ContentContainsWeiXinNumber2(content);
					// 规则1：标题短，标题含微信号，内容含大量微信号
					if (ChineseTitle.length() <= 10 &&
							title_weixin_count >= 1 
							&& content_weixin_count >= 50) {
						// Rule 1 needs a Chinese title of at most 10 characters, at least one
						// match in the title and at least 50 in the content; e.g. counts 1 and 60
						// emit tag "1".
						context.write(new Text(title), new Text(
								result + "\t" + title_weixin_count + "\t"
										+ content_weixin_count + "\t" + "1"));
					}
					// 规则2：标题短，标题含多个微信号
					if (ChineseTitle.length() <= 10 &&
							title_weixin_count >= 4 &&
							content_weixin_count >= 1) {
						// Rule 2 is checked independently, so a record with title count 4 and
						// content count 60 meets both rules and is written twice, once with tag
						// "1" and once with tag "2".
						context.write(new Text(title), new Text(
								result + "\t" + title_weixin_count + "\t"
										+ content_weixin_count + "\t" + "2"));
					}

				} catch (Exception e) {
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

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic Hadoop options into the configuration before calling run with
		// the remaining arguments.
		int ret = ToolRunner.run(new GetRepeatTitleWithQQ(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		Path inputPaths[] = null;
		// At least three arguments are required; otherwise usage and the received arguments are
		// printed and the JVM exits with status 1.
		if (args.length < 3) {
			System.out
					.println("./getBadWeiXinUrlWithPatterns <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		// Every argument but the last two is an input path: for args [a, b, out, 4], inputs are a
		// and b, output is out and 4 reduce tasks are used.
		inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++)
			inputPaths[i] = new Path(args[i]);

		String to = args[args.length - 2];
		// A non-numeric last argument makes parseInt throw NumberFormatException before any job is
		// built.
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("getBadWeiXinUrlWithRules");
		job.setJarByClass(GetRepeatTitleWithQQ.class);

		job.setMapperClass(ParseMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		// waitForCompletion(true) blocks until the job ends and prints progress.
		boolean success = job.waitForCompletion(true);

		return success ? 0 : 2;
	}
}
