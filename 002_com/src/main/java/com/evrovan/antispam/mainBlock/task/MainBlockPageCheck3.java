/*
 * Attaches a cluster id to each URL's feature line. ClusterMap emits the id from field 1 of a
 * cluster line, tagged with "cluster", and XpathMap emits the whole feature line; both key by the
 * URL, and UrlPartitioner keeps each host in one reducer. MergeReducer rewrites the pair as
 * cluster id and feature line, so the default tab-separated text output puts the cluster id first
 * and the URL second, the layout MainBlockPageCheck2_2 reads. The arguments are the output path,
 * reducer count, cluster input and feature input, in that order.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.web.selector.urllib.UrlInfo;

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

public class MainBlockPageCheck3 extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int res = ToolRunner.run(new MainBlockPageCheck3(), args);
		System.exit(res);
	}

	public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("./MainBlockPageCheck3 <result> <#task> <input_xpath> <input>...");
			System.exit(1);
		}

		int i = 0;

		String outPath = args[i++];
		int reduce_task_count = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		Job job = new Job(conf, "MainBlockPageCheck3");

		job.setJarByClass(MainBlockPageCheck3.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setPartitionerClass(UrlPartitioner.class);
		job.setReducerClass(MergeReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduce_task_count);

		// args[2] feeds ClusterMap and args[3] feeds XpathMap; swapping them would tag feature
		// lines as clusters only if they passed ClusterMap's looser field check.
		MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class, ClusterMap.class);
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

			String url = key.toString();
			UrlInfo ui = new UrlInfo(url);

			// partition by host so that all pages of a site meet in one reducer
			String site = url.substring(ui.getHostHead(), ui.getHostTail());
			// Clearing the sign bit keeps the result within 0 to numPartitions - 1.
			return (site.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			if (info.length > 3) {
				String url = info[0];
				if (url.startsWith("http")) {
					keyText.set(url);
					valueText.set(line);
					context.write(keyText, valueText);
				}
			}
		}
	}

	public static class ClusterMap extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
			String[] info = line.split("\t");
			StringBuffer sb = new StringBuffer();

			// Cluster lines need only three fields, one fewer than the feature lines XpathMap
			// accepts.
			if (info.length > 2) {
				String url = info[0];
				if (url.startsWith("http")) {
					keyText.set(url);
					sb.setLength(0);
					// "cluster" marks the cluster id for the reducer
					sb.append("cluster").append(info[1]);
					valueText.set(sb.toString());
					context.write(keyText, valueText);
				}
			}
		}
	}

	public static class MergeReducer extends Reducer<Text, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {

			// Counts reduce calls, one per distinct URL.
			Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
			counter.increment(1);

			String line = null;
			String feature = null;
			String cluster = null;
			// If a URL has several lines of one kind, the last one iterated wins, and iteration
			// order is not fixed.
			for (Text value : values) {
			  line = value.toString();
        // Feature lines come from XpathMap and start with "http", so only tagged cluster lines
        // match; substring(7) drops the seven-letter tag.
        if (line.startsWith("cluster")) {
          cluster = line.substring(7);
        } else {
          feature = line;
        }
      }
      // URLs missing either a cluster id or a feature line produce no output.
      if (feature != null && cluster != null) {
        keyText.set(cluster);
        valueText.set(feature);
        context.write(keyText, valueText);
      }
    }

		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
}
