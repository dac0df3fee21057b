/*
 * Removes duplicate lines across text inputs, keyed by the first tab- or space-separated field of
 * each line. The mapper decodes each line as GBK and turns a first field starting with "http" into
 * a docId string; other first fields are used as the key unchanged. The partitioner reads the key
 * back as docId bytes to choose a reducer. The reducer writes one line per key. run takes the
 * output directory, the reducer count and one or more input paths, in that order.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;
import java.util.Iterator;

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

/**
 * 按每行第一列去重（URL 先转为 docId），每个 key 只输出第一行
 */
public class FastUnique extends Configured implements Tool { 

	// MapReduce任务入口
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new FastUnique(), args));
	}

    // Step1.0 Mapper
	public static class CombineMapperBase extends Mapper<LongWritable, Text, Text, Text>{ 
		Text keyText=new Text();
		Text valueText=new Text();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

		}
		
		@Override
		protected void map(LongWritable key, Text value,Context context) throws IOException, InterruptedException {
			// getBytes can return a backing array longer than the line, so only getLength bytes
			// are decoded.
			String line=new String(value.getBytes(),0,value.getLength(),"gbk");
			// Splits on each single tab or space. A line made only of separators gives an empty
			// array and is skipped by the check below. A leading separator makes info[0] empty.
			String[] info=line.split("\t| ");
			if(info.length>0){
				// URL 转为 docId 作为 key
				String keyStr=info[0];
				// The prefix test also admits "https" URLs.
				if(keyStr.startsWith("http")){
					keyText.set(DocId256.bytesToDocid(DocId256.url2docId(keyStr)));
				}else{
					keyText.set(keyStr);
				}

				valueText.set(line);
				try {
					// With several reducers, a line whose key the partitioner cannot read as a
					// docId, such as a blank line, is logged and dropped.
					context.write(keyText, valueText);
				} catch (RuntimeException e) {
					//get DirtyData!
					System.err.println(keyStr);
				}
			}	
		}
	}

	public static class UrlSelectPartitioner extends Partitioner<Text, Object> {
		/**
		 * All lines sharing a key must reach the same reducer for the deduplication to hold; the
		 * key is parsed back into docId bytes to pick a partition.
		 */
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey=key.toString();
			byte[] docid=DocId256.docidToBytes(strKey);
			return DocId256.getDocIdCycleByNumber(docid, numPartitions);
		}
	}

	public static class CombineReducer extends Reducer<Text,Text,Text,Text>{
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {

		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			Iterator<Text> iterator = values.iterator();
			if(iterator.hasNext()){
				Text value=iterator.next();					
				// The line itself becomes the output key with a null value, so TextOutputFormat
				// writes only the line. Hadoop does not order values within a key, so which
				// duplicate is kept is not fixed.
				context.write(value, null);
			}
		}
	}


	@Override
	public int run(String[] args) throws Exception {
		try {
			// The output directory, reducer count and at least one input path are required; this
			// returns 1 otherwise.
			if(args.length<3){
				System.out.println("<output> <reduce> <input> ...");
				return 1;
			}
			int i=0;
			String outputDir = args[i++];
			int reduceCount=Integer.parseInt(args[i++]);

			Configuration conf = getConf();

			Job job = new Job(conf, "FastUnique");
			job.setJarByClass(FastUnique.class);

			// reducer
			job.setReducerClass(CombineReducer.class);
			job.setPartitionerClass(UrlSelectPartitioner.class);

			// outputformat
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			// With 0 reducers Hadoop writes map output directly, so no lines would be removed.
			job.setNumReduceTasks(reduceCount);

			// Every argument after the first two is an input path, and each one is read by the
			// same mapper.
			while(i<args.length){
				MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class,CombineMapperBase.class);
			}

			Path outputPath = new Path(outputDir);

			FileOutputFormat.setOutputPath(job, outputPath);

			// Exit codes: 0 on success, 2 if the job fails, 3 on any exception.
			boolean flag = job.waitForCompletion(true);
			System.err.println("output: " + outputDir);
			if (!flag || !job.isSuccessful()) {
				return 2;
			}
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return 3;
		}
	}
}
