/*
 * Deduplicates input lines and turns each distinct line into a JSON-style record that holds the
 * line as its url. ScanMapper emits each whole line as a key with an empty value, and the shuffle
 * groups equal lines. ScanReducer then writes one record per group, so a line seen many times
 * yields a single record.
 */
package com.evrovan.web.selector.siteplatform;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MrDispatcher extends Configured implements Tool {
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> {
		
		protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {

			context.write(value, new Text(""));

		}
	}
	
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
		
		protected void setup(Context context) throws IOException {
			
		}
		
		
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// The key is inserted as is between quotes; for example, a key of a.com/x gives
			// {"url":"a.com/x","sa":{"1":null},"rb":true,"dd":false}.
			String out_key = new StringBuilder().append("{\"url\":\"").append(key.toString())
					.append("\",\"sa\":{\"1\":null},\"rb\":true,\"dd\":false}").toString();
			// With a null value the default text output writes only the key on each line.
			context.write(new Text(out_key), null);
		}
	}

	
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "Dispatcher");
		job.setJarByClass(getClass());

		job.setMapperClass(ScanMapper.class);
		job.setReducerClass(ScanReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.waitForCompletion(true);
		// Exit status is 0 when the job succeeds and 1 otherwise.
		return job.isSuccessful() ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MrDispatcher();
		System.exit(ToolRunner.run(tool, args));
	}
}
