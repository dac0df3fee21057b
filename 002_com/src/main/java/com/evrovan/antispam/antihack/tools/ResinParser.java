/*
 * Runs a Hadoop job that gathers per-URL signals from several log sources and writes one line of
 * totals for each URL worth keeping. UrlMapper picks a parser from each record's directory layout
 * and emits the URL as key with a tagged value such as "pv:1", "cl:1", "bd:n", "gg:n" or a bare
 * "gar:" mark. UrlReducer sums the tags per URL, updates job counters, looks up the URL's domain
 * in rank and index-size tables loaded in its setup, and writes marked URLs unconditionally and
 * the rest only when the UrlSelector rules accept them. A record that throws at either stage is
 * counted under a failure counter instead of failing the task.
 */
package com.evrovan.antispam.antihack.tools;

import com.evrovan.antispam.dayflow.tools.UigsItem;
import com.evrovan.antispam.dayflow.tools.UrlSelector;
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

public class ResinParser extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new ResinParser(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {

		// Exactly seven arguments are required: five input paths, the output directory and the
		// reducer count; the usage text also names the side files domainrank, domainindex and
		// rule.lst, which the reducer opens by those bare names.
		if (args.length != 7) {
			System.err.println("./geturls -files rule.lst,domainrank,domainindex <cnc_resin_log> <tc_resin_log> <gd_resin_log> <sjs_resin_log> <zw_resin_log> <output> <#task> \n -D pv_top_num = 10 ");
			System.exit(1);
		}

		Path[] inputs = { new Path(args[0]), new Path(args[1]), new Path(args[2]), new Path(args[3]), new Path(args[4]) };
		Path output = new Path(args[5]);
		int numTasks = Integer.parseInt(args[6]);

		Job job = new Job(getConf(), "Parser resin urls");
		
		job.setJarByClass(ResinParser.class);

		job.setMapperClass(UrlMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(UrlReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);

		FileInputFormat.setInputPaths(job, inputs);

		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);

		return (succeed ? 0 : 2);
	}

	public static class UrlMapper extends Mapper<LongWritable, Text, Text, Text> {

		/**
		 * Reused for every UIGS, NI and GAR pair; this works because Context.write serializes key
		 * and value when called, so later set calls do not alter pairs already written.
		 */
		private Text keyText = new Text();

		private Text valueText = new Text();
		private int pv_top_num;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// Defaults to 10 when the job configuration does not set pv_top_num, which the usage
			// text suggests passing with -D.
			pv_top_num=context.getConfiguration().getInt("pv_top_num", 10);
		}

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			try {
				// Resolved again for every record from the split's file path; a path matching no
				// known layout yields null, falls to the final else and is counted as a failure.
				InputType type = InputType.recordType(context);

				if (type == InputType.RESIN) {
					// Decoded as gb18030 explicitly, since Text.toString assumes UTF-8; only
					// getLength bytes are used because the backing array can be longer than the
					// record.
					String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
					if (!line.startsWith("newurllist:"))
						return;

					int pos_query_begin = line.indexOf("query=");
					// If no comma follows "query=", indexOf returns -1 and substring throws, so
					// the line is counted as failed before anything is written.
					int pos_query_end = line.indexOf(",", pos_query_begin);

					String query = URLDecoder.decode(line.substring(pos_query_begin + 6, pos_query_end), "utf8");

					String flag = "...::::";
					// Each result item is expected to carry its URL as the second ':'-separated
					// field, which is URL-decoded as GBK to form the key.
					String resultString = line.substring(line.indexOf("results=") + 8, line.length());
					String[] items = resultString.split(flag);

					// Exactly ten items are read; a line with fewer makes items[i] throw, and the
					// catch counts it as failed while pairs already written for earlier items stay
					// emitted.
					for (int i = 0; i < 10; i++) {
						String temp = items[i];
						if (i > 0)
							temp = temp.substring(2);

						// Key is the decoded URL, value counts one pv for the reducer.
						context.write(new Text(URLDecoder.decode(items[i].split(":")[1], "gbk")), new Text("pv:" + 1));
					}
					
				} else if (type == InputType.UIGS) {
					String line = value.toString();
					UigsItem item = new UigsItem(line);

					// Only records whose log type contains "cl" are used.
					if (item.log_type.contains("cl")) {
						String uigs_cl = URLDecoder.decode(item.uigs_cl, "gb18030");
						int i = uigs_cl.indexOf("&href=");
						if (i >= 0) {
							String url = uigs_cl.substring(i + 6);
							if (url.startsWith("http://")) {
								keyText.set(url);
								valueText.set("cl:" + 1);
								context.write(keyText, valueText);
							}
						}
					}
				} else if (type == InputType.NI) {
					String line = value.toString();
					SimpleScanner scanner = new SimpleScanner(line);
					// Expects a tab-separated URL followed by two integer counts, emitted under
					// the same key as "bd:" and "gg:" values.
					String url = scanner.nextString("\t");
					int baiduCl = scanner.nextInt("\t");
					int googleCl = scanner.nextInt("\t");

					if (url.startsWith("http://")) {
						keyText.set(url);
						valueText.set("bd:" + baiduCl);
						context.write(keyText, valueText);

						keyText.set(url);
						valueText.set("gg:" + googleCl);
						context.write(keyText, valueText);
					}
				} else if (type == InputType.GAR) {
					String line = value.toString();
					SimpleScanner scanner = new SimpleScanner(line);
					// The first tab field minus its first three characters is the URL; "gar:"
					// carries no count and only marks the URL for the reducer.
					String url = scanner.nextString("\t").substring(3);
					keyText.set(url);
					valueText.set("gar:");
					context.write(keyText, valueText);
				} else
					throw new RuntimeException("Unknown input type!");
			} catch (Exception e) {
				// Any exception for this record, including the unknown-type one above, increments
				// this counter instead of failing the task.
				Counter failedCounter = context.getCounter("My Counters", "Failed Urls Number");
				failedCounter.increment(1);
			}
		}

		/**
		 * Classifies a record by directory names above its file: the grandparent for NI, the
		 * great-grandparent for resin and UIGS sources, the parent for GAR. For example,
		 * .../zw-web-resin/d1/d2/part-0 has great-grandparent zw-web-resin, so it is RESIN. Checks
		 * run in order, so the first match wins.
		 */
		private static enum InputType {
			NI, UIGS, RESIN, GAR;

			static InputType recordType(Context context) {
				try {
					InputSplit split = context.getInputSplit();
					Path path = ((FileSplit) split).getPath();

					if ("new_ni".equals(path.getParent().getParent().getName()))
						return NI;
					else if ("cnc-web-resin".equals(path.getParent().getParent().getParent().getName()))
						return RESIN;
					else if ("tc-web-resin".equals(path.getParent().getParent().getParent().getName()))
						return RESIN;
					else if ("gd-web-resin".equals(path.getParent().getParent().getParent().getName()))
						return RESIN;
					else if ("sjs-web-resin".equals(path.getParent().getParent().getParent().getName()))
						return RESIN;
					else if ("zw-web-resin".equals(path.getParent().getParent().getParent().getName()))
						return RESIN;
					else if ("uigs-web".equals(path.getParent().getParent().getParent().getName()))
						return UIGS;
					else if ("uigs-webapp".equals(path.getParent().getParent().getParent().getName()))
						return UIGS;
					else if ("blacklist".equals(path.getParent().getName()))
						return GAR;

					return null;
				} catch (NullPointerException e) {
					return null;
				}
			}
		}
	}

	public static class UrlReducer extends Reducer<Text, Text, Text, Text> {

		private Text valueText = new Text();

		/**
		 * Domain to rank and domain to indexed-URL count, both filled once in setup; a domain
		 * repeated in a file keeps the last line's value.
		 */
		private Map<String, Double> domainRankMap = new HashMap<String, Double>();
		private Map<String, Long> domainUrlnumMap = new HashMap<String, Long>();
		private UrlSelector selector;

		/**
		 * A field shared across reduce calls, so it must be reset at the start of each call or one
		 * marked URL would mark every later key in this task.
		 */
		private boolean isgarbage = false;

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// Opened by relative name, so the file must be in the task's working directory, as
			// with Hadoop's -files option; a missing file makes the Scanner constructor throw
			// FileNotFoundException and setup fails.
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

			selector = new UrlSelector("rule.lst");
			System.err.println("Loading rule.lst OK!");
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			try {
				isgarbage = false;

				int pv = 0, cl = 0, sg = 0, bd = 0, gg = 0;

				// Values are summed by prefix: three "pv:1" and one "bd:4" give pv 3 and bd 4;
				// values with any other prefix are ignored, and "gar:" only sets the flag.
				for (Text value : values) {
					String line = value.toString();
					if (line.startsWith("pv:"))
						pv += Integer.parseInt(line.substring(3));
					else if (line.startsWith("cl:"))
						cl += Integer.parseInt(line.substring(3));
					else if (line.startsWith("sg:"))
						sg += Integer.parseInt(line.substring(3));
					else if (line.startsWith("bd:"))
						bd += Integer.parseInt(line.substring(3));
					else if (line.startsWith("gg:"))
						gg += Integer.parseInt(line.substring(3));
					else if (line.startsWith("gar:")) {
						isgarbage = true;
					}
				}

				List<AbstractMap.SimpleEntry<String, Integer>> counterList = new ArrayList<AbstractMap.SimpleEntry<String, Integer>>();
				counterList.add(new AbstractMap.SimpleEntry<String, Integer>("pv", pv));
				counterList.add(new AbstractMap.SimpleEntry<String, Integer>("cl", cl));
				counterList.add(new AbstractMap.SimpleEntry<String, Integer>("sg", sg));
				counterList.add(new AbstractMap.SimpleEntry<String, Integer>("bd", bd));
				counterList.add(new AbstractMap.SimpleEntry<String, Integer>("gg", gg));

				// For each metric, its counter gets this URL's total and the "_uniq" counter gets
				// 1 when that total is positive, so per job they hold the sum and the number of
				// URLs with a nonzero count.
				for (AbstractMap.SimpleEntry<String, Integer> ent : counterList) {
					org.apache.hadoop.mapreduce.Counter counter = context.getCounter("MyCounters", ent.getKey());
					counter.increment(ent.getValue());
					if (ent.getValue() > 0) {
						org.apache.hadoop.mapreduce.Counter uniqCounter = context.getCounter("MyCounters", ent.getKey()+"_uniq");
						uniqCounter.increment(1);
					}
				}

				String url = key.toString();
				String host = UtilTools.getSite(url);
				String domain = UtilTools.getDomain(url);

				// Domains absent from the tables get rank 0 and index count 0 rather than being
				// skipped.
				double rank = 0;
				if (domainRankMap.containsKey(domain))
					rank = domainRankMap.get(domain);
				long numIndexUrls = 0;
				if (domainUrlnumMap.containsKey(domain))
					numIndexUrls = domainUrlnumMap.get(domain);

				// Marked URLs bypass the selector. Output is tab-separated pv, cl, sg, bd, gg, the
				// rank with two decimals (3.456 becomes "3.46") and the index count.
				if (isgarbage) {
					String rankStr = String.format("%.2f", rank);
					valueText.set("" + pv + "\t" + cl + "\t" + sg + "\t" + bd + "\t" + gg + "\t" + rankStr + "\t" + numIndexUrls);
					context.write(key, valueText);
				} else if (selector.selectToDayFlowInputList(url, host, domain, pv, cl, bd, rank)) {
					String rankStr = String.format("%.2f", rank);
					valueText.set("" + pv + "\t" + cl + "\t" + sg + "\t" + bd + "\t" + gg + "\t" + rankStr + "\t" + numIndexUrls);
					context.write(key, valueText);
				}
			} catch (Exception e) {
				// An exception anywhere above drops this URL from the output and is counted here.
				Counter failedCounter = context.getCounter("My Counters", "Failed Urls Number");
				failedCounter.increment(1);
			}
		}

	}
}
