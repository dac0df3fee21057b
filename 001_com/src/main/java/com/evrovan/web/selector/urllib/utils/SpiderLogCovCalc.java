/*
 * MapReduce job that finds links which are both counted in the ni log and marked as failed in the
 * spider or pa log, and totals their ni values. The mapper tells the three log formats apart per
 * line and emits the link as key. Failures get the value F; ni lines get a count of 1 and a number
 * taken from the line. The reducer keeps a link only if it saw at least one F and a positive ni
 * count. It then writes the summed count and number. Input counters record how many lines of each
 * format were seen.
 */
package com.evrovan.web.selector.urllib.utils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;

public class SpiderLogCovCalc {
  public static class SpiderLogCovCalcMapper extends
  Mapper<Object, Text, Text, Text> {

    public void map(Object key, Text value, Context context)
    throws IOException, InterruptedException {
      try{
        // 0 spider log, 1 ni log, 2 pa log
        int condition = -1;
        String line = value.toString().trim();
        // The pa tag is checked first; otherwise a line with '[' at position 0, ']' at 20 and a
        // space at 21 is taken as spider log, and anything else as ni log.
        if (line.startsWith("[web_pa:LM_INFO]")) {
          condition = 2;
          context.getCounter("INPUT", "PA").increment(1);
        } else if (line.charAt(0) == '[' && line.charAt(20) == ']' && line.charAt(21) == ' ') {
          condition = 0;
          context.getCounter("INPUT", "SPIDER").increment(1);
        } else {
          condition = 1;
          context.getCounter("INPUT", "NI").increment(1);
        }
        String link = "";
        String valuestr = "";
        if (condition == 0) {
          // spider log
          String flag = "";
          int idx = line.indexOf(" FAILURE", 21);
          if (idx == -1) {
            return;
          }
          flag = "F";
          int idx_1 = line.indexOf("\thttp://", idx + 8);
          if (idx_1 == -1) {
            return;
          }
          int idx_2 = line.indexOf("\t", idx_1 + 8);
          if (idx_2 == -1) {
            link = line.substring(idx_1 + 1);
          } else {
            link = line.substring(idx_1 + 1, idx_2);
          }
          valuestr = flag;
        } else if (condition == 1) {
          // ni log
          String[] arr = line.trim().split("\t");
          // ni lines need exactly six tab-separated fields, one of two fixed names in the first,
          // and "0" or "1" in the second. The link is the sixth field when it starts with http,
          // else the fifth.
          if (arr.length != 6) {
            return;
          }
          if (!arr[0].equals("baidu") && !arr[0].equals("google")) {
            return;
          }
          if (!arr[1].equals("0") && !arr[1].equals("1")) {
            return;
          }
          if (arr[5].startsWith("http")) {
            link = arr[5];
          } else {
            link = arr[4];
          }
          String val1 = "1";
          valuestr = val1 + "\t" + arr[2];
        } else if (condition == 2) {
          // pa log
          String arr[] = line.trim().split("\\s+");
          if (!arr[4].equals("[RCV]")) {
            context.getCounter("PA", "NOT RCV").increment(1);
            return;
          }
          link = arr[5];
          if (!arr[6].equals("DELETE")) {
            context.getCounter("PA", "NOT DELETE").increment(1);
            return;
          }
          valuestr = "F";
        } else {
          context.getCounter("INPUT", "UNKNOWN").increment(1);
          return;
        }
        context.write(new Text(link), new Text(valuestr));
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  public static class SpiderLogCovCalcReducer extends
  Reducer<Text, Text, Text, Text> {

    /**
     * Example: values F, "1\t3" and "1\t5" give bfail true, val1 2 and val2 8, so "2\t8" is
     * written. Without an F, or with no ni value, nothing is written.
     */
    public void reduce(Text key, Iterable<Text> values, Context context)
    throws IOException, InterruptedException {
      try{
        boolean bfail = false;
        int val1 = 0;
        int val2 = 0;
        for (Text value : values) {
          String valuestr = value.toString();
          if (valuestr.equals("F")) {
            bfail = true;
            continue;
          } else {
            String arr[] = valuestr.split("\t");
            // A value that is not F must be "count\tnumber"; a non-integer part throws, and the
            // catch below drops the whole key.
            int tmpval1 = Integer.parseInt(arr[0]);
            int tmpval2 = Integer.parseInt(arr[1]);
            val1 += tmpval1;
            val2 += tmpval2;
          }
        }
        if (val1 == 0) {
          return;
        }
        if (!bfail) {
          return;
        }
        String valuestr = String.valueOf(val1) + "\t" + String.valueOf(val2);
        context.write(key, new Text(valuestr));
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Configuration conf = new Configuration();
    String jobName = "spider_log_cov_calc";
    String[] otherArgs = new GenericOptionsParser(conf, args)
    .getRemainingArgs();
    // Expects the two input paths and the output path after generic Hadoop options; fewer exits
    // with status 1.
    if (otherArgs.length < 3) {
      System.err
      .println("Usage:   hadoop jar SpiderLogCovCalc.jar <local_input_path> <hdfs_input_path> <output_path>");
      System.exit(1);
    }
    String inputPath1 = otherArgs[0];
    String inputPath2 = otherArgs[1];
    String outputPath = otherArgs[2];
    Job job = new Job(conf, jobName);
    job.setJarByClass(SpiderLogCovCalc.class);
    job.setMapperClass(SpiderLogCovCalcMapper.class);
    job.setReducerClass(SpiderLogCovCalcReducer.class);
    // The reducer count is fixed at 300 regardless of input size.
    job.setNumReduceTasks(300);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    TextInputFormat.setInputPaths(job, new Path(inputPath1));
    TextInputFormat.addInputPath(job, new Path(inputPath2));
    TextOutputFormat.setOutputPath(job, new Path(outputPath));
    job.setInputFormatClass(TextInputFormat.class);
    job.setOutputFormatClass(TextOutputFormat.class);
    if (!job.waitForCompletion(true)) {
      System.exit(1);
    }
  }
}
