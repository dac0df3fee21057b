/*
 * A Hadoop job that gives each key a short list of topics. The mapper keeps the noun-tagged words
 * of each GBK line. The reducer loads a per-token topic weight table and a topic-name table from
 * local files in setup. It then sums, for every word in all of a key's values, that word's weights
 * into a 101-slot score vector. It writes the key followed by up to ten named topics with their
 * scores. run sets the classes and types only; no input or output path is set here.
 */
package hack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyOfMRUserTopicGetter extends Configured implements Tool {

	public static class IntSumReducer extends Reducer<Text, Text, Text, Text> {
		/**
		 * Maps a token to its per-topic weights from all.feature.2. Column i of a line becomes
		 * topic id i-1.
		 */
		HashMap<String, ArrayList<TokenInfo>> token2info = new HashMap<String, ArrayList<TokenInfo>>();
		/**
		 * Maps a topic id string to its topic name, read from topic.lst.
		 */
		HashMap<String, String> topicinfo = new HashMap<String, String>();

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.apache.hadoop.mapreduce.Reducer#setup(org.apache.hadoop.mapreduce
		 * .Reducer.Context)
		 */
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {

			// Both files are opened by relative name from the task's working directory. The
			// feature file is read as UTF-8 and the topic list as GBK.
			FileInputStream f_stream = new FileInputStream(new File(
					"all.feature.2"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					f_stream, "utf8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// "apple\t0.1\t0.3" gives ids "0" and "1" with weights 0.1 and 0.3. A later line
				// with the same token replaces the earlier one.
				String[] segs = line.split("\t");
				String token = segs[0];
				ArrayList<TokenInfo> temp = new ArrayList<TokenInfo>();
				for (int i = 1; i < segs.length; ++i) {
					TokenInfo ti = new TokenInfo();
					ti.id = String.valueOf(i - 1);
					ti.p = Double.valueOf(segs[i]);
					temp.add(ti);
				}
				token2info.put(token, temp);
			}
			reader.close();
			f_stream = new FileInputStream(new File("topic.lst"));
			reader = new BufferedReader(new InputStreamReader(f_stream, "gbk"));
			while ((line = reader.readLine()) != null) {
				String[] segs = line.split("\t");
				// Each line needs at least two tab-separated fields. A later duplicate id
				// overwrites the earlier name.
				topicinfo.put(segs[0], segs[1]);
			}
			reader.close();
		}

		public void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Slots 0 to 100, so topic ids coming from the feature file must stay at or below 100.
			ArrayList<Double> info = new ArrayList<Double>();
			for (int i = 0; i <= 100; ++i) {
				info.add(0.0);
			}
			int n = 0;
			StringBuffer querys = new StringBuffer();
			// Each value is a space-separated word list. Words missing from the table add nothing
			// to the scores.
			for (Text val : values) {
				String vs = val.toString();
				String[] segs = vs.split(" ");
				for (int i = 0; i < segs.length; ++i) {
					if (this.token2info.containsKey(segs[i])) {
						ArrayList<TokenInfo> t = token2info.get(segs[i]);
						for (TokenInfo ti : t) {
							int index = Integer.valueOf(ti.id);
							info.set(index, info.get(index) + ti.p);
						}
					}
				}
				// querys only gathers values while n is 1 to 19, which is the first 19 values.
				++n;
				if (n < 20)
					querys.append(vs + " ");
			}
			StringBuffer sb = new StringBuffer();
			sb.append(key.toString());
			// emit the ten highest-scoring topics
			for (int i = 0; i < 10; ++i) {
				// Each pass takes the largest strictly positive score and then zeroes it, so the
				// next pass finds the runner-up. Ties keep the lowest index. Once no positive
				// score is left, max stays 0.0 and index 0. For scores {3: 2.5, 7: 1.0}, the
				// passes give 3, then 7, then 0 with 0.0.
				double max = 0.0;
				Integer max_index = 0;
				for (int j = 0; j < info.size(); ++j) {
					if (info.get(j) > max) {
						max = info.get(j);
						max_index = j;
					}
				}
				String t = topicinfo.get(max_index.toString());
				// Unnamed topics and names containing "none" are skipped, but they still use up
				// one of the ten passes.
				if (t != null && t.indexOf("none") < 0)
					sb.append("\t" + t + " " + max);
				info.set(max_index, 0.0);
			}
			// The whole result line is carried in the output key.
			context.write(new Text(sb.toString()), null);
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {

		}
	}

	public static class TokenizerMapper extends
			Mapper<Object, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
		}

		public void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Decodes only the first getLength() bytes, because the backing array of a Text can be
			// longer than its content.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"gbk");
			String[] segs = line.split("\t");
			// Only lines of the form "key\twords" are used.
			if (segs.length != 2)
				return;
			String[] segs2 = segs[1].split(" ");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < segs2.length; ++i) {
				String[] segs3 = segs2[i].split("/");
				// Keeps "apple/n" and drops "run/v". "x/null" is excluded explicitly because
				// "null" contains "n". "/n" is dropped because the word is empty.
				if (segs3.length >= 2 && segs3[1].indexOf("n") >= 0
						&& segs3[1].indexOf("null") < 0 && segs3[0].length() >= 1)
					sb.append(segs3[0] + " ");
			}
			// If every word is filtered out, the key is still emitted, with an empty value.
			context.write(new Text(segs[0]), new Text(sb.toString()));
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
		Tool tool = new CopyOfMRUserTopicGetter();
		System.exit(ToolRunner.run(tool, args));
	}
}
