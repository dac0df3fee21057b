/*
 * Runs a MapReduce job that turns raw runtime lines into text lines keyed by
 * UrlLibrary.ToHexString of a binary runtime key. The mapper parses a
 * "reversedhost||infoidx||type" key and keeps only types that InfolibUtility.isRuntimeSelType
 * accepts. It pads the value and builds the key with InfolibUtility.getRuntimeKey, using the
 * per-task MD5 digest. The reducer receives keys in byte order and writes one line per value.
 * Input and output paths come from the runtime.raw and runtime.sorted properties.
 */
package com.evrovan.web.selector.infolib.utils;

import com.evrovan.web.selector.urllib.UrlLibrary;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class InfolibRuntimeStepOneV2  extends Configured implements Tool {
	final static String NAME = "InfolibRuntimeStepOne";

	static class InfolibMapFileMapper extends Mapper<LongWritable, Text,ImmutableBytesWritable, Text> {
	    Pattern pat = null;
		Pattern pat_tab = null;
		MessageDigest md = null;
		@Override
		protected void setup(Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// Matches the literal "||" that separates the three key parts.
			pat = Pattern.compile("\\|\\|");
			pat_tab = Pattern.compile("\t");
			try {
				// The digest is created once per task here and handed to getRuntimeKey for every
				// record.
				md = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void map(LongWritable key, Text value, Mapper.Context context)
				throws IOException, InterruptedException {
			String line = value.toString();
			int idx = line.indexOf("\t");
			if (idx <= 0) {
				return;
			}
			String key_text = line.substring(0, idx);
			String[]key_split = pat.split(key_text);
			// For example, "moc.elpmaxe||12||16" gives host "example.com", infoidx 12 and type 16;
			// Pattern.split drops trailing empty parts, so "moc.a||12||" has two parts and is
			// skipped.
			if(key_split.length != 3) return;
			
			String host = new StringBuilder(key_split[0]).reverse().toString();
			// A non-numeric infoidx or type throws NumberFormatException and fails the task.
			long infoidx = Long.parseLong(key_split[1]);
			int type = Integer.parseInt(key_split[2]);
			if(!InfolibUtility.isRuntimeSelType(type)) return;
			String val_s = line.substring(idx + 1);
			// The limit of -1 counts trailing empty fields too: "a\tb\t" has 3 fields and gets 32
			// "\t0" pairs appended, while a value with 35 or more fields is left as it is.
			String[]val_split = pat_tab.split(val_s, -1);
			StringBuilder val_sb = new StringBuilder(val_s);
			// Pad the value with zero columns up to 35 fields.
			for(int to_append = 35 - val_split.length; to_append > 0; --to_append){
				val_sb.append('\t');
				val_sb.append('0');
			}
			byte[] key_byte = InfolibUtility.getRuntimeKey(md, host, infoidx,type);
			context.write(new ImmutableBytesWritable(key_byte), new Text(val_sb.toString()));
		}
	}

	static class InfolibMapFileReducer extends Reducer<ImmutableBytesWritable, Text, Text, Text> {
		@Override
		public void reduce(ImmutableBytesWritable key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			for(Text value : values){
				// copyBytes takes only the key's valid byte range; each value gets its own line,
				// so a key seen twice is written twice.
				context.write(new Text(UrlLibrary.ToHexString(key.copyBytes())), value);
			}
		}
	}

	public int run(String[] args) throws Exception {
		Job job = new Job();
		job.setJobName(NAME);
		job.setJarByClass(InfolibRuntimeStepOneV2.class);
		
		// Both properties must be set, for example with -D through ToolRunner, since a null path
		// string makes new Path fail.
		String input = getConf().get("com.evrovan.web.selector.infolib.runtime.raw");
		String output = getConf().get("com.evrovan.web.selector.infolib.runtime.sorted");

		FileInputFormat.addInputPath(job, new Path(input));
		FileOutputFormat.setOutputPath(job, new Path(output));
		job.setMapOutputKeyClass(ImmutableBytesWritable.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setMapperClass(InfolibMapFileMapper.class);
		job.setReducerClass(InfolibMapFileReducer.class);
		// TextOutputFormat writes key, tab, value on each line, the layout InfolibRuntimeStepTwo
		// splits on its first tab.
		job.setOutputFormatClass(TextOutputFormat.class);

		// run returns 0 only when the job succeeds.
		return job.waitForCompletion(true) ? 0 : 1;
	}


	public static void main(String[] args) throws Exception {
		int rc = ToolRunner.run(new InfolibRuntimeStepOneV2(), args);
		System.exit(rc);
	}
}
