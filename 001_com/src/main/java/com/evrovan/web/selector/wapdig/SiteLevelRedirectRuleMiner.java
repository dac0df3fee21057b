/*
 * Finds, per site, one wap url prefix that maps pc urls to wap urls. TokenizerMapper keys each
 * "pc_url\twap_url\tcount" line by the pc url's domain and passes the line through unchanged.
 * IntSumReducer strips scheme and host from each pc url, and when the wap url ends with the
 * remaining path, credits the leftover front of the wap url as a candidate prefix with the line's
 * count. A site is written as "prefix\tprefixCount\ttotalCount" only when its top prefix holds at
 * least 95% of the total and the total is at least 10.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class SiteLevelRedirectRuleMiner extends Configured implements Tool{
    public static class IntSumReducer
        extends Reducer<Text,Text,Text,Text> {
      public void reduce(Text key, Iterable<Text> values,
          Context context
          ) throws IOException, InterruptedException {
        // Maps each candidate wap prefix to the summed counts of the pairs that produced it.
        HashMap<String, Integer> prefix2num = new HashMap<>();
        int pattern_num = 0;
        int all_num = 0;
        StringBuffer bad_case = new StringBuffer();
        int bad_cnt = 0;
        for (Text val : values) {
          String segs[] = val.toString().split("\t");
          String pc_url = segs[0];
          String wap_url = segs[1];
          // The third field weights the pair; a non-numeric value throws NumberFormatException.
          int num = new Integer(segs[2]);
          all_num += num;
          int begin = 0;
          // Skipping the scheme makes indexOf find the slash that ends the host.
          if (pc_url.startsWith("http://")) {
            begin = 7;
          } else if (pc_url.startsWith("https://")) {
            begin = 8;
          }
          int site_end = pc_url.indexOf("/", begin);
          // A pc url with no path slash is skipped, but its count is already in all_num, so it
          // lowers the ratio.
          if (site_end < 0)
            continue;
          String site = pc_url.substring(0, site_end);
          String left_url = pc_url.substring(site_end + 1);

          if (wap_url.endsWith(left_url)) {
            String wap_prefix = wap_url.substring(0, wap_url.length() - left_url.length());
            if (prefix2num.containsKey(wap_prefix)) {
              int t = prefix2num.get(wap_prefix);
              t += num;
              prefix2num.put(wap_prefix, t);
            } else {
              prefix2num.put(wap_prefix, num);
            }
            pattern_num += num;
          } else {
            if (bad_cnt < 5) {
              bad_case.append("\t" + pc_url);
              bad_cnt += 1;
            }
          }
        }
        String max_prefix = "";
        Integer max_num = 0;
        for (Iterator iter = prefix2num.entrySet().iterator(); iter.hasNext();) {
          Map.Entry entry = (Map.Entry) iter.next();
          String prefix = (String)entry.getKey();
          Integer num = (Integer)entry.getValue();
          // Strict comparison, so on a tie the prefix met first in HashMap order wins.
          if (num > max_num) {
            max_num = num;
            max_prefix = prefix;
          } else {
            if (bad_cnt < 5) {
              bad_case.append("\t" + prefix);
              bad_cnt += 1;
            }
          }
        }
        // Integer form of max/all >= 0.95, e.g. all_num 20 needs max_num of at least 19.
        if (max_num * 20 >= all_num * 19 && all_num >= 10) {
          context.write(key, new Text(max_prefix + "\t" + max_num + "\t" + all_num));
        }
      }
    }

    public static class TokenizerMapper
      extends Mapper<Object, Text, Text, Text>{
      public void map(Object key, Text value, Context context
          ) throws IOException, InterruptedException {
        String segs[] = value.toString().split("\t");
        String site = URLUtils.getDomainWithoutPort(segs[0]);

        context.write(new Text(site), value);
      }
    }

    /**
     * No input format is set, so the job reads plain text lines with byte-offset keys, hence the
     * Object key in the mapper.
     */
    public int run(String[] args) throws Exception {
      Job job = new Job(this.getConf(), "SiteLevelRedirectRule");
      job.setJarByClass(getClass());
      job.setMapperClass(TokenizerMapper.class);
      job.setReducerClass(IntSumReducer.class);
      job.setMapOutputKeyClass(Text.class);
      job.setMapOutputValueClass(Text.class);
      job.setOutputKeyClass(Text.class);
      job.setOutputValueClass(Text.class);
      return job.waitForCompletion(true) ? 0 : 1;
    }
    public static void main(String[] args) throws Exception {
      Tool tool = new SiteLevelRedirectRuleMiner();
      System.exit(ToolRunner.run(tool, args));
    }

}
