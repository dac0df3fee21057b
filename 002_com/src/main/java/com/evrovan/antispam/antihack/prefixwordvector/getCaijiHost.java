/*
 * Flags URL prefixes from per-prefix word statistics in a Hadoop job whose map side does the
 * deciding. Before any records arrive, setup fills static word sets from local list files. map
 * then reads each gb18030 line holding a prefix, URL count, depth and word:count items. A prefix
 * with many shallow URLs is written directly unless its domain is whitelisted. Otherwise each word
 * item is checked against the sets, per-category hit counts are compared with fixed thresholds,
 * and any tripped category marks the prefix, with the whitelist having the last word; run wires
 * the classes into a job with LZO-compressed GBK output.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;
import com.evrovan.antispam.util.WebUtils;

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

public class getCaijiHost extends Configured implements Tool {

	/**
	 * Keeps the word sets in static fields, so every mapper instance in a task JVM shares them;
	 * setup must finish before map reads them.
	 */
	private static class ParseMapper extends
			Mapper<Object, Text, Text, Text> {

		// Bad words of caiji 1
		public static HashSet<String> bad_words_caiji_1 = new HashSet<String>();
		/**
		 * Sets that setup fills are keyed by trimmed file lines, and map matches them against the
		 * part of each item before its first colon.
		 */
		public static HashSet<String> bad_words_caiji_2 = new HashSet<String>();
		public static HashSet<String> domain_whitelist = new HashSet<String>();
		public static HashSet<String> renti_set = new HashSet<String>();
		public static HashSet<String> bad_words_seqing = new HashSet<String>();
		public static HashSet<String> bad_words_sifu = new HashSet<String>();
		public static HashSet<String> bad_words = new HashSet<String>();
		public static HashSet<String> bad_words_illegal = new HashSet<String>();
		public static HashSet<String> bad_words_gov_edu = new HashSet<String>();
		public static HashSet<String> bad_words_pojie = new HashSet<String>();
		public static HashSet<String> health_sex_words = new HashSet<String>();
		public static HashSet<String> bad_words_bocai = new HashSet<String>();

		/**
		 * Reads each list as UTF-8 and trims every line so stray spaces do not stop matches; a
		 * missing file throws IOException and fails the task before any record is mapped.
		 */
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// 读取bad word列表
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					"domain_whitelist"), "utf-8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				domain_whitelist.add(word);
			}
			System.out.println("Loading domain_whitelist OK!"
					+ domain_whitelist.size());
			isr = new InputStreamReader(new FileInputStream(
					"caiji_words.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_caiji_1.add(word);
			}
			System.out.println("Loading caiji_words.txt OK!:"
					+ bad_words_caiji_1.size());

			isr = new InputStreamReader(new FileInputStream(
					"caiji_words2.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_caiji_2.add(word);
			}
			System.out.println("Loading caiji_words2.txt OK!:"
					+ bad_words_caiji_2.size());
			isr = new InputStreamReader(new FileInputStream(
					"renti.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				renti_set.add(word);
			}
			System.out.println("Loading renti.txt OK!:"
					+ renti_set.size());


			isr = new InputStreamReader(new FileInputStream("bad_words.txt"),
					"utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words.add(word);
			}
			System.out.println("Loading bad_words.txt OK!");

			
			isr = new InputStreamReader(new FileInputStream(
					"bocai_word.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_bocai.add(word);
			}
			System.out.println("Loading bocai_word.txt OK!"
					+ bad_words_bocai.size());


			isr = new InputStreamReader(new FileInputStream("sifu_word.txt"),
					"utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_sifu.add(word);
			}
			System.out.println("Loading sifu_word.txt OK!"
					+ bad_words_sifu.size());

			isr = new InputStreamReader(new FileInputStream(
					"seqing_word.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_seqing.add(word);
			}
			System.out.println("Loading seqing_word.txt OK!"
					+ bad_words_seqing.size());
			
			isr = new InputStreamReader(new FileInputStream("domain_whitelist"),
					"utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				domain_whitelist.add(word);
			}
			System.out.println("Loading domain_whitelist OK!"
					+ domain_whitelist.size());
			
			
			
			isr = new InputStreamReader(new FileInputStream(
					"illegal_word.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_illegal.add(word);
			}
			System.out.println("Loading illegal_word.txt OK!"
					+ bad_words_illegal.size());

			
			isr = new InputStreamReader(new FileInputStream(
					"caiji_words.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_caiji_1.add(word);
			}
			System.out.println("Loading caiji_words.txt OK!:"
					+ bad_words_caiji_1.size());
			isr = new InputStreamReader(new FileInputStream(
					"caiji_words2.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_caiji_2.add(word);
			}
			System.out.println("Loading caiji_words2.txt OK!:"
					+ bad_words_caiji_2.size());
			//破解软件关键词
			isr = new InputStreamReader(new FileInputStream("pojie.txt"), "utf-8");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				bad_words_pojie.add(word);
			}
			System.out.println("Loading pojie_words.txt OK!:"
					+ bad_words_pojie.size());
			

			br.close();
			isr.close();
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {

			int caiji_num_1 = 0;
			int caiji_num_2 = 0;
			int renti_num = 0;
			int seqing_num = 0;
			int bocai_num = 0;
			int sifu_num = 0;
			int illegal_num = 0;
			int pojie_num = 0;
			boolean pojie_flag = false;
			boolean final_result = false;
			boolean caiji_flag_1 = false;
			boolean caiji_flag_2 = false;
			boolean renti_flag = false;
			boolean seqing_flag = false;
			boolean bocai_flag = false;
			boolean sifu_flag = false;
			boolean illegal_flag=false;
			boolean flag2 = true;
			// Decodes only the first getLength bytes, because the backing array of a Text can be
			// longer than its content.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"gb18030");
			String[] items = line.split("\t");

			// Expected fields are prefix, URL count, depth, then word:count items; fewer than
			// three fields, or a non-numeric count or depth, throws and fails the task.
			String prefix = items[0];
			Long url_number = Long.parseLong(items[1]);
			double url_depth = Double.parseDouble(items[2]);
			StringBuilder sb = new StringBuilder();

			// Large shallow prefixes skip word scoring: 20000 URLs at depth 2.0 is written at once
			// unless whitelisted, while 20000 at depth 3.0 goes to the word checks. No flag is set
			// in this branch, so the later write cannot repeat this one.
			if (url_number > 10000 && url_depth < 2.5) {
				if(domain_whitelist.contains(UtilTools.getDomain(prefix))){
            		flag2=false;
            	}
				if (flag2)
				{
				
					context.write(new Text(prefix), new Text());
				}
			}
			else {
				// Word items start at index 3. Each category counts matching items and sets its
				// flag once that count reaches its threshold. The seqing, bocai, sifu and illegal
				// checks also require the item's own count to exceed a share of the URL count.
				// That count is parsed only after the set lookup matches, so a matching item with
				// nothing after the colon throws.
				for (int i = 3; i < items.length; i++) {

					if (bad_words_caiji_1.contains(items[i].split(":")[0])) {
						caiji_num_1 += 1;
						if (caiji_num_1 >= 13) {
							caiji_flag_1 = true;
							sb.append("caiji 1 hit!");
						}
					}
					if (renti_set.contains(items[i].split(":")[0])) {
						renti_num += 1;
						if (renti_num >= 6) {
							renti_flag = true;
						}
					}
					// url_number / 30 is long division: with 3000 URLs an item needs a count above
					// 100, and with fewer than 30 URLs any positive count passes. seqing needs
					// five matching items, since the test is strictly greater than 4.
					if (bad_words_seqing.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > url_number
									/ 30) {
						seqing_num += 1;
						if (seqing_num > 4) {
							seqing_flag = true;
						}
					}
					if (bad_words_caiji_2.contains(items[i].split(":")[0])) {
						caiji_num_2 += 1;
						if (caiji_num_2 >= 4) {
							caiji_flag_2 = true;
						}
					}
					// The i<20 bound limits bocai to indices 3 through 19, which are the first 17
					// word items, and it is tested after the count is parsed.
					if (bad_words_bocai.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > url_number
							/ 20 && i<20) {
						bocai_num += 1;
						if (bocai_num >= 4) {
							bocai_flag = true;
						}
					}
					if (bad_words_sifu.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > url_number
									/ 30) {
						sifu_num += 1;
						if (sifu_num >= 4) {
							sifu_flag = true;
						}
					}
					// illegal uses a tenth of the URL count (above 100 for 1000 URLs) and trips at
					// three items.
					if (bad_words_illegal.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1]) > url_number
									/ 10) {
						illegal_num += 1;
						if (illegal_num >= 3) {
							illegal_flag = true;
						}
					}
					// pojie has no count condition and trips at six items, because the test is
					// strictly greater than 5.
					if(bad_words_pojie.contains(items[i].split(":")[0])){
						pojie_num+=1;
						if(pojie_num>5){
							pojie_flag =true;
						}
					}
			
				}
			}

			// Any single tripped category is enough to mark the prefix; in the large-shallow
			// branch every flag stays false, so nothing is written here.
			if (caiji_flag_1) {
				final_result = true;
			}
			if (caiji_flag_2) {
				final_result = true;
			}
			if (renti_flag) {
				final_result = true;
			}
			if (seqing_flag) {
				final_result = true;
			}
			if (sifu_flag) {
				final_result = true;
			}
			if (bocai_flag) {
				final_result = true;
			}
			if (illegal_flag) {
				final_result = true;
			}
			if (pojie_flag){
				final_result = true;
			}
			
			// The whitelist check comes last and overrides every category; it compares the domain
			// that WebUtils extracts from the prefix.
			if (domain_whitelist.contains(WebUtils.getDomain(prefix))) {
				final_result = false;
			}

			if (final_result) {
				context.write(new Text(prefix), new Text());
			}

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	private static class ParseReducer extends
			Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException,
				InterruptedException {
		}
	}

	public static void main(String args[]) throws Exception {
		// ToolRunner strips generic options such as -files, which places the list files in the
		// task working directory where setup opens them by relative name, before run receives the
		// remaining arguments.
		int ret = ToolRunner.run(new getCaijiHost(), args);
		System.exit(ret);
	}

	/**
	 * The remaining arguments are input paths, then the output path, then the reduce count: in1
	 * in2 out 8 gives two inputs, output out and 8 reducers. A non-numeric last argument throws.
	 */
	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.out
					.println("./getCaijiHost -files caiji.txt <input> <output> <reducetasks> ");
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
		job.setJobName("getCaijiHost");

		job.setJarByClass(getCaijiHost.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);

		// Output is block-compressed with LzopCodec, so that codec class must be available to the
		// tasks.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec",
				"com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		// The exit code is 0 on success and 2 on job failure; bad arguments exit earlier with 1.
		return success ? 0 : 2;
	}

}
