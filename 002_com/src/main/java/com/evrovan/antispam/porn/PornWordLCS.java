/*
 * Finds long shared substrings among words with a Hadoop MapReduce job. run gathers the input
 * paths, stores the window size under the configuration key "length" and starts the job.
 * DumpMapper takes the first tab field of each line and emits every window of that size as a key,
 * with the whole word as the value, so each reduce call sees all words containing one window.
 * ParseReducer runs getLCS on every pair in a group and writes each common substring longer than
 * the window, or the bare window when no pair shares more.
 */
package com.evrovan.antispam.porn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class PornWordLCS extends Configured implements Tool{
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	static Pattern ip_pattern = Pattern.compile("(\\d+\\.)+\\d+");
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new PornWordLCS(), args);
		System.exit(ret);
	}
	@Override
	public int run(String[] args) throws Exception {
		// The last three arguments are the output path, the window size and the reducer count, and
		// everything before them is an input path, so at least one input is required.
		if (args.length < 4) {
			System.out.println("./PornWordLCS <input> <output> word_length reduce_num");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);
		
		Vector<Path> inpath = new Vector<Path> ();
		// Input paths that do not exist on the file system are dropped rather than failing the
		// job.
		for (int i = 0; i < args.length - 3; i++) {
			if (hdfs.exists(new Path(args[i]))) {
				inpath.add(new Path(args[i]));
			}
		}
		Path[] inputPaths = new Path[inpath.size()];
		for (int i = 0; i < inputPaths.length; i++){
			inputPaths[i] = inpath.elementAt(i);
		}

		Path output = new Path(args[args.length - 3]);
		int word_length = Integer.parseInt(args[args.length - 2]);
		int numReduceTasks = Integer.parseInt(args[args.length - 1]);
		conf.setInt("length", word_length);
		
		Job job = new Job(conf);
		job.setJobName("PornWordLCS");
		job.setJarByClass(PornWordLCS.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setMapperClass(DumpMapper.class);
		job.setReducerClass(ParseReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean success = job.waitForCompletion(true);
		return success ? 0 : 2;
	}
	private static class DumpMapper extends Mapper<Object, Text, Text, Text> {
		static Text keyText ;
		static Text valueText;
		static int length = 0;
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			length = context.getConfiguration().getInt("length", 10);
		}
		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {

			// Text's backing array can be longer than its content, so only getLength() bytes are
			// decoded.
			String line = new String(value.getBytes(), 0, value.getLength(),
					"UTF8");
			String[] items = line.split("\t");
			// split drops trailing empty strings, so a line made only of tabs yields an empty
			// array and is skipped.
			if (items.length < 1) {
				return;
			}
			String word = items[0];
			// Window i runs to i <= word.length()-length, so the last window ends at the last
			// character; a word shorter than length characters emits nothing.
			for(int i = 0;i<= word.length()-length; i++){
				keyText = new Text(word.substring(i, i+length));
				valueText = new Text(word);
				context.write(keyText, valueText);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
		}
	}
	private static class ParseReducer extends
	Reducer<Text, Text, Text, Text> {
		static int max = 0;
		static int length = 0;
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
			length = context.getConfiguration().getInt("length", 10);
		}
		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			super.cleanup(context);
			// Prints the number of pairs compared in the largest group, e.g. max 5 gives 5*4/2 =
			// 10.
			System.err.println("max:"+max*(max-1)/2);
		}
		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// The values iterable can be walked only once, so the words are copied into a list
			// before the pairwise loops.
			List<String> prefixs = new ArrayList<String>();
			int count = 0;
			boolean haveLongerPrefix = false;
			for(Text value : values){
				count++;
				prefixs.add(value.toString());
			}
			if(count >max){
				max = count;
			}
			for(int i = 0; i< prefixs.size(); i++){
				for(int j = i+1; j < prefixs.size(); j++){
					// the same argument order in every reduce call, so a tie between two substrings
					// resolves alike wherever the pair meets
					String prefix = prefixs.get(i).compareTo(prefixs.get(j)) < 0 ? getLCS(prefixs.get(i), prefixs.get(j))
							: getLCS(prefixs.get(j), prefixs.get(i));
					// Every pair shares at least the key, which is exactly length characters, so
					// only longer substrings count.
					if(prefix.length() > length  ){
						haveLongerPrefix = true;
						// A long substring contains several windows and reaches several reduce
						// calls; writing it only where it starts with the key keeps it from being
						// repeated under its later windows, e.g. "abcdef" with length 4 is written
						// under "abcd" and skipped under "bcde".
						if(prefix.startsWith(key.toString())){
							context.write(new Text(prefix), new Text(prefixs.get(i)+"\t"+prefixs.get(j)));
						}
					}
				}
			}
			// A group of two or more words with nothing longer than the window in common is
			// reported as the window alone with an empty value; single-word groups produce no
			// output.
			if(!haveLongerPrefix && prefixs.size() > 1){
				context.write(new Text(key), new Text(""));
			}
		}
		/**
		 * Longest common substring by dynamic programming over one reused row: c[j] is the length
		 * of the common run ending at str1[j] and the current character of str2. Returns the
		 * longest run taken from str1, or "" when nothing matches.
		 */
		private String getLCS(String str1, String str2) {
			int len1 = str1.length();
			int len2 = str2.length();
			int max = (len1 > len2) ? len1 : len2;
			int[] maxlen = new int[max];
			int[] maxindex = new int[max];
			// 保存对应左上角字符匹配成功后的子序列长度
			int[] c = new int[max];
			/*
			 * all array are zero,all element of array c is zero,because match a
			 * character from head matching fail
			 */
			int i, j, k;
			i = 0;
			while (i < len2) {
				j = len1 - 1;
				// j runs downward so c[j - 1] still holds the previous row's value when c[j] is
				// computed. Example: str1 "abcd", str2 "xbcy": at i 2, j 2 the code sets c[2] =
				// c[1] + 1 = 2, giving "bc".
				while (j >= 0) {
					if (str2.charAt(i) == str1.charAt(j)) {
						if (i == 0 || j == 0)
							c[j] = 1;
						else
							c[j] = c[j - 1] + 1;
					} else
						c[j] = 0;
					// Only a strictly longer run replaces slot 0, so among equal-length runs the
					// first one met in this scan order is kept.
					if (c[j] > maxlen[0]) {
						// if max length,clear max length,max index and set
						// value of index [0] is max length,value of index [0]
						// is max index
						maxlen[0] = c[j];
						maxindex[0] = j;
						for (k = 1; k < max; k++) {
							maxlen[k] = 0;
							maxindex[k] = 0;
						}
					} else if (c[j] == maxlen[0]) {
						// if matching success, but not max length,it will have
						// two max length string,so save latter
						for (k = 1; k < max; k++) {
							// maxindex[k] is the end index of a substring;
							// store into the first slot with maxlen[k]==0
							if (maxlen[k] == 0) {
								maxlen[k] = c[j];
								maxindex[k] = j;
								break;
							}
						}
					}
					j--;
				}
				i++;
			}
			// Slot 0 is set as soon as any character matches, so it is always the slot returned;
			// ties stored in later slots are never read.
			for (i = 0; i < max; i++) {
				if (maxlen[i] > 0) {
					String lcs = "";
					for (j = maxindex[i] - maxlen[i] + 1; j <= maxindex[i]; j++) {
						lcs = lcs + str1.charAt(j);
					}
					return lcs;
				}
			}
			return "";
		}
	}
}
