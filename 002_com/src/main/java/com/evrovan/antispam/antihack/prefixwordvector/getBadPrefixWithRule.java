/*
 * Runs a Hadoop job that flags URL prefixes as spam by matching each prefix's word-count list
 * against word lists loaded from local files. Each input line is a prefix followed by
 * tab-separated word:count items. The mapper fills its word sets once in setup. Then map applies
 * either the gov/edu rule or the general rules, and writes the prefix with the names of the rules
 * that fired unless its domain is whitelisted. The reducer writes nothing for any key.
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

public class getBadPrefixWithRule extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new getBadPrefixWithRule(), args);
		System.exit(ret);
	}

	@Override
	public int run(String[] args) throws Exception {
		// At least three arguments are needed: one or more input paths, then the output path, then
		// the reduce task count. With fewer, the usage line and the arguments are printed and the
		// JVM exits with status 1.
		if (args.length < 3) {
			System.out.println("./getBadPrefix -files get_badwords.txt <input1> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		// All but the last two arguments are inputs; for example [a, b, out, 10] gives inputs a
		// and b, output out and 10 reduce tasks.
		Path[] inputPaths = new Path[args.length - 2];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		// A non-numeric last argument throws NumberFormatException before the job is built.
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);
		
		Configuration conf = getConf();
		Job job = new Job(conf);
		job.setJobName("getBadPrefix");
		job.setJarByClass(getBadPrefixWithRule.class);

		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);

		job.setOutputFormatClass(GBKOutputFormat.class);
		// Output is block-compressed with LzopCodec, so that codec class has to be loadable when
		// the job writes its output.
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));
		boolean success = job.waitForCompletion(true);
		// Job failure returns 2, which main passes to System.exit.
		return success ? 0 : 2;
	}

	/**
	 * The word sets are static, so every mapper instance in the same JVM shares them, and setup
	 * fills them before any map call reads them.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {		
		public static HashSet<String> bad_words = new HashSet();
		public static HashSet<String> bad_words_gov_edu = new HashSet();
		public static HashSet<String> bad_words_bocai = new HashSet();
		public static HashSet<String> kaijiang_word = new HashSet();
		public static HashSet<String> qiang_word = new HashSet();
		public static HashSet<String> illegal_words = new HashSet();
		public static HashSet<String> domain_whitelist = new HashSet();
		public static HashSet<String> zhuanzhang_word = new HashSet();
		public static HashSet<String> dianxian_word = new HashSet();
		public static HashSet<String> shishicai_word = new HashSet();
		
		@Override
		protected void setup(Mapper<Object, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// Each file is opened by relative name in the task's working directory and read as
			// GBK, one trimmed word per line; a missing file throws and fails the task. Repeated
			// lines collapse in the set, and a blank line adds the empty string.
			InputStreamReader isr = new InputStreamReader(new FileInputStream("bad_words.txt"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			String line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				bad_words.add(word);
			}
			System.out.println("Loading bad_words.txt OK!");
			
			isr = new InputStreamReader(new FileInputStream("bad_words_gov_edu.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				bad_words_gov_edu.add(word);
			}
			System.out.println("Loading bad_words_gov_edu.txt OK!");
			
			isr = new InputStreamReader(new FileInputStream("domain_whitelist"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				domain_whitelist.add(word);
			}
			System.out.println("Loading domain_whitelist OK!");

			isr = new InputStreamReader(new FileInputStream("illegal_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				illegal_words.add(word);
			}
			System.out.println("Loading illegal_word.txt OK!");

			isr = new InputStreamReader(new FileInputStream("bocai_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				bad_words_bocai.add(word);
			}
			System.out.println("Loading bocai_word.txt OK!" + bad_words_bocai.size());


			isr = new InputStreamReader(new FileInputStream("kaijiang_words.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				kaijiang_word.add(word);
			}
			System.out.println("Loading kaijiang_words.txt OK!" + kaijiang_word.size());


			isr = new InputStreamReader(new FileInputStream("qiang.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				qiang_word.add(word);
			}
			System.out.println("Loading qiang.txt OK!" + qiang_word.size());


			isr = new InputStreamReader(new FileInputStream("zhuanzhang_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				zhuanzhang_word.add(word);
			}
			System.out.println("Loading zhuanzhang_word.txt OK!" + zhuanzhang_word.size());

			isr = new InputStreamReader(new FileInputStream("dianxian_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				dianxian_word.add(word);
			}
			System.out.println("Loading dianxian_word.txt OK!" + dianxian_word.size());

			// This list alone is decoded as UTF-8.
			isr = new InputStreamReader(new FileInputStream("shishicai.txt"), "utf-8");
			br = new BufferedReader(isr);
			line=null;
			while((line=br.readLine())!=null){
				String word = line.trim();
				shishicai_word.add(word);
			}
			System.out.println("Loading shishicai.txt OK!" + shishicai_word.size());

			br.close();
			isr.close();
		}

		@Override
		protected void map(Object key, Text value,
				Mapper<Object, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// Only the first getLength bytes are decoded, because the backing array of a Text can
			// be longer than its content; the line is read as GB18030.
			String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
			String rule = "";

			// items[0] is the prefix and each later item is word:count, so split(":")[0] is the
			// word and [1] is the count. A non-integer count throws NumberFormatException and
			// fails the task.
			String[] items = line.split("\t");
			
			String prefix = items[0];
			
			// ToolRunner parses generic options, so processUrl and debug can be set with -D on the
			// command line.
			String processUrl=context.getConfiguration().get("processUrl");
			
			boolean debug=context.getConfiguration().getBoolean("debug",false);
			
			// in debug mode only the configured prefix is processed
			if(debug!= true || prefix.equals(processUrl)){
			boolean result=false;
			int count_gov_edu = 0;
			int count_bocai = 0;
			int count_qiang = 0;
			int count_kaijiang = 0;
			int count_zhuanzhang = 0;
			int count_dianxian = 0;
			int count_shishicai = 0;
			
			StringBuilder sb=new StringBuilder();
			
			// Prefixes whose domain contains gov.cn or edu.cn use only the gov/edu list. Two words
			// from it with a count above 10 set result, add rule "gov" and stop the scan.
			if(UtilTools.getDomain(prefix).contains("gov.cn") || UtilTools.getDomain(prefix).contains("edu.cn")){
				for(int i=1;i<items.length;i++){
					if(bad_words_gov_edu.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1])>10){
						count_gov_edu++;
						sb.append("bad_words_gov_edu:"+items[i].split(":")[0].toString());
						if(count_gov_edu>=2){
							result=true;
							rule=rule+"gov";
							break;
						}
					}
				}
			}else{
				int count=0;
				int illegal_count = 0;
				for(int i=1;i<items.length;i++){
					// A listed bad word counts if its count is above 10 and above one tenth of
					// items[1]'s count (integer division), or else if its count is above 20. With
					// items[1] at 500 the first test needs more than 50, so a count of 30 passes
					// only the second test and 15 passes neither. Two counted words add "bad" and
					// stop this loop.
					if(bad_words.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1])>10
							&&Integer.parseInt(items[i].split(":")[1])>(Integer.parseInt(items[1].split(":")[1])/10)){
						count++;
						
						sb.append("bad_words_1:"+items[i].split(":")[0].toString());
						
						if(count>=2){
							result=true;
							rule=rule+"bad";
							break;
						}
					}else if (bad_words.contains(items[i].split(":")[0])
							&& Integer.parseInt(items[i].split(":")[1])>20){
						count++;
						
						sb.append("bad_words_2:"+items[i].split(":")[0].toString());
						
						if(count>=2){
							result=true;
							rule=rule+"bad";
							break;
						}
					}
				}
				
				// This loop never breaks. Each category appends its name every time its count is
				// at or above its threshold, so four illegal words give "illegalillegal". Names
				// are joined without separators.
				for(int i=1;i<items.length;i++){
					if(illegal_words.contains(items[i].split(":")[0])){
						illegal_count++;
						sb.append("illegal:"+items[i].split(":")[0].toString());

						if(illegal_count >= 3 ){
							result=true;
							rule=rule+"illegal";
						}

					}
					if(bad_words_bocai.contains(items[i].split(":")[0])){
						count_bocai++;
						sb.append("bocai:"+items[i].split(":")[0].toString());
						if(count_bocai >= 4){
							result = true;
							rule = rule + "bocai";
						}
					}

					if(qiang_word.contains(items[i].split(":")[0])){
						count_qiang++;
						sb.append("qiang:"+items[i].split(":")[0].toString());
						if(count_qiang >= 4){
							result = true;
							rule = rule + "qiang";
						}
					}	
					
					if(kaijiang_word.contains(items[i].split(":")[0])){
						count_kaijiang++;
						sb.append("kaijiang:"+items[i].split(":")[0].toString());
						if(count_kaijiang >= 4){
							result = true;
							rule = rule + "kaijiang";
						}
					}
					
					if(zhuanzhang_word.contains(items[i].split(":")[0])){
						count_zhuanzhang++;
						sb.append("zhuanzhang:"+items[i].split(":")[0].toString());

						if(count_zhuanzhang >= 5){
							result = true;
							rule = rule + "zhuanzhang";

						}
					}

					if(dianxian_word.contains(items[i].split(":")[0])){
						// Only items at positions 1 to 19 count toward the dianxian rule.
						if(i<20){
							count_dianxian++;
							sb.append("dianxian:"+items[i].split(":")[0].toString());

							if(count_dianxian >= 4){
								result = true;
								rule = rule + "dianxian";
							}
						}
					}

					if(shishicai_word.contains(items[i].split(":")[0])){
						count_shishicai++;
						sb.append("shishicai:"+items[i].split(":")[0].toString());

						if(count_shishicai >= 5){
							result = true;
							rule = rule + "shishicai";
						}
					}
					
				}
			}

			// The whitelist check comes after all rules, so a whitelisted domain is never written
			// as flagged whatever fired; the debug record below is still written.
			if(domain_whitelist.contains(UtilTools.getDomain(prefix)))
				result=false;
			
			if(result)
				context.write(new Text(prefix), new Text(rule));
			
			// In debug mode the matched-word trace is written as the key with an empty value; its
			// entries are concatenated without separators.
			if(debug)
				context.write(new Text(sb.toString()), new Text());
			
			}
		}

		@Override
		protected void cleanup(Mapper<Object, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * When the job runs with zero reduce tasks, Hadoop writes map output directly through the
	 * output format. Otherwise every key reaches this reduce, which writes nothing.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Reducer<Text, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {

		}
	}

}
