/*
 * Builds a vocabulary from per-word count lines made of a word, a tab, then a porn count and a
 * non-porn count separated by a space, which is the format WordCountPornNonPorn writes. Each
 * mapper scores a word as the absolute difference between its weighted porn count and its non-porn
 * count, and skips numeric words other than １８. The reducer sums the scores for each word and
 * inserts the word into a MinHeap sized by vocSize. Cleanup then drains that heap and writes only
 * the words.
 */
package com.evrovan.antispam.languagemodel;

import com.evrovan.antispam.weixin.hourly.BCConvert;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Vocabulary extends Configured implements Tool {

	public static class VocabularyMapper extends Mapper<Object, Text, Text, Text> {
		
	    /**
	     * Replaced in setup by the pornWeight setting; setup throws if the setting is absent or is
	     * not a number.
	     */
	    double pornWeight = 1.0;
		
		protected void setup(Context context) throws IOException,InterruptedException {
		    String pornWeightStr = context.getConfiguration().get("pornWeight");
		    pornWeight = Double.valueOf(pornWeightStr);
		}
		
		public boolean isNumber(String str) {
			// The string goes through BCConvert.qj2bj before the check, and the loop returns false
			// at the first character that is not a digit, so an empty string returns true.
			str = BCConvert.qj2bj(str);
			for (int i = str.length() - 1; i >= 0; i--) {
				if (!Character.isDigit(str.charAt(i))) {
					return false;
				}
			}
			return true;
		}
	
		@Override
		public void map(Object key, Text value, Context context) 
		throws IOException, InterruptedException {
		
			String[] split = value.toString().split("\t");
			if(split.length != 2) return;
			
			// Blank words are dropped before isNumber is called, since isNumber would report them
			// as numbers.
			if(split[0].trim().length() == 0) {
			    return;
			}
			// 跳过数字，１８除外
			if(isNumber(split[0]) && !"１８".equalsIgnoreCase(split[0])) return;
			String[] dfs = split[1].split(" ");
			if(dfs.length != 2) return;
			// Example: counts "30 10" with pornWeight 0.5 give |15 - 10| = 5.0, while "4 20" gives
			// |2 - 20| = 18.0, so a large imbalance in either direction scores high. Counts that
			// are not integers throw NumberFormatException and fail the task.
			double wordDF = Math.abs(Integer.parseInt(dfs[0]) * pornWeight - Integer.parseInt(dfs[1]));
			context.write(new Text(split[0].trim()), new Text(wordDF + ""));
		}
	}
	
	public static class VocabularyReducer extends Reducer<Text, Text, Text, Text>{
	    
	    List<Pair> list = new ArrayList<Pair>();
	    /**
	     * Overwritten in setup from the vocSize setting; the heap array is allocated with exactly
	     * this many slots.
	     */
	    int vocSize = 10000;
	    Pair []pairs;
	    MinHeap min;
	    
        protected void setup(Context context) throws IOException, InterruptedException {
		    String vocSizeStr = context.getConfiguration().get("vocSize");
		    vocSize = Integer.valueOf(vocSizeStr);
		    pairs = new Pair[vocSize];
		    // Each slot starts as a placeholder scored -1.0, which is below any real summed score,
		    // because every mapper value is an absolute value and so is at least zero.
		    for(int i = 0; i < vocSize; i++)
		        pairs[i] = new Pair("test", -1.0);
		    min = new MinHeap(pairs);
		}
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) 
		throws IOException, InterruptedException {
		    // Adds up every score emitted for this word across all map output.
		    double count = 0;
			for(Text value: values) {
				count += Double.valueOf(value.toString());
			}
			Pair pair = new Pair(key.toString(), count);
			// The heap is shared by all reduce calls of this task, so with several reduce tasks
			// each one selects only among the words routed to it.
			min.insertToHeap(pair);
		}
		protected void cleanup(Context context) throws IOException, InterruptedException {
		    while(min.getCurrentSize() > 0) {
		        Pair pair = min.deleMin();
		        // The value is null, so the default text output writes only the word on each line.
		        context.write(new Text(pair.first + ""), null);
		    }
		}
	}

	public int run(String[] args) throws Exception {

		if (args.length != 2) {
			System.err.println("args Number Wrong!");
			return -1;
		}
		String pornWeight = args[0];
		String vocSize = args[1];
		
		Configuration conf = getConf();
		conf.set("pornWeight", pornWeight);
		conf.set("vocSize", vocSize);

		Job job = new Job(conf, "Vocabulary");
		job.setJarByClass(getClass());

		job.setMapperClass(VocabularyMapper.class);
		job.setReducerClass(VocabularyReducer.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new Vocabulary();
		System.exit(ToolRunner.run(tool, args));
	}

}
