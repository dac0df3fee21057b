/*
 * Hadoop job that takes a list of URLs or docids, keeps only top home pages, and fetches each
 * page's stored record into OffsumPageWritableV3 output. The mapper turns the first field of each
 * input line into a docid key, and OffsumPartitioner routes each docid to a reducer with DocId256.
 * Each reducer opens one QdbClient to the host numbered after its partition, looks up every docid
 * it receives and copies the parsed OffsumPage into the output record. Reducer state is kept in
 * static fields set in setup and read in reduce and cleanup.
 */
package com.evrovan.antispam.offsum;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.base.QdbClient;
import com.evrovan.antispam.dayflow.tools.StringUtils;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageOutputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OffsumPageWritableV3;
import com.evrovan.antispam.page.OffsumPage;
import com.evrovan.antispam.util.WebUtils;

import java.io.IOException;
import java.util.regex.Pattern;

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
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DumpHomePage extends Configured implements Tool {

	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");


	/**
	 * Keys that land in partition p are looked up by reducer p on host number p+1. Partition
	 * numbering and the host numbering in DumpReducer.setup must therefore stay aligned.
	 */
	public static class OffsumPartitioner extends Partitioner<Text,Object>{
		public int getPartition(Text key, Object val, int numPartitions){

			byte[] docid = DocId256.docidToBytes(key.toString());
			return DocId256.getDocIdCycleByNumber(docid, numPartitions);
		}
	}

	/**
	 * Reads the last three arguments as input, output and task count, so any extra leading
	 * arguments are ignored. Fewer than three arguments exit with status 1, and a non-numeric task
	 * count makes parseInt throw. Returns 0 when the job succeeds and 2 when it fails.
	 */
	public int run(String [] args)throws Exception{
		if(args.length < 3){
			System.err.println("./DumpHomePage <urls> <result> <#task>");
			System.exit(1);
		}
		Configuration conf = getConf();
		Path input = new Path(args[args.length -3]);
		Path output = new Path(args[args.length - 2]);
		int numTasks = Integer.parseInt(args[args.length -1]);


		//set mapper and reducer
		Job job = Job.getInstance(conf);
		job.setJobName("Dump_Home_Page");
		job.setJarByClass(DumpHomePage.class);
		job.setMapperClass(DumpMapper.class);

		// The map output value class is not set, so Hadoop falls back to the job output value
		// class, Text, which matches what DumpMapper writes.
		job.setMapOutputKeyClass(Text.class);

		job.setOutputFormatClass(OffsumPageOutputFormatV3.class);

		job.setPartitionerClass(OffsumPartitioner.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(OffsumPageWritableV3.class);
		job.setOutputValueClass(Text.class);

		// The reduce task count also fixes how many store hosts are contacted, one per reduce
		// task.
		job.setNumReduceTasks(numTasks);

		FileInputFormat.setInputPaths(job, input);
		OffsumPageOutputFormatV3.setOutputPath(job, output);
		boolean succeed = job.waitForCompletion(true);

		return succeed?0:2;
	}

	public static void main(String [] args)throws Exception{
		int status = ToolRunner.run(new DumpHomePage(), args);
		System.exit(status);
	}

	public static class DumpMapper extends
			Mapper<LongWritable,Text,Text,Text>{
		static int numReducers = 0;
		@Override
		protected void setup(
				Mapper<LongWritable, Text, Text, Text>.Context context)
				throws IOException, InterruptedException {
			// The task fails at setup when the configured reduce count is zero or missing.
			numReducers = context.getConfiguration().getInt("mapred.reduce.tasks", 0);
			if(numReducers <= 0){
				throw new IllegalArgumentException("mapred.reduce.tasks should be greater than 0.");
			}
		}

		/**
		 * These shared Text buffers are reused for every record. map never fills valueText, so
		 * only the key carries data, and the reducer ignores values.
		 */
		static Text keyText = new Text();
		static Text valueText = new Text();
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// The key is the text before the first tab, or the whole line when there is no tab;
			// for example, "abc\tx" gives "abc". The bytes are decoded with the platform default
			// charset.
			int ti = StringUtils.indexOf((byte)'\t', value.getBytes(), value.getLength());


			ti = (ti >= 0) ? ti :  value.getLength();
			String keyString = new String(value.getBytes(),0, ti);
                        // If the home-page check throws, the key is printed and the line is still
                        // kept, because only a false result returns early.
                        try{
			   if(WebUtils.isTopHomePage(keyString) == false){
				return;
			  }
                       }catch(Exception e){
		               System.out.println(keyString); 
 		       }
			String docId = null;
			// A key already in docid form (lowercase hex groups of 16, 16 and 32 characters) is
			// used as is. Anything else is treated as a URL and converted.
			if(keyString.matches("^[0-9a-f]{16}-[0-9a-f]{16}-[0-9a-f]{32}$")){
				docId = keyString;
			}else{
				docId = WebUtils.getDocId(keyString);
			}
			keyText.set(docId);
			// All lines with the same docid reach one reduce call, so each page is looked up only
			// once.
			context.write(keyText, valueText);
		}
	}

	public static class DumpReducer extends Reducer<Text,Text,OffsumPageWritableV3,Text>{

		/**
		 * These static fields are shared by every reducer instance loaded in the same JVM.
		 */
		static QdbClient client;
		static QdbClient.QdbData data = new QdbClient.QdbData();
		static Text keyText = new Text();
		static Text valText = new Text();
		static boolean clientState;

		@Override
		protected void setup(
				Reducer<Text, Text, OffsumPageWritableV3, Text>.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// The partition number selects the store host: with the default pattern, %03d and the
			// +1 offset turn partition 0 into host number 001.
			int partitionNo = context.getConfiguration().getInt("mapred.task.partition", -1);
			if(partitionNo < 0){
				throw new IllegalArgumentException("mapred.task.partition should be greater than or equal to 0.");
			}

			// generator offsum connection here.
			String host = context.getConfiguration().get("host", "store%03d.internal.example");
			int port = context.getConfiguration().getInt("port", 9009);
			client = new QdbClient(String.format(host,partitionNo+1), port);
			// A failed open only increments a per-host counter. clientState then makes every
			// reduce call return without output, so the job still succeeds with those keys absent.
			if(client.open() < 0){
				clientState = false;
				String curHost = String.format(host, partitionNo+1);
				Counter ct = context.getCounter("Failure offsum connection", curHost);
				ct.increment(1);
			}else{
				clientState = true;
			}
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			try{
				// The docid string is converted to bytes and then to the url id used as the lookup
				// key. Any exception in this block is printed and the key is skipped.
				data.key = DocId256.getUrlId(DocId256.docidToBytes(key.toString()));
				Counter counter = context.getCounter("DomainRenameJudge","dump offsum pages");
				if(clientState == false){
					return;
				}
				// Only a return of 0 counts as a hit; data.data then holds the bytes that are
				// parsed below.
				if(client.get(data, 0)==0){

					counter.increment(1);
					OffsumPage offsumpage = new OffsumPage();
					offsumpage.buildFromBytes(data.data, true);
					if(offsumpage != null){
						// Copies the url, each content item field by field, and the attributes
						// into the output record. The record is written as the key with a null
						// value.
						OffsumPageWritableV3 value = new OffsumPageWritableV3();
						value.url = offsumpage.url;
						for(OffsumPage.ContentItem ci : offsumpage.contentItems){
							OffsumPageWritableV3.ContentItem item = new OffsumPageWritableV3.ContentItem();
							item.type = ci.type;
							item.storeSize = ci.storeSize;
							item.originalSize = ci.originalSize;
							item.content = ci.content;
							value.contentItems.add(item);
						}
						value.attributes = offsumpage.attributes;
						context.write(value, null);
					}
				}
			}catch(Exception exception){
				exception.printStackTrace();
			}
		}
		@Override
		protected void cleanup(
				Reducer<Text, Text, OffsumPageWritableV3, Text>.Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);
			client.close();
		}
	}
}
