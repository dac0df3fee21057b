/*
 * Runs a Hadoop MapReduce job that picks out URL prefixes whose word statistics match spam keyword
 * lists. run configures the job around ParseMapper and ParseReducer. Each mapper's setup loads GBK
 * word list files from the task's working directory into static sets, and map scores each record
 * against them. A record holds "prefix#length", a URL count, then "word:count" fields. Prefixes
 * that reach a category threshold and are not cleared by the hospital word list or the domain
 * whitelist are written as prefix to length.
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

/**
 * Tool entry point; ToolRunner hands run the arguments left after generic options such as -files
 * are parsed.
 */
public class getBadThreadPrefix extends Configured implements Tool {
	
	/**
	 * Holds the keyword sets and does all the scoring; setup must finish before map, because map
	 * only reads the sets that setup fills.
	 */
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

		/**
		 * Each set is a public static field shared by every mapper instance in the task JVM. setup
		 * only adds to them and never clears them, so a rerun in the same JVM adds no duplicates.
		 * Lines are trimmed, so a blank line in a file becomes an empty-string entry.
		 */
		public static HashSet<String> bad_words_bocai = new HashSet<String>();  // bocai_word.txt
		public static HashSet<String> bad_words_sifu = new HashSet<String>();   // sifu_word.txt
		public static HashSet<String> bad_words_seqing = new HashSet<String>(); // seqing_word.txt
		public static HashSet<String> bad_words = new HashSet<String>(); //bad_words.txt
		public static HashSet<String> bad_words_gov_edu = new HashSet<String>(); //bad_words_gov_edu.txt
		public static HashSet<String> domain_whitelist = new HashSet<String>(); //domain_whitelist
		public static HashSet<String> dianxian = new HashSet<String>();     // dianxian_word.txt
		public static HashSet<String> white_hospital_word = new HashSet<String>();     // white_hospital_word.txt
		public static HashSet<String> gupiao_word = new HashSet<String>();     // gupiao_word.txt
		public static HashSet<String> zhuanzhang_word = new HashSet<String>();     // zhuanzhang_word.txt
		public static HashSet<String> banzheng_word = new HashSet<String>();  	// banzheng.txt
		public static HashSet<String> mijian_word = new HashSet<String>();     // mijian.txt
		public static HashSet<String> qiang_word = new HashSet<String>();     // qiang.txt
		public static HashSet<String> xiaojie_word = new HashSet<String>();     // xiaojie.txt
		public static HashSet<String> caiji_word = new HashSet<String>();     // caiji_words.txt
		public static HashSet<String> kaijiang_word = new HashSet<String>();     // kaijiang_words.txt
		public static HashSet<String> majiangji_word = new HashSet<String>();     // majiangji_words.txt

		@Override
		protected void setup(Context context) throws IOException,InterruptedException {
			String line = null;
			// The file is opened by relative name, so it must be in the task's working directory,
			// for example shipped with -files. A missing file throws FileNotFoundException and
			// fails the task attempt.
			InputStreamReader isr = new InputStreamReader(new FileInputStream("bad_words.txt"), "gbk");
			BufferedReader br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.bad_words.add(word);
			}
			System.out.println("Loading bad_words.txt OK!"+ParseMapper.bad_words.size());

			isr = new InputStreamReader(new FileInputStream("bocai_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.bad_words_bocai.add(word);
			}
			System.out.println("Loading bocai_word.txt OK!"+ParseMapper.bad_words_bocai.size());


			isr = new InputStreamReader(new FileInputStream("sifu_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.bad_words_sifu.add(word);
			}
			System.out.println("Loading sifu_word.txt OK!"+ParseMapper.bad_words_sifu.size());

			isr = new InputStreamReader(new FileInputStream("seqing_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.bad_words_seqing.add(word);
			}
			System.out.println("Loading seqing_word.txt OK!"+ParseMapper.bad_words_seqing.size());


			isr = new InputStreamReader(new FileInputStream("bad_words_gov_edu.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.bad_words_gov_edu.add(word);
			}
			System.out.println("Loading bad_words_gov_edu.txt OK!"+ParseMapper.bad_words_gov_edu.size());

			// The domain whitelist is read like the other lists, but without a size printout. It
			// is later compared against UtilTools.getDomain(prefix), so entries must match that
			// method's output exactly.
			isr = new InputStreamReader(new FileInputStream("domain_whitelist"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.domain_whitelist.add(word);
			}

			isr = new InputStreamReader(new FileInputStream("dianxian_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.dianxian.add(word);
			}
			System.out.println("Loading dianxian_word.txt OK!"+ParseMapper.dianxian.size());

			isr = new InputStreamReader(new FileInputStream("white_hospital_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.white_hospital_word.add(word);
			}
			System.out.println("Loading white_hospital_word.txt OK!"+ParseMapper.white_hospital_word.size());

			isr = new InputStreamReader(new FileInputStream("gupiao_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.gupiao_word.add(word);
			}
			System.out.println("Loading gupiao_word.txt OK!"+ParseMapper.gupiao_word.size());

			isr = new InputStreamReader(new FileInputStream("zhuanzhang_word.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.zhuanzhang_word.add(word);
			}
			System.out.println("Loading zhuanzhang_word.txt OK!"+ParseMapper.zhuanzhang_word.size());

			isr = new InputStreamReader(new FileInputStream("banzheng.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.banzheng_word.add(word);
			}
			System.out.println("Loading banzheng.txt OK!"+ParseMapper.banzheng_word.size());

			isr = new InputStreamReader(new FileInputStream("mijian.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.mijian_word.add(word);
			}
			System.out.println("Loading mijian.txt OK!"+ParseMapper.mijian_word.size());

			isr = new InputStreamReader(new FileInputStream("qiang.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.qiang_word.add(word);
			}
			System.out.println("Loading qiang.txt OK!"+ParseMapper.qiang_word.size());

			isr = new InputStreamReader(new FileInputStream("xiaojie.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.xiaojie_word.add(word);
			}
			System.out.println("Loading xiaojie.txt OK!"+ParseMapper.xiaojie_word.size());

			isr = new InputStreamReader(new FileInputStream("caiji_words.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.caiji_word.add(word);
			}
			System.out.println("Loading caiji_words.txt OK!"+ParseMapper.caiji_word.size());

			isr = new InputStreamReader(new FileInputStream("kaijiang_words.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.kaijiang_word.add(word);
			}
			System.out.println("Loading kaijiang_words.txt OK!"+ParseMapper.kaijiang_word.size());

			isr = new InputStreamReader(new FileInputStream("majiangji_words.txt"), "gbk");
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				String word = line.trim();
				ParseMapper.majiangji_word.add(word);
			}
			System.out.println("Loading majiangji_words.txt OK!"+ParseMapper.majiangji_word.size());
			// These calls close only the reader for majiangji_words.txt, the last file opened.
			br.close();
			isr.close();
		}

		@Override   // 输出：prefix length
		protected void map(Object key, Text value, Context context) throws IOException,InterruptedException {
			// The Text bytes are decoded as GB18030, using only the first getLength() bytes,
			// because the backing array can be longer than the content.
			String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
			String[] items = line.split("\t");
			String prefix = items[0].split("#")[0];
			String length = items[0].split("#")[1];
			String processUrl = context.getConfiguration().get("processUrl");
			boolean debug = context.getConfiguration().getBoolean("debug", false);
			// In debug mode only the prefix equal to the processUrl setting is scored. If
			// processUrl is unset, get returns null, equals is false, and every record is skipped.
			if(debug && !prefix.equals(processUrl)){
				return;
			}

			Long url_number = Long.parseLong(items[1]);
			boolean result = false;
			StringBuilder sb = new StringBuilder();

			// Domains containing gov.cn or edu.cn are scored only against their own list. Such a
			// prefix needs three fields whose word is in that list and whose count exceeds 10. For
			// example, "a:11", "b:12" and "c:50" with all three words listed raise the counter to
			// 3, set result and stop the loop.
			if (UtilTools.getDomain(prefix).contains("gov.cn") || UtilTools.getDomain(prefix).contains("edu.cn")) {
				int count_gov_edu = 0;
				for(int i = 2; i < items.length; i++) {
					if (ParseMapper.bad_words_gov_edu.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1]) > 10) {
						count_gov_edu++;
						sb.append("bad_words_gov_edu:" + items[i].split(":")[0]);
						if (count_gov_edu > 2) {
							result = true;
							break;
						}
					}
				}
			} else {
				int count_sifu = 0;
				int count_bad_words = 0;
				int count_bocai = 0;
				int count_seqing = 0;
				int count_dianxian = 0;
				int count_gupiao = 0;
				int count_zhuanzhang = 0;
				int count_banzheng = 0;
				int count_mijian = 0;
				int count_qiang = 0;
				int count_xiaojie = 0;
				int count_caiji = 0;
				int count_kaijiang = 0;
				int count_majiangji = 0;

				// 任一类别达到阈值即停止扫描
				for(int i = 2; i < items.length; i++) {
					// The sifu category counts only when the prefix has over 1000 URLs and the
					// word's count exceeds url_number/20, using long integer division. With 4000
					// URLs, a word needs a count of at least 201. Three such words are needed.
					if (ParseMapper.bad_words_sifu.contains(items[i].split(":")[0]) && url_number>1000 && Integer.parseInt(items[i].split(":")[1])>url_number/20) {
						count_sifu ++;
						sb.append("bad_words_sifu:" + items[i].split(":")[0]);
						if(count_sifu>=3){
							break;
						}
					}
					if (ParseMapper.bad_words_seqing.contains(items[i].split(":")[0])) {   //色情
						count_seqing ++;
						sb.append("bad_words_seqing:" + items[i].split(":")[0]);
						if(count_seqing>=4){
							break;
						}
					}
					if (ParseMapper.bad_words_bocai.contains(items[i].split(":")[0])) {    //博彩
						count_bocai ++;
						sb.append("bad_words_bocai:" + items[i].split(":")[0]);
						if(count_bocai>=4){
							break;
						}
					}
					// General bad words must appear more often than url_number/15. With 300 URLs,
					// a count of 21 or more qualifies.
					if (ParseMapper.bad_words.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1])>url_number/15) {
						count_bad_words ++;
						sb.append("bad_words:" + items[i].split(":")[0]);
						if(count_bad_words>=4){
							break;
						}
					}
					if (ParseMapper.dianxian.contains(items[i].split(":")[0])) {
						count_dianxian++;
						sb.append("dianxian:" + items[i].split(":")[0]);
						if(count_dianxian >= 4){
							break;
						}
					}

					if (ParseMapper.banzheng_word.contains(items[i].split(":")[0])) {  //办证
						count_banzheng ++;
						sb.append("banzheng:" + items[i].split(":")[0]);
						if(count_banzheng >= 4){
							break;
						}
					}

					if (ParseMapper.mijian_word.contains(items[i].split(":")[0])) {
						count_mijian ++;
						sb.append("mijian:" + items[i].split(":")[0]);
						if(count_mijian >= 4){
							break;
						}
					}

					if (ParseMapper.qiang_word.contains(items[i].split(":")[0])) {  //枪
						count_qiang ++;
						sb.append("qiang:" + items[i].split(":")[0]);
						if(count_qiang>=4){
							break;
						}
					}

					if (ParseMapper.xiaojie_word.contains(items[i].split(":")[0])) {  //小姐
						count_xiaojie ++;
						sb.append("xiaojie:" + items[i].split(":")[0]);
						if(count_xiaojie>=4){
							break;
						}
					}

					if (ParseMapper.caiji_word.contains(items[i].split(":")[0])) {
						count_caiji ++;
						sb.append("caiji:" + items[i].split(":")[0]);
						if(count_caiji>=4){
							break;
						}
					}

					if (ParseMapper.kaijiang_word.contains(items[i].split(":")[0])) {  //开奖
						count_kaijiang ++;
						sb.append("kaijiang:" + items[i].split(":")[0]);
						if(count_kaijiang>=4){
							break;
						}
					}

					if (ParseMapper.majiangji_word.contains(items[i].split(":")[0])) {
						count_majiangji ++;
						sb.append("majiangji:" + items[i].split(":")[0]);
						if(count_majiangji>=5){
							break;
						}
					}
				}

				// Stock words are looked up only in items[2] through items[10], the first nine
				// word fields, and six hits are needed. A record with fewer fields is scanned to
				// its end.
				for(int i=2;i<(items.length>11?11:items.length);i++){
					if (ParseMapper.gupiao_word.contains(items[i].split(":")[0])) {    //股票
						count_gupiao ++;
						sb.append("gupiao:" + items[i].split(":")[0]);
						if(count_gupiao >= 6){
							break;
						}
					}
				}

				// Transfer words are looked up only in items[2] through items[19]. Each also needs
				// a count above url_number/10; with 500 URLs that means a count of 51 or more.
				for(int i=2;i<(items.length>20?20:items.length);i++){
					if (ParseMapper.zhuanzhang_word.contains(items[i].split(":")[0]) && Integer.parseInt(items[i].split(":")[1])>url_number/10) {    //转账
						count_zhuanzhang ++;
						sb.append("zhuanzhang:" + items[i].split(":")[0]);
						if(count_zhuanzhang >=4){
							break;
						}
					}
				}

				// Each threshold here equals the break condition in the scanning loops. So
				// whichever category stopped a loop is always flagged, and any one category
				// reaching its threshold sets result.
				if(count_sifu >= 3){
					result = true;
				}
				if(count_seqing >= 4) {
					result = true;
				}
				if(count_bocai >= 4) {
					result = true;
				}
				if(count_bad_words >= 4){
					result = true;
				}
				if(count_dianxian >= 4){
					result = true;
				}
				if(count_gupiao >= 6){
					result = true;
				}

				if(count_zhuanzhang >= 4){
					result = true;
				}

				if(count_banzheng >= 4){
					result = true;
				}

				if(count_mijian >= 4){
					result = true;
				}

				if(count_qiang>=4) {
					result = true;
				}
				if(count_xiaojie >= 4) {
					result = true;
				}
				if(count_caiji >= 4) {
					result = true;
				}

				if(count_kaijiang >= 4){
					result = true;
				}

				if(count_majiangji >= 5){
					result = true;
				}

				// The match is against the word part of each "word:count" field, so an entry in
				// white_hospital_word.txt clears a hit when it equals that word. It applies only
				// to non-gov/edu prefixes.
				for(int i = 2; i < items.length; i++){
					if (ParseMapper.white_hospital_word.contains(items[i].split(":")[0])){
						result = false;
						break;
					}
				}
			}
			// The domain whitelist is applied after both branches, so it also overrides a gov/edu
			// hit.
			if (ParseMapper.domain_whitelist.contains(UtilTools.getDomain(prefix))) {   //通过域名过滤
				result = false;
			}

			if(result){
				// The output value is the length text taken from after '#' in items[0], unchanged.
				context.write(new Text(prefix), new Text(length));
			}

			if(debug){
				// In debug mode the matched labels are concatenated with no separator and written
				// as the key with an empty value. This happens whether or not the prefix was
				// flagged.
				context.write(new Text(sb.toString()), new Text());
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * Its setup only delegates, and reduce writes nothing for any key. With a positive reducer
	 * count the job output holds no records. With zero reducers Hadoop skips the reduce phase, and
	 * the mapper's writes go straight to GBKOutputFormat.
	 */
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {   
		}
	}

	public static void main(String args[]) throws Exception {
		// The value returned by run becomes the process exit code: 0 on success, 2 on job failure,
		// 1 from the usage exit.
		int ret = ToolRunner.run(new getBadThreadPrefix(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {
		// After generic options are removed, at least three arguments are needed: one or more
		// input paths, then the output path, then the reducer count.
		if (args.length < 3) {
			System.out
					.println("./getBadThreadPrefix -files get_badwords.txt <input> <output> <reducetasks> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		// Every argument except the last two becomes an input path. For example, "a b out 0" reads
		// a and b, writes to out, and uses zero reducers.
		Path[] in = new Path[args.length - 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = new Path(args[i]);
		}
		String to = args[args.length - 2];
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		Configuration conf = getConf();
		
		Job job = new Job(conf);
		job.setJobName("getBadThreadPrefix");
		job.setJarByClass(getBadThreadPrefix.class);

		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		// Output is written through GBKOutputFormat and block-compressed with the LZO codec named
		// by class. That codec class must be on the cluster's classpath for the job to write
		// output.
		job.setOutputFormatClass(GBKOutputFormat.class);
		job.getConfiguration().set("mapred.output.compress", "true");
		job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
		job.getConfiguration().set("mapred.output.compression.codec", "com.hadoop.compression.lzo.LzopCodec");

		FileInputFormat.setInputPaths(job, in);
		FileOutputFormat.setOutputPath(job, new Path(to));

		// Blocks until the job ends and prints progress, because verbose is true.
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
}
