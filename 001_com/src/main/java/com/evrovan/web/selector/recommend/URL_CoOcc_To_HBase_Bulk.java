/*
 * Bulk-load variant of the co-occurrence import. A MapReduce job reads tab-separated lines of
 * source URL, target URL and count, keeps only same-host pairs with a positive count, and emits
 * one KeyValue per pair. HFileOutputFormat.configureIncrementalLoad then sets up the sort,
 * partitioning and output so that the job writes HFiles laid out by the regions of
 * recommend_url_coocc instead of sending Puts to the table.
 */
package com.evrovan.web.selector.recommend;

import com.evrovan.web.selector.urllib.MetaConst;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class URL_CoOcc_To_HBase_Bulk extends Configured implements Tool {
  public static class CoOccMapper extends
      Mapper<LongWritable, Text, ImmutableBytesWritable, KeyValue> {
    
    /**
     * Compiled once per mapper instance and reused for every input line.
     */
    Pattern tabPat = Pattern.compile("\t");
    
    @Override
    protected void map(LongWritable lineNo, Text line, Context context)
        throws IOException, InterruptedException {
      
      String[] splits = tabPat.split(line.toString());
      // Lines without exactly three fields are dropped. Pattern.split also discards trailing empty
      // strings, so "a\tb\t" yields two fields and is skipped.
      if (splits.length != 3)
        return;
      
      String srcUrl = splits[0];
      String tgtUrl = splits[1];
      
      String srcHost = URLUtils.getDomainWithoutPort(srcUrl);
      String tgtHost = URLUtils.getDomainWithoutPort(tgtUrl);
      
      // 过滤掉跨站的情况
      if (!srcHost.equals(tgtHost)) {
        return;
      }
      
      // As in the stdin importer, a count that fails to parse stays 0 and is dropped along with
      // zero and negative counts.
      int val = 0;
      try {
        val = Integer.parseInt(splits[2]);
      } catch (NumberFormatException e) {
        // non-numeric counts are skipped
      }
      
      if (val > 0) {
        byte[] key_b = Bytes.toBytes(srcUrl + "\t" + tgtUrl);
        KeyValue kv = new KeyValue(key_b,
            MetaConst.CF_RECOMMEND_URL_COOCC_ABC,
            MetaConst.QF_RECOMMEND_URL_COOCC_ABC_O, Bytes.toBytes(val));
        // The map key repeats the row so that the partitioning and sort set up by
        // configureIncrementalLoad route each row's KeyValue into the HFile for the right region.
        context.write(new ImmutableBytesWritable(key_b), kv);
      }
      
    }
    
  }
  
  public static void main(String[] args) throws Exception {

    URL_CoOcc_To_HBase_Bulk tool = new URL_CoOcc_To_HBase_Bulk();
    tool.setConf(HBaseConfiguration.create());
    
    // Uses run's 0 or 1 as the process exit status.
    System.exit(ToolRunner.run(tool, args));
  }
  
  public int run(String[] args) throws Exception {
  
    Job job = new Job(getConf(), "URL_CoOcc_To_HBase_Bulk");
    job.setJarByClass(this.getClass());
    
    // The table is opened to supply its region boundaries and column family settings to
    // configureIncrementalLoad; no data is written through it here.
    HTable table_target = new HTable(getConf(),
        "recommend_url_coocc");
    
    job.setMapperClass(CoOccMapper.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(KeyValue.class);

    // Must come after the map output classes are set, since it reads the map output value class to
    // pick the reducer. It also installs the partitioner, the output format and one reduce task
    // per region.
    HFileOutputFormat.configureIncrementalLoad(job, table_target);
    
    job.setInputFormatClass(TextInputFormat.class);
    // Blocks until the job ends and prints progress; the boolean it returns is not used, because
    // isSuccessful is checked next.
    job.waitForCompletion(true);
    
    return job.isSuccessful() ? 0 : 1;
  }
}
