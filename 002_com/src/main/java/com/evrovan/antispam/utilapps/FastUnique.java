/*
 * MapReduce job that removes duplicate lines across any number of text inputs, grouping them by
 * document id. Each mapper keys a line by its first field, turning a leading URL into its docid
 * string. The partitioner routes keys by docid, and the reducer writes each distinct line of a key
 * once. run takes the output directory, reducer count and input paths.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FastUnique  extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new FastUnique(), args));
	}

	public static class CombineMapperBase extends Mapper<LongWritable, Text, Text, Text> {
		Text keyText = new Text();
		Text valueText = new Text();

		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {

		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// Input is decoded as GBK and stored again in Text as UTF-8, so the output is UTF-8.
			String line = new String(value.getBytes(), 0, value.getLength(), "gbk");
			String[] info = line.split("\t| ");
			if (info.length > 0) {
				String keyStr = info[0];
				// A URL key is turned into docid bytes and rendered as a docid string. Lines keyed
				// by a URL and lines keyed by that URL's docid then land in the same reduce group.
				// Any other first field is used unchanged.
				if(keyStr.startsWith("http")){
					keyText.set(DocId256.bytesToDocid(DocId256.url2docId(keyStr)));
				}else{
					keyText.set(keyStr);
				}
				valueText.set(line);
				// A NullPointerException during write is caught and its key printed to stderr;
				// that record is dropped and the task continues.
				try{
					context.write(keyText, valueText);
				}catch(NullPointerException e){
					System.err.println(keyStr);
				}
			}
		}
	}

	public static class UrlSelectPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			// Each key is converted back to docid bytes and given a partition by DocId256, so the
			// partition depends only on the docid.
			String strKey = key.toString();
			byte[] docid = DocId256.docidToBytes(strKey);
			return DocId256.getDocIdCycleByNumber(docid,numPartitions);
		}
	}

	public static class CombineReducer extends Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {

		}
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Duplicates are exact line matches within one key; e.g. the same line read from two
			// inputs is written once. Output order follows HashSet iteration, not input order.
			Set<Text> set = new HashSet<Text>();
			// values come in one reused Text, so each kept line is copied
			for (Text value : values)	if (!set.contains(value))	set.add(new Text(value));
			// Each line is written as the key with a null value, so the default text output prints
			// just the line, with no trailing tab.
			Iterator<Text> it = set.iterator();
			while(it.hasNext())
				context.write(it.next(), null);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		try{
			// Needs the output directory, the reducer count and at least one input. Returns 1 on
			// bad usage, 2 on job failure and 3 on any exception.
			if(args.length < 3){
				System.out.println("<output> <reduce> <input> ...");
				return 1;
			}
			int i = 0;
			String outputDir = args[i++];
			int reduceCount = Integer.parseInt(args[i++]);
			Configuration conf = getConf();
			Job job = new Job(conf, "FastUnique");
			job.setJarByClass(FastUnique.class);
			job.setReducerClass(CombineReducer.class);
			job.setPartitionerClass(UrlSelectPartitioner.class);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setNumReduceTasks(reduceCount);
			while (i<args.length){
				MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, CombineMapperBase.class);
			}
			Path outputPath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outputPath);
			boolean flag = job.waitForCompletion(true);
			System.err.println("output: " + outputDir);
			if (!flag || ! job.isSuccessful())
				return 2;
			else
				return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}
}
