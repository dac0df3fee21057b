/*
 * Fetches stored pages for a list of URLs or document ids. The mapper turns the first
 * tab-separated field of each line into a document id and emits it with an empty value. The
 * partitioner spreads ids over reducers with DocId256.getDocIdCycleByNumber. Each reducer opens
 * one QdbClient connection, to a host picked from the key being handled when it first connects,
 * and writes the fetched bytes of every id as an output key. Failed connects and failed fetches
 * are counted, so a reducer stops trying after set limits instead of failing the task.
 */
package com.evrovan.antispam.dayflow;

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
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class OffsumPagesDumperRevision  extends Configured implements Tool {
	
	/**
	 * Main entry point.
	 * @param args arguments
	 * @throws Exception when something goes wrong
	 */
	public static void main(final String[] args) throws Exception {
		int res = ToolRunner.run(new OffsumPagesDumperRevision(), args);
		System.exit(res);
	}
	
	/**
	 * Accepts only positive multiples of 576. For example, 1152 gives idx 2 and passes; 600 gives
	 * idx 1 but 576 != 600; 100 gives idx 0.
	 */
	public boolean checkTaskNum(int num)
	{
		int idx = num/576;
		if (idx<1)
			return false;
		if (idx*576 != num)
			return false;
		return true;
	}

	/**
	 * Wrong arguments or a bad task count exit the JVM with status 1; a failed job returns 2.
	 */
	public int run(final String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("./pdumper <urls> <pages> <#task>");
			System.exit(1);
		}
		
		Path input = new Path(args[0]);
		Path output = new Path(args[1]);
		int numTasks = Integer.parseInt(args[2]);
		if (checkTaskNum(numTasks) == false)
		{
			System.err.println("numTasks set error");
			System.exit(1);
		}
		
		Configuration conf = getConf();
		Job job = new Job(conf, "offsum page dumper");
		job.setJarByClass(OffsumPagesDumperRevision.class);
	    
		// set Mapper Class
		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setPartitionerClass(OffsumPartitioner.class);

		// set Reducer Class
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(numTasks);
		
		// set input directory
		FileInputFormat.setInputPaths(job, input);
		
		FileOutputFormat.setOutputPath(job, output);
		
		// begin to run
		boolean succeed = job.waitForCompletion(true);
		if (succeed == false)
		{
			return 2;
		}
		
		return 0;
	}
	
	public static class DumpMapper extends Mapper<LongWritable, Text, Text, Text> {

		static int numReducers;

		static Text keyText = new Text();
		static Text valueText = new Text();
		
		// get conf data
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// setNumReduceTasks stores the count under this key, so zero reducers is rejected
			// here.
			numReducers = context.getConfiguration().getInt("mapred.reduce.tasks", 0);
			if (numReducers<=0) {
				throw new IllegalArgumentException("mapred.reduce.tasks should be greater than 0.");
			}
		}

		// cut docid
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// The key is the line up to its first tab, or the whole line when there is no tab,
			// decoded with the platform charset.
			int ti = StringUtils.indexOf((byte)'\t', value.getBytes(), value.getLength());
			ti = (ti >= 0 ? ti : value.getLength());
			String keyString = new String(value.getBytes(),0,ti);

			String docId = null;
			// Text already in the form 16 hex, 16 hex, 32 hex joined by dashes is used as is;
			// anything else is treated as a URL and turned into an id by WebUtils.
			if (keyString.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")) {
				docId = keyString;
			} else {
				docId = WebUtils.getDocId(keyString);
			}
			keyText.set(docId);
			// valueText is never set, so every emitted value is empty and only the key matters.
			context.write(keyText, valueText);
		}
	}
	
	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {

		QdbClient client = null;
		/**
		 * Connection attempts left. Each failed open costs one, and at zero the reducer stops
		 * trying.
		 */
		int fail_count = 3;

    boolean openOk = false;

		QdbClient.QdbData data = new QdbClient.QdbData();
		Text keyText = new Text();
		
		/**
		 * Counts consecutive fetch exceptions and is reset by a successful get; at
		 * fail_get_max_err, fetching stops for the rest of the task.
		 */
		int fail_get_count = 0;
		int fail_get_max_err = 50;
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// Resets the fields so each task starts with three open attempts and no fetch
			// failures.
			super.setup(context);
			client = null;
			fail_count = 3;
			fail_get_count = 0;
			fail_get_max_err = 50;
			openOk = false;
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			byte[] docid = DocId256.docidToBytes(key.toString());
			// The store is queried by the URL id part of the document id.
			data.key = DocId256.getUrlId(docid);

			// The host is chosen only while the connection is not open. The key's cycle number
			// among 576, plus one, is formatted into the host template, so number 4 with the
			// default gives pagestore005.example. Later keys reuse this connection whatever their
			// cycle number.
			if (!openOk && fail_count > 0) {
				String host = context.getConfiguration().get("host", "pagestore%03d.example");
				int port = context.getConfiguration().getInt("port", 9012);

				int hostNo = DocId256.getDocIdCycleByNumber(docid, 576);
				String curHost = String.format(host, hostNo+1);
				client = new QdbClient(curHost, port);
				
				int ret = client.open();
				if (ret<0) {
				  fail_count = fail_count - 1;
				  openOk = false;
				  System.err.println("Cannot connet offsum:"+curHost);
				} else {
				  openOk = true;
				  System.err.println("connet ok offsum:"+curHost);
				}
			}

			if (fail_get_count < fail_get_max_err) {
      			try {
					// A get that returns non-zero without throwing writes nothing and leaves the
					// failure count unchanged.
					if (openOk && client.get(data, 0) == 0) {
						keyText.set(data.data);
						fail_get_count = 0;
						// With the default TextOutputFormat, a null value writes just the fetched
						// bytes followed by a newline.
						context.write(keyText, null);
					}
				} catch (Exception ex) {
					fail_get_count = fail_get_count + 1;
					System.out.println(ex.toString() + " Cannot get docid:" + key.toString());
				}
			} else {
				System.err.println(fail_get_count + " qdb cann't service");
			}
			
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
			if (client != null) {
				client.close();
			}
		}
		
	}
	
	public static class OffsumPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			byte[] docid = DocId256.docidToBytes(key.toString());
			return DocId256.getDocIdCycleByNumber(docid, numPartitions);  
		}
	}
}
