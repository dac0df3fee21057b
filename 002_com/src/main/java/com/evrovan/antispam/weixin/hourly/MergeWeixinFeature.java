/*
 * Joins per-article feature rows with a per-article ratio value on the inner URL in one MapReduce
 * job. ParseMapper reads the first input, keeps rows of at least 44 tab-separated columns and tags
 * the whole row with "a#". BetMapper reads every further input and tags its third column with
 * "b#". The reducer strips the two-character tags and writes the feature row as key and the ratio
 * as value, so each output row gains the ratio as a last column. run takes the input paths first,
 * then the output path and the reducer count.
 */
package com.evrovan.antispam.weixin.hourly;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MergeWeixinFeature extends Configured implements Tool{
	
	
	
	private static class ParseMapper extends Mapper<Object,Text,Text,Text>{
		protected void setup(Context context) throws IOException, InterruptedException {
			
		}

		protected void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
			
			// Only the first getLength() bytes are valid, since the backing array of a Text can be
			// longer than its content; decoding the whole array could append stale bytes.
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
			String[] items = line.split("\t");
			// Rows with fewer than 44 columns are dropped without a counter or log, so a truncated
			// row never reaches the join.
			if(items.length>=44){
				//0.outer_url 1.inner_url 2.open_id 3.title 4.title_length 5.content_html_length 6.stuffing 7.spamContent 8.content 9.content_length
				//10.special_chars_in_title 11.content_start_with_title 12.html_code 13.all_content_transparent 14.title_sex_ratio 15.contains_gif
				//16.contains_video 17. title_length_diff 18.title_contains_qq 19.title_contains_weixin 20.title_contains_phonenumber 21.title_contains_fzzphonenumber
				//22.title_contains_mobilephonenumber 23.content_contains_qq 24.content_contains_weixin 25.content_contains_phonenumber 26.content_contains_fzzphonenumber
				//27.content_contains_mobilephonenumber 28.bet_char_title_times 29.bet_char_content_times 30.nickname 31.username 32.signature 33.title_QQ_tag_2
				//34.substring_length 35.substring_count 36.ChineseTitle_length 37.title_weixin_count 38.title_weixin_length 39.content_weixin_count
				//40.content_weixin_length 41.content_url_count 42.content_substring_length 43.content_substring_count
				String outer_url = items[0];
				String inner_url = items[1];
				String open_id = items[2];
				String title = items[3];
				String title_length = items[4];
				String content_html_length = items[5];
				String stuffing = items[6];
				String spamContent = items[7];
				String content = items[8];
				String content_length = items[9];
				String special_chars_in_title = items[10];
				String content_start_with_title = items[11];
				String html_code = items[12];
				String all_content_transparent = items[13];
				String title_sex_ratio = items[14];
				String contains_gif = items[15];
				String contains_video = items[16];
				String title_length_diff = items[17];
				String title_contains_qq = items[18];
				String title_contains_weixin = items[19];
				String title_contains_phonenumber = items[20];
				String title_contains_fzzphonenumber = items[21];
				String title_contains_mobilephonenumber = items[22];
				String content_contains_qq = items[23];
				String content_contains_weixin = items[24];
				String content_contains_phonenumber = items[25];
				String content_contains_fzzphonenumber = items[26];
				String content_contains_mobilephonenumber = items[27];
				String bet_char_title_times = items[28];
				String bet_char_content_times = items[29];
				String nickname = items[30];
				String username = items[31];
				String signature = items[32];
				String title_QQ_tag_2 = items[33];
				String substring_length = items[34];
				String substring_count = items[35];
				String ChineseTitle_length = items[36];
				String title_weixin_count = items[37];
				String title_weixin_length = items[38];
				String content_weixin_count = items[39];
				String content_weixin_length = items[40];
				String content_url_count = items[41];
				String content_substring_length = items[42];
				String content_substring_count = items[43];

				// Column 1 is the join key; the full original line, not just the parsed fields,
				// travels as the value.
				context.write(new Text(inner_url), new Text("a#"+line));
			}
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
	
	private static class BetMapper extends Mapper<Object,Text,Text,Text>{
		protected void setup(Context context) throws IOException, InterruptedException {
			
		}

		protected void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
			
			String line = new String(value.getBytes(), 0, value.getLength(), "utf-8");
			String[] items = line.split("\t");
			// Rows shorter than three columns are dropped; of the rest only the third column is
			// kept, e.g. "u1\tu2\t0.35" emits key u2 with value "b#0.35".
			if(items.length>=3){
				String outer_url = items[0];
				String inner_url = items[1];
				String title_bet_ratio = items[2];

				context.write(new Text(inner_url), new Text("b#"+title_bet_ratio));
			}
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
	
	private static class ParseReducer extends Reducer<Text,Text,Text,Text>{
		protected void setup(Context context) throws IOException, InterruptedException {
			
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {

			// Both sides default to empty, so an inner URL seen in only one input still yields a
			// row: a feature row with an empty value, or an empty key followed by the ratio.
			String ori = "";
			String bet = "";
			// If one side appears more than once for the same URL, the value seen last wins, and
			// Hadoop does not fix the order of values.
			for (Text v : values) {
				// Only the first character is tested; substring(2) then drops the tag together
				// with its '#'.
				if (v.toString().startsWith("a"))
					ori = v.toString().substring(2, v.toString().length());
				if (v.toString().startsWith("b"))
					bet = v.toString().substring(2, v.toString().length());
			}
			context.write(new Text(ori), new Text(bet));
		}
	}
	
	public static void main(String[] args) throws Exception{
		int ret = ToolRunner.run(new MergeWeixinFeature(), args);
		System.exit(ret);
	}
	
	public int run(String argv[]) throws Exception {
		// Fewer than four arguments prints the usage and ends the process with status 1 before any
		// job is built.
		if (argv.length < 4) {
			System.out.println("./MergeWeixinFeature <input1> <input2> <output> <reducetasks> ");
			System.out.println(Arrays.toString(argv));
			System.exit(1);
		}
		
		// Every argument except the last two is an input; with "in1 in2 out 10" the inputs are in1
		// and in2, out is the output and 10 the reducer count.
		Path[] inputPaths = new Path[argv.length - 2];
		for(int i=0; i<inputPaths.length; ++i)
			inputPaths[i] = new Path(argv[i]);
		
		String to = argv[argv.length - 2];
		int numReduceTasks = Integer.parseInt(argv[argv.length - 1]);
		
		Configuration conf = getConf();
		Job job = new Job(conf);
		
		// Only the first input goes to ParseMapper; every later input goes to BetMapper.
		for(int i=0; i<1; ++i)
			MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class, ParseMapper.class);
		for(int i=1; i<argv.length-2; ++i)
			MultipleInputs.addInputPath(job, inputPaths[i], TextInputFormat.class, BetMapper.class);
		
		job.setJobName("MergeWeixinFeature");
		// Hadoop locates the job jar through getBadWeixinUrl rather than through this class.
		job.setJarByClass(getBadWeixinUrl.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(numReduceTasks);
		
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));
		boolean success = job.waitForCompletion(true);
		// Returns 0 on success and 2 on job failure; main passes this to System.exit, leaving 1
		// for the usage error.
		return success ? 0 : 2;
	}
}
