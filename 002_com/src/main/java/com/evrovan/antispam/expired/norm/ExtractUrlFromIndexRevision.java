/*
 * Compares two index listings of URL and signature pairs, keeping only URLs that hit a host,
 * domain or regex list. OldMapper and NewMapper each load that list from the local file
 * host.dis.list in setup. They drop URLs that miss it and emit the URL with an "old" or "new"
 * tagged signature. ExtractReducer sees both sides of each URL together: URLs found only in new,
 * or in both with different signatures, go to the main output, and URLs found only in old go to
 * the "dead" named output.
 */
package com.evrovan.antispam.expired.norm;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtractUrlFromIndexRevision extends Configured implements Tool {
	/**
	 * Tags every kept record "old"; apart from that tag its code matches NewMapper, so a change to
	 * filtering or parsing must be made in both for the two sides to stay comparable.
	 */
	public static class OldMapper	extends Mapper<Object, Text, Text, Text> {
		
		/**
		 * Keys are exact host strings from list lines of kind host; the stored value is only the
		 * kind and is never read, so the map works as a set.
		 */
		private HashMap<String, String> hostSet = new HashMap<String, String>();
		
		private HashMap<String, String> domainSet = new HashMap<String, String>();
		
		/**
		 * Keys are regular expressions tested against the whole URL; HashMap iteration order is
		 * unspecified, so when several patterns match, which one is returned and counted is not
		 * fixed.
		 */
		private HashMap<String, String> regexSet = new HashMap<String, String>();

		/**
		 * Checks exact host first, then exact domain, then each regex with matches(), which needs
		 * a full-string match rather than find. Host and domain are cut from the URL at the
		 * offsets UrlInfo reports. Returns null for non-http URLs or no hit, and map uses that
		 * null to drop the record.
		 */
		private String getHitExpression(String url) {
			if (!url.startsWith("http"))
				return null;
			UrlInfo ui = new UrlInfo(url);
			String host = url.substring(ui.getHostHead(), ui.getHostTail());
			String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
			if (hostSet.containsKey(host)) {
				return host;
			}
			if (domainSet.containsKey(domain)) {
				return domain;
			}
			for (String regex : regexSet.keySet()) {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(url);
				if (matcher.matches()) {
					return regex;
				}
			}
			
			return null;
		}
		
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = value.toString().trim();
			String fields[] = line.split("\\s+");
			String url = fields[0];
			// fields[1] is read below, so a line with a single field is skipped here.
			if (!url.startsWith("http") || fields.length < 2)
				return;
			
			//keep only the url which hits the host list
			String hitExpression = getHitExpression(url);
			if (hitExpression == null)
				return;
			
			String sig = fields[1];
			String tag = "old";
			// One counter per matched list entry, named for example "old\ta.com", shows hits per
			// entry; the second counter totals kept old records.
			Counter ct = context.getCounter("My Counters Host", tag + "\t" + hitExpression);
			ct.increment(1);
			ct = context.getCounter("My Counters", tag);
			ct.increment(1);
			//key: url	value: old <sig>
			context.write(new Text(url), new Text(tag + "\t" + sig));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// Relative path: the file must be in the task's working directory, and if it is
			// missing FileInputStream throws and the task fails in setup.
			String file = "host.dis.list";
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
			BufferedReader br = new BufferedReader(isr);
			
			String line = null;
			while ((line = br.readLine()) != null) {
				// List lines are "<entry>\t<kind>", where kind is host, domain or regex, compared
				// case-insensitively; lines of any other kind are ignored.
				String[] fields = line.split("\t");
				String url = fields[0].trim();
				// A line without a tab yields one field and is skipped; the trim above runs on it,
				// but its result is then discarded.
				if (fields.length < 2)
					continue;
				String tag = fields[1];
				if (tag.equalsIgnoreCase("host")) {
					hostSet.put(url, fields[1]);
				}
				else if (tag.equalsIgnoreCase("domain")) {
					domainSet.put(url, fields[1]);
				}
				else if (tag.equalsIgnoreCase("regex")) {
					regexSet.put(url, fields[1]);
				}
			}
			br.close();
			isr.close();
		}
	}
	
	/**
	 * Same filtering as OldMapper against the same list file, but it tags records "new"; the
	 * reducer relies on these two tags to tell the sides apart.
	 */
	public static class NewMapper	extends Mapper<Object, Text, Text, Text> {
		
		private HashMap<String, String> hostSet = new HashMap<String, String>();
		
		private HashMap<String, String> domainSet = new HashMap<String, String>();
		
		private HashMap<String, String> regexSet = new HashMap<String, String>();

		private String getHitExpression(String url) {
			if (!url.startsWith("http"))
				return null;
			UrlInfo ui = new UrlInfo(url);
			String host = url.substring(ui.getHostHead(), ui.getHostTail());
			String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
			if (hostSet.containsKey(host)) {
				return host;
			}
			if (domainSet.containsKey(domain)) {
				return domain;
			}
			for (String regex : regexSet.keySet()) {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(url);
				if (matcher.matches()) {
					return regex;
				}
			}
			
			return null;
		}
		
		@Override
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
			
			String line = value.toString().trim();
			String fields[] = line.split("\\s+");
			String url = fields[0];
			if (!url.startsWith("http") || fields.length < 2)
				return;
			
			//keep only the url which hits the host list
			String hitExpression = getHitExpression(url);
			if (hitExpression == null)
				return;
			
			String sig = fields[1];
			// Must stay "new" followed by a tab: ExtractReducer tests this prefix and strips four
			// characters.
			String tag = "new";
			Counter ct = context.getCounter("My Counters Host", tag + "\t" + hitExpression);
			ct.increment(1);
			ct = context.getCounter("My Counters", tag);
			ct.increment(1);
			//key: url	value: new <sig>
			context.write(new Text(url), new Text(tag + "\t" + sig));
		}
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			String file = "host.dis.list";
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
			BufferedReader br = new BufferedReader(isr);
			
			String line = null;
			while ((line = br.readLine()) != null) {
				String[] fields = line.split("\t");
				String url = fields[0].trim();
				if (fields.length < 2)
					continue;
				String tag = fields[1];
				if (tag.equalsIgnoreCase("host")) {
					hostSet.put(url, fields[1]);
				}
				else if (tag.equalsIgnoreCase("domain")) {
					domainSet.put(url, fields[1]);
				}
				else if (tag.equalsIgnoreCase("regex")) {
					regexSet.put(url, fields[1]);
				}
			}
			br.close();
			isr.close();
		}
	}
	public static class ExtractReducer	extends Reducer<Text, Text, Text, Text> {
		/**
		 * Created in setup and closed in cleanup; the close is needed for records written to the
		 * "dead" output to be flushed.
		 */
		private MultipleOutputs<Text,Text> mos = null;
		protected void cleanup(Context context)	throws IOException, InterruptedException {
			mos.close();
		}
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			mos = new MultipleOutputs(context);
		}
		
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Records, for one URL, whether each side appeared and its signature; if a side
			// appears more than once, the last value seen wins.
			boolean isNew = false;
			boolean isOld = false;
			String oldSig = "";
			String newSig = "";
			String valueStr = "";
			for (Text value : values) {
				valueStr = value.toString();
				// substring(4) skips the three-letter tag and its tab, so "old\t9F3C" gives
				// "9F3C".
				if (valueStr.startsWith("old")) {
					isOld = true;
					//old\t
					oldSig = valueStr.substring(4);
				}
				else if (valueStr.startsWith("new")) {
					isNew = true;
					//new\t
					newSig = valueStr.substring(4);
				}
			}
			
			Counter ct = null;
			// Both sides with equal signatures (compared case-insensitively) are only counted.
			// Both with different signatures, or new only, are written to the main output with a
			// null value. The mappers emit only old or new values, so the outer else means old
			// only, which goes to dead.
			if (isNew) {
				if (isOld) {
					ct = context.getCounter("My Counters", "intersection doc num");
					ct.increment(1);
					//compare signature
					if (oldSig.equalsIgnoreCase(newSig)) {
						ct = context.getCounter("My Counters", "intersection samesig doc num");
						ct.increment(1);
					}
					else {
						ct = context.getCounter("My Counters", "intersection diffsig doc num");
						ct.increment(1);
						context.write(key, null);
					}
				}
				else {
					ct = context.getCounter("My Counters", "new indexed doc num");
					ct.increment(1);
					context.write(key, null);
				}
			}
			else {
				ct = context.getCounter("My Counters", "new unindexed doc num");
				ct.increment(1);
				//put to dead
				mos.write("dead", key, null);
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			System.exit(ToolRunner.run(new ExtractUrlFromIndexRevision(), args));
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		// Fewer than four arguments prints usage and returns 1; a non-numeric taskNum throws
		// NumberFormatException, which main catches and turns into exit code 1.
		if (args.length < 4) {
			System.err.println("hadoop jar xxs.jar <old.index> <new.index> <output> <#taskNum>");
			return 1;
		}
		
		String oldIndex = args[0];
		String newIndex = args[1];
		String output = args[2];
		int taskNum = Integer.parseInt(args[3]);
		
		Path outPath = new Path(output);
		
		Configuration conf = getConf();
		
		Job job = new Job(conf, "compare index url");
		job.setJarByClass(ExtractUrlFromIndexRevision.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(ExtractReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(taskNum);
		
		// Applies to the main output only; the dead named output registered below uses
		// TextOutputFormat.
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		// Each input path gets its own mapper, and the mapper is what sets the old or new tag, so
		// swapping the first two arguments swaps the meaning of the output.
		MultipleInputs.addInputPath(job, new Path(oldIndex), TextInputFormat.class, OldMapper.class);
		MultipleInputs.addInputPath(job, new Path(newIndex), TextInputFormat.class, NewMapper.class);
		FileOutputFormat.setOutputPath(job, outPath);
		
		MultipleOutputs.addNamedOutput(job, "dead", TextOutputFormat.class, Text.class, Text.class);
		
		boolean succeed = job.waitForCompletion(true);
		return (succeed ? 0 : 2);
	}
}
