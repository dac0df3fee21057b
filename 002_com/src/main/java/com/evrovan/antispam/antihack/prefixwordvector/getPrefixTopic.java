/*
 * Scores each URL prefix against up to 100 topics by counting how many of its listed words fall in
 * each topic's keyword set. In setup the mapper loads the topic file into id-to-name and
 * id-to-keywords maps. It also loads a feature file of 100 weights per word into a matrix and a
 * DoubleArrayTrie. map reads a prefix and its word:count fields, tallies hits per topic index,
 * orders the 100 tallies with ValueComparator and emits them as ranked name:count pairs. run sets
 * the two file names in the configuration before submitting the job.
 */
package com.evrovan.antispam.antihack.prefixwordvector;

import com.evrovan.antispam.antihack.tools.ValueComparator;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.util.DoubleArrayTrie;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class getPrefixTopic extends Configured implements Tool {

  private static class ParseMapper extends Mapper<Object, Text, Text, Text> {

    /**
     * Static maps filled in setup and read by every map call in the same task; topic maps an id to
     * its name, topicHashMap an id to its keyword set.
     */
    public static HashMap<Integer, String> topic = new HashMap<Integer,String>(
    	100);
    public static HashMap<Integer, HashSet<String>> topicHashMap = 
    	new HashMap<Integer, HashSet<String>>();
    /**
     * Room for 300000 words by 100 weights; row n holds the weights of the nth kept feature line,
     * in file order.
     */
    public static Float[][] weightMatrix = new Float[300000][100];
    public static DoubleArrayTrie dat = new DoubleArrayTrie();
    public static ArrayList<String> wordSet = new ArrayList<String>(300000);
    
    protected void setup(Context context) throws IOException, InterruptedException {
      System.err.println("Begin Read Topic...");
      InputStreamReader isr = new InputStreamReader(
          new FileInputStream(context.getConfiguration().get("topic")),
          Charset.forName("GBK"));
      BufferedReader br = new BufferedReader(isr);
      String line = null;
      while ((line = br.readLine()) != null) {
        // Topic lines need at least three fields: a numeric id, a name, then keywords; only the
        // part of each keyword before its first colon is kept.
        String[] lines = line.split("\t");
        if (lines.length > 2) {
        	// The id later indexes a 100-slot array in map, so ids must lie in 0..99.
        	Integer id = Integer.parseInt(lines[0].trim());
            String topicName = lines[1].trim();
            topic.put(id,topicName);
            HashSet<String> keywords = new HashSet<String>();
            for (int i = 2; i < lines.length; i++) {
            	keywords.add(lines[i].split(":")[0]);
            }
            topicHashMap.put(id, keywords);
        }
      }
      br.close();
      System.err.println("End Read Topic...");
      System.err.println("Begin Read Feature...");
      isr = new InputStreamReader(
	         new FileInputStream(context.getConfiguration().get("feature")),
	         Charset.forName("GBK"));
      br = new BufferedReader(isr);
	  line = null;
      int lineNum = 0;
      // lineNum counts kept lines only, so a short line leaves no empty row; more than 300000 kept
      // lines would run past the matrix.
      while ((line = br.readLine()) != null) {
    	String[] items = line.trim().split("\t");
    	// A kept line needs 101 fields (word plus 100 weights).
    	if (items.length > 100) {
    		String word = items[0];
    		wordSet.add(word);
    		for (int i = 0; i < 100; i++) {
    			weightMatrix[lineNum][i] = Float.parseFloat(items[i+1]);
    		}
    		lineNum++;
    		if (lineNum % 10000 == 0) {
                 System.out.println("process " + lineNum);
    		}
    	}
      }
      br.close();
      isr.close();
      // The word list is sorted before DoubleArrayTrie.build and then released; the matrix rows
      // stay in file order, not in sorted order.
      Collections.sort(wordSet);
      dat.build(wordSet);
      wordSet = null;
      System.err.println("End Read Feature...");
    }

    protected void map(Object key, Text value, Context context) throws IOException,
        InterruptedException {
      String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
      String[] items = line.split("\t");
      String prefix = items[0];
      // One counter per possible topic id.
      int prefix_topic[] = new int[100];
      for (int j=0; j < prefix_topic.length; j++) {
    	  prefix_topic[j] = 0;
      }
      // Each word:count field adds 1 to every topic whose keyword set holds the word; the count
      // after the colon is ignored. Example: field "x:5" with x in topics 3 and 7 raises
      // prefix_topic[3] and prefix_topic[7] by one each.
      for(int i = 1; i < items.length; i++) {
    	  HashSet<String> a = new HashSet<String>();
          for (Integer j : topicHashMap.keySet()) {
        	  a = topicHashMap.get(j);
        	  if (a.contains(items[i].split(":")[0])) {
        		  prefix_topic[j] = prefix_topic[j]+ 1;
        	  }
          }
      }
      String result = "";
      HashMap<String,Integer> map = new HashMap<String,Integer>();
      // All 100 indexes go into the map as string keys, including zero tallies.
      for (int i = 0; i < prefix_topic.length; i++) {
    	  map.put(String.valueOf(i), prefix_topic[i]);
      }
		
	  List<Map.Entry<String, Integer>> sort = new ArrayList<Map.Entry<String, Integer>>();
	  sort.addAll(map.entrySet());

	  ValueComparator vc = new ValueComparator();
	  Collections.sort(sort, vc);
	  
	  int rank = 0;
	  // Indexes with no topic line print as null from topic.get; the result is rank0:name:count,
	  // rank1:name:count and so on, tab-separated, for all 100 slots.
	  for (Map.Entry<String, Integer> m : sort) {
		  result += "rank" + rank + ":" + topic.get(Integer.parseInt(m.getKey())) 
		                 + ":" + m.getValue() + "\t";
		  rank++;
	  }

      context.write(new Text(prefix), new Text(result));
    }

    protected void cleanup(Context context) throws IOException, InterruptedException {
      super.cleanup(context);
    }
  }

  private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

    protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException,
    InterruptedException { 
    }
  }

  public static void main(String[] args) throws Exception {
    int ret = ToolRunner.run(new getPrefixTopic(), args);
    System.exit(ret);
  }

  /**
   * All but the last two arguments are inputs, followed by the output path and the reducer count.
   */
  public int run(String[] args) throws Exception {
    if (args.length < 3) {
      System.out.println("./getPrefixTopic <input1> <output> <reducetasks> ");
      System.out.println(Arrays.toString(args));
      System.exit(1);
    }

    Path[] inputPaths = new Path[args.length-2];
    for (int i = 0; i < inputPaths.length; i++) {
      inputPaths[i] = new Path(args[i]);
    }
    String to = args[args.length-2];
    int numReduceTasks = Integer.parseInt(args[args.length-1]);

    Configuration conf = getConf();
    // Relative names, opened by setup with FileInputStream from the task's working directory, so
    // both files must be present there, for example shipped with -files.
    conf.set("topic", "topic.lst");
    conf.set("feature", "sorted_feature");

    Job job = new Job(conf, this.getClass().getName());
    job.setJobName("getPrefixTopic");
    job.setJarByClass(getPrefixTopic.class); 
    job.setMapperClass(ParseMapper.class);
    
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);
    job.setReducerClass(ParseReducer.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    job.setNumReduceTasks(numReduceTasks);
    job.setOutputFormatClass(GBKOutputFormat.class);
    
    FileInputFormat.setInputPaths(job, inputPaths);
    FileOutputFormat.setOutputPath(job, new Path(to));

    boolean success = job.waitForCompletion(true);

    return success ? 0 : 2;
  }
}
