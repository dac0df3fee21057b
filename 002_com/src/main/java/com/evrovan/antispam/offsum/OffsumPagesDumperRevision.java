/*
 * Hadoop job that fetches raw stored page records for a list of URLs or docids and writes them out
 * as text lines. The mapper reduces each input line to a docid key, and OffsumPartitioner routes
 * that key with DocId256. Each reducer opens one QdbClient to the host numbered after its
 * partition and writes the record bytes of every docid it finds. Every input line produces a key;
 * no page filter is applied.
 */
package com.evrovan.antispam.offsum;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.base.QdbClient;
import com.evrovan.antispam.dayflow.tools.StringUtils;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class OffsumPagesDumperRevision extends Configured implements Tool {

	public static void main(String [] args)throws Exception{
		int status = ToolRunner.run(new OffsumPagesDumperRevision(), args);
		System.exit(status);
	}

	/**
	 * Requires exactly three arguments, for input, output and task count, and exits with status 1
	 * otherwise. Returns 0 or 2 according to the job's success flag.
	 */
	public int run(String [] args)throws Exception{
		if(args.length != 3){
			System.err.println("./OffsumPagesDumperRevision <urls> <pages> <#task>");
			System.exit(1);
		}
		Path input = new Path(args[0]);
		Path output = new Path(args[1]);
		int numTasks = Integer.parseInt(args[2]);

		Configuration conf = getConf();
		Job job = Job.getInstance(conf);
		job.setJobName("offsum page dumper");
		job.setJarByClass(OffsumPagesDumperRevision.class);

		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setPartitionerClass(OffsumPartitioner.class);
		job.setReducerClass(DumpReducer.class);
		// No output format is set, so the default text output format writes each found record as
		// one line.
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numTasks);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, output);

		boolean succeed = job.waitForCompletion(true);
		return succeed?0:2;
	}

	public static class DumpMapper extends Mapper<LongWritable, Text, Text, Text>{
		static int numReducers = 0;
		static Text keyText = new Text();
		static Text valueText = new Text();
		@Override
		protected void setup(Context context)throws IOException, InterruptedException{
			// The task fails at setup when the reduce count is zero or absent.
			numReducers = context.getConfiguration().getInt("mapred.reduce.tasks", 0);
			if(numReducers <= 0){
				throw new IllegalArgumentException("mapred.reduce.tasks should be greater than 0.");
			}
		}
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// The key is the text before the first tab, or the whole line when there is no tab.
			int ti = StringUtils.indexOf((byte)'\t', value.getBytes(), value.getLength());
			ti = (ti >= 0) ? ti :  value.getLength();
			String keyString = new String(value.getBytes(),0, ti);

			String docId = null;
			// A key in the 16-16-32 hex docid form passes through unchanged; any other key is
			// treated as a URL and converted.
			if(keyString.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")){
				docId = keyString;
			}else{
				docId = WebUtils.getDocId(keyString);
			}
			keyText.set(docId);
			context.write(keyText, valueText);
		}
	}

	public static class DumpReducer extends Reducer<Text,Text,Text,Text>{

		/**
		 * These are instance fields, so each reducer object keeps its own client and buffers.
		 */
		QdbClient client;
		QdbClient.QdbData data = new QdbClient.QdbData();
		Text keyText = new Text();
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
			if(partitionNo < 0){
				throw new IllegalArgumentException("mapred.task.partition should be greater than or equal to 0.");
			}

			// generator offsum connection here.
			String host = context.getConfiguration().get("host", "store%03d.internal.example");
			int port = context.getConfiguration().getInt("port", 9009);
			// Partition p connects to the host formatted with p+1; with the default pattern,
			// partition 0 becomes host number 001. This must stay aligned with OffsumPartitioner.
			String curHost = String.format(host, partitionNo+1);
			System.out.print(curHost+"\t"+curHost);
			client = new QdbClient(curHost, port);
			int ret = client.open();
			// A failed open is only counted. The client stays non-null, so reduce still calls get,
			// and any exception thrown there is caught and printed.
			if(ret < 0){
				Counter ct = context.getCounter("Failure offsum connection", curHost);
				ct.increment(1);
			}
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// The key conversion runs outside the try, so an exception here fails the task instead
			// of skipping the key.
			data.key = DocId256.getUrlId(DocId256.docidToBytes(key.toString()));
			try {
				// Only a result of 0 counts as found. Values are ignored, and one lookup is made
				// per docid.
				if(client!=null && client.get(data, 0)==0){
					// The record bytes go into Text unchanged. With a null value, the text output
					// format writes the key alone, followed by a newline.
					keyText.set(data.data);
					context.write(keyText, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Cannot connet offsum:");
			}
		}

		@Override
		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);
			client.close();
		}
	}
	/**
	 * Keys in partition p are the ones looked up on host p+1 by the reducer with that partition
	 * number.
	 */
	public static class OffsumPartitioner extends Partitioner<Text,Object>{
		public int getPartition(Text key, Object val, int numPartitions){
			byte[] docid = DocId256.docidToBytes(key.toString());
			return DocId256.getDocIdCycleByNumber(docid, numPartitions);
		}
	}
}
