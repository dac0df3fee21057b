/*
 * Mines per-site redirect rules from crawled page records in a MapReduce job. ScanMapper labels
 * each record "pc" when its input file's parent directory name ends in "pcua" and "wap" otherwise,
 * counts pages and redirects, and emits "label\turl\tfinal-redirect" keyed by the url's domain.
 * Wap redirects that UrlUtils.urlIsHomepage accepts, or that carry an Error-Reason, are counted
 * and dropped. ScanReducer gathers each site's pairs, removes wap pairs also seen under pc, and
 * hands the remainder to site_miner, writing each returned rule as an output key.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class RedirectRuleMiner extends Configured implements Tool {

  private static class ScanMapper extends
      Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {

    /**
     * Prints the split's file path to the task's stdout once per map task.
     */
    protected void setup(Context context) throws IOException, InterruptedException {
      System.out.println(
          ((FileSplit)context.getInputSplit()).getPath()
      );
    }
    protected void map(final ImmutableBytesWritable key, final OriginPageWritable value,
        final Context context) throws IOException, InterruptedException {
      if (key == null)
        return;
      String url = value.url.toString();
      String site = URLUtils.getDomainWithoutPort(url);
      // The label comes from the file's directory, not the record, e.g. ".../pcua/part-0" gives
      // pc.
      String path = ((FileSplit)context.getInputSplit()).getPath().getParent().toString();
      if (path.endsWith("pcua")) {
        context.getCounter("Monitor", "pc_url").increment(1);
      } else {
        context.getCounter("Monitor", "wap_url").increment(1);
      }
      // Records without Final-Redirect still count toward pc_url or wap_url but emit nothing.
      OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");
      if (redirected_url == null)
        return;
      if (path.endsWith("pcua")) {
        context.getCounter("Monitor", "pc_redirect").increment(1);
        context.write(new Text(site),
            new Text("pc\t" + url + "\t" + redirected_url.val.toString()));
      } else {
        context.getCounter("Monitor", "wap_redirect").increment(1);
        if (UrlUtils.urlIsHomepage(redirected_url.val.toString())) {
          context.getCounter("Monitor", "wap_redirect2homepage").increment(1);
          return;
        }
        OriginPageWritable.Attribute error_code_attr = value.getAttribute("Error-Reason");
        // Any Error-Reason drops the wap pair; only the value "RULE 12" gets its own counter.
        if (error_code_attr != null) {
          if (error_code_attr.val.toString().equals("RULE 12")) {
            context.getCounter("Monitor", "wap_redirect2rule12").increment(1);
          }
          return;
        }
        context.write(new Text(site),
            new Text("wap\t" + url + "\t" + redirected_url.val.toString()));
      }
    }
  }

  private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
    /**
     * One instance per reduce task, reused across every reduce call.
     */
    SiteRedirectRuleMinerV2 site_miner = new SiteRedirectRuleMinerV2();
    public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
      ArrayList<String> pairs = new ArrayList<>();
      HashSet<String> pc = new HashSet<>();
      HashSet<String> wap = new HashSet<>();
      for (Text val : values) {
        // Assumes url and redirect contain no tab, so segs[1] and segs[2] are the pair.
        String segs[] = val.toString().split("\t");
        // Any label other than "pc" is treated as wap; the sets also drop duplicate pairs within a
        // site.
        if (segs[0].equals("pc")) {
          pc.add(segs[1] + "\t" + segs[2]);
        } else {
          wap.add(segs[1] + "\t" + segs[2]);
        }
      }
      // Subtracts pc pairs from wap, e.g. wap {a\tb, c\td} and pc {a\tb} leave pairs [c\td].
      for (String s : pc) {
        if (wap.contains(s)) {
          context.getCounter("Monitor", "pc_wap_same_redirect").increment(1);
        }
        wap.remove(s);
      }
      for (String s : wap) {
        context.getCounter("Monitor", "wap_final_redirect_url").increment(1);
        pairs.add(s);
      }
      ArrayList<String> rules = site_miner.genSiteRuleV2(pairs);
      for (String rule : rules) {
        // The value is null, so each output line holds only the rule.
        context.write(new Text(rule), null);
      }
    }
  }

  public int run(String[] args) throws Exception {
    Job job = new Job(this.getConf(), "WapRedirectRuleMiner");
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

  /**
   * ToolRunner applies generic Hadoop options to the configuration before run; the exit code is 0
   * on success and 1 on failure.
   */
  public static void main(String[] args) throws Exception {
    Tool tool = new RedirectRuleMiner();
    System.exit(ToolRunner.run(tool, args));
  }
}
