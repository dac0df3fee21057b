/*
 * Refines URL patterns per site as one Hadoop job: the mapper tags each input line as a
 * pattern-count line, a refine-count line or a URL and keys it by site and that tag. The
 * partitioner sends every key of a site to one reducer, and the key order delivers that site's
 * count lines before its URLs. The reducer fills the shared pattern-count map and refine total
 * from the counts, subsamples the URLs when the total exceeds a limit, and then builds and merges
 * patterns on a separate thread bounded by a timeout. Each site yields RESULT lines, or a
 * BUILD-FAILED, REFINE-TIMEDOUT or FAILURE line.
 */
package com.evrovan.web.selector.urlpattern.v3;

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

/**
 * Running as a Tool lets ToolRunner apply generic options such as -D key=value to the
 * configuration that the job and its tasks read.
 */
public class UrlListToRefine extends Configured implements Tool {

	static final String NAME = "UrlListToRefine";
	/**
	 * Boolean flag; the reducer reads the same literal key, and when it is true count lines pass
	 * through unchanged and the sampled URLs are written instead of patterns.
	 */
	static final String BYPASS_REFINE = "bypass.refine";
	/**
	 * Names a file, opened as a URL, that lists one site per line; when it is set, the mapper
	 * drops records of any other site.
	 */
	static final String LIMIT_SITES = "limit.sites";
	
	/**
	 * Map output key; it sorts by site and then by type, so within a site the reducer sees type 0,
	 * then 5, then 10, and each (site, type) pair is a separate reduce call.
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
			// The types are small constants, so the subtraction cannot overflow.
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
		protected void setup(Mapper<LongWritable, Text, RefineKey, Text>.Context context) 
				throws IOException, InterruptedException {
			try {
				URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
			} catch (Error alreadySet) {
				// set by an earlier task in this JVM: it serves this one too
			}
			String limit_sites_file = context.getConfiguration().get(LIMIT_SITES);
			
			if (limit_sites_file != null) {
				// The stream handler factory set above lets this URL name a Hadoop file system
				// path as well as a standard scheme.
				InputStream in = new URL(limit_sites_file).openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = null; 
				while ((line = reader.readLine()) != null) {
					targetSites.add(new Text(line));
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
			// A line that has no tab, or that starts with one, leaves url null and is skipped.
			if (posTab > 0)
				url = line.substring(posTab + 1);
			if (url == null) {
				return;
			}
			
			if (url.startsWith("INFOCOUNT")) {
				context.getCounter("MAPPER", "INFOCOUNT-LINE").increment(1);
				
				// the site starts after the prefix and its separator
				int tab = url.indexOf('\t', "INFOCOUNT".length() + 1);
				
				// Without a tab after the site there are no count fields, so the line is dropped.
				if (tab < 0) { return; }
				
				key.site.set(url.substring("INFOCOUNT".length() + 1, tab));
				key.type = RefineKey.TYPE_PATTERN_URL_COUNT; 
				
			} else if (url.startsWith("REFINECOUNT")) {
				context.getCounter("MAPPER", "REFINECOUNT-LINE").increment(1);
				
				int tab = url.indexOf('\t', "REFINECOUNT".length() + 1);
				
				if (tab < 0) { return; }
				
				key.site.set(url.substring("REFINECOUNT".length() + 1, tab));
				key.type = RefineKey.TYPE_REFINE_URL_COUNT; 
				
			} else if (url.startsWith("http")) {
				context.getCounter("MAPPER", "URL-LINE").increment(1);
				
				// URL lines are keyed by their host with the port removed.
				key.site.set(URLUtils.getDomainWithoutPort(url));
				key.type = RefineKey.TYPE_REFINE_URL; 
			} else {
				context.getCounter("MAPPER", "UNKNOWN-LINE").increment(1);
				return;
			}
			
			val.set(url);
			// filter out sites if necessary
			if (!targetSites.isEmpty() && !targetSites.contains(key.site)) {
				return;
			}
			
			context.write(key, val);
		}
	}

	private static class RefinePartitioner extends Partitioner<RefineKey, Text> {

		@Override
		public int getPartition(RefineKey key, Text value, int numPartitions) {
			// Masking the sign bit keeps the partition non-negative even for a negative hashCode;
			// the type is ignored, so all three kinds of a site reach the same reducer.
			return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;			
		}
		
	}
	
	private static class RefineReducer extends Reducer<RefineKey, Text, Text, Text> {
		 
		Pattern tabPat = Pattern.compile("\t"); 
		
		/**
		 * Static, and set from the configuration in setup before any reduce call uses it.
		 */
		static int LIMIT; 
		static int TIMEOUT; 
		
		Text SITE = new Text(""); 
		/** number of exact urls and non-exact url*/
		long SITE_URL_COUNT = 0; 
		long SITE_REFINE_COUNT = 0; 
		MessageDigest md = null;
		boolean bypassRefine = false;
		
		@Override
		protected void setup(Reducer<RefineKey, Text, Text, Text>.Context context) 
				throws IOException, InterruptedException {
			super.setup(context);
			// Defaults are a limit of 1,000,000 refine URLs and a timeout of 900,000 ms for the
			// refine thread.
			LIMIT = context.getConfiguration().getInt("sogou.refine.limit", 1000000);
			TIMEOUT = context.getConfiguration().getInt("sogou.refine.timeout", 900000);
			bypassRefine = context.getConfiguration().getBoolean("bypass.refine", false);

			try {
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		private void handlePatternUrlCount(Iterable<Text> values, Context context) 
				throws IOException, InterruptedException {
			for (Text value : values) {
				if (bypassRefine) {
					context.write(SITE, value); 
				}

				String url = value.toString();
				// Expected fields: INFOCOUNT, site, pattern key, an unused field, exact count,
				// non-exact count and parent total; other lengths are skipped, but in bypass mode
				// they have already been written.
				String[] splits = tabPat.split(url);
				if (splits.length != 7)
					continue;

				UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
				pc.count_exact = Long.parseLong(splits[4]);
				pc.count_not_exact = Long.parseLong(splits[5]);
				pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
				// A repeated pattern key overwrites its earlier counts.
				UrlPatternUtility.patCountMap.put(splits[2], pc);
			}

			// The map is cleared whenever the site changes, so this sum covers only the current
			// site.
			for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
				SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
			}
			
		}

		private void handleRefineUrlCount(Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			Map<Integer, Long> pat_refine_count_map = new HashMap<Integer, Long>(); 
			
			for (Text value : values) {
				if (bypassRefine) {
					context.write(SITE, value); 
				}
				String line = value.toString();
				String[] splits = tabPat.split(line);
				if (splits.length != 4)
					continue;
				// The key is the third field and the count the fourth; a repeated key keeps its
				// last count.
				pat_refine_count_map.put(Integer.parseInt(splits[2]), 
						Long.parseLong(splits[3]));
			}
			
			for (Long l : pat_refine_count_map.values()) {
				SITE_REFINE_COUNT += l; 
			}
			
		}

		/**
		 * Collects the refine urls of the current site. patCountMap and SITE_REFINE_COUNT
		 * must already be filled; when SITE_REFINE_COUNT exceeds LIMIT, the urls are
		 * subsampled by their MD5 digest and the pattern counts are scaled down.
		 * @param values
		 * @return the kept refine urls
		 */
		private ArrayList<String> handleRefineUrl(Iterable<Text> values) {

			ArrayList<String> refineUrls = new ArrayList<String>(); 
			
			double mod = 1.0;
			// Example: a total of 4,000,000 against a limit of 1,000,000 gives mod 0.25, so about
			// a quarter of the URLs are kept and every pattern count is scaled by 0.25.
			if (SITE_REFINE_COUNT > LIMIT) {
				mod = (double) LIMIT / SITE_REFINE_COUNT;
				System.out.println("EXCEEDING LIMIT=" + LIMIT + 
						"; MOD=" + mod + "; " + SITE ); 

				// adjust count of patterns
				for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
					// The compound assignment multiplies as a double and truncates back to long.
					pc.count_exact *= mod; 
					pc.count_not_exact *= mod; 
					pc.count_parent_total_with_sub *= mod;
				}
			}
			
			// The kept range [-MAX*mod, MAX*mod] covers about a fraction mod of all long values;
			// with mod 1 the test is skipped entirely.
			long threshold_pos = (long) (+1. * Long.MAX_VALUE * mod); 
			long threshold_neg = (long) (-1. * Long.MAX_VALUE * mod);
			
			for (Text value : values) {
				if (mod < 1.) {
					// digest() resets md, so each URL is hashed on its own, and the same URL is
					// always kept or always dropped.
					md.update(value.getBytes(), 0, value.getLength());
					byte[] digest = md.digest();

					long digest_long = UrlLibrary.toLong(digest, 0);

					if (!((digest_long >= 0 && digest_long <= threshold_pos) ||
							(digest_long <= 0 && digest_long >= threshold_neg))) {
						continue;
					}
				}
				refineUrls.add(value.toString());
			}
			return refineUrls; 
		}
		
		@Override
		protected void reduce(RefineKey key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			System.gc(); 
			System.out.println("KEY: " + key);
			
			// A new site begins at its first key, so the per-site map and totals are reset before
			// that site's count lines are read.
			if (!SITE.equals(key.site)) {
				UrlPatternUtility.patCountMap.clear(); 
				SITE_REFINE_COUNT = 0;
				SITE_URL_COUNT = 0; 
				SITE.set(key.site);
			}
			
			// Only one branch runs per call; the URL branch relies on earlier calls for the same
			// site having filled patCountMap and SITE_REFINE_COUNT.
			if (key.type == RefineKey.TYPE_PATTERN_URL_COUNT) {
				handlePatternUrlCount(values, context);
			} 
			
			if (key.type == RefineKey.TYPE_REFINE_URL_COUNT) {
				handleRefineUrlCount(values, context);
			}
			
			if (key.type == RefineKey.TYPE_REFINE_URL) {
				ArrayList<String> refineUrls = handleRefineUrl(values);
				// Bypass mode still subsamples, but writes the kept URLs under the site and builds
				// no patterns.
				if (bypassRefine) {
					for (String url : refineUrls) {
						context.write(key.site, new Text(url)); 
					}
					return;
				}
				System.err.println("REFINE: " + SITE + " URLCOUNT=" + SITE_URL_COUNT + 
						" REFINECOUNT=" + SITE_REFINE_COUNT);
				
				UrlPatternUtility upu = new UrlPatternUtility();
				try {
					upu.buildPatterns(refineUrls);
				} catch (Throwable e) {
					e.printStackTrace();
					context.write(new Text("BUILD-FAILED"), 
							new Text(key.toString() + "\t" + SITE_REFINE_COUNT)); 
					return; 
				}
				
				// The thread writes through the same context while this thread waits in join,
				// bounded by TIMEOUT milliseconds.
				RefineThread rt = new RefineThread(upu, context); 
				rt.count = SITE_REFINE_COUNT;  
				rt.key = new Text(SITE);
				rt.start();
				
				rt.join(TIMEOUT);
				if (rt.isAlive()) {
					// stop makes the thread throw ThreadDeath, and the join that follows waits
					// until it has ended before this site's timeout is reported.
					rt.stop();
					rt.join();
					context.getCounter("REFINE-TIMEOUT", "REFINE-COUNT").increment(SITE_REFINE_COUNT); 
					context.write(new Text("REFINE-TIMEDOUT"), 
							new Text(key.toString() + "\t" + SITE_REFINE_COUNT));
				}
				
				// Clears the parent, child and origin links of each host pattern once this site is
				// done.
				for (URLPattern up : upu.hostPatMap.values()) {
					up.children.clear(); 
					up.parent = null; 
					up.originsNodesSet.clear(); 
				}
			}
			
		}
		
		@Override
		protected void cleanup(Reducer<RefineKey, Text, Text, Text>.Context context) 
				throws IOException, InterruptedException {
		}
		
	};
	
	static Set<Text> targetSites = new HashSet<Text>(); 

	static class RefineThread extends Thread {
		UrlPatternUtility upu = null;
		Reducer<RefineKey, Text, Text, Text>.Context context = null; 
		Text key = null; 
		long count = 0; 
		
		public RefineThread(UrlPatternUtility upu, Reducer<RefineKey, Text, Text, Text>.Context context) {
			this.upu = upu;
			this.context = context;
		}
		
		@Override
		public void run() {
			try {
				// Each root pattern is rearranged and merged, then written out as a single RESULT
				// record.
				for (URLPattern rootPat : upu.hostPatMap.values()) {
					URLPatternBuilder.reArrangeChildPatFrags(rootPat);
					upu.merge(rootPat);
					StringBuilder sb = new StringBuilder(); 
					rootPat.writeAll(sb, false);
					// Newlines become the |^||^| marker, and the same marker is put in front, so
					// the text output keeps one record per line.
					context.write(new Text("RESULT"), 
							new Text("|^||^|" + sb.toString().replaceAll("\n", "|^||^|")));
				}
			} catch (Throwable e2) {
				// ThreadDeath is rethrown so that stop still ends the thread instead of being
				// reported as a FAILURE.
				if (e2 instanceof ThreadDeath) {
					throw (ThreadDeath) e2;
				}
				e2.printStackTrace();
				try {
					context.write(new Text("FAILURE"), 
							new Text(key.toString() + "\t" + e2.getMessage()));
				} catch (IOException | InterruptedException e1) {
					// ignored
				}
			}
		}
		
	}
	
	public static Job createSubmittableJob(Configuration conf, String args[])
			throws IOException {
		
		// normal job initilization 
		Job job = new Job(conf, NAME);
		// The job uses the LZO text input format, so map keys are byte offsets and values are
		// lines.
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
	
	public int run(String[] args) throws Exception {
		Job job = createSubmittableJob(getConf(), args);
		// Blocks until the job ends and maps success to exit code 0, failure to 1.
		int ret = job.waitForCompletion(true) ? 0 : 1;
		
		return ret;
	}
	
	public static void main(String[] args) throws Exception {
		UrlListToRefine rc = new UrlListToRefine(); 
		System.exit(ToolRunner.run(rc, args));
	}
}
