/*
 * Runs a Hadoop job over UTF-8 records that already carry a prefix field. Each record is keyed by
 * that prefix joined with the URL's length. For each key the reducer reports the record count and
 * the 100 most frequent segmented words. The mapper emits the title and content-title segmentation
 * fields as one space-separated value. The reducer loads a GBK stop-word list in setup and counts
 * the other words. run configures the job with GBK output and LZO compression.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getThreadPrefixTopFrequencyWords extends Configured implements
		Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		private static Text keyText = new Text();
		private static Text valueText = new Text();

		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			try {
				// Decodes only the record's valid bytes, as UTF-8.
				String line = new String(value.getBytes(), 0, value.getLength(),
						"utf-8");
				String items[] = line.split("\t");
				if (items.length < 2 || items[1].length() <= 1)
					return;

				String url = items[0];
				int url_length = url.length();
				// A record with exactly two fields throws here and is counted as a failed line.
				String title = items[2].toLowerCase();
				//去掉前缀字段的前8个字符
				String prefix = items[1].substring(8);
				
			
				String title_wordseg="null";
				String content_title="null";
				String content_title_wordseg="null";
				if(items.length>=4)
					title_wordseg=items[3];
				// Fields sit one position later than in a url/title layout: title segmentation is
				// fifth-from-last logic at index 3, content title at 4, its segmentation at 5.
				// Output requires at least five fields. A real content title with no sixth field
				// turns title_wordseg into null, rendered as "null".
				if(items.length>=5){
					if(	!items[4].equals("NULL_CTITLE")){
						content_title=items[4].toLowerCase();
						if(items.length>=6){
							content_title_wordseg=items[5];
						}
						else{
							title_wordseg=null;//没有内容标题分词时不统计标题分词
						}
					}
						
					
					// 构造kv对
					keyText.set(prefix+"#"+url_length);
					valueText.set(String.format("%s %s",
							title_wordseg,content_title_wordseg));
					context.write(keyText, valueText);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				// 用于统计错误行
				Counter counter = context.getCounter("My Counters",
						"Failed lines");
				counter.increment(1);
			}
		}
	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		private static HashMap<String, Integer> stopwordsMap = new HashMap<String, Integer>();

		/**
		 * Loads one GBK stop word per line from stopwords.txt in the working directory, into the
		 * static map shared within the JVM.
		 */
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// 加载停用词
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"stopwords.txt"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				stopwordsMap.put(line, Integer.parseInt("1"));
			}
			System.out.println("Load stopwords.txt OK!");
			br.close();
			isr.close();
		}

		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, Long> wordsMap = new HashMap<String, Long>();

			String v = "";
			Long url_counter = 0l;
			for (Text t : values) {
				// Splits the combined segmentation fields. "null" placeholders and stop words add
				// nothing to wordsMap.
				String words[] = t.toString().split(" ");
				for (String s : words) {
					if (!s.equals("null") && !stopwordsMap.containsKey(s)) {
						if (!wordsMap.containsKey(s))
							wordsMap.put(s, Long.parseLong("1"));
						else {
							long num = wordsMap.get(s);
							wordsMap.remove(s);
							wordsMap.put(s, num + 1);

						}
					}

				}
				url_counter++;

				// Past 1,000,000 values, the key is logged to stderr and reduce returns, so
				// nothing is written for that key.
				if (url_counter > 1000000l) {
					System.err.println(key.toString());
					return;
				}
			}
			v = v + url_counter.toString() + "\t";
			// 对wordsMap按值进行排序，找出最大的前100个词
			List<Map.Entry<String, Long>> infoIds = new ArrayList<Map.Entry<String, Long>>(
					wordsMap.entrySet());
			// 排序
			Collections.sort(infoIds,
					new Comparator<Map.Entry<String, Long>>() {
						public int compare(Map.Entry<String, Long> o1,
								Map.Entry<String, Long> o2) {
							// Sorts by descending frequency, using the count difference narrowed
							// to int.
							return (int) (o2.getValue() - o1.getValue());
						}
					});

			// Writes at most 100 word:frequency pairs after the record count, each followed by a
			// tab.
			int len = (100 > infoIds.size()) ? infoIds.size() : 100;
			for (int i = 0; i < len; i++) {
				v = v + infoIds.get(i).getKey() + ":"
						+ infoIds.get(i).getValue() + "\t";
			}
			context.write(key, new Text(v));
		}

	}

	public static void main(String[] args) throws Exception {
		// Let ToolRunner.run the details in a reusable way.
		int ret = ToolRunner
				.run(new getThreadPrefixTopFrequencyWords(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {

		// Requires an input, an output and a reducer count once ToolRunner has removed generic
		// options such as -files.
		if (args.length < 3) {
			System.out
					.println("./getThreadPrefixTopFrequencyWords -files stopwords.txt <input> <output> <reducetasks>");
			System.exit(1);
		}
		// All arguments except the last two are input paths. The second-to-last is the output and
		// the last is the reducer count.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; ++i) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Job job = new Job(getConf());
		job.setJobName("getSecondPrefixTopFrequencyWords");
		job.setJarByClass(getThreadPrefixTopFrequencyWords.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);
		// for text lzo compression
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec",
				"com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		// Exit status is 0 on success, 2 on job failure, and 1 for too few arguments.
		return success ? 0 : 2;
	}
}
