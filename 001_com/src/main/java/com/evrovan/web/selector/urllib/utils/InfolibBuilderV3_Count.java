/*
 * Counts, for each (host, index) pair in tab-separated text lines, how many lines have type "0"
 * and how many have type "1". The mapper takes the index from column 0, the type from column 1 and
 * the host from the URL in column 5. It emits a BuilderKey with a one-line BuilderVal; the
 * combiner and reducer sum these with add. Partitioning hashes only the host, so each reducer sees
 * whole hosts sorted by host and then index. The reducer writes "index-host" followed by the two
 * counts.
 */
package com.evrovan.web.selector.urllib.utils;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * hadoop jar <jar> InfolibBuilderV3_Count -Dinput.urls=<input dir> -Doutput.dir=<output dir>
 */
public class InfolibBuilderV3_Count extends Configured implements Tool {
	/**
	 * If this option is unset, run adds no input path.
	 */
	static final String CONF_INPUT_URL = "input.urls";
	static final String CONF_OUTPUT_DIR = "output.dir";

	/**
	 * Input and output types match, as a combiner requires, and add only sums, so running it zero
	 * or more times leaves the final totals unchanged.
	 */
	static class BuilderCombiner extends
			Reducer<BuilderKey, BuilderVal, BuilderKey, BuilderVal> {
		protected void reduce(BuilderKey key, Iterable<BuilderVal> values,
				Context context) throws IOException, InterruptedException {
			BuilderVal finalVal = new BuilderVal();
			for (BuilderVal val : values) {
				finalVal.add(val);
			}
			context.write(key, finalVal);

		}
	}

	/**
	 * writeUTF limits the host to 65535 encoded bytes; a longer host throws UTFDataFormatException
	 * when the key is written.
	 */
	static class BuilderKey implements WritableComparable<BuilderKey> {
		public String host = "";
		long infoidx = 0;

		@Override
		public int compareTo(BuilderKey o) {
			int comp = host.compareTo(o.host);
			if (comp != 0) {
				return comp;
			}
			// Compares explicitly rather than subtracting, which could overflow for far-apart long
			// values.
			return infoidx < o.infoidx ? -1 : (infoidx == o.infoidx ? 0 : 1);
		}

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeUTF(host);
			out.writeLong(infoidx);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			host = in.readUTF();
			infoidx = in.readLong();
		}
	}

	static class BuilderMapper extends
			Mapper<LongWritable, Text, BuilderKey, BuilderVal> {
		/**
		 * String split drops trailing empty fields, so a line whose sixth field (the URL) is empty
		 * ends up with fewer than six fields and is skipped.
		 */
		static Pattern tabPat = Pattern.compile("\t");

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// 0 : index
			// 1 : type
			// 5 : url
			String[] splits = tabPat.split(value.toString());
			// For example, "12\t0\ta\tb\tc" has five fields and is ignored.
			if (splits.length < 6) {
				return;
			}
			String host = URLUtils.getDomainWithoutPort(splits[5]);
			BuilderKey bkey = new BuilderKey();
			bkey.host = host;
			// A non-numeric index throws NumberFormatException, which fails the map task.
			bkey.infoidx = Long.parseLong(splits[0]);

			BuilderVal bval = new BuilderVal();
			// A type other than "0" or "1" still emits the key with both counts at zero, so that
			// pair appears in the output as "0\t0".
			if (splits[1].equals("0"))
				bval.exact += 1;
			if (splits[1].equals("1"))
				bval.non_exact += 1;
			context.write(bkey, bval);
		}
	}

	static class BuilderPartitioner extends
			Partitioner<BuilderKey, BuilderVal> {
		public int getPartition(BuilderKey key, BuilderVal value,
				int numPartitions) {
			// Masking with Integer.MAX_VALUE clears the sign bit, so a negative hash code still
			// maps into the range 0 to numPartitions - 1.
			return (key.host.hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	}

	static class BuilderReducer extends
			Reducer<BuilderKey, BuilderVal, Text, Text> {
		@Override
		protected void reduce(BuilderKey key, Iterable<BuilderVal> values,
				Context context) throws IOException, InterruptedException {
			BuilderVal finalVal = new BuilderVal();
			for (BuilderVal val : values) {
				finalVal.add(val);
			}
			// For infoidx 7, host "a.com" and counts 3 and 1, TextOutputFormat writes
			// "7-a.com\t3\t1".
			context.write(new Text(key.infoidx + "-" + key.host), new Text(
					finalVal.exact + "\t" + finalVal.non_exact));
		}
	}

	static byte TYPE_RULE = 0;
	static byte TYPE_RUNTIME = 10;
	static byte TYPE_URL = 100;
	static byte TYPE_LA_URL = 101;

	/**
	 * write and readFields must keep the same order, exact then non_exact, or the counts would
	 * swap after the shuffle.
	 */
	static class BuilderVal implements Writable {
		long exact = 0;
		long non_exact = 0;

		@Override
		public void write(DataOutput out) throws IOException {
			out.writeLong(exact);
			out.writeLong(non_exact);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
			exact = in.readLong();
			non_exact = in.readLong();
		}

		public void add(BuilderVal val) {
			exact += val.exact;
			non_exact += val.non_exact;
		}

	}

	public int run(String[] args) throws Exception {
		Job job = new Job(getConf(), "InfolibBuilderV3");
		job.setJarByClass(getClass());
		job.setMapperClass(BuilderMapper.class);
		job.setCombinerClass(BuilderCombiner.class);
		job.setPartitionerClass(BuilderPartitioner.class);
		job.setReducerClass(BuilderReducer.class);

		job.setInputFormatClass(TextInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);

		job.setMapOutputKeyClass(BuilderKey.class);
		job.setMapOutputValueClass(BuilderVal.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		if (getConf().get(CONF_INPUT_URL) != null) {
			TextInputFormat
					.addInputPath(job, new Path(getConf().get(CONF_INPUT_URL)));
		}

		// An unset output.dir gives new Path(null), which throws IllegalArgumentException before
		// the job runs.
		TextOutputFormat.setOutputPath(job, new Path(getConf()
				.get(CONF_OUTPUT_DIR)));

		// Returns 0 if the job succeeded, 1 otherwise.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	/**
	 * The tool starts without a configuration, so ToolRunner creates one, parses -D options such
	 * as input.urls into it, and sets it on the tool before calling run.
	 */
	public static void main(String[] args) throws Exception {
		InfolibBuilderV3_Count v3 = new InfolibBuilderV3_Count();
		System.exit(ToolRunner.run(v3, args));
	}
}
