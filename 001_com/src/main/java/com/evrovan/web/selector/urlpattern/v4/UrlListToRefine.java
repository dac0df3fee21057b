/*
 * Runs a Hadoop MapReduce job that regroups tab-separated records by site and turns each site's
 * URLs into refined URL pattern trees. The mapper reads the text after each line's first tab and
 * tags it as a pattern count, a refine count or a URL, keyed by site and a type code. Because keys
 * sort by site and then by type, a reducer sees a site's pattern counts, then its refine counts,
 * then its URLs. The counts build up in reducer fields and in the static
 * UrlPatternUtility.patCountMap, and the URL group then uses them. That group samples the URLs
 * down to a limit, builds the trees and writes them from a worker thread with a timeout; an
 * optional site list filters the mapper and a bypass flag echoes the records instead.
 */
package com.evrovan.web.selector.urlpattern.v4;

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
 * Groups pattern counts, refine counts and URLs per site, samples the URLs down to a limit
 * and writes the refined URL pattern trees.
 */
public class UrlListToRefine extends Configured implements Tool {
  /**
   * Job name given to Hadoop.
   */
  static final String NAME = "UrlListToRefine";
  /**
   * Configuration key for a boolean; when true the reducer echoes records and sampled URLs instead
   * of building trees.
   */
  static final String BYPASS_REFINE = "bypass.refine";
  /**
   * Configuration key for a URL of a file listing one site per line; mappers emit only records for
   * those sites.
   */
  static final String LIMIT_SITES = "limit.sites";

  /**
   * Map output key: sorting by site and then by type puts counts (0, 5) ahead of URLs (10) within
   * each site.
   */
  static final class RefineKey implements WritableComparable<RefineKey> {
    Text site = new Text("");
    int type = -1;
    public static final int TYPE_PATTERN_URL_COUNT = 0;
    public static final int TYPE_REFINE_URL_COUNT = 5;
    public static final int TYPE_REFINE_URL = 10;

    @Override
    public void write(DataOutput out) throws IOException {
      this.site.write(out);
      out.writeInt(this.type);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      this.site.readFields(in);
      this.type = in.readInt();
    }

    @Override
    public int compareTo(RefineKey o) {
      int cmp = this.site.compareTo(o.site);
      if (cmp != 0)
        return cmp;
      return this.type - o.type;
    }

    @Override
    public String toString() {
      return this.site.toString() + "," + this.type;
    }

  }

  private static class RefineMapper extends Mapper<LongWritable, Text, RefineKey, Text> {
    /**
     * Key and value are reused for every record the mapper emits.
     */
    RefineKey key = new RefineKey();
    Text val = new Text();

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      // The JVM accepts this factory only once, so it is set by the first mapper setup in the JVM
      // only. It lets java.net.URL open Hadoop filesystem paths for the site list.
      synchronized (UrlListToRefine.class) {
        if (!urlFactorySet) {
          URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
          urlFactorySet = true;
        }
      }
      // The file may sit on a Hadoop filesystem because of the stream handler factory installed
      // above.
      String limit_sites_file = context.getConfiguration().get(LIMIT_SITES);
      if (limit_sites_file != null) {
        InputStream in = new URL(limit_sites_file).openStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        while ((line = reader.readLine()) != null) {
          targetSites.add(new Text(line));
        }
        IOUtils.closeStream(in);
      }
      URLPattern.CHECK_ORIGINS = true;
    }

    @Override
    public void map(LongWritable lineNo, Text line_text, Context context) throws IOException, InterruptedException {
      String line = line_text.toString();
      // A line with no tab, or one whose only tab is the first character, yields no URL and is
      // dropped.
      int posTab = line.indexOf('\t');
      String url = null;
      if (posTab > 0) {
        url = line.substring(posTab + 1);
      }
      if (url == null)
        return;
      // the site starts right after the line prefix and its separator
      if (url.startsWith("INFOCOUNT")) {
        context.getCounter("MAPPER", "INFOCOUNT-LINE").increment(1);
        // "INFOCOUNT" is 9 characters, so index 10 skips it and one separator; for
        // "INFOCOUNT\ta.com\t..." the site is "a.com".
        int tab = url.indexOf('\t', 10);
        if (tab < 0)
          return;
        this.key.site.set(url.substring(10, tab));
        this.key.type = RefineKey.TYPE_PATTERN_URL_COUNT;
      } else if (url.startsWith("REFINECOUNT")) {
        context.getCounter("MAPPER", "REFINECOUNT-LINE").increment(1);
        // "REFINECOUNT" is 11 characters, so the site starts at 12 and ends at the next tab.
        int tab = url.indexOf('\t', 12);
        if (tab < 0)
          return;
        this.key.site.set(url.substring(12, tab));
        this.key.type = RefineKey.TYPE_REFINE_URL_COUNT;
      } else if (!url.startsWith("http")) {
        context.getCounter("MAPPER", "UNKNOWN-LINE").increment(1);
        return;
      } else {
        context.getCounter("MAPPER", "URL-LINE").increment(1);
        // URL lines are keyed by host without port, so they meet the count lines for that site.
        this.key.site.set(URLUtils.getDomainWithoutPort(url));
        this.key.type = RefineKey.TYPE_REFINE_URL;
      }
      this.val.set(url);
      // An empty site set means no filter; Text compares by content, so set lookups match on the
      // site string.
      if (targetSites.isEmpty() || targetSites.contains(this.key.site))
      context.write(this.key, this.val);
    }
  }

  private static class RefinePartitioner extends Partitioner<RefineKey, Text> {
    @Override
    public int getPartition(RefineKey key, Text value, int numPartitions) {
      // Partitions on the site only, so all three key types of a site reach the same reducer; the
      // mask clears the sign bit so negative hash codes still give a partition in range.
      return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  private static class RefineReducer extends Reducer<RefineKey, Text, Text, Text> {
    /**
     * Static limits read in setup; defaults are 2,000,000 sampled URLs and 30 minutes in
     * milliseconds.
     */
    static int LIMIT;
    static int TIMEOUT;
    Pattern tabPat = Pattern.compile("\t");
    /**
     * Site being processed and its totals; reduce resets them when the site changes.
     */
    Text SITE = new Text("");
    long SITE_URL_COUNT = 0;
    long SITE_REFINE_COUNT = 0;
    MessageDigest md = null;
    boolean bypassRefine = false;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      LIMIT = context.getConfiguration().getInt("sogou.refine.limit", 2000000);
      TIMEOUT = context.getConfiguration().getInt("sogou.refine.timeout", 30 * 60 * 1000);
      this.bypassRefine = context.getConfiguration().getBoolean(BYPASS_REFINE, false);
      try {
        this.md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }

    /**
     * Parses 7-field lines into pattern counts keyed by field 2 in the shared map, with a later
     * line for the same key overwriting; then adds exact plus non-exact counts over the whole map
     * to the site URL count.
     */
    private void handlePatternUrlCount(Iterable<Text> values, Context context) throws IOException, InterruptedException {
      for (Text value : values) {
        // In bypass mode every raw line is echoed under the site, including lines that fail the
        // field check.
        if (this.bypassRefine) {
          context.write(SITE, value);
        }
        String url = value.toString();
        String[] splits = tabPat.split(url);
        if (splits.length != 7)
          continue;
        UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
        pc.count_exact = Long.parseLong(splits[4]);
        pc.count_not_exact = Long.parseLong(splits[5]);
        pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
        UrlPatternUtility.patCountMap.put(splits[2], pc);
      }
      for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
        SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
      }
    }

    /**
     * Parses 4-field lines into a refine count per integer id in field 2, keeping the last value
     * for a repeated id, and adds their sum to the site refine count.
     */
    private void handleRefineUrlCount(Iterable<Text> values, Context context) throws IOException, InterruptedException {
      Map<Integer, Long> pat_refine_count_map = new HashMap<Integer, Long>();
      for (Text value : values) {
        if (this.bypassRefine) {
          context.write(SITE, value);
        }
        String line = value.toString();
        String[] splits = tabPat.split(line);
        if (splits.length != 4)
          continue;
        pat_refine_count_map.put(Integer.parseInt(splits[2]), Long.parseLong(splits[3]));
      }
      for (Long l : pat_refine_count_map.values()) {
        SITE_REFINE_COUNT += l;
      }
    }

    /**
     * When the site's refine count exceeds LIMIT, mod = LIMIT / count scales every pattern count
     * and sets the share of URLs kept; with a count of 0 or within the limit, mod stays 1 and
     * every URL is kept.
     */
    private ArrayList<String> handleRefineUrl(Iterable<Text> values) {
      ArrayList<String> refineUrls = new ArrayList<String>();

      // calculate threshold
      double mod = 1.0;
      if (SITE_REFINE_COUNT > LIMIT) {
        mod = LIMIT / (SITE_REFINE_COUNT + 0.);
        System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod + "; " + SITE.toString());
        for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
          pc.count_exact = (long) (pc.count_exact * mod);
          pc.count_not_exact = (long) (pc.count_not_exact * mod);
          pc.count_parent_total_with_sub = (long) (pc.count_parent_total_with_sub * mod);
        }
      }
      // Example: 8,000,000 refine URLs with LIMIT 2,000,000 give mod 0.25, so only hash values
      // within a quarter of each half of the long range pass.
      long threshold_pos = (long) (Long.MAX_VALUE * mod);
      long threshold_neg = (long) (Long.MIN_VALUE * mod);

      // sample the urls by their MD5 hash
      for (Text value : values) {
        if (mod < 1.) {
          // The choice depends only on the URL bytes, so the same URL is kept or dropped every
          // time; digest() also resets md for the next URL.
          md.update(value.getBytes(), 0, value.getLength());
          byte[] digest = md.digest();
          long digest_long = UrlLibrary.toLong(digest, 0);
          // Drops a URL whose digest-derived long lies beyond the scaled positive or negative
          // threshold.
          if (((digest_long >= 0 && digest_long > threshold_pos) || (digest_long <= 0 && digest_long < threshold_neg))) {
            continue;
          }
        }
        refineUrls.add(value.toString());
      }
      return refineUrls;
    }

    @Override
    protected void reduce(RefineKey key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      System.gc();
      System.out.println("KEY: " + key);
      // Keys arrive sorted, so a new site is detected at its first key group and the shared state
      // is cleared before its counts are read.
      if (!this.SITE.equals(key.site)) {
        UrlPatternUtility.patCountMap.clear();
        SITE_REFINE_COUNT = 0;
        SITE_URL_COUNT = 0;
        this.SITE.set(key.site);
      }
      if (key.type == RefineKey.TYPE_PATTERN_URL_COUNT) {
        this.handlePatternUrlCount(values, context);
      }
      if (key.type == RefineKey.TYPE_REFINE_URL_COUNT) {
        this.handleRefineUrlCount(values, context);
      }
      if (key.type == RefineKey.TYPE_REFINE_URL) {
        ArrayList<String> refineUrls = this.handleRefineUrl(values);
        // Bypass mode writes the sampled URLs under the site and skips tree building.
        if (bypassRefine) {
          for (String url : refineUrls) {
            context.write(key.site, new Text(url));
          }
          return;
        }
        System.err.println("REFINE: " + this.SITE + " URLCOUNT=" + this.SITE_URL_COUNT + " REFINECOUNT=" + this.SITE_REFINE_COUNT);
        // build pattern tree
        UrlPatternUtility upu = new UrlPatternUtility();
        // Catching Throwable means any error, including memory errors, for one site writes a
        // BUILD-FAILED record and the reducer moves on to the next key.
        try {
          upu.buildPatterns(refineUrls);
        } catch (Throwable e) {
          e.printStackTrace();
          context.write(new Text("BUILD-FAILED"), new Text(key.toString() + "\t" + this.SITE_REFINE_COUNT));
          return;
        }
        // print pattern tree
        RefineThread rt = new RefineThread(upu, context);
        rt.count = SITE_REFINE_COUNT;
        rt.key = new Text(this.SITE);
        rt.start();
        rt.join(TIMEOUT);
        // If the worker is still running, stop() raises ThreadDeath in it; join then waits for it
        // to end before the timeout record is written.
        if (rt.isAlive()) {
          rt.stop();
          rt.join();
          context.getCounter("REDUCER", "TIMEOUT").increment(1);
          context.write(new Text("REFINE-TIMEDOUT"), new Text(key.toString() + "\t" + this.SITE_REFINE_COUNT));
        }
        // Unlinks children, parents and origin sets and empties both host maps, dropping this
        // site's tree before the next key.
        for (URLPattern up : upu.hostPatMap.values()) {
          if (up.hasChildren())
            up.getChildren().clear();
          up.parent = null;
          up.originsNodesSet.clear();
        }
        upu.hostOriMap.clear();
        upu.hostPatMap.clear();
        return;
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {

    }

  }
  /**
   * Filled in mapper setup and shared by all mappers in the JVM; re-adding a site has no effect.
   */
  static Set<Text> targetSites = new HashSet<>();
  /**
   * Read and set only under the class lock in mapper setup.
   */
  private static boolean urlFactorySet = false;

  /**
   * For each host root pattern, rearranges and merges the tree and writes it as one RESULT line,
   * with each newline replaced by "|^||^|" and that marker also prefixed.
   */
  static class RefineThread extends Thread {
    UrlPatternUtility upu = null;
    Reducer.Context context = null;
    Text key = null;
    long count = 0L;

    public RefineThread(UrlPatternUtility upu, Reducer.Context context) {
      this.upu = upu;
      this.context = context;
    }

    public void run() {
      try {
        for (URLPattern rootPat : upu.hostPatMap.values()) {

          // re-arrange patterns
          URLPatternBuilder.reArrangeChildPatFrags(rootPat);

          // merge children nodes
          rootPat.merge();

          // print
          StringBuilder sb = new StringBuilder();
          rootPat.writeAll(sb, false);
          context.write(new Text("RESULT"), new Text("|^||^|" + sb.toString().replaceAll("\n", "|^||^|")));
        }
      } catch (Throwable e) {
        // ThreadDeath from a timeout stop is rethrown so it ends the thread without a FAILURE
        // record; other errors bump a counter and write the site and message, ignoring write
        // failures.
        if (e instanceof ThreadDeath)
          throw (ThreadDeath) e;
        e.printStackTrace();
        context.getCounter("REDUCER", "FAILURE").increment(1);
        try {
          context.write(new Text("FAILURE"), new Text(this.key.toString() + "\t" + e.getMessage()));
        } catch (IOException | InterruptedException e1) {
        }
      }
    }
  }

  /**
   * Map output uses RefineKey with the site partitioner; LZO text input gives offset and line
   * pairs, and reduce output is Text pairs in text format.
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
    return (job);
  }

  public int run(String[] args) throws Exception {
    Job job = createSubmittableJob(getConf(), args);
    // Job success maps to exit code 0, anything else to 1.
    int ret = job.waitForCompletion(true) ? 0 : 1;
    return (ret == 0) ? 0 : 1;
  }

  /**
   * ToolRunner puts generic -D options into the configuration, so bypass.refine, limit.sites and
   * sogou.refine.* can be set on the command line.
   */
  public static void main(String[] args) throws Exception {
    UrlListToRefine rc = new UrlListToRefine();
    System.exit(ToolRunner.run(rc, args));
  }

}
