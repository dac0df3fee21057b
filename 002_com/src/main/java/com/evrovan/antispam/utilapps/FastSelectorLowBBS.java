/*
 * Map-only job that picks URLs whose tab-separated result line contains a marker string, and
 * writes each such URL with a flag value. run takes the output directory, the flag, the marker and
 * one or more input paths. It stores the flag and marker in the job configuration, and each mapper
 * reads them back in setup.
 */
package com.evrovan.antispam.utilapps;

import com.evrovan.web.selector.urllib.DocId256;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FastSelectorLowBBS  extends Configured implements Tool {
	public static void main(String[] args) throws Exception {
		System.exit(ToolRunner.run(new FastSelectorLowBBS(), args));
	}

	public static class CombineMapperResult extends Mapper<LongWritable, Text, Text, Text> {
		Text keyText = new Text();
		Text valueText = new Text();
		String valueStr;
		String[] valueArr; 
		String bbsflag;
		String bbsChar;

		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
			// run always sets both keys, so these defaults only apply when the mapper runs under a
			// configuration that lacks them.
			bbsChar = context.getConfiguration().get("bbsChar","HIGHQUALITYBBS");
			bbsflag = context.getConfiguration().get("bbsflag","64");
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// Bytes are decoded as GBK; Text stores strings as UTF-8, so the written URLs come out
			// UTF-8 encoded.
			String line = new String(value.getBytes(), 0, value.getLength(), "gbk");
			int i = line.indexOf('\t');
			String url = i >= 0 ? line.substring(0, i) : "";
			if (i >= 0 && url.startsWith("http")){
				valueStr = line.substring(i+1);
				if (valueStr.indexOf(bbsChar) != -1){
					keyText.set(url);
					valueText.set(bbsflag);
					context.write(keyText, valueText);
				}
			}
		}
	}


	/**
	 * Picks a partition from the docid bytes that DocId256 derives from the key string.
	 */
	public static class UrlSelectPartitioner extends Partitioner<Text, Object> { 
		@Override
		public int getPartition(Text key, Object val, int numPartitions) {
			String strKey = key.toString();
			byte[] docid = DocId256.docidToBytes(strKey);
			return DocId256.getDocIdCycleByNumber(docid,numPartitions);
		}
	}

	@Override
	public int run(String[] args) throws Exception {
		try{
			// Output, flag and marker plus at least one input path are required; otherwise usage
			// is printed and 1 returned.
			if(args.length < 4){
				System.out.println("<output> <tag> <tag_char> <input_bbs_result> ...");
				return 1;
			}
			int i = 0;
			String outputDir = args[i++];
			// The flag must fit a signed byte (-128 to 127), or parseByte throws and the catch
			// below returns 3. It is stored in the configuration as an int string, e.g. "64".
			byte bbsflag = Byte.parseByte(args[i++]);
			String bbsChar = args[i++];
			Configuration conf = getConf();
			conf.setInt("bbsflag", bbsflag);
			conf.set("bbsChar", bbsChar);
			Job job = new Job(conf, "FastSElectorBBS");
			job.setJarByClass(FastSelectorLowBBS.class);
			job.setPartitionerClass(UrlSelectPartitioner.class);
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			// With zero reduce tasks, mapper output is written straight to the output directory,
			// one file per map task.
			job.setNumReduceTasks(0);
			
			MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, CombineMapperResult.class);
            while (args.length > i)
            MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, CombineMapperResult.class);
            
			Path outputPath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outputPath);
			boolean flag = job.waitForCompletion(true);
			System.err.println("output: " + outputDir);
			// Returns 2 when the job failed and 0 on success.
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
