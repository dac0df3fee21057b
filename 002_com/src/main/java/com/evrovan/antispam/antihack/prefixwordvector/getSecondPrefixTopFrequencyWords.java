/*
 * Runs a Hadoop job that groups GB18030-encoded url/title records by a URL prefix. For each prefix
 * it reports how many records it saw and the 100 most frequent segmented words. The mapper chooses
 * the prefix and emits the two word-segmentation fields as one space-separated value. The reducer
 * loads a stop-word list in setup, counts the remaining words per prefix, and writes the record
 * count followed by word:frequency pairs. run wires both into a job written with GBKOutputFormat
 * and LZO-compressed.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.antihack.tools.GETLIKELYTITLE_OP;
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

public class getSecondPrefixTopFrequencyWords extends Configured implements
		Tool {

	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * Reused for every record instead of being allocated per call.
		 */
		private static Text keyText = new Text();
		private static Text valueText = new Text();

		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			try {
				// Decodes only the first getLength() bytes, because getBytes() can return a
				// backing array longer than the record.
				String line = new String(value.getBytes(), 0, value.getLength(),
						"gb18030");
				String items[] = line.split("\t");
				// Drops records with fewer than two tab fields or with a title of at most one
				// character.
				if (items.length < 2 || items[1].length() <= 1)
					return;

				String url = items[0];
				String title = items[1].toLowerCase();
				String prefix = "";
				// 抽取url中暂时用于静态
				ArrayList<String> prefixs = new ArrayList<String>();
				GETLIKELYTITLE_OP.getUrlStaticPrefix(prefixs, url);

				// Uses the first static prefix unless the URL is just the site root. Otherwise a
				// non-root URL ending in "/" becomes its own prefix. Any other URL, including the
				// root, emits nothing.
				if (prefixs.size() >= 1
						&& !url.equals(UtilTools.getSite(url) + "/"))
					prefix = prefixs.get(0);
				else if (url.endsWith("/")
						&& !url.equals(UtilTools.getSite(url) + "/"))
					prefix = url;
				else
					return;

				//url \t title \t title_wordseg \t content_title \t content_title_wordseg
				String title_wordseg="null";
				String content_title="null";
				String content_title_wordseg="null";
				if(items.length>=3)
					title_wordseg=items[2];
				// Output happens only when a fourth field exists. If it is "NULL_CTITLE", the
				// value is title_wordseg plus " null", so title words are counted. A real content
				// title with no fifth field sets title_wordseg to Java null, which String.format
				// renders as "null". That gives "null null", so the record is counted with no
				// words.
				if(items.length>=4){
					if(	!items[3].equals("NULL_CTITLE")){
						content_title=items[3].toLowerCase();
						if(items.length>=5){
							content_title_wordseg=items[4];
						}
						else{
							title_wordseg=null;//没有内容标题分词时不统计标题分词
						}
					}
						
					
					// 构造kv对
					keyText.set(prefix);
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
		/**
		 * Stop words are stored as keys and the value is unused. The map is static, so it is
		 * shared by reducer instances in the same JVM.
		 */
		private static HashMap<String, Integer> stopwordsMap = new HashMap<String, Integer>();

		/**
		 * Reads stopwords.txt as GBK from the task's working directory, where the -files option in
		 * the usage line places it, one word per line.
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
				// Each value holds space-separated words from both segmentation fields. Literal
				// "null" tokens and stop words are skipped.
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

				// After more than 1,000,000 values, the key is logged to stderr and the loop
				// stops. The written count is then 1000001, and the frequencies cover only those
				// values.
				if (url_counter > 1000000l) {
					System.err.println(key.toString());
					break;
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
							// Sorts by descending frequency, using the difference of the counts
							// narrowed to int.
							return (int) (o2.getValue() - o1.getValue());
						}
					});

			// Keeps at most 100 entries, so 37 distinct words yields all 37. The output value is
			// "count\tword:freq\t..." with a trailing tab.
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
				.run(new getSecondPrefixTopFrequencyWords(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {

		// Needs at least one input, an output path and a reduce-task count. ToolRunner has already
		// removed generic options such as -files from args.
		if (args.length < 3) {
			System.out
					.println("./getSecondPrefixTopFrequencyWords -files stopwords.txt <input> <output> <reducetasks>");
			System.exit(1);
		}
		// Every argument before the last two is an input path. For example, "in1 in2 out 10" gives
		// two inputs, output "out" and 10 reducers.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; ++i) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Job job = new Job(getConf());
		job.setJobName("getSecondPrefixTopFrequencyWords");
		job.setJarByClass(getSecondPrefixTopFrequencyWords.class);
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
		// Returns 0 on success and 2 if the job fails. Too few arguments exits with 1 above.
		return success ? 0 : 2;
	}
}
