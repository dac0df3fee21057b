/*
 * Runs a MapReduce job that profiles referring pages by where they send traffic. The mapper parses
 * lines starting with "tp=base", drops same-domain referrals and referrals from the two hard-coded
 * target domains, and emits each record under the referrer's domain ("D"), its host ("H") and,
 * when one exists, its short path prefix ("P"). The reducer loads a host list from a local file
 * named by the "redirect_site" setting. Per key it counts how many landing URLs fall on a target
 * domain or listed host, and how many of those reach the hard-coded host or a listed host directly
 * or through a redirect hop. It writes one tab-separated summary line per key.
 */
package com.sohu.sogourank;

import com.evrovan.sogourank.combined.BaseItem;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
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

public class DumpReferFeature extends Configured implements Tool {
	static Pattern ip_pattern = Pattern.compile("^http://(\\d+\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?/$");
	static Pattern host_pattern = Pattern.compile("^http://(\\w+\\.)+\\w+(:\\w+)?/$");
	static Pattern prefix_pattern = Pattern.compile("^http://(\\w+\\.)+\\w+(:\\w+)?/\\w+$");

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new DumpReferFeature(), args);
		System.exit(status);
	}

	/**
	 * Argument layout is: host-list file, one or more input paths, output path, reducer count.
	 * With args "list in1 in2 out 8", inputs are in1 and in2 and there are 8 reducers. Returns 0
	 * on success and 2 on job failure or any exception; too few arguments exits the JVM with 1.
	 */
	@Override
	public int run(String[] args) throws Exception {
		try {
			if (args.length < 3) {
				System.out.println("./DumpReferFeature <input1> ... <output> <#task>");
				System.out.println(Arrays.toString(args));
				System.exit(1);
			}

			String configure = args[0];
			Configuration conf = this.getConf();
			// Must be set before Job.getInstance, which copies the configuration; a later set
			// would not reach the reducers' setup.
			conf.set("redirect_site", configure);

			Path[] inputPaths = new Path[args.length - 3];
			for (int i = 0; i < inputPaths.length; i++)
				inputPaths[i] = new Path(args[i + 1]);
			String to = args[args.length - 2];
			int numReduceTasks = Integer.parseInt(args[args.length - 1]);

			Job job = Job.getInstance(conf);

			job.setJarByClass(this.getClass());
			job.setMapperClass(FeatureMapper.class);
			job.setReducerClass(FeatureReducer.class);
			job.setJobName("dump refer feature");

			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);

			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);

			job.setOutputFormatClass(GBKOutputFormat.class);
			job.setNumReduceTasks(numReduceTasks);

			Path outputPath = new Path(to);
			FileInputFormat.setInputPaths(job, inputPaths);
			FileOutputFormat.setOutputPath(job, outputPath);

			boolean succeed = job.waitForCompletion(true);
			return succeed ? 0 : 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}

	/**
	 * Emits three or fewer records per accepted line, each valued "refer\turl\t" followed by the
	 * decoded redirect hops, so reducers read the referrer at index 0, the landing URL at index 1
	 * and hops from index 2.
	 */
	public static class FeatureMapper extends Mapper<Object, Text, Text, Text> {
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString();
			if (!line.startsWith("tp=base"))
				return;

			BaseItem item = new BaseItem();
			item.formatFromString(line);

			String url = item.getDecodedUrl();
			String refer = item.getDecodedRefer();

			String tmp_refer = "";

			if (url == null || url.isEmpty() || refer.isEmpty())
				return;

			String r_domain = getDomain(refer);
			String r_host = getHost(refer);
			String domain = getDomain(url);

			List<String> reList = item.redirectUrlList;
			// Each hop is URL-decoded and followed by a tab, so a non-empty hop list ends in a
			// tab. A hop that fails decoding is silently dropped rather than failing the record.
			for (Iterator<String> iter = reList.iterator(); iter.hasNext();) {
				String curUrl = iter.next();
				try {
					tmp_refer = tmp_refer + URLDecoder.decode(curUrl, "UTF-8") + "\t";
				} catch (IllegalArgumentException e) {
				}
			}
			String redirect = tmp_refer;

			// filter taobao domain
			if (domain.isEmpty() || r_domain.isEmpty())
				return;
			// Referrals within one registrable domain are not counted.
			if (domain.equals(r_domain))
				return;
			if (r_domain.compareTo("taobao.com") == 0 || r_domain.compareTo("tmall.com") == 0)
				return;

			// The type letter in the key keeps domain, host and prefix groups apart even when
			// their text collides; the reducer splits the key on the tab to pick its branch.
			context.write(new Text(r_domain + "\t" + "D"), new Text(refer + "\t" + url + "\t" + redirect));

			context.write(new Text(r_host + "\t" + "H"), new Text(refer + "\t" + url + "\t" + redirect));

			// The prefix record is emitted only when the referrer ends in '/' and the prefix is
			// the host followed by a two-word-character path start.
			String r_prefix = getPrefix(refer);
			if (r_prefix.equals(""))
				return;

			Matcher m_prefix = prefix_pattern.matcher(r_prefix);
			if (!m_prefix.matches())
				return;

			context.write(new Text(r_prefix + "\t" + "P"), new Text(refer + "\t" + url + "\t" + redirect));
		}
	}

	public static class FeatureReducer extends Reducer<Text, Text, Text, Text> {
		private HashSet<String> site = new HashSet<String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);

			// The path is opened with FileInputStream, so it must exist on each reducer's local
			// disk. Lines are decoded as GBK, blank lines are skipped, and non-blank lines are
			// stored untrimmed.
			InputStreamReader isr = new InputStreamReader(
					new FileInputStream(context.getConfiguration().get("redirect_site")),
					Charset.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				if (line.trim().length() > 0)
					site.add(line);
			}
			br.close();
		}

		/**
		 * Dispatches on the type letter in the key. A record is a target when its landing URL's
		 * domain is one of the two hard-coded domains or its host is in the site set. Each target
		 * counts once as "aitaobao" if its own host, or failing that its first matching redirect
		 * hop, is the hard-coded host (case-insensitive) or a listed host.
		 */
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			int total_domain = 0;
			int total_host = 0;
			int total_prefix = 0;
			int total_mainhost = 0;

			int taobao_mainhost = 0;
			int taobao_domain = 0;
			int taobao_host = 0;
			int taobao_prefix = 0;
			int taobao_ai_host = 0;
			int taobao_ai_domain = 0;
			int taobao_ai_prefix = 0;

			int taobaohost_host = 0;
			int taobaohost_domain = 0;
			int taobaohost_prefix = 0;

			String strKey = key.toString();
			String[] keyArray = strKey.split("\t");

			HashMap<String, Integer> referHostMap = new HashMap<String, Integer>();
			HashMap<String, Integer> mainPageMap = new HashMap<String, Integer>();
			HashSet<String> taobaoHostSet = new HashSet<String>();
			ArrayList<String> prefixUrlSet = new ArrayList<String>();

			// The seed entries guarantee the sorted lists below are non-empty, so get(0) never
			// fails. They also take one slot of each 1000-key cap.
			referHostMap.put("NONE", 0);
			mainPageMap.put("NONE", 0);

			if (keyArray.length == 2 && keyArray[1].compareTo("D") == 0) {
				for (Text value : values) {
					String strValue = value.toString();
					String[] valueArray = strValue.split("\t");

					if (valueArray.length >= 2) {
						String url = valueArray[1];
						String refer = valueArray[0];
						total_domain++;

						String r_domain = getDomain(refer);
						String r_host = getHost(refer);
						String domain = getDomain(url);
						String host = getHost(url);
						boolean main_host = false;

						if (r_host.compareTo("http://" + r_domain + "/") == 0
								|| r_host.compareTo("http://www." + r_domain + "/") == 0)
							main_host = true;

						if (main_host) {
							total_mainhost++;
						}

						// Non-target records still count toward total_domain and total_mainhost
						// but skip everything below.
						if (domain.compareTo("taobao.com") != 0 && domain.compareTo("tmall.com") != 0
								&& !site.contains(host))
							continue;

						taobao_domain++;

						if (main_host) {
							taobao_mainhost++;
							// Keys by the referrer text before '?'. Referrers without a query all
							// collapse into the empty-string key.
							String r_page = getPage(refer);

							if (mainPageMap.containsKey(r_page)) {
								mainPageMap.put(r_page, mainPageMap.get(r_page) + 1);
							} else if (mainPageMap.size() < 1000) {
								mainPageMap.put(r_page, 1);
							}
						}

						if (referHostMap.containsKey(r_host)) {
							referHostMap.put(r_host, referHostMap.get(r_host) + 1);
						} else if (referHostMap.size() < 1000) {
							referHostMap.put(r_host, 1);
						}

						if (!taobaoHostSet.contains(host)) {
							taobaoHostSet.add(host);
						}

						boolean aitaobao = false;
						if (host.compareToIgnoreCase("http://ai.taobao.com/") == 0 || site.contains(host)) {
							taobao_ai_domain++;
							aitaobao = true;
						}

						// Only hops at index 2 and beyond are checked. The break and the flag make
						// a record add at most one to the counter.
						if (!aitaobao) {
							for (int i = 2; i < valueArray.length; i++) {
								if (!valueArray[i].isEmpty()) {
									String redirectHost = DumpReferFeature.getHost(valueArray[i]);
									if (redirectHost.compareToIgnoreCase("http://ai.taobao.com/") == 0
											|| site.contains(redirectHost)) {
										taobao_ai_domain++;
										break;
									}
								}
							}
						}
					} else {
						Counter ct = context.getCounter("Wrong Reduce value Input", "Custom Counter");
						ct.increment(1);
					}
				}

				// Distinct target landing hosts seen under this referrer domain.
				taobaohost_domain = taobaoHostSet.size();

				// Sorted by descending count. Ties come out in HashMap iteration order, so which
				// tied host wins is not fixed.
				List<Map.Entry<String, Integer>> referHostList = new ArrayList<>(referHostMap.entrySet());
				Collections.sort(referHostList, new Comparator<Map.Entry<String, Integer>>() {
					public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
						return ((o2.getValue()).compareTo(o1.getValue()));
					}
				});

				List<Map.Entry<String, Integer>> mainPageList = new ArrayList<>(mainPageMap.entrySet());
				Collections.sort(mainPageList, new Comparator<Map.Entry<String, Integer>>() {
					public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
						return ((o2.getValue()).compareTo(o1.getValue()));
					}
				});

				// When no target record arrived, the only entry is "NONE" with count 0. It fails
				// both patterns and is written as "ILLEGAL:NONE".
				String firstReferHost = referHostList.get(0).getKey();
				Matcher m_host = host_pattern.matcher(firstReferHost);
				Matcher m_ip = ip_pattern.matcher(firstReferHost);

				if (m_ip.matches())
					firstReferHost = "IP:" + firstReferHost;
				else if (!m_host.matches())
					firstReferHost = "ILLEGAL:" + firstReferHost;

				// Ratios use double division, so a zero denominator prints NaN (0/0) rather than
				// throwing; e.g. no main-host referrals gives "taobao/total:NaN" in the second
				// ratio.
				context.write(new Text("D" + "\t" + keyArray[0]),
						new Text("total_domain:" + String.valueOf(total_domain) + "\t"
								+ "taobao_domain:" + String.valueOf(taobao_domain) + "\t"
								+ "taobao/total:" + String.valueOf((double) taobao_domain / (double) total_domain) + "\t"
								+ "total_mainhost:" + String.valueOf(total_mainhost) + "\t"
								+ "taobao_mainhost:" + String.valueOf(taobao_mainhost) + "\t"
								+ "taobao/total:" + String.valueOf((double) taobao_mainhost / (double) total_mainhost) + "\t"
								+ firstReferHost + "\t" + referHostList.get(0).getValue() + "\t"
								+ mainPageList.get(0).getKey() + "\t" + mainPageList.get(0).getValue() + "\t"
								+ "taobaohost:" + String.valueOf(taobaohost_domain) + "\t" + "aitaobao:"
								+ String.valueOf(taobao_ai_domain)));
			} else if (keyArray.length == 2 && keyArray[1].compareTo("H") == 0) {
				// Same target and redirect-hop counting as the domain branch, without the top-host
				// and top-page tallies. The counters record how many non-direct records had hops
				// scanned and how many hops matched.
				for (Text value : values) {
					String strValue = value.toString();
					String[] valueArray = strValue.split("\t");

					if (valueArray.length >= 2) {
						total_host++;

						String domain = getDomain(valueArray[1]);
						String host = getHost(valueArray[1]);

						if (domain.compareTo("taobao.com") != 0 && domain.compareTo("tmall.com") != 0
								&& !site.contains(host))
							continue;

						taobao_host++;

						if (!taobaoHostSet.contains(host)) {
							taobaoHostSet.add(host);
						}

						boolean aitaobao = false;
						if (host.compareToIgnoreCase("http://ai.taobao.com/") == 0 || site.contains(host)) {
							taobao_ai_host++;
							aitaobao = true;
						}

						if (!aitaobao) {
							Counter ct = context.getCounter("Custom Counter", "Enter redirect url");
							ct.increment(1);
							for (int i = 2; i < valueArray.length; i++) {
								if (!valueArray[i].isEmpty()) {
									Counter ct2 = context.getCounter("Custom Counter", "Get redirect url");
									ct2.increment(1);
									String redirectHost = DumpReferFeature.getHost(valueArray[i]);
									if (redirectHost.compareToIgnoreCase("http://ai.taobao.com/") == 0
											|| site.contains(redirectHost)) {
										taobao_ai_host++;
										Counter ct3 = context.getCounter("Custom Counter",
												"Get redirect aitaobao url");
										ct3.increment(1);
										break;
									}
								}
							}
						}
					}
				}

				taobaohost_host = taobaoHostSet.size();

				// Here the key itself is the referrer host, so it gets the IP:/ILLEGAL: label
				// directly.
				Matcher m_host = host_pattern.matcher(keyArray[0]);
				Matcher m_ip = ip_pattern.matcher(keyArray[0]);
				String r_host = keyArray[0];
				if (m_ip.matches())
					r_host = "IP:" + r_host;
				else if (!m_host.matches())
					r_host = "ILLEGAL:" + r_host;

				context.write(new Text("H" + "\t" + r_host),
						new Text("total_host:" + String.valueOf(total_host) + "\t"
								+ "taobao_host:" + String.valueOf(taobao_host) + "\t"
								+ "taobao/total:" + String.valueOf((double) taobao_host / (double) total_host) + "\t"
								+ "taobaohost:" + String.valueOf(taobaohost_host) + "\t" + "aitaobao:"
								+ String.valueOf(taobao_ai_host)));
			} else if (keyArray.length == 2 && keyArray[1].compareTo("P") == 0) {
				// Same counting for prefix keys, plus up to ten sample referrer URLs.
				for (Text value : values) {
					String strValue = value.toString();
					String[] valueArray = strValue.split("\t");

					if (keyArray.length >= 2) {
						total_prefix++;

						String domain = getDomain(valueArray[1]);
						String host = getHost(valueArray[1]);

						if (domain.compareTo("taobao.com") != 0 && domain.compareTo("tmall.com") != 0
								&& !site.contains(host))
							continue;

						taobao_prefix++;

						if (!taobaoHostSet.contains(host)) {
							taobaoHostSet.add(host);
						}

						// taobao_prefix is already incremented, so values 1 through 10 qualify and
						// exactly the first ten target referrers in arrival order are kept.
						if (taobao_prefix < 11)
							prefixUrlSet.add(valueArray[0]);

						boolean aitaobao = false;
						if (host.compareToIgnoreCase("http://ai.taobao.com/") == 0 || site.contains(host)) {
							taobao_ai_prefix++;
							aitaobao = true;
						}

						if (!aitaobao) {
							for (int i = 2; i < valueArray.length; i++) {
								if (!valueArray[i].isEmpty()) {
									String redirectHost = DumpReferFeature.getHost(valueArray[i]);
									if (redirectHost.compareToIgnoreCase("http://ai.taobao.com/") == 0
											|| site.contains(redirectHost)) {
										taobao_ai_prefix++;
										break;
									}
								}
							}
						}
					}
				}

				taobaohost_prefix = taobaoHostSet.size();

				String r_prefix = keyArray[0];

				// Each sample is followed by a tab, so the line ends with a tab when any sample
				// exists.
				String sample_url = "";
				for (int i = 0; i < prefixUrlSet.size(); i++)
					sample_url = sample_url + prefixUrlSet.get(i) + "\t";

				context.write(new Text("P" + "\t" + r_prefix),
						new Text("total_prefix:" + String.valueOf(total_prefix) + "\t"
								+ "taobao_prefix:" + String.valueOf(taobao_prefix) + "\t"
								+ "taobao/total:" + String.valueOf((double) taobao_prefix / (double) total_prefix) + "\t"
								+ "taobaohost:" + String.valueOf(taobaohost_prefix) + "\t" + "aitaobao:"
								+ String.valueOf(taobao_ai_prefix) + "\t" + "sampleurl:" + sample_url));

			} else {
				// Keys without a tab or with an unknown type letter write nothing.
				Counter ct = context.getCounter("Custom Counter", "Wrong Reduce Key Input");
				ct.increment(1);
				return;
			}
		}
	}

	/**
	 * Returns the substring between UrlInfo's domain offsets. Returns "" when either offset is
	 * negative, they are reversed, or either reaches the string's length; callers treat "" as no
	 * domain.
	 */
	public static String getDomain(String url)
	{
		UrlInfo rui = new UrlInfo(url);
		if (rui.getDomainHead() < 0 || rui.getDomainTail() < 0 || rui.getDomainHead() > rui.getDomainTail() ||
				rui.getDomainHead() >= url.length() || rui.getDomainTail() >= url.length()) return "";
		return url.substring(rui.getDomainHead(), rui.getDomainTail());
	}

	public static String getHost(String url)
	{
		UrlInfo rui = new UrlInfo(url);
		if (rui.getDomainHead() < 0 || rui.getHostTail() < 0 || rui.getHostHead() > rui.getHostTail() ||
				rui.getHostHead() >= url.length() || rui.getHostTail() >= url.length()) return "";
		return url.substring(0, rui.getHostTail()) + "/";
	}

	public static String getPrefix(String url)
	{
		UrlInfo rui = new UrlInfo(url);

		if (!url.endsWith("/")) return "";

		if (rui.getDomainHead() < 0 || rui.getHostTail() < 0 || rui.getHostHead() > rui.getHostTail() ||
				rui.getHostHead() >= url.length() || rui.getHostTail() >= url.length()) return "";

		if (url.length() < rui.getHostTail() + 3) return "";

		return url.substring(0, rui.getHostTail() + 3);
	}

	public static String getPage(String url)
	{
		int pos = url.indexOf('?');
		if (pos > 0) return url.substring(0, pos);
		return "";
	}

}
