/*
 * Builds, for each URL prefix, a list of its most frequent words. The mapper decodes each GB18030
 * line and derives the longest static prefix of the URL in its first field. It drops prefixes that
 * are only a site root, and emits the prefix with the segmented words of the line and of its
 * content title. The reducer loads a stopword list and a scored word list from local files in
 * setup. It then counts all non-stopword tokens per prefix and writes the top 100 as word:count
 * pairs, and run configures the single-input job with LZO-compressed GBK output.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.antihack.tools.GETLIKELYTITLE_OP;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getPrefixTopFrequencyWords extends Configured implements Tool {

  private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
    
    /**
     * Shared Text objects reset for every record instead of allocating new ones per write.
     */
    private static Text keyText = new Text();
    private static Text valueText = new Text();

    protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {

      try {
        // The backing array of a Text can be longer than the record, so only getLength bytes are
        // decoded, as GB18030.
        String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
        String[] items = line.split("\t");
        // Lines need a URL and a second field longer than one character; anything else is skipped
        // without counting.
        if (items.length < 2 || items[1].length() <= 1) {
          return;
        }
        String url = items[0];
        items[1] = items[1].toLowerCase();
                
        ArrayList<String> prefixs = new ArrayList<String>();
        
        
        GETLIKELYTITLE_OP.getUrlStaticPrefix(prefixs, url);
                
        
        if (prefixs.size() < 1) {
          return;
        }
        //取出最长URL前缀，看看是否是http://a.b.c/的形式，如果是，丢弃，如果不是，输出。
        String prefix = prefixs.get(prefixs.size() - 1);
        // The comparison is exact string equality, so any character after the site's slash keeps
        // the prefix.
        if (prefix.equals(UtilTools.getSite(prefix) + "/")) {
          return;  
        }
        // Field layout: items[2] holds the URL segmentation, items[3] a content title or
        // NULL_CTITLE, items[4] the title segmentation; missing fields keep the text "null", which
        // the reducer discards.
        String wordseg = "null";
        String content_title = "null";
        String content_title_wordseg = "null";
        if (items.length >= 3) {
          wordseg = items[2];
        }
        if(items.length >= 4) 
        {
    		if (items[3].equals("NULL_CTITLE")) {
    		  // 没有正文标题，保持默认值
    		} else {
    		    content_title = items[3].toLowerCase();
    		    
                if (items.length >= 5) {
    		      content_title_wordseg = items[4];
    		    } else {
    		      // With a title but no fifth field, wordseg becomes null; String.format renders
    		      // it as "null", so the reducer skips it as well.
    		      wordseg = null;
    		    }
    		}
        }
        keyText.set(prefix);
        // Both segmentations go into one space-joined value; the reducer splits on spaces and
        // counts the two alike.
        valueText.set(String.format("%s %s", wordseg, content_title_wordseg));
        context.write(keyText, valueText);
      } catch(Exception e) {
        e.printStackTrace();
        Counter counter = context.getCounter("My Counters", "Failed lines");
        counter.increment(1); 
      }   
    } 
  }

  private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

    /**
     * Filled in setup from files in the task's working directory, shipped for example with -files
     * as the usage text shows.
     */
    private static HashMap<String, Integer> stopwordsMap = new HashMap<String, Integer>();
    private static HashMap<String, Double> sex_wordsMap = new HashMap<String, Double>();

    protected void setup(Reducer.Context context) throws IOException, InterruptedException {
      InputStreamReader isr = new InputStreamReader(
          new FileInputStream("stopwords.txt"), "gbk");
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ( (line = br.readLine()) != null) {
        stopwordsMap.put(line, Integer.parseInt("1"));
      }
      System.out.println("Load stopwords.txt OK!");
      isr = new InputStreamReader(new FileInputStream("word_pb.txt"), "gbk");
      br = new BufferedReader(isr);
      line = null;
      while ( (line = br.readLine()) != null) {
        String[] items = line.split("\t");
        // Only lines with at least three fields whose first field starts with SEX: are kept, keyed
        // by the second field.
        if (items.length >= 3 && items[0].startsWith("SEX:")) {
          double score = Double.parseDouble(items[2]);
          // Scores below 0.000001 get a fixed -7.0 instead of their log; e.g. 0.001 stores -3.0,
          // while 0 would otherwise give negative infinity.
          if (score >= 0.000001) {
            sex_wordsMap.put(items[1], Math.log10(score));
          } else {
            sex_wordsMap.put(items[1], -7.0);
          }
        }
      }
      System.out.println("Load word_pb.txt OK!");
    }

    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
    InterruptedException {

      // Counts each token across all values for this prefix, leaving out the text "null" and
      // stopwords. Example: values "a b" and "a null" give a:2 and b:1.
      HashMap<String, Long> wordsMap = new HashMap<String, Long>();
      String v = "";
      for (Text t : values) {
        String[] words = t.toString().split(" ");
        for (String s : words) {
          if (s.equals("null") || stopwordsMap.containsKey(s)) {
             continue;
          } else {
            if (!wordsMap.containsKey(s)) {
              wordsMap.put(s, Long.parseLong("1"));
            } else {
              long num = wordsMap.get(s);
              wordsMap.remove(s);
              wordsMap.put(s, ++num);
            }
          }
        }
      }
      List<Map.Entry<String, Long>> infoIds = new ArrayList<Map.Entry<String, Long>>(wordsMap.entrySet());
      // Sorted by count, highest first; the order among equal counts follows HashMap iteration and
      // is not fixed.
      Collections.sort(infoIds, new Comparator<Map.Entry<String, Long>>() {
        public int compare(Map.Entry<String, Long> o1, Map.Entry<String, Long> o2) { return (int) (o2.getValue() - o1.getValue()); } 
      });
      // At most 100 entries are written, each as word:count followed by a tab, e.g. "a:2\tb:1\t".
      int len = 100 > infoIds.size() ? infoIds.size() : 100;
      for (int i = 0; i < len; i++) {
        v += infoIds.get(i).getKey() + ":" + infoIds.get(i).getValue() + "\t";
      }
      context.write(key, new Text(v));
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new getPrefixTopFrequencyWords(), args);
    System.exit(ret);
  }

  public int run(String[] args) throws Exception {
    // ToolRunner strips generic options such as -files before calling run, so args start with the
    // input paths; all but the last two are inputs.
    if (args.length < 3) {
      System.out.println("./getPrefixTopFrequencyWords -files stopwords.txt" +
          " <input> <output> <reducetasks>");
      System.exit(1);
    }
    
    Path[] inputPaths = new Path[args.length - 2];
    for (int i = 0; i < inputPaths.length; i++) {
      inputPaths[i] = new Path(args[i]);
    }
    String to = args[args.length - 2];
    int numReduceTasks = Integer.parseInt(args[args.length-1]);

    Job job = new Job(getConf());
    job.setJobName("getPrefixTopFrequencyWords");
    job.setJarByClass(getPrefixTopFrequencyWords.class); 
    job.setMapperClass(ParseMapper.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ParseReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(numReduceTasks);
    // Output goes through GBKOutputFormat and is block-compressed with LZO.
    job.setOutputFormatClass(GBKOutputFormat.class);
    
    job.getConfiguration().set("mapred.output.compress", "true");
    job.getConfiguration().set("mapred.output.compression.type", "BLOCK");
    job.getConfiguration().set("mapred.output.compression.codec", 
    		"com.hadoop.compression.lzo.LzopCodec");
    
    FileInputFormat.setInputPaths(job, inputPaths);
    FileOutputFormat.setOutputPath(job, new Path(to));

    boolean success = job.waitForCompletion(true);

    return success ? 0 : 2;
  }
}
