/*
 * MapReduce job that scans the attribute column family of the webkit table. For each stored URL it
 * writes the final redirect target, plus the error reason when one is recorded. run configures the
 * table scan and reads the output path and reducer count from the last two arguments. The mapper
 * turns each row into a url key with a tab-separated value, and the reducer writes one value per
 * url.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DigHbaseRedirect extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		Configuration conf = HBaseConfiguration.create();
		int status = ToolRunner.run(conf, new DigHbaseRedirect(), args);
		System.exit(status);
	}

	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf, "DigHbaseRedirect");
		job.setJarByClass(DigHbaseRedirect.class);

		Scan scan = new Scan();
		scan.setMaxVersions(1); // 只取最新的一个版本
		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
		// setBatch 100 caps the columns per Result, and setCaching 100 sets the rows fetched per
		// scanner round trip. Both only tune scan throughput.
		scan.setBatch(100);
		scan.setCaching(100);

		TableMapReduceUtil.initTableMapperJob(
				Meta.TN_WEBKITDB.toString(), scan, MapperClass.class, Text.class,
				Text.class, job);

		// Only the last two arguments are read here: the output directory, then the number of
		// reduce tasks. ToolRunner has already removed generic Hadoop options.
		Path output = new Path(args[args.length - 2]);
		int numTasks = Integer.parseInt(args[args.length-1]);

		job.setReducerClass(ReducerClass.class);
		job.setNumReduceTasks(numTasks);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		// Exit status is 0 on success and 2 if the job failed.
		return succeed ? 0 : 2;
	}

	public static class MapperClass extends TableMapper<Text, Text> {
		        /**
		         * Output holders reused for every row; context.write serializes them at once, so
		         * they can be reset for the next row.
		         */
		        private Text keyString = new Text();
		        private Text valueString = new Text();

		@Override
		public void map(ImmutableBytesWritable row, Result value,
				Context context) throws IOException, InterruptedException {
			StringBuilder sb = new StringBuilder();
			String final_redirect_url = HbaseUtil.geAttribute(value,Bytes.toBytes("Final-Redirect"));
			 String reason = HbaseUtil.geAttribute(value,Bytes.toBytes("Error-Reason"));

			 String url = HbaseUtil.getUrl(value);
			// Rows lacking either a URL or a Final-Redirect attribute produce no output; the
			// reason is optional. The value is either the target URL alone, or the target URL, a
			// tab, then the reason.
			if(url==null ||final_redirect_url==null){
				return;
			}
			
			sb.append(final_redirect_url);
			
			if(reason!=null)
				sb.append("\t").append(reason);
			
			        keyString.set(url);
			        valueString.set(sb.toString());
			context.write(keyString, valueString);

		}
	}

	public static class ReducerClass extends Reducer<Text, Text, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			Iterator<Text> iterator = values.iterator();
			// Only the first value per URL is written. If several rows share a URL, which one is
			// kept follows shuffle order, not any ranking.
			if (iterator.hasNext()) {
				Text val = iterator.next();
				context.write(key, val);
			}
		}
	}

}
