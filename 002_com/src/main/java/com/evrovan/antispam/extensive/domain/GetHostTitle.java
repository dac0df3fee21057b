/*
 * Finds domains whose page titles contain several host-like strings, as a Hadoop MapReduce job.
 * The mapper decodes each UTF-8, tab-separated record as URL and title and applies BCConvert.qj2bj
 * to the title. It then counts host-like matches with getHost, and for titles with at least two it
 * emits the URL, converted title and count keyed by WebUtils.getDomain of the URL. The reducer
 * sees all such URLs of one domain together and writes their number, summed match count, ratio and
 * one sample URL and title.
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

public class GetHostTitle extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new GetHostTitle(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Every argument but the last two is an input path, followed by the output directory and
		// the reduce task count; fewer than three prints usage and exits with status 1.
		if (args.length < 3) {
			System.out.println("./GetTitleAndSeg <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();

		Job job = new Job(conf);
		job.setJobName("GetTitleAndSeg");
		job.setJarByClass(GetHostTitle.class);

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
		// Returns 0 when the job succeeds and 2 otherwise.
		return success ? 0 : 2;
	}

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		HashSet<String> bad_prefix = new HashSet<String>();
		HashSet<String> delimiter = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// Reads prefix.txt and delimiter from the task's working directory, one trimmed entry
			// per line. If either file is missing, setup throws and the task fails before any
			// record is mapped.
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
				delimiter.add(word);
			}
			System.out.println("Loading delimiter OK!" + delimiter.size());
			br.close();
			isr.close();
		}

		/**
		 * Counts the space-separated tokens of segment_title, sorts them by descending count, and
		 * sums the lengths and numbers of distinct tokens seen at least two or three times. For
		 * example, "ab c ab" gives double_terms=1, double_length=2 and triple_terms=0, with the
		 * tab-separated description "ab:2", "c:1" stored under all_terms.
		 */
		public static HashMap<String, String> getFeature(String segment_title, String title) {
			HashMap<String, String> feature_map = new HashMap<String, String>();
			Map<String, Integer> map = new HashMap<String, Integer>();
			StringBuilder sb = new StringBuilder();
			int double_terms = 0;
			int double_length = 0;
			int triple_terms = 0;
			int triple_length = 0;

			feature_map.put("title_length", String.valueOf(title.trim().length()));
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
				public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
					return (o2.getValue()).compareTo(o1.getValue());
				}
			});
			for (Map.Entry<String, Integer> mapping : list) {
				sb.append(mapping.getKey() + ":" + mapping.getValue() + "	");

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
			feature_map.put("all_terms", sb.toString());
			return feature_map;
		}

		/**
		 * Counts non-overlapping matches of lowercase alphanumerics joined by one dot plus an
		 * optional second dot. "abc.com and x.y.z" gives 2, while "ABC.COM" gives 0 because
		 * uppercase is outside the character class.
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
		 * Looks up each character as a one-character string, so multi-character entries in the set
		 * never match.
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
			// Only the first getLength bytes of the backing array belong to this record; they are
			// decoded as UTF-8.
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
			String[] items = line.split("	");
			if (items.length >= 2) {
				String url = items[0];
				String title = items[1];
				String bj_title = BCConvert.qj2bj(title);
				String domain = WebUtils.getDomain(url);
				int host_num = getHost(bj_title);
				// This threshold decides which URLs reach the reducer: a title with a single
				// match, such as "visit abc.com", is not emitted.
				if (host_num >= 2) {
					context.write(new Text(domain), new Text(url + "	" + bj_title + "	" + String.valueOf(host_num)));
				}

			}

		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		HashSet<String> urlSet = new HashSet<String>(100);

		/**
		 * Receives the URL, converted title and match count of every qualifying page in one
		 * domain. For counts 2, 2 and 5 it writes host_url_count:3, host_num_count:9 and
		 * ratio:3.0. The sample URL and title come from the last value iterated, whose order
		 * Hadoop does not fix.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			String url = "";
			String title = "";
			String host_num = "";
			int host_url_count = 0;
			int host_num_count = 0;
			for (Text value : values) {
				String[] items = value.toString().split("	");
				// A value with fewer than three fields reuses the previous value's fields. If it
				// is the first value, Integer.parseInt("") throws NumberFormatException and the
				// task fails.
				if (items.length >= 3) {
					url = items[0];
					title = items[1];
					host_num = items[2];
				}
				host_url_count += 1;
				host_num_count += Integer.parseInt(host_num);
			}
			// The division never has a zero denominator, because reduce runs only for keys with at
			// least one value and each value increments host_url_count.
			context.write(key, new Text("host_url_count:" + host_url_count + "	host_num_count:" + host_num_count + "	ratio:" + (double) host_num_count / host_url_count + "	sample url:" + url + "sample title:"
					+ title));
		}

	}
}
