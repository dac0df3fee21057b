/*
 * Runs a Hadoop job that gathers tab-separated lines sharing a host in their second field and
 * joins each group into one value. The mapper keys every line by its host spelled backwards. The
 * reducer is registered as combiner too. It splits incoming values on the literal separator
 * "|^||^|", sorts the entries by their third tab field and appends each one followed by that
 * separator. run builds the job from the configuration ToolRunner passes in and blocks until the
 * job ends.
 */
package com.evrovan.web.selector.infolib.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class InfolibMapFile extends Configured implements Tool {
	private Configuration conf;

	static class InfolibMapFileMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text> {

		// Keys each line by its reversed host, taken from the second tab-separated field.
		@Override
		public void map(LongWritable key, Text value, OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			String line = value.toString();
			int idx1 = line.indexOf("\t");
			// An index of -1 means there is no tab and 0 means the first field is empty; either
			// way the line is dropped.
			if(idx1 <= 0) return;
			int idx2 = line.indexOf("\t", idx1 + 1);
			// The search starts past the first tab, so idx2 is never 0 and this only drops lines
			// with no second tab; for "a\tb.com\tc" the host is "b.com" and the emitted key is
			// "moc.b".
			if(idx2 <= 0) return;
			String host = line.substring(idx1 + 1, idx2);
			output.collect(new Text(new StringBuffer(host).reverse().toString()), value);
		}
	}

	static class InfolibMapFileReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
		class EntryComparator implements Comparator<String> {
			@Override
			public int compare(String left, String right) {
				// A limit of -1 keeps trailing empty fields; an entry with fewer than three fields
				// compares equal to any other entry.
				String[] left_split = left.split("\t", -1);
				String[] right_split = right.split("\t", -1);
				if(left_split.length < 3) return 0;
				if(right_split.length < 3) return 0;
				return left_split[2].compareTo(right_split[2]);
			}
			
		}
		@Override
		public void reduce(Text key, Iterator<Text>values, OutputCollector<Text, Text> output, Reporter reporter)
				throws IOException {
			ArrayList<String> list = new ArrayList<String>();
			while(values.hasNext()){
				// Pattern.quote is needed because | and ^ are regex metacharacters and would
				// otherwise not match literally.
				for(String s : values.next().toString().split(Pattern.quote("|^||^|"))){
					list.add(s);
				}
			}
			// Collections.sort is stable, so entries with equal third fields keep the order in
			// which they arrived.
			Collections.sort(list, new EntryComparator());
			StringBuilder sb = new StringBuilder();
			for(String s : list){
				// Every entry gets a trailing separator; when a combined value is split again,
				// String.split drops the empty last piece, so "x|^||^|y|^||^|" yields [x, y].
				sb.append(s + "|^||^|");
			}
			output.collect(key, new Text(sb.toString()));
		}
		
	}
	
	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
	}

	@Override
	public Configuration getConf() {
		return this.conf;
	}

	@Override
	public int run(String[] args) throws Exception {
		JobConf conf = new JobConf(getConf(), getClass());
		conf.setJobName("Test InfolibMapFile");
		
		conf.setOutputKeyClass(Text.class);
		conf.setOutputValueClass(Text.class);
		conf.setMapperClass(InfolibMapFileMapper.class);
		// The reducer also serves as combiner, so a reduce input value may already be a joined
		// group, which is split back into its entries before sorting.
		conf.setCombinerClass(InfolibMapFileReducer.class);
		conf.setReducerClass(InfolibMapFileReducer.class);
		// runJob waits for the job and throws IOException if it fails, so 0 is returned only after
		// success.
		JobClient.runJob(conf);
		return 0;
	}

	final static String NAME = "UrlLibFetchtimeStat";
	final static int base_time = 1325347200;

	public static void main(String[] args) throws Exception {
		int rc = ToolRunner.run(new InfolibMapFile(), args);
		System.exit(rc);
	}

}
