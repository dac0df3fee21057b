/*
 * Runs a Hadoop MapReduce job that compares each rule's user set before and after evolution. The
 * mapper tags each tab-separated record as old or new from the name of its input directory and
 * keys it by rule. The reducer parses the pipe-separated user lists of both sides into UrlItem
 * objects. For rules seen on both sides it writes the average length, the two distinct user counts
 * and their overlap ratio. The old:/new: prefix written by the mapper is what the reducer splits
 * on, so the two must change together.
 */
package com.evrovan.antispam.umis;

import com.evrovan.antispam.util.SimpleScanner;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
* 该程序的目的为看规则挖掘进化后规则的表现
* input: 进化前的规则, 进化后的url,该url的子url用户出现的用户信息
* output: 规则 + 平均长度 + 进化前用户数量 + 进化后用户数量 + 相似度
*
*/

public class StaticSpamRulesInfo extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new StaticSpamRulesInfo(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Needs at least one input, the output path and the reduce-task count; with fewer
		// arguments the process exits with status 1 instead of returning.
		if(args.length < 3) {
			System.err.println("./static_spam_rules_info <infile>+ <outfile> <taskNum>");
			System.exit(1);
		}

		int len = args.length;
		Path[] inputs = new Path[len - 2];
		// Every argument except the last two is an input path, so with args a b out 4 the inputs
		// are a and b.
		for(int i = 0; i < len - 2; i++) {
			inputs[i] = new Path(args[i]);
		}
		
		Path output = new Path(args[len - 2]);

		int taskNum = Integer.parseInt(args[len - 1]);
		
		Job job = Job.getInstance(getConf(), "static_spam_rules_info");
		job.setJarByClass(StaticSpamRulesInfo.class);

		job.setMapperClass(UrlMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UrlReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		// Reduce tasks partition by rule key, so each reducer still sees all old and new values of
		// a given rule together.
		job.setNumReduceTasks(taskNum);
		
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);

		// Exit status 2 marks a failed job, distinct from the usage error 1.
		return (succeed ? 0 : 2);
		
	}
	
	public static class UrlMapper extends Mapper<LongWritable, Text, Text, Text> {
    	
    	private String offsplit = "\t";
    	
    	/**
    	 * Reused across map calls; context.write serializes the current contents, so overwriting
    	 * them for the next record does not alter earlier output.
    	 */
    	private Text keyText =  new Text();
    	private Text valueText = new Text();
    	
    	private enum InputType {
    		OLD,   // 进化前的规则
    		NEW;   // 进化后url的子urls
         
            /**
             * Classifies the whole split by its parent directory name: a name containing old is
             * checked before new. A directory matching neither, or a missing parent that raises
             * NullPointerException, yields null.
             */
            static InputType recordType(Mapper.Context context) {
            	FileSplit split;
    			try {
    				split = (FileSplit) context.getInputSplit();  
    	            Path path = split.getPath();
    	            if (path.getParent().getName().contains("old")) {
    	                return OLD;
    	            } else if (path.getParent().getName().contains("new")) {
    	            	return NEW;
    	            } 
    			} catch (NullPointerException e) {}
    			return null;
            }
    	}

    	@Override
    	protected void map(LongWritable key, Text value, Context context)
    			throws IOException, InterruptedException {
    		try {
    			InputType type = InputType.recordType(context);
    		  
    			SimpleScanner scanner = new SimpleScanner(value.toString());
    			
    			String rule = scanner.next(offsplit);
    			String line = scanner.next(offsplit);  // 对于进化前的规则，表示平均长度，对于进化后的子链接表示的长度
    			String users = scanner.next(offsplit);
    			
    			keyText.set(rule);
	            // The old: or new: prefix plus a tab between length and users lets the reducer
	            // recover the side and both fields.
	            if (type == InputType.OLD) {
	            	valueText.set("old:" + line + "\t" + users);
	            	context.write(keyText, valueText);
	            } else if (type == InputType.NEW) {
	            	valueText.set("new:" + line + "\t" + users);
	            	context.write(keyText, valueText);
	            } else {
	            	throw new RuntimeException("Unknown input type!");
	            }	
	                		
    		} catch (Exception e) {
    			// Any bad record, including an unknown input type or a failed field read, is
    			// counted under this counter and dropped rather than failing the task.
    			Counter failedCounter = context.getCounter("My Counters", "Failed line Number");
    		    failedCounter.increment(1); 		    
    		}	
    	}
    }
	
	public static class UrlReducer extends Reducer<Text, Text, Text, Text> {
		private Text valueText = new Text();

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// len and num cover values from both sides, so the output length is the mean over all
			// old and new records of the rule.
			float len = 0;
			int num = 0;
			
			UrlItem item1 = new UrlItem();
			UrlItem item2 = new UrlItem();
			
			for (Text value: values) {
				String line = value.toString();
				SimpleScanner scanner = new SimpleScanner(line);
				// Splits the mapper's side tag from the rest at the colon.
				String type = scanner.next(":");
				String info = scanner.next(":");
				
				scanner = new SimpleScanner(info);
				len += Float.parseFloat(scanner.next("\t"));
				num ++;
				String users = scanner.next("\t");
				if (type.equals("old")) {
					// Each call overwrites user_count with that record's count while users_id
					// keeps accumulating, so several records of one side merge their ids.
					item1.formatToString(users);
				}
				else {
					item2.formatToString(users);
				}
			
			}
			
			// Rules present on only one side, or with a zero count, are dropped; the old-side
			// check also keeps computerSimilar from dividing by zero.
			if (item1.user_count > 0 && item2.user_count > 0) {
			
				// Output columns are mean length, distinct old users, distinct new users, and
				// shared users over the old side's declared count; for example 4 old, 3 new and 2
				// shared gives 0.5.
				valueText.set(len/num + "\t" + item1.users_id.size() + "\t" + item2.users_id.size() + "\t" + item1.computerSimilar(item2));
				context.write(key, valueText);
			}
			
		}
	}

}
