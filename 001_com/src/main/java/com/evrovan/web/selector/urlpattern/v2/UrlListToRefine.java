/*
 * Runs a Hadoop job that gathers three kinds of tab-separated records for each site: pattern
 * counts (INFOCOUNT), refine counts (REFINECOUNT) and raw http URLs. The mapper tags each record
 * with its site and a type code. The partitioner sends all of a site's records to one reducer, and
 * the key's sort order hands them over in type order 0, 5, 10, so a site's counts are known before
 * its URLs. The reducer keeps per-site state across reduce calls and samples URLs down when the
 * refine count passes a limit. It then builds URL patterns and refines them on a timed thread,
 * writing RESULT, FAILURE, BUILD-FAILED or REFINE-TIMEDOUT lines.
 */
package com.evrovan.web.selector.urlpattern.v2;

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
  /**
   * Configuration key; when true the reducer echoes each count record and sampled URL keyed by
   * site instead of building patterns.
   */
  static final String BYPASS_REFINE = "bypass.refine";
  /**
   * Configuration key holding a URL of a file with one site per line; mappers drop records of any
   * other site.
   */
  static final String LIMIT_SITES = "limit.sites";

  /**
   * Map output key: site plus record type. Sorting by site and then type puts a site's pattern
   * counts (0) before its refine counts (5) and URLs (10). Grouping uses the same order, so each
   * (site, type) pair gets its own reduce call.
   */
  static final class RefineKey implements WritableComparable<RefineKey> {
    Text site = new Text("");
    /**
     * -1 marks a key that the mapper has not filled in yet.
     */
    int type = -1;

    public static final int TYPE_PATTERN_URL_COUNT = 0;
    public static final int TYPE_REFINE_URL_COUNT = 5;
    public static final int TYPE_REFINE_URL = 10;

    @Override
    public void write(DataOutput out) throws IOException {
      // Field order here must match readFields.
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
      // Subtraction cannot overflow because the types are small constants.
      return type - o.type;
    }

    @Override
    public String toString() {
      return site.toString() + "," + type;
    }
  }

  private static class RefineMapper extends
      Mapper<LongWritable, Text, RefineKey, Text> {
    RefineKey key = new RefineKey();
    Text val = new Text();

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      // The JVM lets this factory be set only once. A second call in the same JVM throws an Error,
      // which a reused task JVM catches.
      try {
        java.net.URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
      } catch (Error alreadySet) {
        // set by an earlier task in this JVM: it serves this one too
      }
      // With no setting, targetSites stays empty and every site passes the filter in map.
      String limit_sites_file = context.getConfiguration().get(
          UrlListToRefine.LIMIT_SITES);
      if (limit_sites_file != null) {
        // The URL may use a Hadoop file system scheme because of the factory installed above.
        InputStream in = new URL(limit_sites_file).openStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line = null;
        while ((line = reader.readLine()) != null) {
          // The set is static, so sites read by tasks sharing the JVM accumulate in it; duplicates
          // collapse.
          UrlListToRefine.targetSites.add(new Text(line));
        }
        IOUtils.closeStream(in);
      }
    }

    public void map(LongWritable lineNo, Text line_text, Context context)
        throws IOException, InterruptedException {
      String line = line_text.toString();

      // Input lines are "<prefix>\t<payload>"; a line whose tab is missing or at index 0 is
      // skipped.
      int posTab = line.indexOf('\t');
      String url = null;
      if (posTab > 0) {
        url = line.substring(posTab + 1);
      }
      if (url == null) return;
      if (url.startsWith("INFOCOUNT")) {
        context.getCounter("MAPPER", "INFOCOUNT-LINE").increment(1);
        // The payload is "INFOCOUNT\t<site>\t...": the 9-character tag plus its tab puts the site
        // at index 10, running to the next tab. For "INFOCOUNT\tfoo.bar\t..." the site is foo.bar.
        int tab = url.indexOf('\t', 10);
        if (tab < 0) return;
        key.site.set(url.substring(10, tab));
        key.type = RefineKey.TYPE_PATTERN_URL_COUNT;
      } else if (url.startsWith("REFINECOUNT")) {
        context.getCounter("MAPPER", "REFINECOUNT-LINE").increment(1);
        // Same layout with the 11-character tag, so the site starts at index 12.
        int tab = url.indexOf('\t', 12);
        if (tab < 0) return;
        key.site.set(url.substring(12, tab));
        key.type = RefineKey.TYPE_REFINE_URL_COUNT;
      } else if (url.startsWith("http")) {
        context.getCounter("MAPPER", "URL-LINE").increment(1);
        // URL records are keyed by host without port, so they meet the count records of the same
        // site.
        key.site.set(URLUtils.getDomainWithoutPort(url));
        key.type = RefineKey.TYPE_REFINE_URL;
      } else {
        context.getCounter("MAPPER", "UNKNOWN-LINE").increment(1);
        return;
      }
      // The whole payload, tag included, becomes the value; the reducer splits it by tab again.
      val.set(url);

      // Counters are bumped before this filter, so they include records dropped here.
      if (!UrlListToRefine.targetSites.isEmpty()
          && !UrlListToRefine.targetSites.contains(key.site)) {
        return;
      }
      context.write(key, val);
    }
  }

  private static class RefinePartitioner extends
      Partitioner<RefineKey, Text> {

    @Override
    public int getPartition(RefineKey key, Text value, int numPartitions) {
      // Only the site is hashed, so all three record types of a site reach the same reducer;
      // masking the sign bit keeps the result non-negative.
      return (key.site.hashCode() & Integer.MAX_VALUE) % numPartitions;
    }
  }

  private static class RefineReducer extends
      Reducer<RefineKey, Text, Text, Text> {
    /**
     * Both are set in setup. LIMIT is the refine count above which URLs are sampled; TIMEOUT is
     * how many milliseconds one refinement may run (default 900,000, which is 15 minutes).
     */
    static int LIMIT;
    static int TIMEOUT;
    Pattern tabPat = Pattern.compile("\t");
    /**
     * Site of the current run of reduce calls. The counts below and the shared patCountMap belong
     * to it and are reset when the site changes.
     */
    Text SITE = new Text("");
    long SITE_URL_COUNT = 0;
    long SITE_REFINE_COUNT = 0;
    MessageDigest md = null;
    boolean bypassRefine = false;

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      super.setup(context);
      LIMIT = context.getConfiguration().getInt("sogou.refine.limit", 1000000);
      TIMEOUT = context.getConfiguration().getInt("sogou.refine.timeout",
          1000 * 60 * 15);
      bypassRefine = context.getConfiguration().getBoolean(
          UrlListToRefine.BYPASS_REFINE, false);
      try {
        // MD5 hashes each URL so sampling in handleRefineUrl keeps or drops it the same way every
        // time.
        md = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
      }
    }

    private void handlePatternUrlCount(Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      for (Text value : values) {
        // In bypass mode each record is echoed keyed by the site and still parsed below.
        if (bypassRefine) {
          context.write(SITE, value);
        }
        String url = value.toString();
        String[] splits = tabPat.split(url);
        // Expects 7 tab fields: field 2 is the pattern key and fields 4 to 6 are its counts; other
        // lines are skipped. A repeated pattern key keeps its last record.
        if (splits.length != 7) continue;
        UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
        pc.count_exact = Long.parseLong(splits[4]);
        pc.count_not_exact = Long.parseLong(splits[5]);
        pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
        UrlPatternUtility.patCountMap.put(splits[2], pc);
      }
      // Sums over the whole shared map, which was cleared when this site began. For example, two
      // patterns each with 3 exact and 2 not exact give 10.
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
        // REFINECOUNT 1365497924 58 2
        String[] splits = tabPat.split(line);
        // Expects 4 tab fields: field 2 is an integer id and field 3 its refine count. Keying by
        // id means a repeated id counts once, with its last value.
        if (splits.length != 4) continue;
        pat_refine_count_map.put(Integer.parseInt(splits[2]),
            Long.parseLong(splits[3]));
      }
      for (Long l : pat_refine_count_map.values()) {
        // handleRefineUrl later compares this total to LIMIT.
        SITE_REFINE_COUNT += l;
      }
    }

    private ArrayList<String> handleRefineUrl(Iterable<Text> values) {
      ArrayList<String> refineUrls = new ArrayList<String>();

      // Fraction of URLs to keep; stays 1.0 while the site is within LIMIT.
      double mod = 1.0;
      if (SITE_REFINE_COUNT > LIMIT) {
        // For example, LIMIT 1,000,000 and 4,000,000 refine URLs give mod 0.25. The shared pattern
        // counts are scaled to match, and the compound assignment truncates each to a long (1,000
        // becomes 250).
        mod = (double) LIMIT / SITE_REFINE_COUNT;
        System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod + "; "
            + SITE);
        for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
          pc.count_exact *= mod;
          pc.count_not_exact *= mod;
          pc.count_parent_total_with_sub *= mod;
        }
      }

      // Keep range for hashed URLs. With mod 0.25, only digests in [MIN*0.25, MAX*0.25] pass,
      // which is about a quarter of the long range, so about a quarter of URLs survive.
      long threshold_pos = (long) (Long.MAX_VALUE * mod);
      long threshold_neg = (long) (Long.MIN_VALUE * mod);

      for (Text value : values) {
        if (mod < 1) {
          // digest() also resets md, so each URL is hashed alone; its first 8 bytes become a
          // signed long.
          md.update(value.getBytes(), 0, value.getLength());
          byte[] digest = md.digest();
          long digest_long = UrlLibrary.toLong(digest, 0);
          if (digest_long >= 0 && digest_long > threshold_pos
              || digest_long <= 0 && digest_long < threshold_neg) {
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

      // Keys arrive sorted by site, so a new site means the previous one is finished and its state
      // can be reset.
      if (!SITE.equals(key.site)) {
        UrlPatternUtility.patCountMap.clear();
        SITE_REFINE_COUNT = 0;
        SITE_URL_COUNT = 0;
        SITE.set(key.site);
      }

      if (key.type == RefineKey.TYPE_PATTERN_URL_COUNT) {
        handlePatternUrlCount(values, context); // build patCountMap
      }

      if (key.type == RefineKey.TYPE_REFINE_URL_COUNT) {
        handleRefineUrlCount(values, context); // initialize SITE_REFINE_COUNT
      }

      if (key.type == RefineKey.TYPE_REFINE_URL) {
        // Because of the type order, this runs only after any count keys of this site have filled
        // SITE_REFINE_COUNT and patCountMap.
        ArrayList<String> refineUrls = handleRefineUrl(values);

        if (bypassRefine) {
          for (String url : refineUrls) {
            context.write(key.site, new Text(url));
          }
        } else {
          System.err.println("REFINE: " + SITE + " URLCOUNT=" + SITE_URL_COUNT
              + " REFINECOUNT=" + SITE_REFINE_COUNT);
          UrlPatternUtility upu = new UrlPatternUtility();
          try {
            // Any Throwable, errors included, is caught, so one site's failure writes BUILD-FAILED
            // and the task moves on.
            upu.buildPatterns(refineUrls);
          } catch (Throwable e) {
            e.printStackTrace();
            context.write(new Text("BUILD-FAILED"), new Text(key.toString()
                + "\t" + SITE_REFINE_COUNT));
            return;
          }

          // Refinement runs on its own thread so it can be limited to TIMEOUT. That thread writes
          // through the same context while this thread waits in join.
          RefineThread rt = new RefineThread(upu, context);
          rt.count = SITE_REFINE_COUNT;
          rt.key = new Text(SITE);
          rt.start();
          rt.join(TIMEOUT);
          if (rt.isAlive()) {
            // stop makes the thread throw ThreadDeath, which RefineThread rethrows. The second
            // join waits for the thread to end before this thread writes again.
            rt.stop();
            rt.join();
            context.getCounter("REFINE-TIMEOUT", "REFINE-COUNT").increment(
                SITE_REFINE_COUNT);
            context.write(new Text("REFINE-TIMEDOUT"),
                new Text(key.toString() + "\t" + SITE_REFINE_COUNT));
          }

          // Breaks the links inside each host's pattern tree once its output has been written.
          for (URLPattern up : upu.hostPatMap.values()) {
            up.children.clear();
            up.parent = null;
            up.originsMap.clear();
          }
        }
      }
    }

    @Override
    protected void cleanup(Context context) throws IOException,
        InterruptedException {

    }
  }

  /**
   * Sites to keep, loaded in the mapper's setup; an empty set means no filtering.
   */
  static Set<Text> targetSites = new HashSet<Text>();

  /**
   * Refines one site's patterns: for each host root it rearranges child fragments, merges, and
   * writes the tree as one RESULT line.
   */
  static class RefineThread extends Thread {
    UrlPatternUtility upu = null;
    Reducer.Context context = null;
    Text key = null;
    long count = 0;

    public RefineThread(UrlPatternUtility upu, Reducer.Context context) {
      this.upu = upu;
      this.context = context;
    }

    @Override
    public void run() {
      try {
        for (URLPattern rootPat : upu.hostPatMap.values()) {
          URLPatternBuilder.reArrangeChildPatFrags(rootPat);
          upu.merge(rootPat);

          StringBuilder sb = new StringBuilder();
          rootPat.writeAll(sb, false);
          // Newlines in the pattern dump become the |^||^| separator so the dump fits one text
          // output record; the separator also starts the value.
          context.write(new Text("RESULT"),
              new Text("|^||^|" + sb.toString().replaceAll("\n", "|^||^|")));
        }
      } catch (Throwable e) {
        // ThreadDeath from the reducer's stop is rethrown so the thread actually ends instead of
        // reporting FAILURE.
        if (e instanceof ThreadDeath) {
          throw (ThreadDeath) e;
        }
        e.printStackTrace();
        try {
          // A failed write of the failure report is ignored.
          context.write(new Text("FAILURE"),
              new Text(key.toString() + "\t" + e.getMessage()));
        } catch (IOException | InterruptedException e1) {
        }
      }
    }
  }

  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    Job job = new Job(conf, NAME);
    job.setJarByClass(UrlListToRefine.class);
    job.setMapperClass(RefineMapper.class);
    job.setPartitionerClass(RefinePartitioner.class);
    job.setReducerClass(RefineReducer.class);

    // Map output uses RefineKey, final output is Text pairs written by TextOutputFormat, and input
    // is read as LZO-compressed text.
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
    // Exit code 0 on success, 1 on failure.
    return job.waitForCompletion(true) ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    UrlListToRefine rc = new UrlListToRefine();
    System.exit(ToolRunner.run(rc, args));

  }
}
