/*
 * Runs a Hadoop job that, for each pattern in a supplied list, totals two sources' click counts
 * over the URLs the pattern matches and picks a sample URL and title. main takes an HDFS lock file
 * and passes the list, source and state to the job; run waits for it, shows or merges the output
 * and removes the lock. UrlMapper keys each input record by every matching pattern, and UrlReducer
 * folds each pattern's records into one line.
 */
package com.evrovan.antispam.tobemark;

import com.evrovan.antispam.dayflow.StringScanner;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * 获取特征码中url信息，生成特征码数据
 * 
 */
public class PatternInfoExtractor extends Configured implements Tool{
	public static void main(String[] args) throws Exception {
		// Arguments are source, pattern file and an optional state that defaults to "1".
		if (args.length != 2 && args.length != 3){
			System.out.println("Usage:<source> <filename> \ufffd\ufffd\ufffd\ufffd Usage:<source> <filename> <state>");
			System.out.println("\u02be\ufffd\ufffdhadoop jar get_pattern_info.jar \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04b3  pattern.lst 4");
			System.exit(1);
		}
		String state = "1";
		if (args.length == 3){
			state = args[2];
		}
		// The lock is named after the raw source; run rebuilds that name by decoding the
		// GBK-encoded source from the configuration.
		Runtime.getRuntime().exec(String.format("hadoop dfs -touchz /root/lock/%s.uigs.ni.inuse", args[0]));
		// ToolRunner parses these generic options: -files places the pattern file in each task's
		// working directory as pattern.lst, which the mapper opens, and each -D becomes a
		// configuration entry.
		args = new String[] { 
			"-files", args[1] + "#pattern.lst",
			"-Dsource=" + URLEncoder.encode(args[0], "gbk"),
			"-Dstate=" + state
		};
		int status = ToolRunner.run(new PatternInfoExtractor(), args);
		System.exit(status);
	} 
	public int run(String[] args) throws Exception{
		// The timestamp gives each run its own output directory, since FileOutputFormat rejects an
		// existing one.
		String output = "/root/CustomResult/web_pdm/jdoe/pattern_info/"
			+ System.currentTimeMillis() + "/";
		// These directory names, uigs and new_ni, are what InputType.recordType uses to tell
		// records apart.
		String input1 = "/root/CustomResult/web_pdm/antispam/uigs/";
		String input2 = "/root/CustomResult/web_pdm/antispam/new_ni/";
		Path[] inputs = new Path[2];
		inputs[0] = new Path(input1);
		inputs[1] = new Path(input2);
		Job job = new Job(getConf(), "get_click:"
				+ getConf().get("source", "Not Specified"));
		job.setJarByClass(PatternInfoExtractor.class);
		job.setMapperClass(UrlMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(UrlReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(1024);
		job.setOutputFormatClass(GBKOutputFormat.class);
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, new Path(output));
		
		boolean succeed = job.waitForCompletion(true);
		// Sum of the per-reducer counts added in UrlReducer.cleanup, which is the number of output
		// lines.
		long count = job.getCounters().findCounter("User Defined Counters", "count")
				.getValue();
		System.err.println("count: " + count);
		System.err.println("output: " + output);
		
		// With the default "-", results under 1000 lines are printed; any other value names a
		// local file that getmerge writes all part files into.
		String saveAs = getConf().get("saveAs", "-");
		if ("-".equals(saveAs)) {
			if (count < 1000) {
				String[] command = { "-cat", output + "part*" };

				FsShell shell = new FsShell(getConf());
				shell.run(command);
			} else {
				System.err.println("The result is too big to print.");
			}
		} else {
			String[] command = { "-getmerge", output, saveAs };

			FsShell shell = new FsShell(getConf());
			shell.run(command);
		}
		Runtime.getRuntime().exec(String.format("hadoop dfs -rmr /root/lock/%s.uigs.ni.inuse", URLDecoder.decode(getConf().get("source"), "gbk")));
		return succeed ? 0 : 2;
	}

	public static class UrlMapper extends
			Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		
		@Override
		protected void setup(org.apache.hadoop.mapreduce.Mapper.Context context)
				throws IOException, InterruptedException {
			super.setup(context);
			// Fills the static pattern tables in this task's JVM before any map call uses them.
			GetUrlPattern.init("pattern.lst");
			try
			{
				// Each pattern is emitted once with a "prefix:1" marker so every pattern reaches a
				// reducer and gets an output line even with no matching URL.
				InputStreamReader isr = new InputStreamReader(new FileInputStream("pattern.lst"));
				BufferedReader br = new BufferedReader(isr);
				String line = null;
				String items[];
				String pattern;
				while ((line = br.readLine()) != null) 
				{
					items = line.split("\t");
					pattern = items[0];
					keyText.set(pattern);
					valueText.set("prefix:1");
					context.write(keyText, valueText);
				}
				br.close();
			}catch(Exception e)
			{
			}				
		}
		
		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			try{
				// The type comes from the split's parent directory, so a file outside both inputs
				// yields null and ends at the exception below.
				InputType type = InputType.recordType(context);
				if (type == InputType.UIGS) 
				{
					// Only the first getLength bytes of the Text buffer are valid, hence the bound
					// on the GBK decode.
					String line = new String(value.getBytes(), 0, value.getLength(), "gbk");
					String arr[] = line.split("\t");
					String url = arr[0];
					ArrayList<String> patterns = new ArrayList<String>();
					int flag = GetUrlPattern.getPrefix(url, patterns);
					// A URL with no prefix match still goes on to the domain patterns.
					if(flag != 0)
					for(String pattern:patterns){
						keyText.set(pattern);
						valueText.set("uigs:" + line);
						context.write(keyText, valueText);
					}
					// getDomain clears the same list before refilling it, so the prefix matches
					// must already be written out.
					flag = GetUrlPattern.getDomain(url,patterns);
					if(flag == 0)
						return ;
					for(String pattern:patterns){
						keyText.set(pattern);
						valueText.set("uigs:" + line);
						context.write(keyText, valueText);
					}
					return;
				}
				if (type == InputType.NI) {
					String line = value.toString();
					StringScanner scanner = new StringScanner(line);
					String url = scanner.nextString("\t");
					if (!url.startsWith("http://")){
						return;
					}
					ArrayList<String> patterns = new ArrayList<String>();
					int flag = GetUrlPattern.getPrefix(url,patterns);
					if(flag != 0)
					for(String pattern:patterns){
						keyText.set(pattern);
						valueText.set("ni:" + line);
						context.write(keyText, valueText);
					}
					flag = GetUrlPattern.getDomain(url,patterns);
					if(flag == 0)
						return;
					for(String pattern:patterns){
						keyText.set(pattern);
						valueText.set("ni:" + line);
						context.write(keyText, valueText);
					}
					return;
				}
				throw new RuntimeException("Unknown input type!");
			}
			catch(Exception e){
				// Any exception on one record, including an unknown type, is counted here and that
				// record dropped, so the task keeps running.
				Counter failedCounter = context.getCounter("My Counters", "Failed Urls Number");
                failedCounter.increment(1);
			}
		}
		private static enum InputType {
			NI, UIGS;

			static InputType recordType(Mapper.Context context) {
				try{
					FileSplit split = (FileSplit)context.getInputSplit();
					Path path = split.getPath();
					if ("new_ni".equals(path.getParent().getName()))
					  return NI;
					  else if ("uigs".equals(path.getParent().getName()))
					  return UIGS;
					  else
					  return null;
				}catch(NullPointerException e){
				}
				return null;
			}
		}
	}

	public static class UrlReducer extends
			Reducer<Text, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		long count = 0;
		private String source = "";
		private String state = "";
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			source = URLDecoder.decode(context.getConfiguration().get("source"), "gbk");
			state = context.getConfiguration().get("state");
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			try{
				// sogouCl sums uigs clicks and baiduCl ni clicks; flag records whether an ni
				// record with a title has been taken as the sample.
				long sogouCl = 0;
				long baiduCl = 0;
				String sampleUrl = "-";
				String sampleTitle = "-";
				String type = "prefix";
				boolean flag = false;
				
				for(Text value : values){
					// A value that fails to parse, such as a non-numeric click count, is skipped
					// alone while the rest are still summed.
					try{
						String line = value.toString();
						if (line.startsWith("uigs:")) 
						{
							// uigs payload: url, title, click count; lines with fewer than three
							// fields are skipped.
							String arr[] = line.substring(5).split("\t");
							if (arr.length < 3) {
								continue;
							}
							String url = arr[0];
							String title = arr[1];
							if (sampleUrl.equals("-") || sampleUrl.equals("")) 
							{
									sampleUrl = url;
									sampleTitle = title;
							}
							if (sampleTitle.equals("-") || sampleTitle.equals(""))
							{							
									sampleUrl = url;
									sampleTitle = title;
							}
							sogouCl += Integer.parseInt(arr[2]);
							continue;
						}
						if (line.startsWith("ni:")) 
						{
							// ni payload: url, click count in field 1, title in field 4; fewer
							// than five fields are skipped.
							String arr[] = line.substring(3).split("\t");
							if (arr.length < 5) 
							{
								continue;
							}
							String url = arr[0];
							baiduCl += Integer.parseInt(arr[1]);
							String title = arr[4];
							if (sampleUrl.equals("-") || sampleUrl.equals("")) 
							{
								sampleUrl = url;
								sampleTitle = title;
							}
							if (title.equals("-"))
							{
								continue;
							}
							// The first titled ni record always replaces the sample, even a uigs
							// one. Order uigs(u1,t1), ni(u2,"-"), ni(u3,t3) keeps u1/t1 after the
							// second record and ends with u3/t3.
							if (sampleTitle.equals("-") || sampleTitle.equals("") || !flag)
							{
								sampleUrl = url;
								sampleTitle = title;
								flag = true;
							}
							continue;
						}
						if (line.startsWith("prefix:")) {
							continue;
						}
					}
					catch(Exception e){}
				}
				String pattern = key.toString();
				if(!pattern.startsWith("http"))
					type = "domain";
				// One line per pattern, so a pattern no URL matched still appears with zero counts
				// and "-" samples thanks to the mapper's marker.
				keyText.set("url:" + key);
				valueText.set("source:" + source
						+ "\ttype:" + type
						+ "\tsogouCl:" + sogouCl
						+ "\tbaiduCl:" + baiduCl
						+ "\tsampleUrl:" + sampleUrl
						+ "\tsampleTitle:" + sampleTitle
						+ "\tstate:" + state);
				++count;
				context.write(keyText, valueText);
			}catch(Exception e){
				Counter failedCounter = context.getCounter("My Counters", "Failed Urls Number");
                failedCounter.increment(1);
			}
		}
		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			Counter counter = context.getCounter("User Defined Counters", "count");
			 counter.increment(count);
		}
	}
}
