/*
 * Runs a MapReduce job over tab-separated text lines, with the output directory, the reducer count
 * and one or more input paths taken from the command line. The mapper keeps only lines with at
 * least six columns and keys each whole line by its first column. Each reducer call walks all
 * lines of one key once, keeping a running sum and minimum of the sixth column. It writes one
 * tab-separated summary per key.
 */
package com.evrovan.antispam.mainBlock.task;

import java.io.IOException;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * Groups main page lines by their first column (the cluster key) and
 * reports page count, average and minimum of the sixth column per cluster.
 */
public class ClusterMainPage extends Configured implements Tool{
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new ClusterMainPage(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// At least three arguments are needed: the output directory, the reducer count and one or
		// more input paths.
		if (args.length < 3) {
			System.out.println("ClusterMainPage <output> <reduce> <input> ...");
			return 1;

		}
		int i = 0;
		String outputDir = args[i++];
		// A non-numeric reducer count makes parseInt throw a NumberFormatException before any job
		// is built.
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);

		Vector<Path> inpath = new Vector<Path>();

		// Every remaining argument, from the third on, becomes an input path.
		for (; i < args.length; i++) {

			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		Path[] inputPaths = new Path[inpath.size()];
		for (i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = inpath.elementAt(i);
		}

		Job job = new Job(conf);
		job.setJobName(getClass().getName());
		job.setJarByClass(ClusterMainPage.class);
		job.setMapperClass(ClusterMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ClusterReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);
		FileInputFormat.setInputPaths(job, inputPaths);

		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);

		// Blocks until the job ends and prints its progress; the exit status is 0 on success and 2
		// on failure.
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}

	public static class ClusterMapper extends
			Mapper<LongWritable, Text, Text, Text> {

		private Text keyText = new Text();
		private Text valueText = new Text();

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// Only the first getLength() bytes are decoded, because the byte array behind a Text
			// can be longer than its valid content.
			String line = new String(value.getBytes(), 0, value.getLength());

			try {
				String cluster;
				String[] splits = line.split("\t");

				// Lines with fewer than six columns are dropped, so the reducer can always read
				// the sixth column.
				if(splits.length >= 6){
					cluster = splits[0];
					keyText.set(cluster);
					valueText.set(line);
					context.write(keyText, valueText);
				}
			} catch (Exception e) {
				// A line that fails is printed to stderr and skipped, so one bad line does not
				// fail the task.
				System.err.println(line);
			}


		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
		}
	}

	public static class ClusterReducer extends
			Reducer<Text, Text, Text, Text> {
		private Text valueText= new Text();


		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {

			String line = null;
			double node_number , node_number_min = 0, node_number_avg = 0;
			// n counts every line in the group, so the average is taken over all of them.
			long n = 0;
			StringBuffer sb = new StringBuffer();
			for (Text value : values) {
				line = value.toString();
				String[] splits = line.split("\t");
				
				int i = 5;
				if(splits.length >= i){
					// The sixth column is parsed as a float and widened to double; a non-numeric
					// value throws and fails the reduce task.
					node_number = Float.parseFloat(splits[i]);
					// The first value always sets the minimum, so a real zero can become the
					// minimum. For values 0, 3, 2 the minimum is 0.
					if(node_number < node_number_min || n == 0){
						node_number_min = node_number;
					}
					
					node_number_avg += node_number;
				}
				
				n++;
			}
			
			// n is at least 1 here, because the framework calls reduce only for keys that have at
			// least one value.
			node_number_avg /= n;
			// The value is count, average and minimum; for sixth-column values 2 and 4 it is
			// "2\t3.0\t2.0".
			sb.append(n).append("\t").append(node_number_avg).append("\t").append(node_number_min);
			
			valueText.set(sb.toString());
			context.write(key, valueText);

		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}

	}
}
