/*
 * Counts, for each word, how often it occurs on lines whose URL's main domain appears in a
 * labelled URL file, and how often it occurs on lines whose domain does not. Each map task loads
 * the vocabulary and the labelled domains in setup. It then tallies occurrences in an in-memory
 * map across all of its input and writes one porn and non-porn pair per word, only in cleanup. The
 * reducer adds the pairs from all map tasks, giving one output line per word: the word, a tab, the
 * porn count, a space, and the non-porn count.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WordCountPornNonPorn extends Configured implements Tool {

	private static class WordCountPornNonPornMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * Holds a running pair per word for the whole map task; it grows with every distinct word
		 * seen, not only vocabulary words, because put2Map adds missing keys.
		 */
		HashMap<String, PornNonPornCount> wordmap = new HashMap<String, PornNonPornCount>();
		HashMap<String, Integer> urlLabelMap = new HashMap<String, Integer>();

		protected void setup(Context context) throws IOException, InterruptedException {
			// word set
			String vocFile = context.getConfiguration().get("vocFile");
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(vocFile), "UTF-8"));
			String line = new String();
			while ((line = br.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				// Seeding every vocabulary word gives it an entry, so cleanup emits it even if no
				// input line contains it.
				wordmap.put(line, new PornNonPornCount());
			}

			String urlFile = context.getConfiguration().get("urlFile");
			br = new BufferedReader(new InputStreamReader(new FileInputStream(urlFile), "UTF-8"));
			line = new String();
			while ((line = br.readLine()) != null) {
				String[] split = line.split("\t");
				if (split.length == 2) {
					// Keys are main domains from URLUtils.getMainDomain, so URLs on the same main
					// domain share one entry and a later line's label replaces an earlier one. A
					// label that is not a number throws NumberFormatException and fails setup.
					urlLabelMap.put(URLUtils.getMainDomain(split[0]), Integer.parseInt(split[1]));
				}
			}
		}

		/**
		 * Each occurrence counts once, so a word repeated three times on a porn line adds 3 to its
		 * porn count. An existing pair is changed in place and put back under the same key.
		 */
		public void put2Map(String[] words, boolean porn) {
			for (String word : words) {
				PornNonPornCount pair = new PornNonPornCount();
				if (wordmap.containsKey(word)) {
					pair = wordmap.get(word);
				}
				if (porn)
					pair.porn++;
				else
					pair.nonPorn++;
				wordmap.put(word, pair);
			}
		}

		@Override
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			
			String s = value.toString().trim();
			String[] segs = s.split("\t");
			if(segs.length != 2) return;
			
			String domain = URLUtils.getMainDomain(segs[0]);
			String[] words = segs[1].split(" ");
			
			// Only the presence of the domain matters, since the parsed label value is never read;
			// any listed domain counts as porn whatever its label.
			if (!urlLabelMap.containsKey(domain)) {
				put2Map(words, false);
			} else {
				put2Map(words, true);
			}
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Emitting once per task instead of once per token keeps map output to one record per
			// distinct word per task.
			Iterator<String> iterator = wordmap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				context.write(new Text(key), new Text(wordmap.get(key).porn + " " + wordmap.get(key).nonPorn));
			}
		}

	}

	public static class WordCountPornNonPornReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
				InterruptedException {
			int pornCount = 0;
			int nonPornCount = 0;
			
			// Example: map tasks emitting "3 1" and "2 0" for the same word give "5 1"; values
			// without exactly two space-separated fields are skipped.
			for (Text value : values) {
				String[] split = value.toString().split(" ");
				if(split.length != 2) continue;
				pornCount += Integer.valueOf(split[0]);
				nonPornCount += Integer.valueOf(split[1]);
			}
			context.write(key, new Text(pornCount + " " + nonPornCount));
		}
	}

	public int run(String[] args) throws Exception {

		if (args.length != 2) {
			System.err.println("args Number Wrong!");
			return -1;
		}
		
		// The first argument is the URL file and the second is the vocabulary file; both are cut
		// to bare names that setup opens from the task's working directory.
		String urlFile = args[0];
		int index = urlFile.lastIndexOf("/");
		urlFile = urlFile.substring(index + 1);
		
		String vocFile = args[1];
		index = vocFile.lastIndexOf("/");
		vocFile = vocFile.substring(index + 1);
		
		Configuration conf = getConf();
		conf.set("urlFile", urlFile);
		conf.set("vocFile", vocFile);

		Job job = new Job(conf, "LM WordCount");
		job.setJarByClass(getClass());

		job.setMapperClass(WordCountPornNonPornMapper.class);
		job.setReducerClass(WordCountPornNonPornReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new WordCountPornNonPorn();
		System.exit(ToolRunner.run(tool, args));
	}
}
