package com.evrovan.antispam.utilapps;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Looks the submitted urls up in the webkit page table (row key: the url's docid) and splits them:
 * urls whose page is in the table go to the JOIN files, the others to the PASS files (both named
 * with that prefix in the output dir). Each url is written once; lines whose first field is not an
 * http url are counted and dropped.
 *
 * Arguments: output dir, reduce count, then the input dirs or files (one url a line, first field).
 * The table is Meta.TN_WEBKITDB unless "table" is set.
 */
public class GetUrlFromHBase extends Configured implements Tool {
	public static final String JOIN = "join";
	public static final String PASS = "pass";

	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new GetUrlFromHBase(), args));
	}

	public static class LookupMapper extends Mapper<LongWritable, Text, Text, Text> {
		private Connection connection;
		private Table table;
		private final Text url = new Text();
		private final Text found = new Text();

		@Override
		protected void setup(Context context) throws IOException {
			// One connection per map task, opened here and closed in cleanup.
			connection = ConnectionFactory.createConnection(context.getConfiguration());
			table = connection.getTable(TableName.valueOf(
					context.getConfiguration().get("table", Meta.TN_WEBKITDB.getNameAsString())));
		}

		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			int tab = line.indexOf('\t');
			// Only the first tab field is used; a line without a tab is taken whole, after
			// trimming.
			String u = tab < 0 ? line : line.substring(0, tab);
			// The "http" prefix also admits https urls.
			if (!u.startsWith("http")) {
				context.getCounter("GetUrlFromHBase", "bad line").increment(1);
				return;
			}
			url.set(u);
			// The row key is the url's docid; exists only tests whether that row is present.
			found.set(table.exists(new Get(DocId256.url2docId(u))) ? JOIN : PASS);
			context.write(url, found);
		}

		@Override
		protected void cleanup(Context context) throws IOException {
			table.close();
			connection.close();
		}
	}

	public static class SplitReducer extends Reducer<Text, Text, Text, NullWritable> {
		private MultipleOutputs<Text, NullWritable> out;

		@Override
		protected void setup(Context context) {
			out = new MultipleOutputs<Text, NullWritable>(context);
		}

		@Override
		protected void reduce(Text url, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			// Every copy of a url arrives under one key, so only the first value is used and the
			// url is written once.
			String name = values.iterator().next().toString();
			// JOIN or PASS becomes the base name of the output file, which is why the files start
			// with that prefix.
			out.write(url, NullWritable.get(), name);
			context.getCounter("GetUrlFromHBase", name).increment(1);
		}

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Closing flushes and finishes the named outputs; output not written before this may
			// not appear.
			out.close();
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("<output> <reduce> <input> ...");
			return 1;
		}
		Job job = Job.getInstance(getConf(), "GetUrlFromHBase");
		job.setJarByClass(GetUrlFromHBase.class);
		job.setMapperClass(LookupMapper.class);
		job.setReducerClass(SplitReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		// Throws NumberFormatException when the reduce count is not an integer.
		job.setNumReduceTasks(Integer.parseInt(args[1]));
		for (int i = 2; i < args.length; i++) {
			FileInputFormat.addInputPath(job, new Path(args[i]));
		}
		FileOutputFormat.setOutputPath(job, new Path(args[0]));
		// The reducer writes only through MultipleOutputs, so lazy output keeps the empty default
		// part files from being created.
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		// 1 means wrong arguments, 2 a failed job.
		return job.waitForCompletion(true) ? 0 : 2;
	}
}
