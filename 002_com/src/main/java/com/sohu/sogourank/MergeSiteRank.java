/*
 * Joins two text inputs by site id in one MapReduce job. One mapper reads score lines and emits
 * "sr:"-tagged scores keyed by site id. The other reads candidate host lines, derives each host's
 * site id through DocId and emits "tb:"-tagged hosts. The reducer writes each candidate with its
 * score and drops candidates whose score is negative. Counters tally records seen and which score
 * case each candidate fell into.
 */
package com.sohu.sogourank;

import com.evrovan.web.selector.urllib.DocId;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeSiteRank extends Configured implements Tool {
    
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new MergeSiteRank(), args));
	}

	/**
	 * Takes exactly four arguments: score input, candidate input, output path, reducer count.
	 * Returns 1 on a wrong count and 2 on failure or exception.
	 */
	public int run(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Usage: hadoop jar MergeSiteRank.jar");
			System.out.println("<siterank> <taobaoke> <output> <reducer task number>");
			return 1;
		}
		
		try {
			Configuration conf = getConf();
			String siterank = args[0];
			String taobaoke = args[1];
			String output = args[2];
			int taskNumber = Integer.parseInt(args[3]);
			
			Job job = Job.getInstance(conf);
			job.setReducerClass(MergeReducer.class);
			job.setJarByClass(MergeSiteRank.class);
			job.setJobName("merge_siterank_taobaoke");
			job.setOutputFormatClass(GBKOutputFormat.class);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setNumReduceTasks(taskNumber);
			
			// Each input path is bound to its own mapper, so the two formats are never parsed by
			// the same code.
			MultipleInputs.addInputPath(job, new Path(siterank), TextInputFormat.class, SiterankMapper.class);
			MultipleInputs.addInputPath(job, new Path(taobaoke), TextInputFormat.class, TaobaokeMapper.class);
			Path outputPath = new Path(output);
			
			FileOutputFormat.setOutputPath(job, outputPath);
			boolean flag = job.waitForCompletion(true);
			if (!flag || !job.isSuccessful())
				return 2;
			else
			    return 0;
			
		} catch (Exception e) {
			e.printStackTrace();
			return 2;
		}
	}

	public static class MergeReducer extends 
			Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {			
			String valueStr = null;
			boolean isTaobaoke = false;
			double siterank = 0.0;
			String info = null;
			
			// When several records of one kind share a key, the last one iterated wins, and that
			// order is not fixed.
			for (Text value : values) {
				valueStr = value.toString();
				if (valueStr.startsWith("sr:")) {
					siterank = Double.parseDouble(valueStr.substring(3));
				} else if (valueStr.startsWith("tb:")) {
					isTaobaoke = true;
					info = valueStr.substring(3);
				}
			}
			
			// Keys with only a score record write nothing. A candidate with no score record keeps
			// the default 0.0 and is still written.
			if (isTaobaoke) {
				Counter ct = context.getCounter("My Counters", "reduce taobaoke");
                ct.increment(1);
				// A negative score drops the candidate; e.g. values "sr:-1.0" and "tb:h" write
				// nothing.
				if (siterank < 0) {
					ct = context.getCounter("My Counters", "reduce taobaoke hit blacklist");
	                ct.increment(1);
					return;
				}
				else {
					if (siterank == 0) {
						ct = context.getCounter("My Counters", "reduce taobaoke siterank==0");
						ct.increment(1);
					}
					else {
						ct = context.getCounter("My Counters", "reduce taobaoke siterank>0");
						ct.increment(1);
					}
					// The whole line goes in the key as "host\tscore", e.g. "h\t2.5".
					context.write(new Text(info + "\t" + siterank), null);
				}
			}
		}
	}
	
	public static class SiterankMapper extends Mapper<Object, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
		}

		@Override
		protected void map(Object key, Text value, Context context) 
				throws IOException, InterruptedException {
			// Expects a tab after the id. The site id skips the line's first three characters, and
			// the score is the text before the first '|' after the tab. For "xyzS1\t2.5|rest" this
			// emits key "S1" with "sr:2.5". Lines with no tab or no '|' are skipped.
			String line = value.toString();
			int pos = line.indexOf("\t");
			if (pos <= 0) return;
			String siteId = line.substring(3, pos);
			String info = line.substring(pos + 1);
			pos = info.indexOf("|");
			if (pos <= 0) return;
			double siterank = Double.parseDouble(info.substring(0, pos));
			
			Counter ct = context.getCounter("My Counters", "siterank");
            ct.increment(1);
            
			context.write(new Text(siteId), new Text("sr:" + siterank));
		}
	}
	
	public static class TaobaokeMapper extends Mapper<Object, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,InterruptedException {
		}

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Only the first tab-separated field, the host, is used. It becomes both the value
			// and, through DocId's host id, the join key.
			String fields[] = value.toString().split("\t");
			if (fields.length <= 0) {
				Counter ct = context.getCounter("My Counters", "error taobaoke");
                ct.increment(1);
				return;
			}
			String host = fields[0];
			
			Counter ct = context.getCounter("My Counters", "redirect taobaoke candidate");
            ct.increment(1);
            
			DocId doc = new DocId(host);
			String siteId = doc.getHostId();
			context.write(new Text(siteId), new Text("tb:" + host));
		}
	}

}
