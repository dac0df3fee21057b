/*
 * Runs a Hadoop job that groups URL list records by site and refines each site's URL patterns. The
 * mapper keeps the text after each line's first tab, sorts it into pattern-count, refine-count or
 * URL records, and keys it by site and record type. The partitioner routes by site alone, so one
 * reducer sees all three kinds for a site, sorted by type. The reducer keeps per-site counts in
 * fields and in UrlPatternUtility.patCountMap, resets them when the site changes, samples the URLs
 * down to a limit, builds patterns, and refines them in a thread with a timeout.
 */
package com.evrovan.web.selector.urlpattern.v1;

import com.hadoop.mapreduce.LzoTextInputFormat;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsUrlStreamHandlerFactory;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlListToRefine extends Configured implements Tool {
	static final String NAME = "UrlListToRefine";
	static final String BYPASS_REFINE = "bypass.refine";
	static final String LIMIT_SITES = "limit.sites";
	
	/**
	 * The type values sort pattern counts (0) before refine counts (5) before URLs (10); no
	 * grouping comparator is set, so each site and type pair gets its own reduce call.
	 */
	static final class RefineKey implements WritableComparable<RefineKey> {
		Text site = new Text("");
		int type = -1;
		public static final int TYPE_PATTERN_URL_COUNT = 0;
		public static final int TYPE_REFINE_URL_COUNT = 5;
		public static final int TYPE_REFINE_URL = 10;
		
		@Override
		public void write(DataOutput out) throws IOException {
			site.write(out);
			out.writeInt(type);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			site.readFields(in);
			type = in.readInt();
		}

		@Override
		public int compareTo(RefineKey o) {
			int cmp = site.compareTo(o.site);
			if (cmp != 0) return cmp;
			// The types are small, so the subtraction can't overflow.
			return type - o.type;
		}
		
		@Override
		public String toString() {
			return site.toString() + "," + type;
		}
	}
	
	private static class RefineMapper extends Mapper<LongWritable, Text, RefineKey, Text> {
		RefineKey key = new RefineKey();
		Text val = new Text();
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			try {
				// The factory lets java.net.URL open Hadoop filesystem paths, such as the file
				// named by limit.sites; the JVM accepts a factory only once and throws an Error
				// after that.
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}
			String limit_sites_file = context.getConfiguration().get(UrlListToRefine.LIMIT_SITES);
			if (limit_sites_file != null) {
				InputStream in = new URL(limit_sites_file).openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Each line is one site, matched exactly against the site part of the map
					// keys; the set is static, so every task in the JVM shares it.
					UrlListToRefine.targetSites.add(new Text(line));
				}
				IOUtils.closeStream(in);
			}
		}
		
		@Override
		public void map(LongWritable lineNo, Text line_text, Context context)
				throws IOException, InterruptedException {
			String line = line_text.toString();
			int posTab = line.indexOf('\t');
			String url = null;
			// A line with no tab, or one that starts with a tab, gives no URL and is dropped.
			if (posTab > 0)
				url = line.substring(posTab + 1);
			if (url == null)
				return;
			if (url.startsWith("INFOCOUNT")) {
				context.getCounter("MAPPER", "INFOCOUNT-LINE").increment(1);
				// Offset 10 skips the nine letters of INFOCOUNT and one separator, so for
				// INFOCOUNT, tab, S, tab, rest the site is S.
				int tab = url.indexOf('\t', 10);
				if (tab < 0)
					return;
				key.site.set(url.substring(10, tab));
				key.type = RefineKey.TYPE_PATTERN_URL_COUNT;
			} else if (url.startsWith("REFINECOUNT")) {
				context.getCounter("MAPPER", "REFINECOUNT-LINE").increment(1);
				// Likewise, 12 skips the eleven letters of REFINECOUNT and its separator.
				int tab = url.indexOf('\t', 12);
				if (tab < 0)
					return;
				key.site.set(url.substring(12, tab));
				key.type = RefineKey.TYPE_REFINE_URL_COUNT;
			} else if (url.startsWith("http")) {
				context.getCounter("MAPPER", "URL-LINE").increment(1);
				key.site.set(URLUtils.getDomainWithoutPort(url));
				key.type = RefineKey.TYPE_REFINE_URL;
			} else {
				context.getCounter("MAPPER", "UNKNOWN-LINE").increment(1);
				return;
			}

			val.set(url);
			// An empty site set means no limit file was read, so every site passes.
			if (!targetSites.isEmpty() && !targetSites.contains(key.site)) {
				return;
			}
			context.write(key, val);
		}
	}
	
	private static class RefinePartitioner extends Partitioner<RefineKey, Text> {
		@Override
		public int getPartition(RefineKey key, Text value, int numPartitions) {
			// Masking the sign bit keeps a negative hash code from giving a negative partition.
			return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}
	
	private static class RefineReducer extends Reducer<RefineKey, Text, Text, Text> {
		static int LIMIT;
		static int TIMEOUT;
		Pattern tabPat = Pattern.compile("\t");
		Text SITE = new Text("");
		/**
		 * These per-site totals carry over between reduce calls; they hold only because one
		 * reducer gets all keys of a site in a row.
		 */
		long SITE_URL_COUNT = 0;
		long SITE_REFINE_COUNT = 0;
		MessageDigest md = null;
		boolean bypassRefine = false;
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
			// Both settings are static, so all reducer instances in the JVM share them; the
			// defaults are 1,000,000 URLs per site and 900,000 milliseconds.
			RefineReducer.LIMIT = context.getConfiguration().getInt("sogou.refine.limit", 1000000);
			RefineReducer.TIMEOUT = context.getConfiguration().getInt("sogou.refine.timeout", 900 * 1000);
			this.bypassRefine = context.getConfiguration().getBoolean(UrlListToRefine.BYPASS_REFINE, false);
			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		
		private void handlePatternUrlCount(Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// With bypass set, each raw record is echoed under the site before it is parsed.
			for (Text value : values) {
				if (this.bypassRefine) {
					context.write(SITE, value);
				}
				String url = value.toString();
				String splits[] =tabPat.split(url);
				// Only records with exactly seven tab fields count: field 2 names the pattern and
				// fields 4 to 6 give its counts, and a repeated pattern replaces the earlier
				// entry.
				if (splits.length != 7) {
					continue;
				}
				UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
				pc.count_exact = Long.parseLong(splits[4]);						
				pc.count_not_exact = Long.parseLong(splits[5]);
				pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
				UrlPatternUtility.patCountMap.put(splits[2], pc);
			}
			
			// The site total sums the exact and non-exact counts over the whole map, which was
			// cleared when this site began.
			for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
				SITE_URL_COUNT += pc.count_exact;
				SITE_URL_COUNT += pc.count_not_exact;
			}
		}
		
		private void handleRefineUrlCount(Iterable<Text> values, Context context )throws IOException, InterruptedException {
			Map<Integer, Long> pat_refine_count_map = new HashMap<Integer, Long>();
			for (Text value : values) {
				if (this.bypassRefine) {
					context.write(SITE, value);
				}
				String line = value.toString();
				String[] splits = tabPat.split(line);
				if (splits.length != 4) {
					continue;
				}
				// Entries are keyed by the integer in field 2, so a repeated key keeps only its
				// last count before the sum.
				pat_refine_count_map.put(Integer.parseInt(splits[2]), Long.parseLong(splits[3]));
			}
			for (Long l : pat_refine_count_map.values()) {
				SITE_REFINE_COUNT += l;
			}
		}
		
		private ArrayList<String> handleRefineUrl(Iterable<Text> values) {
			ArrayList<String> refineUrls = new ArrayList<String>();
			double mod = 1.0;
			// Example: with a limit of 1,000,000 and 4,000,000 refine URLs, mod is 0.25, and every
			// pattern count is scaled by it and truncated, the same factor the sampling below
			// uses.
			if (SITE_REFINE_COUNT > LIMIT) {
				mod = (double)LIMIT / SITE_REFINE_COUNT;
				System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod + "; " + SITE);
				for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
					pc.count_exact = (long)(pc.count_exact * mod);
					pc.count_not_exact = (long)(pc.count_not_exact * mod);
					pc.count_parent_total_with_sub = (long)(pc.count_parent_total_with_sub * mod);
				}
			}
			// The thresholds are the long range scaled by mod; with mod 0.25 a URL is kept only
			// when its digest value lies within the middle quarter of that range.
			long threshold_pos = (long) (Long.MAX_VALUE * mod);
			long threshold_neg = (long) (Long.MIN_VALUE * mod);
			for (Text value : values) {
				if (mod < 1.0) {
					// deterministic sampling: keep URLs whose MD5 prefix falls within the scaled range
					md.update(value.getBytes(), 0, value.getLength());
					// digest() resets the MessageDigest, so each URL is hashed alone and the same
					// URL always gets the same decision.
					byte [] digest = md.digest();
					long digest_long = UrlLibrary.toLong(digest, 0);
					if (digest_long >= 0 && digest_long > threshold_pos
							|| digest_long <= 0 && digest_long < threshold_neg)
						continue;
				}
				refineUrls.add(value.toString());
			}
			return refineUrls;
		}
		
		@Override
		protected void reduce(RefineKey key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Types arrive in the order 0, 5, 10, so both counts are set before the URL call for
			// the same site.
			System.gc();
			System.out.println("KEY: " + key );
			// A new site starts with zero counts and an empty pattern map; Text.set copies the
			// site, so SITE does not change when Hadoop reuses the key object.
			if (!SITE.equals(key.site)) {
				UrlPatternUtility.patCountMap.clear();
				SITE_REFINE_COUNT = 0;
				SITE_URL_COUNT = 0;
				SITE.set(key.site);
			}
			
			if (key.type == RefineKey.TYPE_PATTERN_URL_COUNT) {
				handlePatternUrlCount(values, context);
			}
			if (key.type == RefineKey.TYPE_REFINE_URL_COUNT) {
				handleRefineUrlCount(values, context);
			}
			if (key.type == RefineKey.TYPE_REFINE_URL) {
				ArrayList<String> refineUrls = handleRefineUrl(values);
				// With bypass set, the sampled URLs are written out as they are and no patterns
				// are built.
				if (this.bypassRefine) {
					for (String url : refineUrls) {
						context.write(key.site, new Text(url));
					}
					return;
				}
				System.err.println("REFINE: " + SITE + " URLCOUNT=" + SITE_URL_COUNT + " REFINECOUNT=" + SITE_REFINE_COUNT);
				
				UrlPatternUtility upu = new UrlPatternUtility();
				try {
					upu.buildPatterns(refineUrls);
				} catch (Throwable e) {
					e.printStackTrace();
					context.write(new Text("BUILD-FAILED"), new Text(key.toString() + "\t" + SITE_REFINE_COUNT));
					return;
				}
				
				RefineThread rt = new RefineThread(upu, context);
				rt.count = SITE_REFINE_COUNT;
				rt.key = new Text(SITE);
				rt.start();
				// Waits up to TIMEOUT milliseconds; a thread still running after that is stopped,
				// waited for, and reported with a counter and a REFINE-TIMEDOUT record.
				rt.join(RefineReducer.TIMEOUT);
				if (rt.isAlive()) {
					rt.stop();
					rt.join();
					context.getCounter("REFINE-TIMEOUT", "REFINE-COUNT").increment(SITE_REFINE_COUNT);
					context.write(new Text("REFINE-TIMEDOUT"), new Text(key.toString() + "\t" + SITE_REFINE_COUNT));
				}
				// Breaks the links among this site's patterns and empties their origin maps once
				// refinement has finished or been stopped.
				for (URLPattern up : upu.hostPatMap.values()) {
					up.children.clear();
					up.parent = null;
					up.originsMap.clear();
				}
				return;
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}
	
	static Set<Text> targetSites = new HashSet<Text>();
	
	/**
	 * Refines every root pattern of one site away from the reduce thread, so the reducer can bound
	 * the work by time; it writes through the reducer's context.
	 */
	static class RefineThread extends Thread {
		UrlPatternUtility upu = null;
		Reducer.Context context = null;
		Text key = null;
		long count = 0;
		public RefineThread(final UrlPatternUtility upu, final Reducer.Context context) {
			this.upu = upu;
			this.context = context;
		}
		
		public void run() {
    		try {
				for (URLPattern rootPat : upu.hostPatMap.values()) {
					rootPat.reArrangeChildPatFrags();
					upu.merge(rootPat);
					StringBuilder sb = new StringBuilder();
					rootPat.writeAll(sb);
					// Each root's tree is written as one RESULT line, with a leading marker and
					// every newline replaced by |^||^|.
					context.write(new Text("RESULT"), new Text("|^||^|" + sb.toString().replaceAll("\n", "|^||^|")));
				}
			} catch (Throwable e) {
				// ThreadDeath from stop() is rethrown, so a stopped thread ends without a FAILURE
				// record; any other error writes FAILURE with the site and the message.
				if (e instanceof ThreadDeath) {
					throw (ThreadDeath) e;
				}
				e.printStackTrace();
				try {
					context.write(new Text("FAILURE"), new Text(key.toString() + "\t" + e.getMessage()));
				} catch (IOException | InterruptedException ignore) {}
			}
		}
	}
	
	/**
	 * Input is LZO-compressed text, read by line, and output is tab-separated text.
	 */
	public static Job createSubmittableJob(Configuration conf, String[] args) throws IOException {
		Job job = new Job(conf, NAME);
		job.setJarByClass(UrlListToRefine.class);
		job.setMapperClass(RefineMapper.class);
		job.setPartitionerClass(RefinePartitioner.class);
		job.setReducerClass(RefineReducer.class);
		job.setMapOutputKeyClass(RefineKey.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		job.setInputFormatClass(LzoTextInputFormat.class);
		return job;
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = createSubmittableJob(getConf(), args);
		// Exit code 0 means the job succeeded, and 1 means it failed.
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	public static void main(String[] args) throws Exception {
		UrlListToRefine rc = new UrlListToRefine();
		System.exit(ToolRunner.run(rc, args));
	}
}
