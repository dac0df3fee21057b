/*
 * Tallies, per crawler node and watched site, the fetch outcomes and receive results found in log
 * lines. In setup, each mapper loads the watched sites from a local sites.txt. For every site a
 * line contains, map emits a code under "node\tsite": "0" or "1" with the p= value for SUCCESS or
 * FAILURE lines, and "2" or "3" for RECV lines with or without "SUCCEED". The reducer counts the
 * codes, averages p over codes 0 and 1, and writes the counts together with the failure rate.
 */
package com.evrovan.web.selector._sunjian_test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrSpiderWeixinMonitor extends Configured implements Tool {

	public static class IntSumReducer extends
			Reducer<Text, Text, Text, Text> {
		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			Integer succ_num = 0;
			Integer fail_num = 0;
			Long padding = 0L;
			
			Integer recv_succ = 0;
			Integer recv_fail = 0;
			for (Text val : values) {
				String[] segs = val.toString().split("\t");
				// Codes "0" and "1" must carry a numeric second field; any code other than 0, 1 or
				// 2 counts as a failed receive.
				if(segs[0].equals("0")){
					succ_num += 1;
					padding += new Long(segs[1]);
				}else if(segs[0].equals("1")){					
					fail_num += 1;
					padding += new Long(segs[1]);
				}else if(segs[0].equals("2")){	
					recv_succ += 1;
				}else{
					recv_fail += 1;
				}
			}
			
			
			// With 3 successes, 1 failure and p values summing to 400, rate is 0.25 and padding_f
			// is 100. A key with only codes 2 and 3 divides zero by zero, giving NaN, which
			// intValue turns into 0.
			Double rate = (double)fail_num / (double)(succ_num + fail_num);
			Double padding_f = (double)(padding) / (succ_num + fail_num);
			// The output columns are receive successes, receive failures, truncated mean p,
			// successes, failures and failure rate.
			context.write(key, new Text(recv_succ + "\t" + recv_fail+ "\t" + padding_f.intValue() + "\t" + succ_num.toString() + "\t" + fail_num.toString() + "\t" + rate));
}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		ArrayList<String> sites = new ArrayList<String>();
		protected void setup(Context context) throws IOException,
				InterruptedException {
			
			// sites.txt is opened by a relative path in the task's working directory, so setup
			// throws if it is not there. Its lines are kept as read, without trimming or skipping
			// blanks.
			BufferedReader reader = new BufferedReader(new FileReader(new File("sites.txt")));
			String line;
			
			while ((line = reader.readLine()) != null) {
				sites.add(line);
			}
			reader.close();
		}
		
		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String path = ((FileSplit) context.getInputSplit()).getPath()
					.getName();
			String[] segs2 = path.split("/");
			String filename = segs2[segs2.length - 1];
			int t1 = filename.indexOf(".spider") + 7;
			int t = filename.indexOf(".", t1);
			String spider_num = filename.substring(t1, t);

			String line = value.toString();
			
			// A line that contains several watched sites is emitted once per site.
			for(String site: sites){
				if(line.indexOf(site) >= 0){
					// A line with neither SUCCESS nor FAILURE is emitted only if it contains RECV;
					// other such lines are ignored.
					if(line.indexOf("SUCCESS") < 0 && line.indexOf("FAILURE") < 0){
						if(line.indexOf("RECV") >= 0){
							if (line.indexOf("SUCCEED") >= 0) {
								context.write(new Text(spider_num + "\t" + site),
										new Text("2"));
							} else {
								context.write(new Text(spider_num + "\t" + site),
										new Text("3"));
							}
						}
						continue;
					}
					// p is the text between " p=" and the next ";"; a SUCCESS or FAILURE line
					// lacking either marker emits nothing.
					int i1 = line.indexOf(" p=");
					if (i1 >= 0) {
						int i2 = line.indexOf(";", i1);
						if (i2 > 0) {
							String p = line.substring(i1 + 3, i2);
							// A line that contains both SUCCESS and FAILURE is treated as a
							// success.
							if (line.indexOf("SUCCESS") >= 0) {
								context.write(new Text(spider_num + "\t" + site),
										new Text("0" + "\t" + p));
							} else {
								context.write(new Text(spider_num + "\t" + site),
										new Text("1" + "\t" + p));
							}

						}
					}
				}
			}

			

		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "weixinstat");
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
		Tool tool = new MrSpiderWeixinMonitor();
		System.exit(ToolRunner.run(tool, args));
	}

}
