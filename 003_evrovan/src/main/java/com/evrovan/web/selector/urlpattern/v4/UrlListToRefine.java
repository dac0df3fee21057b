/*
 * Runs a MapReduce job that groups URL lines and two kinds of count records by site, then builds
 * URL patterns for each site from a sample of its URLs and writes them as text. The mapper sorts
 * each input line by its prefix (INFOCOUNT, REFINECOUNT or http) into a RefineKey of site plus
 * type. Keys sort by site and then by type, so for one site the reducer sees pattern counts, then
 * refine counts, then URLs. The combiner packs values into batches of at most MAX_COUNT. The
 * reducer keeps totals for the current site in fields and in the static
 * UrlPatternUtility.patCountMap across reduce calls, so it depends on that order. Pattern merging
 * runs on a RefineThread that is stopped after a timeout.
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
import java.nio.ByteBuffer;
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
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class UrlListToRefine extends Configured implements Tool {
    static final String NAME = "UrlListToRefine";

    // -Dsogou.refine.limit=...
    // -Dsogou.refine.timeout=...
    // -Dbypass.refine=true
    // -Dlimit.sites=URL_OF_A_LIMIT_WHITELIST
    // -Dinput.islzo=false => read plain text input
    // -Dbypass.check.origins=true
    final static String BYPASS_REFINE = "bypass.refine";
    final static String LIMIT_SITES = "limit.sites";
    final static String BYPASS_CHECK_ORIGINS = "bypass.check.origins";
    final static String INPUT_IS_LZO = "input.islzo";
    /**
     * Filled from the limit.sites file in mapper setup and never cleared here, so it is shared by
     * every mapper instance in the JVM. When it is empty, no site is filtered out.
     */
    static Set<Text> targetSites = new HashSet<Text>();

    /**
     * The map output key. compareTo orders keys by site bytes and then by type, and the type
     * constants 0, 5 and 10 make each site's records arrive in that order.
     */
    private static final class RefineKey implements WritableComparable<RefineKey> {
        Text site = new Text("");
        int type = -1; // think of it as a virtual line number
        public static final int TYPE_PATTERN_URL_COUNT = 0;
        public static final int TYPE_REFINE_URL_COUNT = 5;
        public static final int TYPE_REFINE_URL = 10;

        @Override
        public int hashCode() {
            int hash = site.hashCode();
            // Swaps the upper and lower 16 bits of the site hash. For example, 0x00010002 becomes
            // 0x00020001.
            return (hash >>> 16) | (hash << 16);
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // The field order written here must match the order readFields reads.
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
            if (cmp != 0) {
                return cmp;
            }
            // Types range from -1 to 10, so this subtraction cannot overflow.
            return type - o.type;
        }

        @Override
        public String toString() {
            return site.toString() + "," + type;
        }
    }

    /**
     * A batch of Text values. Only the first count entries are live; valArray can hold more Text
     * objects, which are reused rather than freed when count is set back to 0.
     */
    private static final class RefineVal implements Writable {
        int count = 0;
        ArrayList<Text> valArray = new ArrayList<Text>(1);
        /**
         * The batch size at which the combiner flushes a value.
         */
        public static int MAX_COUNT = 1024;

        @Override
        public void write(DataOutput out) throws IOException {
            // Only the live entries are serialized, so stale entries past count never reach the
            // output.
            out.writeInt(count);
            for (int i = 0; i < count; ++i) {
                valArray.get(i).write(out);
            }
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            count = in.readInt();
            // The list only grows, and existing Text objects are refilled in place by the loop
            // below.
            valArray.ensureCapacity(count);
            for (int i = valArray.size(); i < count; ++i) {
                valArray.add(new Text());
            }
            for (int i = 0; i < count; ++i) {
                valArray.get(i).readFields(in);
            }
        }

        /**
         * Appends by reusing the Text at index count if one exists. set copies the bytes, so the
         * caller may reuse t afterwards.
         */
        public void add(Text t) {
            int idx = count++;
            valArray.ensureCapacity(count);
            if (valArray.size() < count) {
                valArray.add(new Text());
            }
            valArray.get(idx).set(t);
        }

        public void add(String s) {
            int idx = count++;
            valArray.ensureCapacity(count);
            if (valArray.size() < count) {
                valArray.add(new Text());
            }
            valArray.get(idx).set(s);
        }
    }

    static private class RefineMapper extends
            Mapper<LongWritable, Text, RefineKey, RefineVal> {
        /**
         * The same key and value objects are refilled for every record. Each field is set again
         * before it is written.
         */
        RefineKey key = new RefineKey();
        RefineVal val = new RefineVal();
        /**
         * The number of lines seen by this mapper instance, used for a progress line on stderr
         * every 100,000 lines.
         */
        int progress = 0;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            // The JVM allows this factory to be set only once, so a second setup in the same JVM
            // catches the Error it throws. It lets limit.sites be an hdfs: URL.
            try {
                URL.setURLStreamHandlerFactory(new FsUrlStreamHandlerFactory());
            } catch (Error alreadySet) {
                // set by an earlier task in this JVM: it serves this one too
            }
            // The file is read one site per line. Each line is stored exactly as read, so it only
            // matches a key whose site has that same text.
            String limit_sites_file = context.getConfiguration().get(
                    LIMIT_SITES);
            if (limit_sites_file != null) {
                InputStream in = new URL(limit_sites_file).openStream();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(in));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    targetSites.add(new Text(line));
                }
                // Closing the underlying stream is enough, because the reader only wraps it.
                IOUtils.closeStream(in);
            }
        }

        @Override
        public void map(LongWritable lineNo, Text line_text, Context context)
                throws IOException, InterruptedException {
            ++progress;
            if ((progress % 100000) == 0) {
                System.err.println(UrlLibrary.getCurTS() + " PROGRESS: "
                        + progress);
            }
            String line = line_text.toString();
            int posTab = line.indexOf('\t');
            String url = null;
            if (posTab > 0) {
                url = line.substring(posTab + 1);
            } else {
                url = line;
            }

            if (url == null) {
                return;
            }

            if (url.startsWith("INFOCOUNT")) {
                context.getCounter("MAPPER", "INFOCOUNT-LINE").increment(1l);
                // "INFOCOUNT" is 9 characters long, so index 10 skips the prefix plus one
                // separator. For example, "INFOCOUNT\ta.com\t..." gives the site "a.com". Lines
                // with no second tab are dropped.
                int tab = url.indexOf('\t', 10);
                if (tab < 0) {
                    return;
                }
                key.site.set(url.substring(10, tab));
                key.type = RefineKey.TYPE_PATTERN_URL_COUNT;
            } else if (url.startsWith("REFINECOUNT")) {
                context.getCounter("MAPPER", "REFINECOUNT-LINE").increment(1l);
                // "REFINECOUNT" is 11 characters long, so the site starts at index 12, after one
                // separator.
                int tab = url.indexOf('\t', 12);
                if (tab < 0) {
                    return;
                }
                key.site.set(url.substring(12, tab));
                key.type = RefineKey.TYPE_REFINE_URL_COUNT;
            } else if (url.startsWith("http")) {
                context.getCounter("MAPPER", "URL-LINE").increment(1l);
                key.site.set(URLUtils.getDomainWithoutPort(url));
                key.type = RefineKey.TYPE_REFINE_URL;
            } else {
                context.getCounter("MAPPER", "UNKNOWN-LINE").increment(1l);
                return;
            }

            // Resetting count makes the value hold only this line. The whole line is kept, because
            // the reducer splits it into tab-separated fields.
            val.count = 0;
            val.add(url);

            // The counters above are already incremented, even for lines this whitelist then
            // drops.
            if (!targetSites.isEmpty()) {
                if (!targetSites.contains(key.site)) {
                    return;
                }
            }

            context.write(key, val);
        }
    }

    /**
     * Merges the values of consecutive equal keys into batches of up to MAX_COUNT, across reduce
     * calls. A partial batch stays cached and is written under lastKey only when a different key
     * arrives, or in cleanup.
     */
    static private class RefineCombiner extends
            Reducer<RefineKey, RefineVal, RefineKey, RefineVal> {
        RefineKey lastKey = new RefineKey();
        RefineVal cacheVal = new RefineVal();

        @Override
        protected void reduce(RefineKey key, Iterable<RefineVal> values,
                Context context) throws IOException, InterruptedException {
            // lastKey starts as site "" with type -1, so the first real key normally starts a new
            // batch.
            if (lastKey.compareTo(key) != 0) {
                if (cacheVal.count > 0) {
                    context.write(lastKey, cacheVal);
                }

                lastKey.site.set(key.site);
                lastKey.type = key.type;
                cacheVal.count = 0;
            }
            for (RefineVal val : values) {
                int valBegin = 0;
                int valEnd = val.count;
                do {
                    cacheVal.add(val.valArray.get(valBegin));
                    ++valBegin;
                    if (cacheVal.count == RefineVal.MAX_COUNT) {
                        // At this point key equals lastKey, so a full batch goes out under the
                        // current key and the cache starts over.
                        context.write(key, cacheVal);
                        cacheVal.count = 0;
                    }
                } while (valBegin < valEnd);
            }
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {
            // Without this flush, the last partial batch of the final key would be lost.
            if (cacheVal.count > 0) {
                context.write(lastKey, cacheVal);
            }
        }
    }

    /**
     * Chooses a partition from a buffer holding the second half of the site bytes followed by the
     * first half. For example, "abcd" is stored as "cdab". The key's type is not read.
     */
    private static class RefinePartitioner extends
            Partitioner<RefineKey, RefineVal> {
        ByteBuffer bb = ByteBuffer.allocate(1024);

        @Override
        public int getPartition(RefineKey key, RefineVal value,
                int numPartitions) {
            // clear resets position and limit before the buffer is refilled for this key.
            bb.clear();
            byte[] bytes = key.site.getBytes();
            int bytes_len_half = key.site.getLength() / 2;
            if (key.site.getLength() < 2) {
                bb.put(bytes, 0, key.site.getLength());
            } else {
                bb.put(bytes, bytes_len_half, key.site.getLength()
                        - bytes_len_half);
                bb.put(bytes, 0, bytes_len_half);
            }
            // Masking the sign bit keeps the result in 0..numPartitions-1, even when hashCode is
            // negative.
            return (bb.hashCode() & Integer.MAX_VALUE) % numPartitions;
        }
    }

    /**
     * Merges and writes the patterns of one site on its own thread, so the reducer can bound the
     * work with join and stop it. The reducer sets key, count and bypassCheckOrigins before start.
     */
    static class RefineThread extends Thread {
        UrlPatternUtility upu = null;
        Reducer.Context context = null;
        Text key = null;
        long count = 0;
        boolean bypassCheckOrigins = false;

        public RefineThread(UrlPatternUtility upu, Reducer.Context context) {
            super();
            this.upu = upu;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // This assigns a static field on URLPattern, so it applies to every URLPattern in
                // the JVM, not only to this thread.
                URLPattern.BYPASS_CHECK_ORIGINS = bypassCheckOrigins;
                System.out.println("BYPASS_CHECK_ORIGINS "
                        + URLPattern.BYPASS_CHECK_ORIGINS);
                // Writes one RESULT record for each root pattern. Newlines are replaced by the
                // separator so that the whole tree fits on one output line. For example, "a\nb"
                // becomes "|^||^|a|^||^|b".
                for (URLPattern rootPat : upu.hostPatMap.values()) {
                    // key idx re-arrangement
                    URLPatternBuilder.reArrangeChildPatFrags(rootPat);
                    rootPat.merge();
                    StringBuilder sb = new StringBuilder();
                    rootPat.writeAll(sb, false);
                    // RESULT, key|^||^|value
                    context.write(new Text("RESULT"),
                            new Text("|^||^|"
                                    + sb.toString().replaceAll("\n",
                                            "|^||^|")));
                }
            } catch (Throwable e) {
                // ThreadDeath is rethrown so that a stop from the reducer ends the thread instead
                // of being counted as a FAILURE.
                if (e instanceof ThreadDeath)
                    throw (ThreadDeath) e;
                e.printStackTrace();
                context.getCounter("REDUCER", "FAILURE").increment(1);
                try {
                    // key is the copy of the site set by the reducer. An error while writing this
                    // failure record is ignored.
                    context.write(new Text("FAILURE"),
                            new Text(key.toString() + "\t" + e.getMessage()));
                } catch (IOException e1) {
                } catch (InterruptedException e1) {
                }
            }
        }
    }

    /**
     * Handles the three record types of one site in key order and keeps running totals in fields.
     * The totals are reset only when the site changes.
     */
    private static class RefineReducer extends
            Reducer<RefineKey, RefineVal, Text, Text> {
        /**
         * These are static and are overwritten by each setup, from the configuration or from the
         * defaults below.
         */
        static int LIMIT = 0;
        static int TIMEOUT = 0;

        Pattern tabPat = Pattern.compile("\t");
        /**
         * SITE is the site whose totals are currently held. The two counts add up across the
         * reduce calls for that site.
         */
        Text SITE = new Text("");
        long SITE_URL_COUNT = 0;
        long SITE_REFINE_COUNT = 0;
        MessageDigest md = null;
        boolean bypassRefine = false;
        boolean bypassCheckOrigins = false;

        @Override
        protected void setup(Context context) throws IOException,
                InterruptedException {
            super.setup(context);
            // Defaults are a limit of 2,000,000 refine URLs and a timeout of 1,800,000 ms. The
            // timeout is passed as milliseconds to join.
            LIMIT = context.getConfiguration().getInt("sogou.refine.limit",
                    2000000);
            TIMEOUT = context.getConfiguration().getInt("sogou.refine.timeout",
                    1800000);
            bypassRefine = context.getConfiguration().getBoolean(BYPASS_REFINE,
                    false);
            try {
                // The MD5 digest is used only to pick URLs deterministically when a site exceeds
                // LIMIT.
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            bypassCheckOrigins = context.getConfiguration().getBoolean(
                    BYPASS_CHECK_ORIGINS, false);
        }

        /**
         * Reads lines with exactly 7 tab-separated fields into the static patCountMap, keyed by
         * field 2; a later line with the same key replaces an earlier one. For example, fields 4
         * to 6 of "3", "4" and "10" store those counts and add 7 to SITE_URL_COUNT. A field that
         * is not a number throws NumberFormatException.
         */
        private void handlePatternUrlCount(Iterable<RefineVal> values,
                Context context) throws IOException, InterruptedException {
            for (RefineVal refineVal : values) {
                for (int i = 0; i < refineVal.count; ++i) {
                    Text value = refineVal.valArray.get(i);
                    // In bypass mode the raw line is also written out, before it is parsed.
                    if (bypassRefine) {
                        context.write(SITE, value);
                    }
                    String url = value.toString();
                    String[] splits = tabPat.split(url);
                    if (splits.length == 7) {
                        UrlPatternUtility.PatternCount pc = new UrlPatternUtility.PatternCount();
                        pc.count_exact = Long.parseLong(splits[4]);
                        pc.count_not_exact = Long.parseLong(splits[5]);
                        pc.count_parent_total_with_sub = Long
                                .parseLong(splits[6]);
                        UrlPatternUtility.patCountMap.put(splits[2], pc);
                    }
                }
            }
            for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
                SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
            }
        }

        /**
         * Sums field 3 of each 4-field line into SITE_REFINE_COUNT. Lines are first made unique by
         * the integer in field 2, and the last one wins. For example, two lines with id 7 and
         * counts 5 and 9 add only 9.
         */
        private void handleRefineUrlCount(Iterable<RefineVal> values,
                Context context) throws IOException, InterruptedException {
            Map<Integer, Long> pat_refine_count_map = new HashMap<Integer, Long>();
            for (RefineVal refineVal : values) {
                for (int i = 0; i < refineVal.count; ++i) {
                    Text value = refineVal.valArray.get(i);
                    if (bypassRefine) {
                        context.write(SITE, value);
                    }
                    String line = value.toString();
                    String[] splits = tabPat.split(line);
                    if (splits.length == 4) {
                        pat_refine_count_map.put(Integer.parseInt(splits[2]),
                                Long.parseLong(splits[3]));
                    }
                }
            }

            for (Long l : pat_refine_count_map.values()) {
                SITE_REFINE_COUNT += l;
            }
        }

        /**
         * When the refine count exceeds LIMIT, scales every pattern count by mod = LIMIT / count
         * and truncates. It then keeps each URL whose digest-derived long lies within plus or
         * minus mod times 2^63. For example, LIMIT 2,000,000 and a count of 8,000,000 give mod
         * 0.25, which keeps roughly a quarter of the URLs. The same URL always gets the same
         * decision.
         */
        private ArrayList<String> handleRefineUrl(Iterable<RefineVal> values) {
            ArrayList<String> refineUrls = new ArrayList<String>();
            double mod = 1.0;
            if (SITE_REFINE_COUNT > LIMIT) {
                mod = (double) LIMIT / SITE_REFINE_COUNT;
                System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod
                        + "; " + SITE);
                for (UrlPatternUtility.PatternCount pc : UrlPatternUtility.patCountMap.values()) {
                    pc.count_exact = (long) (pc.count_exact * mod);
                    pc.count_not_exact = (long) (pc.count_not_exact * mod);
                    pc.count_parent_total_with_sub = (long) (pc.count_parent_total_with_sub * mod);
                }
            }

            // 9.2233720368547758e18 is 2^63. Casting a value that large to long saturates at
            // Long.MAX_VALUE.
            long threshold_pos = (long) (9.2233720368547758e18 * mod);
            long threshold_neg = (long) (-9.2233720368547758e18 * mod);

            for (RefineVal refineVal : values) {
                for (int i = 0; i < refineVal.count; ++i) {
                    Text value = refineVal.valArray.get(i);
                    boolean added = false;
                    if (mod < 1.0) {
                        md.update(value.getBytes(), 0, value.getLength());
                        // digest() also resets md, so each URL is hashed on its own.
                        byte[] digest = md.digest();
                        long digest_long = UrlLibrary.toLong(digest, 0);
                        if (digest_long >= 0 && digest_long <= threshold_pos) {
                            added = true;
                        } else if (digest_long <= 0
                                && digest_long >= threshold_neg) {
                            added = true;
                        }
                    } else {
                        added = true;
                    }
                    // The list is checked before each add, so it holds at most LIMIT * 2 + 1 URLs.
                    if (added && refineUrls.size() <= (LIMIT * 2)) {
                        refineUrls.add(value.toString());
                    }
                }
            }
            return refineUrls;
        }

        @Override
        protected void reduce(RefineKey key, Iterable<RefineVal> values,
                Context context) throws IOException, InterruptedException {
            System.gc();
            System.out.println(UrlLibrary.getCurTS() + " KEY: " + key);
            // A new site clears the totals and the shared patCountMap. Because of the key order,
            // the counts for this site are complete before its URL group is sampled.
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
                long startMillis1 = System.currentTimeMillis();
                // When there were no REFINECOUNT records, SITE_REFINE_COUNT is 0, so mod stays 1.0
                // and every URL is kept up to the size cap.
                ArrayList<String> refineUrls = handleRefineUrl(values);
                if (bypassRefine) {
                    for (String url : refineUrls) {
                        context.write(key.site, new Text(url));
                    }
                } else {
                    System.err.println("REFINE: " + SITE + " URLCOUNT="
                            + SITE_URL_COUNT + " REFINECOUNT="
                            + SITE_REFINE_COUNT);
                    UrlPatternUtility upu = new UrlPatternUtility();
                    try {
                        upu.buildPatterns(refineUrls);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        context.write(
                                new Text("BUILD-FAILED"),
                                new Text(key.toString() + "\t"
                                        + SITE_REFINE_COUNT));
                        return;
                    }
                    RefineThread rt = new RefineThread(upu, context);
                    rt.bypassCheckOrigins = bypassCheckOrigins;
                    rt.count = SITE_REFINE_COUNT;
                    // The thread gets its own copy, because SITE is overwritten when the next site
                    // arrives.
                    rt.key = new Text(SITE);
                    long startMillis2 = System.currentTimeMillis();
                    rt.start();
                    // Example: a TIMEOUT of 1,800,000 with 300,000 ms spent sampling waits
                    // 1,500,000 ms. The wait is at least 1 ms, so join always has a time limit.
                    rt.join(Math.max(1L, TIMEOUT - (startMillis2 - startMillis1)));
                    if (rt.isAlive()) {
                        // The join after stop waits until run has ended on the rethrown
                        // ThreadDeath, before the timeout is recorded.
                        rt.stop();
                        rt.join();
                        context.getCounter("REDUCER", "TIMEOUT").increment(1);
                        context.write(new Text("REFINE-TIMEDOUT"),
                                new Text(key.toString() + "\t"
                                        + SITE_REFINE_COUNT));
                    }

                    // Whether the thread finished or was stopped, breaks the parent, child and
                    // origin links between patterns and empties upu's maps after each site.
                    for (URLPattern up : upu.hostPatMap.values()) {
                        if (up.hasChildren()) {
                            up.getChildren().clear();
                        }
                        up.parent = null;
                        up.originsNodesSet.clear();
                    }
                    upu.hostOriMap.clear();
                    upu.hostPatMap.clear();
                }

            }
        }

        @Override
        protected void cleanup(Context context) throws IOException,
                InterruptedException {

        }
    }

    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException {
        // The map output types must be set separately, because RefineKey and RefineVal differ from
        // the Text final output. The combiner keeps the map output types.
        Job job = new Job(conf, NAME);
        job.setJarByClass(UrlListToRefine.class);
        job.setMapperClass(RefineMapper.class);
        job.setCombinerClass(RefineCombiner.class);
        job.setReducerClass(RefineReducer.class);

        job.setMapOutputKeyClass(RefineKey.class);
        job.setMapOutputValueClass(RefineVal.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setOutputFormatClass(TextOutputFormat.class);
        // LZO input is the default. Setting input.islzo=false switches to plain TextInputFormat.
        if (conf.getBoolean(INPUT_IS_LZO, true)) {
            job.setInputFormatClass(LzoTextInputFormat.class);
        } else {
            job.setInputFormatClass(TextInputFormat.class);
        }
        return job;
    }

    @Override
    public int run(String[] args) throws Exception {
        Job job = createSubmittableJob(getConf(), args);
        // Blocks until the job ends and prints its progress, then returns 0 on success and 1
        // otherwise.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        UrlListToRefine rc = new UrlListToRefine();
        // The process exit code is the value returned by run.
        System.exit(ToolRunner.run(rc, args));
    }
}
