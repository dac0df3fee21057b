/*
 * Runs a Hadoop job that turns crawled pages into link-stuffing feature lines for one configured
 * domain. The mapper loads four GBK word lists into prefix tries in setup. It then parses each
 * page into a jsoup document on a worker thread, with a 2-second limit. From the document it
 * derives five values: the largest run of on-domain links, plus title, menu, footer and fake-title
 * dictionary hits. The identity reducer writes the per-URL feature lines and the domain-keyed
 * trace lines ("Dump the", "Parser Timeout", "Parser the") unchanged.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.mapreduce.fileformat.OffsumPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.Page;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation") public class LinkStuffHomePageTest
		extends
		Configured implements
		Tool
{
	
	public static void main(String[] args) throws Exception
	{
		int status = ToolRunner.run(new LinkStuffHomePageTest(), args);
		System.exit(status);
	}
	
	/**
	 * The four positional values are read from the end of args, so any extra leading arguments are
	 * ignored. Fewer than four exits with status 1, and the method returns 0 on job success or 2
	 * on failure. The dictionary paths are relative, so the files shipped with -files must land in
	 * each task's working directory.
	 */
	@Override public int run(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err
					.println("./LinkStuffHomePage -files <configure> <domain> <urls> <result> <#task>");
			System.exit(1);
		}
		
		Configuration conf = this.getConf();
		conf.set("title", "./title.conf");
		conf.set("foot_nonu", "./foot_nonu.conf");
		conf.set("foot_verb", "./foot_verb.conf");
		conf.set("title_fake", "./title_fake.conf");
		String domain = args[args.length - 4];
		conf.set("domain", domain);
		Path input = new Path(args[args.length - 3]);
		Path output = new Path(args[args.length - 2]);
		// A non-integer last argument throws NumberFormatException before the job is built.
		int numTasks = Integer.parseInt(args[args.length - 1]);
		Job job = new Job(conf, "LinkStuffHomePageTest");
		
		job.setJarByClass(LinkStuffHomePageTest.class);
		
		// Setup MapReduce
		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);
		
		// Specify input and output DIRECTORYs (not files)
		job.setInputFormatClass(OffsumPageInputFormatV3.class);
		OffsumPageInputFormatV3.setInputPaths(job, new Path[] { input });
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}
	
	/**
	 * The static offsumPage field carries the current record into the parse Callable. The static
	 * keyText and valueText are reused for every output record.
	 */
	public static class DumpMapper
			extends
			Mapper<ImmutableBytesWritable, OffsumPageWritableV3, Text, Text>
	{
		private ExecutorService executor;
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();
		static OffsumPageWritableV3 offsumPage;
		/**
		 * Each trie maps every non-blank dictionary line to an empty value; only the key matters
		 * when matching.
		 */
		private Trie<String> title_trie = new PrefixTrie<String>();
		private Trie<String> foot_nonu_trie = new PrefixTrie<String>();
		private Trie<String> foot_verb_trie = new PrefixTrie<String>();
		private Trie<String> title_fake_trie = new PrefixTrie<String>();
		
		/**
		 * The four dictionaries are read in GBK in the same way. Blank lines are skipped, but kept
		 * lines are stored untrimmed, so leading or trailing spaces become part of the word. A
		 * missing file throws and fails the task.
		 */
		@Override protected void setup(Context context) throws IOException,
				InterruptedException
		{
			super.setup(context);
			this.executor = Executors.newSingleThreadExecutor();
			InputStreamReader isr = new InputStreamReader(new FileInputStream(
					context.getConfiguration().get("title")),
					Charset.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null)
			{
				if (line.trim().length() > 0)
				{
					title_trie.put(line, "");
				}
			}
			br.close();
			isr.close();
			isr = new InputStreamReader(new FileInputStream(context
					.getConfiguration().get("foot_nonu")),
					Charset.forName("GBK"));
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null)
			{
				if (line.trim().length() > 0)
				{
					foot_nonu_trie.put(line, "");
				}
			}
			br.close();
			isr.close();
			
			isr = new InputStreamReader(new FileInputStream(context
					.getConfiguration().get("foot_verb")),
					Charset.forName("GBK"));
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null)
			{
				if (line.trim().length() > 0)
				{
					foot_verb_trie.put(line, "");
				}
			}
			br.close();
			isr.close();
			
			isr = new InputStreamReader(new FileInputStream(context
					.getConfiguration().get("title_fake")),
					Charset.forName("GBK"));
			br = new BufferedReader(isr);
			line = null;
			while ((line = br.readLine()) != null)
			{
				if (line.trim().length() > 0)
				{
					title_fake_trie.put(line, "");
				}
			}
			br.close();
			isr.close();
			String domain = context.getConfiguration().get("domain");
			System.out.println(domain);
			
		}
		
		@Override protected void map(ImmutableBytesWritable key,
				OffsumPageWritableV3 value, final Context context)
				throws IOException, InterruptedException
		{
			
			Counter counter = context.getCounter("LinkStuffingJudge",
					"dump offsum pages");
			Counter counter1 = context.getCounter("LinkStuffingJudge",
					"judge link stuffing pages");
			Counter counter2 = context.getCounter("LinkStuffingJudge",
					"jsoup parse timeout");
			Counter counter_test_1 = context.getCounter("LinkStuffingJudge",
					"test line 1 ");
			Counter counter_test_2 = context.getCounter("LinkStuffingJudge",
					"test line 2 ");
			Counter counter_test_3 = context.getCounter("LinkStuffingJudge",
					"test line 3 ");
			Counter counter_test_4 = context.getCounter("LinkStuffingJudge",
					"test line 4 ");
			Counter counter_test_5 = context.getCounter("LinkStuffingJudge",
					"test line 5 ");
			
			counter.increment(1);
			
			String domain = context.getConfiguration().get("domain");
			if (value == null)
				return;
			
			// This must be assigned before the task is submitted, because the Callable reads the
			// static field, not a captured copy.
			offsumPage = value;
			
			if (WebUtils.domainOf(value.url).equals(domain))
				context.write(new Text(domain),
						new Text("Dump the " + value.url));
			
			try
			{
				// Each record gets a fresh single-thread executor, so a parse still running after
				// a timeout does not hold up the next record's parse.
				executor = Executors.newSingleThreadExecutor();
				FutureTask<Page> future = new FutureTask<Page>(
						new Callable<Page>()
						{
							public Page call() throws Exception
							{
								return offsumPage.toPage();
							}
						});
				
				executor.execute(future);
				
				Page page = null;
				
				try
				{
					// Parsing gets at most 2000 ms. On interruption or a parse exception, page
					// stays null and only test counter 4 or 5 records it.
					page = future.get(2000, TimeUnit.MILLISECONDS);
				}
				catch (InterruptedException e)
				{
					future.cancel(true);
					counter_test_4.increment(1);
					
				}
				catch (ExecutionException e)
				{
					future.cancel(true);
					counter_test_5.increment(1);
					
				}
				catch (TimeoutException e)
				{
					// On timeout the URL is appended, tab-separated, to the "error_url" value in
					// this task's configuration.
					String url = value.url;
					String error = context.getConfiguration().get("error_url");
					error = error + "\t" + url;
					context.getConfiguration().set("error_url", error);
					
					counter2.increment(1);
					future.cancel(true);
					
					if (WebUtils.domainOf(value.url).equals(domain))
						context.write(new Text(domain), new Text(
								"Parser Timeout " + value.url));
					
				}
				finally
				{
					executor.shutdown();
				}
				counter_test_1.increment(1);
				// Without a parsed page, no feature line is written for this record.
				if (page != null)
				{
					
					if (WebUtils.domainOf(value.url).equals(domain))
						context.write(new Text(domain), new Text(
								"Parser the " + value.url));
					
					counter_test_2.increment(1);
					
					Document doc = page.getDocument();
					// The link-run count uses the page's own domain, while the output filter below
					// compares against the configured domain.
					int big = judgeBigLiNum(doc, WebUtils.domainOf(page.getUrl()));
					int title = 0;
					int menu = 0;
					int foot = 0;
					int company = 0;
					
					if (judgeFoot(doc, foot_nonu_trie, foot_verb_trie)) foot = 1 ;
					if (judgeTitle(doc,title_trie)) title = 1;
					// The menu check matches against the same title dictionary as judgeTitle.
					if (judgeMenu(doc, title_trie)) menu = 1;
					if (judgeCompany(doc, title_fake_trie)) company = 1;
					
					counter_test_3.increment(1);
					
					keyText.set(page.getUrl());
					// The value is five tab-separated integers (big, title, menu, foot, company),
					// for example "12\t1\t0\t1\t0".
					valueText.set( String.valueOf(big) + "\t"
							+ String.valueOf(title) + "\t"
							+  String.valueOf(menu) + "\t"
							+  String.valueOf(foot) + "\t" 
							+  String.valueOf(company));
					

					if (WebUtils.domainOf(page.getUrl()).equals(domain))
					{
						counter1.increment(1);
						context.write(keyText, valueText);
					}
				}
			}
			catch (Exception e)
			{
				// Any other failure, such as in feature extraction or a write, is printed and the
				// record is skipped.
				e.printStackTrace();
			}
		}
		
		@Override protected void cleanup(Context context) throws IOException,
				InterruptedException
		{
			
			// Only the executor created for the last record is still referenced here.
			executor.shutdownNow();
		}
		
	}
	
	/**
	 * Passes every value through unchanged, so the output is the mapper's lines grouped by URL or
	 * domain key.
	 */
	public static class DumpReducer
			extends
			Reducer<Text, Text, Text, Text>
	{
		
		@Override protected void setup(Context context) throws IOException,
				InterruptedException
		{
			super.setup(context);
		}
		
		@Override protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException
		{
			
			for (Text value : values)
			{
				context.write(key, value);
			}
			
		}
		
		@Override protected void cleanup(Context context) throws IOException,
				InterruptedException
		{
			
			super.cleanup(context);
		}
		
	}
	
	static Pattern host_pattern = Pattern
			.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");
	
	// Only the first element carrying an href is inspected
	private static boolean findHrefNode(Element e, String domain)
	{
		Elements childrens = e.children();
		if (childrens == null)
			return false;
		
		childrens = e.getElementsByAttribute("href");
		for (Element el : childrens)
		{
			String href = el.attr("href");
			if (!WebUtils.domainOf(href).equalsIgnoreCase(domain))
			{
				if (href.startsWith("http://") || href.startsWith("https://")) return false;
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * Reports whether any title dictionary word occurs in the page title; find returning an empty
	 * key is taken to mean no hit.
	 */
	private static boolean judgeTitle(Document doc, Trie<String> titleTrie)
	{
		StringBuffer title = new StringBuffer();
		 title.append(doc.title());
		 
			Map.Entry<String, String> hitWord = titleTrie.find(title.toString());
			if (!hitWord.getKey().equals("")) return true;
			else return false;
	}
	
	private static boolean judgeMenu(Document doc, Trie<String> titleTrie)
	{
		StringBuffer menu = new StringBuffer();
		// 获取导航栏
		Elements el = doc
				.select("div.nav,div.menu,ul.nav,nav,div[class^=nav],div[id$=nav]");
		// Texts of all nav-like containers are concatenated without separators, so a word can also
		// match across the boundary of two elements.
		if (el != null)
			for (org.jsoup.nodes.Element e : el)
				menu.append(e.text());
		
		Map.Entry<String, String> hitWord = titleTrie.find(menu.toString());
		if (!hitWord.getKey().equals("")) return true;
		else return false;
	}
	
	private static boolean judgeCompany(Document doc, Trie<String> fakeTrie)
	{
		StringBuffer title = new StringBuffer();
		 title.append(doc.title());
		Map.Entry<String, String> hitWord = fakeTrie.find(title.toString());
		if (!hitWord.getKey().equals("")) return true;
		else return false;
		
	}
	
	/**
	 * True only when the footer text contains both a noun-list word and a verb-list word.
	 */
	private static boolean judgeFoot(Document doc, Trie<String> footNonuTrie,
			Trie<String> footVerbTrie)
	{
		StringBuffer foot = new StringBuffer();
		// 获取页脚内容
		Elements el = doc
				.select(".copyright,.footer,.foot,#copyright,#footer,#foot,[^id=foot],[^id=footer],[^id=copyright],div[id^=footer]");
		for (org.jsoup.nodes.Element e : el)
			foot.append(e.text());
		
		Map.Entry<String, String> hitNonu = footNonuTrie.find(foot.toString());
		Map.Entry<String, String> hitVerb = footVerbTrie.find(foot.toString());
		if (!hitNonu.getKey().equals("") && !hitVerb.getKey().equals(""))
			return true;
		else return false;
	}
	
	// Largest run of sibling li/dd/a elements whose links stay on the page's domain
	private static int judgeBigLiNum(Document doc, String domain)
	{
		// parent and big carry over across the li, dd and a passes, so the result is the largest
		// run found in any of the three.
		int count = 0, big = 0;
		Element parent = null;
		Element current = null;
		
		Elements el = doc.getElementsByTag("li");
		Map<Element, Integer> liCounts = new IdentityHashMap<Element, Integer>();
		for (Element e : el)
		{
			boolean re = findHrefNode(e,domain);
			
			if (e.parent() != current)
			{
				current = e.parent();
				// Only the li pass restores a parent's earlier count. This lets nested lists,
				// whose li elements interleave in document order, keep adding to their own
				// parent's tally.
				count = liCounts.containsKey(current) ? liCounts.get(current) : 0;
			}		
				if (re)
				{
					count++;
					liCounts.put(current, count);
				}
				
				// A different parent replaces the record only when its count exceeds big. While
				// scanning the recorded parent, big just tracks its count. Example: ul A reaches
				// 3, so big is 3 with parent A; then ul B's 4th qualifying li makes big 4 with
				// parent B, and its 5th makes big 5.
				if (e.parent() != parent && count > big)
				{
					big = count;
					parent = e.parent();
				}
				else if (e.parent() == parent)
				{
					big = count;
				}
			
		}
		
		
		count = 0;
		current = null;
		el = doc.getElementsByTag("dd");
		for (Element e : el)
		{
			boolean re = findHrefNode(e, domain);
			
			
			if (e.parent() != current)
			{
				current = e.parent();
				// Unlike the li pass, dd and a counts restart from zero whenever the parent
				// changes.
				count = 0;
			}
			
				if (re)
				{
					count++;
				}
				
				if (e.parent() != parent && count > big)
				{
					big = count;
					parent = e.parent();
				}
				else if (e.parent() == parent)
				{
					big = count;
				}
		}
		
		count = 0;
		current = null;
		el = doc.getElementsByTag("a");
		for (Element e : el)
		{
			boolean re = findHrefNode(e, domain);
			
			
			if (e.parent() != current)
			{
				current = e.parent();
				count = 0;
			}
			
				if (re)
				{
					count++;
				}
				
				if (e.parent() != parent && count > big)
				{
					big = count;
					parent = e.parent();
				}
				else if (e.parent() == parent)
				{
					big = count;
				}
		}
		
	return big;
	}
}
