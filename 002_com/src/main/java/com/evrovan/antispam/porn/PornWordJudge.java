/*
 * Flags top-level home pages whose title and meta text contain keywords from two dictionaries, and
 * joins those hits with a count of URL records per domain. In setup, DumpMapper loads a
 * single-word and a double-word dictionary; for each home page it scans the text from getTitle
 * against both and emits the domain with a marker, a hit count and the matched words. UrlMapper
 * emits the domain with "U" for each base record in the text inputs. ParseReducer joins the two
 * streams by domain and keeps only domains that have a page hit. run decides by argument position
 * which mapper reads which path.
 */
package com.evrovan.antispam.porn;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.sogourank.combined.BaseItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 统计页面标题是否包含色情关键词
 * 
 */
public class PornWordJudge extends Configured implements Tool {
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");

	public static void main(String args[]) throws Exception {
		int ret = ToolRunner.run(new PornWordJudge(), args);
		System.exit(ret);
	}

	/**
	 * With the minimum of six arguments, indices 2 and 3 are inputs, 4 is the output and 5 is the
	 * reducer count; any extra argument adds one more input slot.
	 */
	public int run(String[] args) throws Exception {
		if (args.length < 6) {
			System.out.println("./PornWordJudge single_word double_word <sougou_input> <page_input> <output> reducenum");
			System.out.println(java.util.Arrays.toString(args));
			System.exit(1);
		}
		Configuration conf = getConf();

		FileSystem hdfs = FileSystem.get(conf);

		Vector<Path> inpath = new Vector<Path>();
		// Input paths that do not exist on the file system are skipped silently, so later paths
		// shift down in position.
		for (int i = 2; i < args.length - 2; ++i)
			if (hdfs.exists(new Path(args[i])))
				inpath.add(new Path(args[i]));
		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; ++i)
			inputPaths[i] = inpath.elementAt(i);

		Path output = new Path(args[args.length - 2]);
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);

		// 传入单字关键词、双字关键词文件
		String single_title_word = args[0];
		// The dictionary paths are passed through the configuration and opened with
		// FileInputStream in DumpMapper.setup, so each file must exist on the local disk of every
		// task node.
		conf.set("single_title_word", single_title_word);
		String double_title_word = args[1];
		conf.set("double_title_word", double_title_word);

		Job job = Job.getInstance(conf);
		job.setJobName("PornWordJudge");
		job.setJarByClass(PornWordJudge.class);

		// 中间key、value的类型
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		// Jop的map、reduce函数
		job.setMapperClass(DumpMapper.class);
		job.setReducerClass(ParseReducer.class);

		// 最终Jop的返回类型
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// reduce的数目
		job.setNumReduceTasks(numReduceTasks);

		// At least one listed input must exist, because index 0 is read unconditionally.
		// DumpMapper reads that first existing path as page records, and UrlMapper reads every
		// later path as text lines.
		MultipleInputs.addInputPath(job, inputPaths[0],
				OffsumPageInputFormatV3.class, DumpMapper.class);
		for (int i = 1; i < inputPaths.length; ++i)
			MultipleInputs.addInputPath(job, inputPaths[i],
					TextInputFormat.class, UrlMapper.class);
		FileOutputFormat.setOutputPath(job, output);

		boolean success = job.waitForCompletion(true);
		// Exit code 2 signals a failed job; the usage branch exits with 1 before any job is built.
		return success ? 0 : 2;
	}

	/**
	 * 对于命中关键词的首页，输出 key=domain, value="S:或D:\t关键词次数\t命中的关键词"，以tab分割
	 */

	private static class DumpMapper extends
			Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text> {
		/**
		 * These objects are shared by every record the mapper writes; each is set again just
		 * before each write.
		 */
		static Text keyText = new Text();
		static Text valueText = new Text();

		// 双字关键词
		private Trie<String> double_word_trie = new PrefixTrie<String>();
		// 单字关键词
		private Trie<String> single_word_trie = new PrefixTrie<String>();

		/**
		 * Blank lines are skipped, and each word is trimmed and lowercased to match the lowercased
		 * text from getTitle. The counters count non-blank lines, so a duplicated word is counted
		 * twice.
		 */
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			// 初始化双字词典
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					context.getConfiguration().get("double_title_word")),
					Charset.forName("UTF-8"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0) {
					double_word_trie.put(line.toLowerCase().trim(), "");
					Counter counter = context.getCounter("PornWordJudge",
							"double_word");
					counter.increment(1l);
				}
			}
			br.close();
			isr.close();

			// 初始化单字词典
			isr = new InputStreamReader(new FileInputStream(context
					.getConfiguration().get("single_title_word")), Charset
					.forName("UTF-8"));
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0) {
					single_word_trie.put(line.toLowerCase().trim(), "");
					Counter counter = context.getCounter("PornWordJudge",
							"single_word");
					counter.increment(1l);
				}
			}
			br.close();
			isr.close();
		}

		/**
		 * Any record that fails a filter or has no qualifying hit produces no output; only the
		 * page counter moves.
		 */
		@Override
		protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV3 value, Context context)
				throws IOException, InterruptedException {
			Counter counter = context.getCounter("PornWordJudge", "overtime");
			Counter counter1 = context.getCounter("PornWordJudge", "pagenum");
			Counter counter2 = context
					.getCounter("PornWordJudge", "pageoutput");
			counter1.increment(1l);

			// A new single-thread executor is made for each record so that one slow page can be
			// abandoned after the timeout below.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			@SuppressWarnings("unchecked")
			FutureTask<String> future = new FutureTask(
					new Callable<String>() { // 使用Callable接口作为构造参数
						public String call() {
							Page page = null;
							// 输出结果，未命中时为null
							String output = null;
							if (value != null)
								page = value.toPage();
							// Only pages with a resolvable domain that WebUtils treats as a top
							// home page are scanned.
							if (value != null
									&& page != null
									&& WebUtils.domainOf(page.getUrl()) != null
									&& page.getUrl() != null
									&& WebUtils.isTopHomePage(page.getUrl())) {
								Matcher ipMatcher = ip_pattern.matcher(WebUtils
										.domainOf(page.getUrl()));
								if (!ipMatcher.matches()) {
									String title = getTitle(page);
									int single_count = 0;
									int double_count = 0;
									String word = "";
									String findWords = "";
									Map<String, Integer> singleFindwordMap = new HashMap<String, Integer>();
									Map<String, Integer> doubleFindwordMap = new HashMap<String, Integer>();

									// 统计页面中是否包含单字关键词
									while (title != "") {
										// A non-empty key from find counts as a hit. The scan then
										// resumes after that word's first occurrence, so
										// overlapping repeats are not counted.
										Map.Entry<String, String> result = single_word_trie
												.find(title);
										if (result.getKey() != "") {
											single_count++;
											word = result.getKey();
											findWords += word;
											findWords += "|"; // 将找到的关键词记录下来，最后一起输出
											if (singleFindwordMap
													.containsKey(word))
												singleFindwordMap
														.put(word,
																singleFindwordMap
																		.get(word) + 1);
											else
												singleFindwordMap.put(word, 1);
											// For example, if find reports "ab" in "abcxab":
											// startPos is 0+2, so the text becomes "cxab". A
											// second report gives 2+2=4, which equals the length,
											// so the text empties and the count is 2.
											int startPos = title.indexOf(word)
													+ word.length();
											if (startPos >= title.length())
												title = "";
											else
												title = title
														.substring(startPos);
										} else {
											break;
										}
									}

									// Rebuilt from the page because the single-word scan consumed
									// the text.
									title = getTitle(page);
									// 统计页面中是否包含双字关键词
									while (title != "") {
										Map.Entry<String, String> result = double_word_trie
												.find(title);
										if (result.getKey() != "") {
											double_count++;
											word = result.getKey();
											findWords += word;
											findWords += "|"; // 将找到的关键词记录下来，最后一起输出
											if (doubleFindwordMap
													.containsKey(word))
												doubleFindwordMap
														.put(word,
																doubleFindwordMap
																		.get(word) + 1);
											else
												doubleFindwordMap.put(word, 1);
											int startPos = title.indexOf(word)
													+ word.length();
											if (startPos >= title.length())
												title = "";
											else
												title = title
														.substring(startPos);
										} else {
											break;
										}
									}

									// Single-word hits win. findWords then holds both single and
									// double matches. A double-only page is emitted only when at
									// least two distinct double words matched: "ab","ab" gives
									// nothing, while "ab","cd" gives "D:\t2\tab|cd|".
									if (single_count > 0 || double_count > 0) {
										Iterator<Map.Entry<String, Integer>> iter = doubleFindwordMap
												.entrySet().iterator();
										// The entry count of the map is the number of distinct
										// double words, not the number of hits.
										int wordNum = 0;
										while (iter.hasNext()) {
											iter.next();
											wordNum++;
										}
										// 出现单字关键词
										if (single_count > 0)
											output = WebUtils.domainOf(page
													.getUrl())
													+ "\t"
													+ "S:"
													+ "\t"
													+ single_count
													+ "\t" + findWords;
										// 出现两种及以上双字关键词
										else if (wordNum >= 2)
											output = WebUtils.domainOf(page
													.getUrl())
													+ "\t"
													+ "D:"
													+ "\t"
													+ double_count
													+ "\t" + findWords;
									}
								}
							}
							return output;
						}
					});
			executor.execute(future);
			try {
				// The mapper waits at most 100 seconds for a page.
				String strResult = future.get(100000,
						TimeUnit.MILLISECONDS);
				if (strResult != null) {
					String[] tempList = strResult.split("\t");
					// The value must split into exactly domain, marker, count and words. A tab
					// inside any field produces more than four parts, and the record is then
					// dropped.
					if (tempList.length == 4) {
						keyText.set(tempList[0]);
						valueText.set(tempList[1] + "\t" + tempList[2] + "\t"
								+ tempList[3]);
						context.write(keyText, valueText);
						counter2.increment(1l);
					}
				}
			} catch (InterruptedException e) {
				future.cancel(true);
			} catch (ExecutionException e) {
				future.cancel(true);
			} catch (TimeoutException e) {
				// A timed-out page counts toward "overtime" and produces no output.
				e.printStackTrace();
				counter.increment(1l);
				future.cancel(true);
			} finally {
				// The executor is shut down on every path so that no worker thread outlives the
				// record.
				executor.shutdown();
			}

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}

	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

		/**
		 * Each domain receives "U" from UrlMapper and full hit values from DumpMapper. The output
		 * is the number of "U" values, a tab, then the hit value. When several hit values arrive,
		 * only the last one iterated is kept.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			int count = 0;
			boolean ishave = false;
			String domainValue = "";
			for (Text value : values) {
				if (!value.toString().equals("U")) {
					ishave = true;
					domainValue = value.toString();
				} else
					count++;
			}

			Text valueOut = new Text();
			if (ishave) {
				// For example, three "U" values and "S:\t2\tx|y|" give "3\tS:\t2\tx|y|".
				valueOut.set(count + "\t" + domainValue);
				context.write(key, valueOut);
			}
		}
	}

	/**
	 * Lines not starting with "tp=base" are ignored. Any exception from domain extraction or the
	 * write is counted under "UrlError" instead of failing the task.
	 */
	private static class UrlMapper extends Mapper<Object, Text, Text, Text> {

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			if (value == null)
				return;
			String line = value.toString();
			if (!line.startsWith("tp=base"))
				return;
			BaseItem item = new BaseItem();
			item.formatFromString(line);
			String url = item.getDecodedUrl();

			if (url != "")
				try {
					String domain = WebUtils.domainOf(url);
					// The "U" marker is the value ParseReducer counts; it must differ from every
					// hit value DumpMapper produces.
					context.write(new Text(domain), new Text("U"));
					Counter counter1 = context.getCounter("Url", "Input Count");
					counter1.increment(1l);
				} catch (Exception e) {
					Counter counter2 = context.getCounter("UrlError",
							"Error Count");
					counter2.increment(1l);
				}

		}

		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}

	/**
	 * 从页面中提取标题信息
	 */
	public static String getTitle(Page page) {
		// The title text, then the first keywords meta content, then the first description meta
		// content are joined with single spaces and lowercased. For example, title "A" with
		// keywords "B" gives "a b". A page without a parsed document yields "".
		String title = "";
		String description = "";
		String keywords = "";
		if (page.getDocument() != null) {
			if (page.getDocument().select("title").size() != 0)
				title = page.getDocument().select("title").text()
						.toLowerCase();

			if (page.getDocument()
					.select("meta[name=keywords]").size() != 0) {
				keywords = page.getDocument()
						.select("meta[name=keywords]").get(0)
						.attr("content");
				title += " " + keywords.toLowerCase();
			}

			if (page.getDocument()
					.select("meta[name=description]").size() != 0) {
				description = page.getDocument()
						.select("meta[name=description]").get(0)
						.attr("content");
				title += " " + description.toLowerCase();
			}

		}
		return title;
	}
}
