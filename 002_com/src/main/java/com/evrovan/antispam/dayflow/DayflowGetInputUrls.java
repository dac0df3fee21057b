/*
 * Runs a MapReduce job that gathers candidate URLs for the daily traffic computation. The mapper
 * works out from each split's directory names whether a record comes from resin page-view logs,
 * UIGS click logs, the new-indexer click file or the blacklist. It emits the URL with a tagged
 * count (pv:, cl:, bd:, gg:) or a gar: flag. The reducer sums the tags per URL, adds them to job
 * counters and looks up the domain's rank and indexed-URL count. It writes blacklisted URLs plus
 * those accepted by UrlSelector, and records that throw are dropped and counted as failed.
 */
package com.evrovan.antispam.dayflow;

import com.evrovan.antispam.dayflow.tools.UigsItem;
import com.evrovan.antispam.dayflow.tools.UrlSelector;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;
import com.evrovan.sogourank.tool.SimpleScanner;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/***
 * 生成天流量计算URL
 * 
 * Input:
 * 	1.cnc_resin_log
 * 	2.tc_resin_log
 * 	3.sjs_resin_log
 *  4.zw_resin_log
 * 	5.web_uigs_log
 * 	6.webapp_uigs_log
 * 	7.ni
 * 	8.blacklist
 *  -files rule.lst,domainrank,domainindex
 * Counter:
 * 	Failed Urls Number
 * Output:
 * 	输入URL
 */
public class DayflowGetInputUrls extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new DayflowGetInputUrls(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// ToolRunner strips generic options such as -files and -D first, so exactly ten job
		// arguments remain: eight inputs, the output path and the reducer count.
		if (args.length != 10) {
			System.err.println("./geturls -files rule.lst,domainrank,domainindex <cnc_resin_log> <tc_resin_log> "
					+ "<sjs_resin_log> <zw_resin_log> <web_uigs_log> <webapp_uigs_log> <ni> <blacklist> <output> <#task> "
					+ "\n -D pv_top_num = 10 ");
			System.exit(1);
		}

		// All eight paths feed one mapper; the input kind is told apart later by directory name,
		// not by position.
		Path[] inputs = { new Path(args[0]), new Path(args[1]),
				new Path(args[2]), new Path(args[3]), new Path(args[4]),
				new Path(args[5]), new Path(args[6]), new Path(args[7]) };
		// 结果输出路径
		Path output = new Path(args[8]);
		// mr 任务数
		int num_tasks = Integer.parseInt(args[9]);

		Job job = new Job(getConf(), "antispam dayflow get input urls");
		job.setJarByClass(DayflowGetInputUrls.class);

		// 设置Map 类
		job.setMapperClass(UrlMapper.class);
		// 设置map输出Key类型
		job.setMapOutputKeyClass(Text.class);
		// 设置Map输出Value类型
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UrlReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// 设置reduce个数
		job.setNumReduceTasks(num_tasks);

		// 设置输出格式
		job.setOutputFormatClass(GBKOutputFormat.class);
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		// 0 on success, 2 on job failure; bad arguments exit with 1 before the job starts.
		return succeed ? 0 : 2;
	}

	public static class UrlMapper extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		// 使用resin日志时，每条日志最多取前pv_top_num个pv
		private int pv_top_num;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Taken from -D pv_top_num, 10 when unset.
			pv_top_num = context.getConfiguration().getInt("pv_top_num", 10);
		}

		private static enum InputType { // Input type:
			NI, UIGS, RESIN, GAR; // New indexer, UIGS, ResinLog
			// GAR 为黑名单
			static InputType recordType(Context context) {
				try {
					// 判断 入口来源
					InputSplit split = context.getInputSplit();
					Path path = ((FileSplit) split).getPath();
					if ("new_ni".equals(path.getParent().getParent().getName())) //new_ni
						return NI;
					if ("cnc-web-resin".equals(path.getParent().getParent()
							.getParent().getName()))
						return RESIN;
					if ("tc-web-resin".equals(path.getParent().getParent()
							.getParent().getName()))
						return RESIN;
					if ("sjs-web-resin".equals(path.getParent().getParent()
							.getParent().getName()))
						return RESIN;
					if ("zw-web-resin".equals(path.getParent().getParent()
							.getParent().getName()))
						return RESIN;
					if ("uigs-web".equals(path.getParent().getParent()
							.getParent().getName()))
						return UIGS;
					if ("uigs-webapp".equals(path.getParent().getParent()
							.getParent().getName()))
						return UIGS;
					if ("blacklist".equals(path.getParent().getName()))
						return GAR;
				} catch (NullPointerException e) {
					return null;
				}
				return null;
			}
		}

		// 输出
		// <key,value>=<url,pv:xx> <url,cl:xx> <url,bd:xx> <url,gg:xx> <url,gar:>
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			try {
				// Recomputed for every record from the current split.
				InputType type = InputType.recordType(context);
				if (type == InputType.RESIN) {// resin只取网页
					String line = value.toString();
					if (!line.startsWith("urllist:"))
						return;
					// Reads past the "urllist:" prefix and the '#'-delimited fields; the rest of
					// the line is a tab-separated URL list.
					SimpleScanner scanner = new SimpleScanner(line);
					scanner.skip("urllist:");
					scanner.nextString("#");
					scanner.next("#");
					String urllist = scanner.nextString("\n");

					List urls = SimpleScanner.split(urllist, "\t");
					int i = 0;
					// continue inside a do-while jumps to the condition, so skipped non-http
					// entries still use up pv_top_num slots: with the default 10, only the first
					// 10 list entries are looked at.
					do {
						String url = (String) urls.get(i);
						if (url.startsWith("[sec]"))
							url = url.substring("[sec]".length());
						if (!url.startsWith("http://")) // 只保留以http://开头的网页
							continue;

						keyText.set(url);
						valueText.set("pv:1");
						context.write(keyText, valueText);

						// 判断i+1是否需要继续,如果已经超过了指定范围，则不再循环
					} while (++i < urls.size() && i < pv_top_num);

				} else if (type == InputType.UIGS) { // uigs只取点击日志
					String line = value.toString();
					UigsItem item = new UigsItem(line);
					if (!item.log_type.contains("cl"))
						return;

					// The click parameter is URL-encoded in gb18030; the target is everything
					// after "&href=", including any later parameters.
					String uigs_cl = URLDecoder.decode((item.uigs_cl), "gb18030");

					int i = uigs_cl.indexOf("&href=");
					if (i < 0) {return;}
					String url = uigs_cl.substring(i + 6); // "&href="
					if (!url.startsWith("http://"))
						return;
					keyText.set(url);
					valueText.set("cl:1"); // 标识click log
					context.write(keyText, valueText);
				} else if (type == InputType.NI) {
					// 格式：url \t 百度点击 \t 谷歌点击
					String line = value.toString();
					SimpleScanner scanner = new SimpleScanner(line);
					String url = scanner.nextString("\t");
					// A non-numeric count throws, and the record counts as failed.
					int baiduCl = scanner.nextInt("\t");
					int googleCl = scanner.nextInt("\t");
					if (!url.startsWith("http://")) //过滤掉非HTTP协议的网页
						return;
					keyText.set(url);
					valueText.set("bd:" + baiduCl); // 标识Baidu-cl
					context.write(keyText, valueText);

					keyText.set(url);
					valueText.set("gg:" + googleCl);// 标识Google-cl
					context.write(keyText, valueText);
				} else if (type == InputType.GAR) {
					// 使用\t split之后，第一个字段去掉前三个字符即为URL
					String line = value.toString();
					SimpleScanner scanner = new SimpleScanner(line);
					// The first field carries a 3-character prefix before the URL; the value only
					// flags the URL as blacklisted.
					String url = scanner.nextString("\t").substring(3);
					keyText.set(url);
					valueText.set("gar:");
					context.write(keyText, valueText);
				} else {// 异常
					// Unknown input kinds reach the catch below and count as failed records.
					throw new RuntimeException("Unknown input type!");

				}
			} catch (Exception e) {
				// Failures use group "My Counters", separate from the "MyCounters" group the
				// reducer fills.
				Counter failedCounter = context.getCounter("My Counters","Failed Urls Number");
				failedCounter.increment(1);
			}
		}
	}

	public static class UrlReducer extends Reducer<Text, Text, Text, Text>{
		private Text valueText = new Text();
		private Map<String, Double> domainRankMap = new HashMap<String, Double>();
		private Map<String, Long> domainUrlnumMap = new HashMap<String, Long>();
	    private UrlSelector selector;
	    // is garbage 默认为false 
	    private boolean isgarbage=false;

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			/** 加载站点排名 */
			// 格式：域名 \t 排名
			Scanner in = new Scanner(new File("domainrank"));
			while (in.hasNextLine()) {
				String line = in.nextLine();
				SimpleScanner scanner = new SimpleScanner(line, 0);
				String domain = scanner.nextString("\t");
				double rank = scanner.nextDouble("\t");
				domainRankMap.put(domain, rank);
			}
			in.close();
			System.err.println("Loading domainrank OK!");

			/** 加载站点收录量 */
			// 格式：域名 \t 收录量
			in = new Scanner(new File("domainindex"));
			while (in.hasNextLine()) {
				String line = in.nextLine();
				SimpleScanner scanner = new SimpleScanner(line, 0);
				String domain = scanner.next("\t");
				long urlNum = scanner.nextLong("\t");
				domainUrlnumMap.put(domain, urlNum);
			}
			in.close();
			System.err.println("Loading domainindex OK!");

			// 加载URL筛选规则
			selector = new UrlSelector("rule.lst");
			System.err.println("Loading rule.lst OK!");
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			try {
				// Without this reset, one blacklisted key would mark every later key handled by
				// this reducer instance.
				isgarbage=false;
				int pv = 0, cl = 0, sg = 0, bd = 0, gg = 0;
				// The number after each 3-character tag is added to its total, a "gar:" value only
				// sets the flag, and unknown tags are ignored.
				for (Text value : values) {
					String line = value.toString();

					if (line.startsWith("pv:")) {
						pv += Integer.parseInt(line.substring(3));
					} else if (line.startsWith("cl:")) {
						cl += Integer.parseInt(line.substring(3));
					} else if (line.startsWith("sg:")) {
						sg += Integer.parseInt(line.substring(3));
					} else if (line.startsWith("bd:")) {
						bd += Integer.parseInt(line.substring(3));
					} else if (line.startsWith("gg:")) {
						gg += Integer.parseInt(line.substring(3));
					} else if (line.startsWith("gar:")) {
						isgarbage = true;
					}
				}

				List<AbstractMap.SimpleEntry> counterList = new ArrayList<AbstractMap.SimpleEntry>();
				counterList.add(new AbstractMap.SimpleEntry("pv", pv));
				counterList.add(new AbstractMap.SimpleEntry("cl", cl));
				counterList.add(new AbstractMap.SimpleEntry("sg", sg));
				counterList.add(new AbstractMap.SimpleEntry("bd", bd));
				counterList.add(new AbstractMap.SimpleEntry("gg", gg));
				// Adds each total to its MyCounters counter and, when positive, bumps its _uniq
				// counter once: a URL with pv 3 and cl 0 adds 3 to pv and 1 to pv_uniq, leaving
				// cl_uniq unchanged.
				for (AbstractMap.SimpleEntry ent : counterList) {
					Counter counter = context.getCounter("MyCounters",
							(String) ent.getKey());
					counter.increment((Integer) ent.getValue());
					if ((Integer) ent.getValue() > 0) {
						Counter uniqCounter = context.getCounter("MyCounters",
								(String) ent.getKey() + "_uniq");
						uniqCounter.increment(1);
					}
				}

				// Select
				String url = key.toString();
				String host = UtilTools.getSite(url);
				String domain = UtilTools.getDomain(url);
				// A domain missing from either table gets rank 0 or index count 0.
				double rank = 0;
				if (domainRankMap.containsKey(domain)) {
					rank = domainRankMap.get(domain);
				}
				long numIndexUrls = 0;
				if (domainUrlnumMap.containsKey(domain)) {
					numIndexUrls = domainUrlnumMap.get(domain);
				}

				// Blacklisted URLs bypass the selector; other URLs are written only if UrlSelector
				// accepts them given pv, cl, bd and rank.
				if (isgarbage) { // 黑名单中出现的URL直接输出
					// Format: <url, pv cl sg bd gg rank idxnum>
					String rankStr = String.format("%.2f", rank);
					valueText.set(pv + "\t" + cl + "\t" + sg + "\t" + bd
							+ "\t" + gg + "\t" + rankStr + "\t" + numIndexUrls);
					context.write(key, valueText);
				} else if (selector.selectToDayFlowInputList(url, host, domain,
						pv, cl, bd, rank)) { // 通过规则筛选的URL也输出
					// Format: <url, pv cl sg bd gg rank idxnum>
					String rankStr = String.format("%.2f", rank);
					valueText.set(pv + "\t" + cl + "\t" + sg + "\t" + bd
							+ "\t" + gg + "\t" + rankStr + "\t" + numIndexUrls);
					context.write(key, valueText);
				}
			} catch (Exception e) {
				// Any failure drops this URL without output and adds to the same failure counter
				// the mapper uses.
				Counter failedCounter = context.getCounter("My Counters",
						"Failed Urls Number");
				failedCounter.increment(1);
			}
		}
	}
}
