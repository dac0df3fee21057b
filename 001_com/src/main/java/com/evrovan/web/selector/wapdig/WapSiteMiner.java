/*
 * Finds URLs whose mobile-agent crawl redirects to what looks like a separate mobile page, by
 * comparing it with a desktop-agent crawl of the same URL. The mapper reads crawled page records
 * and uses the input file's parent directory to tell desktop crawls (name ending in pcua) from
 * mobile ones. It drops errored records and some mobile agents, then emits url ->
 * "tag\tfetch-millis[\tredirect]". The reducer keeps the newest record per tag for each URL and
 * compares the two redirects. run wires both into one job over the custom page input format, and
 * main launches it through ToolRunner.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable.Attribute;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WapSiteMiner extends Configured implements Tool {

    /**
     * Counts every outcome under the Monitor counter group, so the job's counters show how many
     * records fell into each branch.
     */
    private static class ScanMapper extends Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

        /**
         * Expects English day and month names in day, month, day, time, year order; any other
         * shape raises ParseException, which map catches by dropping the record.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

        @Override
        protected void setup(Context context) throws IOException, InterruptedException {
            // Writes the split's file path to the task's stdout log, which shows which input file
            // each task read.
            System.out.println(((FileSplit) context.getInputSplit()).getPath());
        }

        @Override
        protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context) throws IOException,
                InterruptedException {
            if (key == null) {
                return;
            }
            String url = value.url.toString();
            // The parent directory, not the file name, decides the crawl type: a directory name
            // ending in pcua marks a desktop-agent crawl, and any other is treated as a
            // mobile-agent crawl.
            String path = ((FileSplit) context.getInputSplit()).getPath().getParent().toString();
            Attribute fetchTimeAttr = value.getAttribute("Fetch-Time");
            if (fetchTimeAttr == null) {
                return;
            }

            try {
                // getTime turns the fetch time into epoch milliseconds, so the reducer can pick
                // the newest record with a plain numeric compare.
                Date date = format.parse(fetchTimeAttr.val.toString());
                Attribute error_reason = value.getAttribute("Error-Reason");
                Attribute redirected_url = value.getAttribute("Final-Redirect");
                // Desktop records skip the agent filters below; an error record is dropped, and
                // others get a third tab field only when a final redirect exists.
                if (path.endsWith("pcua")) {
                    if (error_reason != null) {
                        context.getCounter("Monitor", "pc_crawl_error").increment(1);
                        return;
                    }
                    if (redirected_url != null) {
                        context.getCounter("Monitor", "pc_redirect").increment(1);
                        context.write(new Text(url), new Text("pcua\t" + date.getTime() + "\t"
                                        + redirected_url.val.toString()));
                        return;
                    }
                    context.getCounter("Monitor", "pc_no_redirect").increment(1);
                    context.write(new Text(url), new Text("pcua\t" + date.getTime()));
                    return;
                }
                if (error_reason != null) {
                    context.getCounter("Monitor", "wap_crawl_error").increment(1);
                    return;
                }

                // Only mobile records are filtered by agent: those whose User-Agent contains
                // Android or the spider marker are counted and dropped, so neither can feed the
                // comparison.
                Attribute ua = value.getAttribute("User-Agent");
                if (ua != null && ua.val.toString().indexOf("Android") >= 0) {
                    context.getCounter("Monitor", "wap android ua").increment(1);
                    return;
                }
                if (ua != null && ua.val.toString().indexOf("Sogou mobile spider") >= 0) {
                    context.getCounter("Monitor", "sogou mobile spider ua").increment(1);
                    return;
                }

                if (redirected_url != null) {
                    context.getCounter("Monitor", "wap_redirect").increment(1);
                    context.write(new Text(url), new Text("wapua\t" + date.getTime() + "\t"
                                    + redirected_url.val.toString()));
                    return;
                }
                context.getCounter("Monitor", "wap_no_redirect").increment(1);
                context.write(new Text(url), new Text("wapua\t" + date.getTime()));
                return;
            } catch (ParseException e) {
                e.printStackTrace();
                return;
            }
        }
    }

    /**
     * Receives every tagged record for one URL and writes at most two lines for it, depending on
     * how the desktop and mobile redirects differ.
     */
    private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
        @Override
        protected void setup(Context context) throws IOException, InterruptedException {}

        public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
            String url = key.toString();

            // Starts true so that a URL with no pcua record counts as redirecting to an empty
            // target; the non-empty checks below then block both writes, so only URLs seen by both
            // crawls can be emitted.
            boolean pc_has_redirect = true;
            boolean wap_has_redirect = false;

            String wap_redirect_url = "";
            String pc_redirect_url = "";
            HashMap<String, String> ua2info = new HashMap<String, String>();
            for (Text val : values) {
                // segs[1] must be the numeric fetch time, or the Long parse below throws and fails
                // the task.
                String[] segs = val.toString().split("\t");
                String ua = segs[0];
                if (ua2info.containsKey(ua)) {
                    String info = ua2info.get(ua);
                    String[] segs2 = info.split("\t");
                    long crawl_time = new Long(segs[1]);
                    long crawl_time2 = new Long(segs2[1]);
                    // Replaces the stored record only when the new one is newer, so the latest
                    // crawl per agent wins; on equal times the first seen stays.
                    if (crawl_time2 < crawl_time)
                        ua2info.put(ua, val.toString());
                } else {
                    ua2info.put(ua, val.toString());
                }
            }

            if (ua2info.containsKey("pcua")) {
                String info = ua2info.get("pcua");
                String[] segs = info.split("\t");
                // Three fields mean a redirect was recorded; the target is lowercased so the
                // lowercase marker substrings below match regardless of case.
                if (segs.length == 3) {
                    pc_has_redirect = true;
                    pc_redirect_url = segs[2].toLowerCase();
                } else {
                    pc_has_redirect = false;
                }
            }

            if (ua2info.containsKey("wapua")) {
                String info = ua2info.get("wapua");
                String[] segs = info.split("\t");
                if (segs.length == 3) {
                    wap_has_redirect = true;
                    wap_redirect_url = segs[2].toLowerCase();
                } else {
                    wap_has_redirect = false;
                }
            }
            if (!pc_has_redirect && wap_has_redirect && wap_redirect_url.length() > 0
                            && !wap_redirect_url.equalsIgnoreCase(url)) {
                context.write(key, new Text(wap_redirect_url));
            }
            if (pc_has_redirect && wap_has_redirect && pc_redirect_url.length() > 0
                            && wap_redirect_url.length() > 0
                            && !pc_redirect_url.equalsIgnoreCase(wap_redirect_url)
                            && !wap_redirect_url.equalsIgnoreCase(url)
                            && (wap_redirect_url.indexOf("wap") >= 0 || wap_redirect_url.indexOf("mobile") >= 0
                                            || wap_redirect_url.indexOf("shouji") >= 0
                                            || wap_redirect_url.indexOf("3g") >= 0
                                            || wap_redirect_url.indexOf("/m/") >= 0
                                            || wap_redirect_url.indexOf("/m.") >= 0
                                            || wap_redirect_url.indexOf(".m.") >= 0
                                            || wap_redirect_url.indexOf("android") >= 0
                                            || wap_redirect_url.indexOf("?m=") >= 0
                                            || wap_redirect_url.indexOf("touch") >= 0
                                            || wap_redirect_url.indexOf("/i.") >= 0
                                            || wap_redirect_url.indexOf("phone") >= 0
                                            || wap_redirect_url.indexOf("mobi") >= 0
                                            || wap_redirect_url.endsWith("/m"))) {
                context.write(key, new Text(wap_redirect_url + "\t" + pc_redirect_url));
            }
        }
    }

    /**
     * ToolRunner has already folded generic command-line options into getConf(), so settings given
     * there reach this job; the exit code is 0 only when the job succeeds.
     */
    @Override
    public int run(String[] args) throws Exception {
        Job job = new Job(getConf(), "WapSiteMiner");

        job.setJarByClass(getClass());

        job.setMapperClass(ScanMapper.class);
        job.setReducerClass(ScanReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);

        job.setInputFormatClass(OriginPageInputFormatV3.class);

        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        Tool tool = new WapSiteMiner();
        System.exit(ToolRunner.run(tool, args));
    }
}
