/*
 * A Hadoop job that reads "key\tcount" lines and keeps the keys whose count is at least 50. Along
 * the way it tallies counts 1 to 4, high counts and malformed lines in "debug" counters. The
 * reducer writes each surviving key once. run sets only classes and types; no input or output path
 * is set here.
 */
package hack;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MRSampleSampleUrl extends Configured implements Tool {

	public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {

		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Each value is the count text the mapper already parsed as an integer, so the parse
			// here cannot meet a non-number from this mapper.
			Integer pv = 0;
			for (Text val : values) {
				pv += (Integer.valueOf(val.toString()));
			}
			// One output line per distinct key, however many input lines carried it.
			context.write(key, null);
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {

		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String s = value.toString();
			String[] segs = s.split("\t");
			// Lines without exactly one tab separator are counted as "invalid input".
			if (segs.length != 2) {
				context.getCounter("debug", "invalid input").increment(1);
				return;
			}
			try {
				// A non-numeric count is counted as "invalid input2". Counts from 5 to 49, and
				// counts of 0 or less, are neither counted nor emitted. For example, "k\t7"
				// produces nothing, while "k\t50" raises pvhigh and is emitted.
				Integer pv = Integer.valueOf(segs[1]);
				if (pv == 1) {
					context.getCounter("debug", "pv1").increment(1);
				} else if (pv == 2) {
					context.getCounter("debug", "pv2").increment(1);
				} else if (pv == 3) {
					context.getCounter("debug", "pv3").increment(1);
				} else if (pv == 4) {
					context.getCounter("debug", "pv4").increment(1);
				} else if (pv >= 50) {
					context.getCounter("debug", "pvhigh").increment(1);
					context.write(new Text(segs[0]), new Text(segs[1]));
				}
			} catch (Exception e) {
				context.getCounter("debug", "invalid input2").increment(1);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {

		}
	}

	@Override
	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "SampleIndexUrl");
		job.setJarByClass(this.getClass());
		job.setMapperClass(TokenizerMapper.class);
		job.setReducerClass(IntSumReducer.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		Tool tool = new MRSampleSampleUrl();
		System.exit(ToolRunner.run(tool, args));
	}
}
