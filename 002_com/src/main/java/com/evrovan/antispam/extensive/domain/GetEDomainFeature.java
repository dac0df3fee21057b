/*
 * Computes per-URL title features in a Hadoop MapReduce job. In setup, the mapper loads two word
 * lists. For each GBK-encoded, tab-separated record with at least five fields, it counts repeated
 * tokens in the segmented title (getFeature), host-like strings (getHost) and delimiter characters
 * (getDelimiterNumber). It writes these as one tab-separated label:value line keyed by the URL,
 * but only when WebUtils.isHomePage accepts that URL. run wires ParseMapper and ParseReducer into
 * the job with Text keys and values.
 */
package com.evrovan.antispam.extensive.domain;

import com.evrovan.antispam.weixin.hourly.BCConvert;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class GetEDomainFeature extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		// ToolRunner parses generic Hadoop options into the configuration before calling run, and
		// its return value becomes the process exit status.
		int ret = ToolRunner.run(new GetEDomainFeature(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Every argument but the last two is an input path, the second-to-last is the output
		// directory and the last is the reduce task count. For example, {a, b, out, 4} reads a and
		// b and writes to out with 4 reducers. Fewer than three arguments prints usage and exits
		// with status 1.
		if (args.length < 3) {
			System.out.println("./GetEDomainFeature <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		// A non-integer last argument throws NumberFormatException before any job is built.
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("GetEDomainFeature");
		job.setJarByClass(GetEDomainFeature.class);

		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));
		boolean success = job.waitForCompletion(true);
		// waitForCompletion blocks until the job ends; success maps to 0 and failure to 2.
		return success ? 0 : 2;
	}

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		HashSet<String> delimiter = new HashSet<String>();
		HashSet<String> bad_prefix = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// Both lists are read from files named prefix.txt and delimiter in the task's working
			// directory, and a missing file makes setup throw and fails the task. Each line is
			// trimmed, so a blank line adds the empty string.
			InputStreamReader isr = new InputStreamReader(new FileInputStream("prefix.txt"), "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_prefix.add(word);
			}
			System.out.println("Loading prefix.txt OK!" + bad_prefix.size());

			isr = new InputStreamReader(new FileInputStream("delimiter"), "utf-8");
			br = new BufferedReader(isr);
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				// Only one-character entries can ever match, because getDelimiterNumber looks up
				// single characters.
				delimiter.add(word);
			}
			System.out.println("Loading delimiter OK!" + delimiter.size());
			br.close();
			isr.close();
		}

		/**
		 * Returns string-valued statistics: title_length from the trimmed raw title, plus counts
		 * over the space-separated tokens of segment_title. The double and triple measures cover
		 * distinct tokens seen at least two or three times, and the length measures sum their
		 * character lengths. For "ab c ab ab" the counts are ab:3 and c:1, giving double_terms=1,
		 * double_length=2, triple_terms=1, triple_length=2, all_terms=2 and all_terms_describe
		 * "ab:3 c:1 ".
		 */
		public static HashMap<String, String> getFeature(String segment_title, String title) {
			HashMap<String, String> feature_map = new HashMap<String, String>();
			Map<String, Integer> map = new HashMap<String, Integer>();
			StringBuilder sb = new StringBuilder();
			int double_terms = 0;
			int double_length = 0;
			int triple_terms = 0;
			int triple_length = 0;
			int all_terms = 0;
			feature_map.put("title_length", String.valueOf(title.trim().length()));
			// Splitting on a single space keeps empty tokens between consecutive spaces (only
			// trailing ones are dropped), so an empty string can be counted as a term.
			String[] items = segment_title.split(" ");

			for (String s : items) {
				if (map.keySet().contains(s)) {
					int count = map.get(s);
					map.remove(s);
					count++;
					map.put(s, count);
				} else {
					map.put(s, 1);
				}
			}
			Set<Map.Entry<String, Integer>> set = map.entrySet();
			List<Map.Entry<String, Integer>> list = new ArrayList<Map.Entry<String, Integer>>(
					set);
			// 此处的比较时降序比较
			Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
				// Ordering is by descending count only, and Collections.sort is stable. Tokens
				// with equal counts therefore keep the unspecified HashMap iteration order.
				public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
					return (o2.getValue()).compareTo(o1.getValue());
				}
			});
			for (Map.Entry<String, Integer> mapping : list) {
				sb.append(mapping.getKey() + ":" + mapping.getValue() + " ");
				all_terms++;
				if (mapping.getValue() >= 2) {
					double_length += mapping.getKey().length();
					double_terms++;
				}
				if (mapping.getValue() >= 3) {
					triple_length += mapping.getKey().length();
					triple_terms++;
				}
			}
			feature_map.put("double_length", String.valueOf(double_length));
			feature_map.put("double_terms", String.valueOf(double_terms));
			feature_map.put("triple_length", String.valueOf(triple_length));
			feature_map.put("triple_terms", String.valueOf(triple_terms));
			feature_map.put("all_terms", String.valueOf(all_terms));
			feature_map.put("all_terms_describe", sb.toString());
			return feature_map;
		}

		/**
		 * Counts non-overlapping matches of lowercase letters or digits joined by one dot and an
		 * optional second dot. For example, "see abc.com or x.y.z" gives 2. Uppercase letters
		 * break a match, and null or blank input returns 0.
		 */
		public static int getHost(String url) {
			if (url == null || url.trim().equals(""))
				return 0;
			int hostNum = 0;
			Pattern p = Pattern.compile("[a-z0-9]{1,}[\\.]{1}[a-z0-9]{1,}[\\.]{0,1}[a-z0-9]{0,}");
			Matcher matcher = p.matcher(url);
			StringBuilder sb = new StringBuilder();
			while (matcher.find()) {
				hostNum++;
				sb.append(matcher.group() + ",");
			}
			return hostNum;
		}

		/**
		 * Counts characters of title whose one-character string is in delimiter; for "a_b-c" with
		 * {_, -} the result is 2.
		 */
		public static int getDelimiterNumber(String title, HashSet<String> delimiter) {
			int count = 0;
			for (int i = 0; i < title.length(); i++) {
				if (delimiter.contains(title.charAt(i) + ""))
					count++;
			}
			return count;
		}

		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// getBytes returns the backing array, which can be longer than this record, so only
			// the first getLength bytes are decoded, as GBK.
			String line = new String(value.getBytes(), 0, value.getLength(), "gbk");
			String[] items = line.split("	");
			// Records with fewer than five tab-separated fields produce no output.
			if (items.length >= 5) {
				String url = items[0];
				String title = items[1];
				String bj_title = BCConvert.qj2bj(title);
				String segment_title = items[2];
				String content_title = items[3];
				String segment_content_title = items[4];
				int title_length = title.trim().length();
				// Delimiters and host-like strings are counted on the converted bj_title, while
				// getFeature gets the raw title for title_length.
				int delnum = getDelimiterNumber(bj_title, delimiter);
				HashMap<String, String> featureList = getFeature(segment_title, title);
				// Fields are tab-separated label:value pairs; all_terms_describe separates its
				// entries with spaces, so it stays one field.
				if (WebUtils.isHomePage(url))
					context.write(new Text(url), new Text("title:" + title + "	bj_title:" + bj_title + "	segment_title:" + segment_title + "	double_length:" + featureList.get("double_length") + "	double_terms:"
							+ featureList.get("double_terms") + "	triple_length:" + featureList.get("triple_length") + "	triple_terms:" + featureList.get("triple_terms") + "	all_terms:"
							+ featureList.get("all_terms") + "	all_terms_describe:" + featureList.get("all_terms_describe") + "	hostnum:" + getHost(bj_title) + "	DelimiterNum:" + delnum));
			}

		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
		}

	}
}
