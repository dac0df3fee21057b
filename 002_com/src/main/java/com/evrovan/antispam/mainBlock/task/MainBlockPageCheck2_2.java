/*
 * Makes the same whole-page versus chunk comparison, but groups by the cluster id in the first
 * field and judges each chunk line on its own. TotalMap keys each base line as cluster plus "\t_0"
 * and XpathMap keys each chunk line as cluster plus "\t_1". UrlPartitioner hashes only the cluster
 * part, so both keys reach one reducer, where the byte-order sort of Text keys runs the _0 call
 * before the _1 call. DumpReducer carries the base line between those two reduce calls in a field
 * and writes each chunk URL that is not a home page and whose chunk is thin next to its cluster.
 */
package com.evrovan.antispam.mainBlock.task;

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
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainBlockPageCheck2_2 extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockPageCheck2_2(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("./MainBlockPageCheck2_2 <result> <#task> <input_xpath> <input>...");
			System.exit(1);
		}

		int i = 0;

		String outPath = args[i++];
		int reduce_task_count = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = Job.getInstance(conf, "MainBlockPageCheck2_2");

		job.setJarByClass(MainBlockPageCheck2_2.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setPartitionerClass(UrlPartitioner.class);
		job.setReducerClass(DumpReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduce_task_count);

		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, TotalMap.class);
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, XpathMap.class);

		Path outDir = new Path(outPath);
		FileOutputFormat.setOutputPath(job, outDir);

		boolean succ = job.waitForCompletion(true);

		System.err.println("output: " + outPath);
		return succ ? 0 : 2;
	}

	public static class UrlPartitioner extends Partitioner<Text, Object> {
		@Override
		public int getPartition(Text key, Object value, int numPartitions) {

			// partition on the cluster part only, ignoring the _0/_1 suffix
			String line = key.toString();
      // Splitting on tab recovers the cluster id from either composite key, so "c\t_0" and "c\t_1"
      // hash alike.
      String[] info = line.split("\t");
      String cluster = info[0];
			return (cluster.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			if (info.length > 3) {
				String cluster = info[0];
				// Every line with more than three fields is emitted; no "http" check is made on
				// the first field here.
				keyText.set(cluster + "\t_1");
				valueText.set(line);
				context.write(keyText, valueText);
			}
		}
	}

	public static class TotalMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			StringBuffer sb = new StringBuffer();

			if (info.length > 3) {
				String cluster = info[0];
				// _0 sorts before the chunk lines' _1, so the base line reaches the reducer first
				keyText.set(cluster + "\t_0");
        sb.setLength(0);
        sb.append("base").append(line);
        valueText.set(sb.toString());
        context.write(keyText, valueText);
			}
		}
	}

	public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
		// whole-cluster feature line, used for the chunk lines that follow it
		private String last_prefix = null;
		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

			// Counts reduce calls, one per composite key, so a cluster with both kinds of lines
			// counts twice.
			Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
			counter.increment(1);

			String line = null;
			// Because last_prefix is a field, it survives from the _0 call into the _1 call for
			// the same cluster; it is not cleared between clusters.
			for (Text value : values) {
			  line = value.toString();
                        
        if (line.startsWith("base")) {
          line = line.substring(4);
    		  last_prefix = line;
        } else {
          // The prefix test rejects a base line left over from an earlier cluster: when cluster b
          // has no base line, the stored line for cluster a does not start with "b\t" and the
          // chunk is skipped.
          if (last_prefix != null && last_prefix.startsWith(key.toString().split("\t")[0] + "\t")) {
            String[] total_features = last_prefix.split("\t");
            String[] chunk_features = line.split("\t");
          
            // Chunk lines hold the URL at field 1 and counts at fields 4 to 7, while base lines
            // hold counts at fields 2 to 5, so they need at least eight and six fields
            // respectively.
            String url = chunk_features[1];
            int i = 2;
            float total_word_cnt = Float.parseFloat(total_features[i]);
            float chunk_word_cnt = Float.parseFloat(chunk_features[i + 2]);
            i ++;
            float total_sentence_cnt = Float.parseFloat(total_features[i]);
            float chunk_sentence_cnt = Float.parseFloat(chunk_features[i + 2]);
            i ++;
            float total_image_cnt = Float.parseFloat(total_features[i]);
            float chunk_image_cnt = Float.parseFloat(chunk_features[i + 2]);
            i ++;
            float total_iframe_cnt = Float.parseFloat(total_features[i]);
            float chunk_iframe_cnt = Float.parseFloat(chunk_features[i + 2]);
            
            boolean is_home = WebUtils.isHomePage(url);
        		// Example: a cluster of 200 words with a 20-word chunk of 0 images and 0 iframes
        		// on a non-home page is written; any image or iframe in the chunk, or a cluster
        		// total of exactly 100 words, rejects it.
        		if (!is_home && total_word_cnt > 100 && chunk_word_cnt < 50 &&
                chunk_image_cnt == 0 && chunk_iframe_cnt == 0) {
        			keyText.set(url);
        			// The output is keyed by the chunk's URL; the value carries cluster words,
        			// chunk words, cluster images and chunk images, then the chunk line and the
        			// base line.
        			valueText.set(total_word_cnt + "\t" + chunk_word_cnt + "\t" + total_image_cnt + "\t" + chunk_image_cnt + "\t" + line + "\t" + last_prefix);
        			context.write(keyText, valueText);
        		}
          }
	    }
      }
    }

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		super.cleanup(context);
	}
   }

}
