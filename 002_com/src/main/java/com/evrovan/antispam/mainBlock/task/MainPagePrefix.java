/*
 * Computes, per site, the strings returned by PrefixTagMerge.process_url_mainblock from
 * tab-separated URL records. The mapper takes the host part of each record's first field and sends
 * the whole line under that host, so all records of one site meet in one reduce call. The reducer
 * splits each record at its first tab into a URL and the remaining fields. It passes up to 10001
 * of them to process_url_mainblock and writes each returned string as an output key with an empty
 * value. run wires mapper and reducer together, taking the output directory, reducer count and
 * input paths from the command line.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.PrefixTagMerge;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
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

public class MainPagePrefix extends Configured implements Tool{
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new MainPagePrefix(), args);
		System.exit(status);
	}

	@Override
	public int run(String[] args) throws Exception {
		// At least an output directory, a reducer count and one input path are required; otherwise
		// usage is printed and 1 is returned before any job is built.
		if (args.length < 3) {
			System.out.println("MainPagePrefix <output> <reduce> <input> ...");
			return 1;
		}

		int i = 0;
		String outputDir = args[i++];
		// The second argument must parse as an int, or parseInt throws before the job exists.
		int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);

		Vector<Path> inpath = new Vector<Path>();
		// Every argument after the reducer count becomes an input path, and all of them are read
		// as one text input.
		for (; i < args.length; i++) {
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		Path[] inputPaths = new Path[inpath.size()];
		for (i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = inpath.elementAt(i);
		}

		Job job = new Job(conf, "MainPagePrefix");
		job.setJarByClass(MainPagePrefix.class);
		job.setMapperClass(AdPrefixMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(AdPrefixReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		job.setNumReduceTasks(reduceCount);

		FileInputFormat.setInputPaths(job, inputPaths);
		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);
		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		// The exit status is 0 when the job succeeds and 2 when it fails, which keeps it apart
		// from the usage status 1.
		return succeed ? 0 : 2;
	}

	public static class AdPrefixMapper extends Mapper<LongWritable, Text, Text, Text>{
		private Text keyText = new Text();
		private Text valueText = new Text();
		@Override
		protected void setup(Mapper.Context context) throws IOException,InterruptedException {
			
		}
		
		@Override
		protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			// Only the first getLength bytes are decoded, because the Text's backing array can be
			// longer than its current content.
			String line = new String(value.getBytes(), 0, value.getLength());
			try {
				//url  filepath patn maintag  host
				String[] splits = line.split("\t");
				String url = splits[0];
				// Any exception from parsing or slicing the URL is caught below, and the line is
				// printed to stderr instead of being emitted.
				UrlInfo ui = new UrlInfo(url);
				String site = url.substring(ui.getHostHead(), ui.getHostTail());
				// Lines with fewer than five tab fields are dropped only after the host has been
				// computed, so a short line is still parsed but produces nothing.
				if(splits.length >= 5){
					keyText.set(site);
					valueText.set(line);
					context.write(keyText, valueText);
				}
			}catch(Exception e){
				System.err.println(line);
			}

		}
	
		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {
			
		}
	}
	
	public static class AdPrefixReducer extends Reducer<Text, Text, Text, Text>{
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException {
			LinkedList<PrefixTagMerge.UrlItem> urls = new LinkedList<PrefixTagMerge.UrlItem>();
			//url  filepath patn
			String line = null;
			PrefixTagMerge.UrlItem urlItem = null;
			String url = null;
			String other = null;
			for(Text value : values){
				// The check runs before adding, so a site keeps at most 10001 records: once the
				// list holds 10001, the next value ends the loop and the remaining values are
				// never read.
				if(urls.size() > 10000){
					break;
				}
				line = value.toString();
				// Only the first tab splits the line, so everything after it, later tabs included,
				// becomes other; a line with no tab gives the whole line as url and null as other.
				int idx = line.indexOf('\t');
				if(idx > -1){
					url = line.substring(0, idx);
					other = line.substring(idx + 1);
				}else{
					url = line;
					other = null;
				}
				urlItem = new PrefixTagMerge.UrlItem(url, other);
				urls.add(urlItem);
			}
			List<String> results = PrefixTagMerge.process_url_mainblock(urls);
			Text newKey = new Text();
			Text newValue = new Text();
			// Each returned string becomes its own key with an empty value, so equal strings from
			// different sites are written as separate records.
			for(String prefix : results){
				newKey.set(prefix);
				newValue.set("");
				context.write(newKey, newValue);
			}
		}

		@Override
		protected void cleanup(Context context) throws IOException,
				InterruptedException {

			super.cleanup(context);
		}
	}

}
