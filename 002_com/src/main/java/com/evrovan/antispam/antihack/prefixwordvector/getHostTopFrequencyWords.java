/*
 * Builds a per-site word profile from crawled pages. map turns each gb18030 line of URL, title and
 * segmented text into a record keyed by the site plus a trailing slash. Each record carries the
 * URL's depth and its space-separated word segments. reduce counts each site's URLs, averages
 * their depth, tallies words not in the stopword list, and writes the count, the average and up to
 * 100 most frequent words. Lines that fail in map are counted under a job counter instead of
 * failing the task.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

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

public class getHostTopFrequencyWords extends Configured implements Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		static int url_depth(String url) {
			if (!url.startsWith("http"))
				return 0;

			String site = UtilTools.getSite(url);
			int url_length = url.length();
			int site_length = site.length();

			int count = 1;
			if (site.equals(url))
				return 1;
			if (url.equals(site + "/"))
				return 1;
			for (int i = site_length + 1; i < url_length; i++) {
				if (url.charAt(i) == '/' || url.charAt(i) == '_'
						|| url.charAt(i) == '-' || url.charAt(i) == '?')
					count++;
			}
			if (!url.endsWith("/"))
				count++;

			return count;
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			try {
				String line = new String(value.getBytes(), 0, value.getLength(),
						"gb18030");
				String[] items = line.split("\t");

				if (items.length < 2 || items[1].length() <= 1) return;
				{
					String url = items[0];
					String title = items[1].toLowerCase();
					int url_depth = url_depth(url);

					String prefix = UtilTools.getSite(url);

					String wordseg = "null";
					String content_title = "null";
					String content_title_wordseg = "null";
	
					// Fields 2 to 4 are optional, and wordseg defaults to the string null. A
					// content title other than NULL_CTITLE takes its segments from field 4.
					// Without field 4, wordseg becomes a null reference, which String.format
					// prints as null, so the reducer skips it.
					if (items.length >= 3) {
						wordseg = items[2];
					}
					if (items.length >= 4) {
						if (!items[3].equals("NULL_CTITLE")) {
							content_title = items[3].toLowerCase();
							if (items.length >= 5) {
								content_title_wordseg = items[4];
							} else {
								wordseg = null;
							}
						}
					}
	
					keyText.set(prefix+'/');
					// The value is depth:segments; the reducer splits on colons and reads only up
					// to the second colon, so text after a colon inside the segments is lost.
					valueText.set(String.format("%s:%s %s",
							String.valueOf(url_depth), wordseg, content_title_wordseg));
	
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Counter counter = context.getCounter("My Counters",
						"Failed lines");
				counter.increment(1);
			}
		}
	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Stopwords are loaded as untrimmed GBK lines into a static map that is used only for key
		 * lookups.
		 */
		private static HashMap<String, Integer> stopwordsMap = new HashMap<String, Integer>();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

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

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			HashMap<String, Long> wordsMap = new HashMap<String, Long>();
		
			
			String v = "";
			Long url_counter = (long) 0;
			Long url_depth_all = (long) 0;
			// Each value adds its depth to the total and adds one count for each segment
			// occurrence that is not a stopword; the literal null marks a missing segment.
			for (Text t : values) {
				int depth = Integer.parseInt(t.toString().split(":")[0]);
				url_depth_all += depth;
				String[] words = t.toString().split(":")[1].split(" ");
				for (String s : words) {
					if(s.equals("null")) continue;

					if (stopwordsMap.containsKey(s)) continue;
					if (!wordsMap.containsKey(s)) {
						wordsMap.put(s, Long.parseLong("1"));
					} else {
						long num = wordsMap.get(s);
						wordsMap.remove(s);
						wordsMap.put(s, ++num);
					}
				}
				
				url_counter++;
				// A site with more than 5,000,000 URLs is printed to stderr and produces no output
				// record.
				if (url_counter > 5000000) {
					System.err.println(key.toString());
					return;
				}
			}
			// The average is the total depth over the URL count; for example, depths 1, 3 and 4
			// give 8 / 3, about 2.67.
			double avg_depth = (double)url_depth_all / url_counter;
			v += url_counter.toString() + "\t" + String.valueOf(avg_depth) + "\t";

			List<Map.Entry<String, Long>> infoIds = new ArrayList<Map.Entry<String, Long>>(
					wordsMap.entrySet());
			// Orders words by descending count so the most frequent come first.
			Collections.sort(infoIds, new Comparator<Map.Entry<String, Long>>() {
				public int compare(Map.Entry<String, Long> o1,
						Map.Entry<String, Long> o2) {
					return (int) (o2.getValue() - o1.getValue());
				}
			});

			// Keeps at most 100 words. The output value is the count, the average and word:count
			// entries, all tab-separated and ending in a tab.
			int len = 100 > infoIds.size() ? infoIds.size() : 100;
			for (int i = 0; i < len; i++) {
				v += infoIds.get(i).getKey() + ":" + infoIds.get(i).getValue()
						+ "\t";
			}
			context.write(key, new Text(v));
		}
	}

	public static void main(String args[]) throws Exception {
		int ret = ToolRunner.run(new getHostTopFrequencyWords(), args);
		System.exit(ret);
	}

	/**
	 * Uses the same argument layout as the other jobs here (inputs, output, reduce count) and
	 * writes LZO block-compressed output.
	 */
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.out
					.println("./getHostPrefixTopFrequencyWords -files stopwords.txt <input> <output> <reducetasks>");
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Job job = new Job(getConf());
		job.setJobName("getHostTopFrequencyWords");

		job.setJarByClass(getHostTopFrequencyWords.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);

		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec",
				"com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}

}
