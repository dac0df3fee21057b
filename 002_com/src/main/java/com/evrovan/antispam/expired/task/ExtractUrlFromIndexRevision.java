/*
 * Runs a MapReduce job that filters whitespace-separated text lines down to URLs covered by a
 * local list of hosts, domains and regular expressions. Each mapper loads that list from
 * host.dis.list in setup into three maps, then map checks the first field of every line through
 * getHitExpression, bumps a counter named after the matching entry and emits the URL with an empty
 * value. The reducer writes every value it receives, so a URL appearing on several input lines is
 * written once per occurrence. run takes the input, output and reduce task count from the command
 * line.
 */
package com.evrovan.antispam.expired.task;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class ExtractUrlFromIndexRevision extends Configured implements
		Tool {

	public static class ExtractMapper extends Mapper<Object, Text, Text, Text>{
		/**
		 * Lookups use only the keys of these three maps, which are the entries from the list file
		 * grouped by their tag column.
		 */
		private HashMap<String, String> hostSet;
        private HashMap<String, String> domainSet;
        private HashMap<String, String> regexSet;

		public ExtractMapper() {
			hostSet = new HashMap<String, String>();
			domainSet = new HashMap<String, String>();
			regexSet = new HashMap<String, String>();
		}
		
		/**
		 * Checks in a fixed order: exact host first, then domain, then each regex, returning the
		 * first hit. A regex must match the whole URL, not just part of it. HashMap iteration
		 * order is unspecified, so when several regexes match, which one is returned (and which
		 * counter grows) is not fixed. Each pattern is compiled again on every call.
		 */
		private String getHitExpression(String url) {
			if(!url.startsWith("http")) {
				return null;
			}
			UrlInfo ui = new UrlInfo(url);
			String host = url.substring(ui.getHostHead(), ui.getHostTail());
			String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
			if(hostSet.containsKey(host)) {
				return host;
			}
			
			if(domainSet.containsKey(domain)) {
				return domain;
			}
			
			for(String regex : regexSet.keySet()){
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(url);
				if(matcher.matches()) {
					return regex;
				}
			}
			
			return null;
		}
		

		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			String line = value.toString().trim();
			// An empty or blank line yields a single empty field, which fails the http prefix test
			// and is dropped.
			String[] fields = line.split("\\s+");
			String url = fields[0];
			if(!url.startsWith("http")) {
				return;
			}
			
			String hitExpression = getHitExpression(url);
			if(hitExpression == null) {
				return;
			}
			
			// The counter name is the matched host, domain or pattern itself, giving a hit count
			// per list entry.
			Counter ct = context.getCounter("My Counters", hitExpression);
			ct.increment(1);
			context.write(new Text(url), new Text(""));
		}
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			// The path is relative, so the file is opened from the task's working directory; if it
			// is absent there, setup throws and the task fails.
			String file = "host.dis.list";
			InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null) {
				// Each line is key, TAB, tag, where the tag is host, domain or regex in any letter
				// case. Lines with fewer than two fields or any other tag are ignored, and a key
				// repeated with the same tag keeps one entry.
				String[] fields = line.split("\t");
				String url = fields[0].trim();
				if(fields.length < 2) {
					continue;
				}
				String tag = fields[1];
				
				if(tag.equalsIgnoreCase("host")) {
					hostSet.put(url, fields[1]);
				}else if(tag.equalsIgnoreCase("domain")){
					domainSet.put(url, fields[1]);
				}else if(tag.equalsIgnoreCase("regex")) {
					regexSet.put(url, fields[1]);
				}
			}
			br.close();
			isr.close();
		}
	}
	
	public static class ExtractReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void reduce(Text key, Iterable<Text> values,
				Context context)
				throws IOException, InterruptedException {
			for(Text value : values) {
				context.write(key, value);
			}
		}
	}
	
	public static void main(String[] args) {
		try {
			System.exit(ToolRunner.run(new ExtractUrlFromIndexRevision(), args));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int run(String[] args) throws Exception {
		// Only the first three arguments are read, and anything after them is ignored. No input
		// format is set, so Hadoop's default TextInputFormat feeds map byte offsets and lines.
		if(args.length < 3) {
			System.err.println("hadoop jar xxs.jar <input> <output> <#taskNum>");
			return 1;
		}
		
		String input = args[0];
		String output = args[1];
		int taskNum = Integer.parseInt(args[2]);
		
		Path[] inputs = new Path[1];
		inputs[0] = new Path(input);
		
		Path outPath = new Path(output);
		
		Configuration conf = getConf();
		
		Job job = new Job(conf, "extract from index given conf");
		job.setJarByClass(ExtractUrlFromIndexRevision.class);
		
		job.setMapperClass(ExtractMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		
		job.setReducerClass(ExtractReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		
		job.setNumReduceTasks(taskNum);
		
		job.setOutputFormatClass(GBKOutputFormat.class);
		
		FileInputFormat.setInputPaths(job, inputs);
		FileOutputFormat.setOutputPath(job, outPath);
		
		boolean succeed = job.waitForCompletion(true);
		return succeed ? 0 : 2;
	}

}
