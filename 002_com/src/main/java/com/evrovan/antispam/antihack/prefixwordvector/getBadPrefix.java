/*
 * Runs a Hadoop job that finds suspicious URL prefixes from tab-separated lines, each holding a
 * prefix and then word:count items. Each mapper first loads its word lists from local files into
 * static sets in setup. map then counts how many of a line's words fall in each list, flags the
 * prefix when a count reaches its threshold, clears the flag for whitelisted domains, and writes
 * each flagged prefix as a key with an empty value. run builds the job from the command-line
 * arguments and returns its exit status to main.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getBadPrefix extends Configured implements Tool {

	/**
	 * The static sets are filled by setup and only read by map, so every mapper in the same JVM
	 * shares one copy; adding a word again is harmless because they are sets.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		public static HashSet<String> bad_words = new HashSet<String>(); // 违禁词

		public static HashSet<String> bad_words_gov_edu = new HashSet<String>(); // gov或edu域名的违禁词

		public static HashSet<String> bad_words_bocai = new HashSet<String>(); // 博彩违禁词

		public static HashSet<String> kaijiang_word = new HashSet<String>(); // 开奖网词汇

		public static HashSet<String> qiang_word = new HashSet<String>(); // ‘抢’词汇

		public static HashSet<String> illegal_words = new HashSet<String>(); // ‘涉赌’词汇

		public static HashSet<String> domain_whitelist = new HashSet<String>(); // 白名单

		public static HashSet<String> zhuanzhang_word = new HashSet<String>(); // 博彩转账词汇
		
		public static HashSet<String> dianxian_word = new HashSet<String>(); // 博彩电线词汇
		
		public static HashSet<String> shishicai_word = new HashSet<String>(); // 时时彩统计词

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Paths are relative, so each list must be in the task's working directory, which is
			// where the -files option in the usage text places files; a missing file throws
			// FileNotFoundException and fails the task.
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"bad_words.txt"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			// One word per line, trimmed, so a blank line adds the empty string to the set.
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words.add(word);
			}
			System.out.println("Loading bad_words.txt OK!");

			isr = new InputStreamReader(new FileInputStream(
					"bad_words_gov_edu.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_gov_edu.add(word);
			}
			System.out.println("Loading bad_words_gov_edu.txt OK!");

			isr = new InputStreamReader(
					new FileInputStream("domain_whitelist"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				domain_whitelist.add(word);
			}
			System.out.println("Loading domain_whitelist OK!");

			isr = new InputStreamReader(
					new FileInputStream("illegal_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				illegal_words.add(word);
			}
			System.out.println("Loading illegal_word.txt OK!");
			
			isr = new InputStreamReader(
					new FileInputStream("bocai_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_bocai.add(word);
			}
			System.out.println("Loading bocai_word.txt OK!"
					+ bad_words_bocai.size());
			
			isr = new InputStreamReader(
					new FileInputStream("kaijiang_words.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				kaijiang_word.add(word);
			}
			System.out.println("Loading kaijiang_words.txt OK!"
					+ kaijiang_word.size());
			
			isr = new InputStreamReader(
					new FileInputStream("qiang.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				qiang_word.add(word);
			}
			System.out.println("Loading qiang.txt OK!"
					+ qiang_word.size());
			
			isr = new InputStreamReader(
					new FileInputStream("zhuanzhang_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				zhuanzhang_word.add(word);
			}
			System.out.println("Loading zhuanzhang_word.txt OK!"
					+ zhuanzhang_word.size());
			
			isr = new InputStreamReader(
					new FileInputStream("dianxian_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				dianxian_word.add(word);
			}
			System.out.println("Loading dianxian_word.txt OK!"
					+ dianxian_word.size());
			
			// Unlike the other lists, this file is decoded as UTF-8 rather than GBK.
			isr = new InputStreamReader(
					new FileInputStream("shishicai.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				shishicai_word.add(word);
			}
			System.out.println("Loading shishicai.txt OK!"
					+ shishicai_word.size());

			br.close();
			isr.close();

		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// getLength bounds the decode because the backing array of a Text can be longer than
			// its valid bytes.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"gb18030");
			// items[0] is the prefix and items[1..] are word:count pairs; an item without a colon
			// throws ArrayIndexOutOfBoundsException on split(":")[1].
			String[] items = line.split("\t");
			String prefix = items[0];
			String processUrl = context.getConfiguration().get("processUrl");
			boolean debug = context.getConfiguration().getBoolean("debug",
					false);
			// In debug mode only the line whose prefix equals the processUrl setting is examined,
			// and its match trace is written as well.
			if (debug) {
				if (!prefix.equals(processUrl)) {
					return;
				}
			}
			boolean result = false;
			int count_gov_edu = 0;
			int count_bocai = 0;
			int count_qiang = 0;
			int count_kaijiang = 0;
			int count_zhuanzhang = 0;
			int count_dianxian = 0;
			int count_shishicai = 0;
			StringBuilder sb = new StringBuilder();
			// For gov.cn or edu.cn domains only the gov/edu list is used: a listed word counts
			// when its count is above 10, and two such words flag the prefix, for example items
			// a:12 and b:15 both in the list.
			if (UtilTools.getDomain(prefix).contains("gov.cn")
					|| UtilTools.getDomain(prefix).contains("edu.cn")) {
				for (int i = 1; i < items.length; i++) {
					if (bad_words_gov_edu.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > 10) {
						count_gov_edu++;
						sb.append("bad_words_gov_edu:"
								+ items[i].split(":")[0].toString());
						if (count_gov_edu >= 2) {
							result = true;
							break;
						}
					}
				}
			} else {
				int count = 0;
				int illegal_count = 0;
				// A bad word counts if its count is above 10 and above the first item's count
				// divided by 10 (integer division), or else if its count is above 20. With a first
				// count of 300 the bound is 30, so a bad word at 25 fails the first test but
				// passes the second; with a first count of 100, a word at 15 passes the first. Two
				// counted words flag the prefix and stop this loop.
				for (int i = 1; i < items.length; i++) {
					if (bad_words.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > 10
							&& Integer.parseInt(items[i].split(":")[1]) > (Integer
									.parseInt(items[1].split(":")[1]) / 10)) {
						count++;
						sb.append("bad_words_1:"
								+ items[i].split(":")[0].toString());
						if (count >= 2) {
							result = true;
							break;
						}
					} else if (bad_words.contains(items[i].split(":")[0])) {
						if (Integer.parseInt(items[i].split(":")[1]) > 20) {
							count++;
							sb.append("bad_words_2:"
									+ items[i].split(":")[0].toString());
							if (count >= 2) {
								result = true;
								break;
							}
						}
					}
				}
				// This loop runs even when the previous one already flagged the prefix, and it
				// never breaks. Any occurrence counts here, whatever its number, and a word found
				// in several lists raises each of those counts.
				for (int i = 1; i < items.length; i++) {
					if (illegal_words.contains(items[i].split(":")[0])) {
						illegal_count++;
						sb.append("illegal:"
								+ items[i].split(":")[0].toString());
						// Thresholds: 3 illegal words, 4 bocai, 4 qiang, 4 kaijiang, 5 zhuanzhang,
						// 4 dianxian and 5 shishicai.
						if (illegal_count >= 3) {
							result = true;
						}
					}
					if (bad_words_bocai.contains(items[i].split(":")[0])) {
						count_bocai++;
						sb.append("bocai:"
								+ items[i].split(":")[0].toString());
						if (count_bocai >= 4) {
							result = true;
						}
					}
					if (qiang_word.contains(items[i].split(":")[0])) {
						count_qiang++;
						sb.append("qiang:"
								+ items[i].split(":")[0].toString());
						if (count_qiang >= 4) {
							result = true;
						}
					}
					if (kaijiang_word.contains(items[i].split(":")[0])) {
						count_kaijiang++;
						sb.append("kaijiang:"
								+ items[i].split(":")[0].toString());
						if (count_kaijiang >= 4) {
							result = true;
						}
					}
					if (zhuanzhang_word.contains(items[i].split(":")[0])) {
						count_zhuanzhang++;
						sb.append("zhuanzhang:"
								+ items[i].split(":")[0].toString());
						if (count_zhuanzhang >= 5) {
							result = true;
						}
					}
					// Only items 1 to 19 can count toward the dianxian total.
					if (dianxian_word.contains(items[i].split(":")[0])
							&& i < 20) {
						count_dianxian++;
						sb.append("dianxian:"
								+ items[i].split(":")[0].toString());
						if (count_dianxian >= 4) {
							result = true;
						}
					}
					if (shishicai_word.contains(items[i].split(":")[0])) {
						sb.append("shishicai:"
								+ items[i].split(":")[0].toString());
						count_shishicai++;
						if (count_shishicai >= 5) {
							result = true;
						}
					}
				}
			
			}
			// The whitelist is checked last and overrides every rule, matching the exact domain
			// string from getDomain.
			if (domain_whitelist.contains(UtilTools.getDomain(prefix))) {
				result = false;
			}
			if (result) {
				context.write(new Text(prefix), new Text(""));
			}
			// The trace is the concatenation of every list tag and matched word, with no separator
			// between entries.
			if (debug) {
				context.write(new Text(sb.toString()), new Text());
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	/**
	 * reduce has an empty body, so it writes no output for any key it receives.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
		}
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic options such as -files before passing the remaining arguments
		// to run.
		int ret = ToolRunner.run(new getBadPrefix(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		// Expects input paths, then the output path, then the reduce task count. For example, in1
		// in2 out 10 gives inputs in1 and in2, output out and 10 reducers.
		if (args.length < 3) {
			System.out
					.println("./getBadPrefix -files get_badwords.txt <input1> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++)
			inputPaths[i] = new Path(args[i]);

		String to = args[args.length - 2];
		// A non-numeric last argument throws NumberFormatException before the job is built.
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("getBadPrefix");
		job.setJarByClass(getBadPrefix.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);
		// Output is block-compressed with the LZO codec named here, so that codec class must be on
		// the task classpath.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration()
				.set("mapred.output.compression.codec",
						"com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		// Success returns 0 and failure returns 2, while bad usage has already exited with 1.
		return success ? 0 : 2;
	}

}
