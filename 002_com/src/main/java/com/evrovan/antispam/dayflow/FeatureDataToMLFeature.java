/*
 * Turns per-URL feature records into ranking-style lines of the form "tag qid:0 1:v 2:v ...
 * #url=u", either locally or as a MapReduce job. A meta file fixes the feature order in
 * featureNameVec. Each record fills url with its key and fills featureMap with its tab-separated
 * name:value pairs, and printFeature then walks the names in order. Locally, a tag file or a
 * constant integer supplies the leading label; in the job, mappers key records by URL and the
 * reducer prints the records an InstanceFilter accepts. The static fields are shared by every
 * step, so records go one at a time: processMeta first, then url and featureMap for a record, then
 * printFeature.
 */
package com.evrovan.antispam.dayflow;

import com.evrovan.antispam.dayflow.tools.InstanceFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Vector;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class FeatureDataToMLFeature extends Configured implements Tool {
	
	// fea : value
	static private HashMap<String, String> featureMap = new HashMap<String, String>();
	// fea name
	static private Vector<String> featureNameVec = new Vector<String>();
	
	// url
	static private String url = null;
	
	public static void main(String[] args) throws Exception {
		// Exactly three arguments run locally without Hadoop, and four or more go to run; one or
		// two print usage and exit with status 1.
		if (args.length<4) { // don't use hadoop
			if (args.length != 3) {
				System.err.println("<meta.txt> <tag.txt> <feature.txt>");
				System.exit(1);
			}
			String metaFile = args[0];
			String tagFile = args[1];
			String featureFile = args[2];
			// load meta file
			processMeta(metaFile);
			
			// load feature file
			processFile(tagFile, featureFile);
		} else { // use hadoop
			int res = ToolRunner.run(new FeatureDataToMLFeature(), args);
			System.exit(res);
		}
	}
	
	private static void processTag(String tagFile, HashMap<String, Integer> tagMap) {
		try {
			Scanner in = new Scanner(new File(tagFile));
			while (in.hasNextLine()) {
				String line = in.nextLine();
				String[] pairs = line.split("\t");
				if(pairs.length != 4) {
					System.err.println(tagFile + " file " + line + " format error");
					continue;
				}
				String url = pairs[1];
				String tag = pairs[3];
				int itag = 0;
				if (tag.equals("2")) {
					itag = -1;
				} else if (tag.equals("3")) {
					itag = 1;
				} else {
					System.err.println(tagFile + " file " + line + "  tag format error");
				}
				url = "http://" + url;
				tagMap.put(url, itag);
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * tagFile doubles as a label. If it parses as an integer such as "1", every record gets that
	 * label and no file is read. Otherwise labels come from processTag, and records whose URL has
	 * no tag are reported and skipped. Feature lines without a tab are also reported and skipped.
	 */
	private static void processFile(String tagFile, String featureFile) {
		try {
			HashMap<String, Integer> tagMap = new HashMap<String, Integer>();
			int tag = 0;
			boolean usetag = false;
			try
			{
				tag = Integer.parseInt(tagFile);
				usetag = true;
			} catch (Exception ee)
			{}
			if (usetag == false)
			{
				processTag(tagFile, tagMap);
			}
			
			InputStream is = new FileInputStream(featureFile);
			// The feature file is decoded as GB2312.
			InputStreamReader isr = new InputStreamReader(is, "GB2312");
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null) {
				String data = processUrl(line);
				if (data == null) {
					System.err.println(line + " format is error");
					continue;
				}
				processFeature(data);
				if (usetag == false)
				{
					if (tagMap.containsKey(url)) {
						tag = tagMap.get(url);
						String show = printFeature();
						// tag qid:n 1:xx 2:xx ... #url=xxx
						System.out.println(tag + " " + show);
					} else {
						System.err.println(url + " no tag");
					}
				}
				else
				{
					String show = printFeature();
					// tag qid:n 1:xx 2:xx ... #url=xxx
					System.out.println(tag + " " + show);
				}
			}
			br.close();
			isr.close();
			is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits the data at tabs and each pair at its first colon. Pairs with no colon or an empty
	 * name are dropped, and a repeated name keeps its last value. Example: "pr:3\tlen:12:5" gives
	 * pr=3 and len=12:5.
	 */
	private static void processFeature(String data) {
		featureMap.clear();
		String[] pairs = data.split("\t");
		for (String pair : pairs) {
			int i = pair.indexOf(':');
			if (i<=0) continue;
			String key = pair.substring(0, i);
			String value = pair.substring(i+1);
			featureMap.put(key, value);
		}
	}

	/**
	 * Example: names [pr, len] and featureMap {len=12} with url u give "qid:0 1:0 2:12 #url=u".
	 * Names absent from the record print 0, and record names not in the meta file are not printed.
	 */
	private static String printFeature() {
		StringBuilder buf = new StringBuilder();
		buf.append("qid:0");
		for (int i=0; i<featureNameVec.size(); ++i) {
			String key = featureNameVec.elementAt(i);
			String value = featureMap.get(key);
			if (value==null) value = "0";
			buf.append(" ").append(i+1).append(":").append(value);
		}
		buf.append(" #url=").append(url);
		return buf.toString();
	}
	
	/**
	 * Blank lines are skipped. A missing file leaves the name list empty, so every output line
	 * then has only qid and url. The path is opened with java.io.File, so in the job it is read
	 * from the task node's local disk.
	 */
	private static void processMeta(String metaFile) {
		url = null;
		featureNameVec.clear();
		try {
			Scanner in = new Scanner(new File(metaFile));
			while (in.hasNextLine()) {
				String line = in.nextLine();
				if (line.isEmpty()) continue;
				featureNameVec.add(line);
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the first tab and stores the text before it in url. Returns null,
	 * leaving url unchanged, when the line has no tab.
	 */
	private static String processUrl(String line) {
		int i = line.indexOf('\t');
		if (i>=0) {
			url = line.substring(0, i);
			return line.substring(i+1);
		}
		return null;
	}
	
	@Override
	public int run(String[] args) throws Exception {
		try
		{
			// Arguments are the meta file, output directory, reducer count and one or more input
			// paths. Returns 1 on a usage error, 2 if the job fails, 3 if an exception is thrown
			// and 0 on success.
			if (args.length < 4) {
				System.out.println("<meta.txt> <output> <reduce> <input> ...");
				return 1;
			}

			String metaFile = args[0];
			String outputDir = args[1];
			int reduceCount = Integer.parseInt(args[2]);
			
			// get conf
			Configuration conf = getConf();
			// The reducer's setup reads this key and falls back to meta.txt.
			conf.set("metaFile", metaFile);
			Job job = new Job(conf, "FeatureDataToMLFeature");
			job.setJarByClass(FeatureDataToMLFeature.class);
			
			// set reducer
			job.setReducerClass(CombineReducer.class);

			// set output class
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
    
			job.setNumReduceTasks(reduceCount);
			        
			// set input directory
			for (int i = 3; i<args.length; ++i) {
				MultipleInputs.addInputPath(job, new Path(args[i]), 
					                      TextInputFormat.class,
					                      CombineMapper.class);  
			}
	        
			// set output directory
			Path outpath = new Path(outputDir);
			FileOutputFormat.setOutputPath(job, outpath);
	        
			// begin to run
			boolean flag = job.waitForCompletion(true);
			if (! flag) return 2;
			if (!job.isSuccessful()) return 2;
			return 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 3;
	}
	
	/**
	 * Decodes each line as GBK and emits the text before the first tab as key and the rest as
	 * value; lines without a tab emit nothing.
	 */
	public static class CombineMapper extends Mapper<LongWritable, Text, Text, Text> {
		Text keyText = new Text();
		Text valueText = new Text();
		
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			
		}

		@Override
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {

			// get url
			String line = new String(value.getBytes(),0,value.getLength(),"gbk");
			int i = line.indexOf('\t');
			if(i>=0){
				keyText.set(line.substring(0,i));
				valueText.set(line.substring(i+1));
				context.write(keyText, valueText);
			}
		}		
	}

	public static class CombineReducer extends Reducer<Text, Text, Text, Text> {

		private InstanceFilter filter = null;
		private Text valueText = new Text();
		@Override
		protected void setup(Context context) throws IOException,
				InterruptedException {
			
			// process meta file
			String metaFile = context.getConfiguration().get("metaFile", "meta.txt");
			FeatureDataToMLFeature.processMeta(metaFile);
			// The optional "filter" setting names an InstanceFilter subclass, built through its
			// no-argument constructor; without it the base InstanceFilter is used.
			String filterClass = context.getConfiguration().get("filter");
			if (filterClass==null || filterClass.isEmpty()) {
				filter= new InstanceFilter();
			}
			else {
				try {
					filter= (InstanceFilter) (Class.forName(filterClass)).newInstance();
				} catch (Exception e) {
					throw new IllegalArgumentException("illegal filter class: " + filterClass);
				}
			}
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			
			HashMap<String, String> kvmap = new HashMap<String, String>();
			// Each processFeature call clears featureMap, so when one URL has several records only
			// the last one iterated is filtered and printed.
			for (Text value : values) {
				url=key.toString();
				FeatureDataToMLFeature.processFeature(value.toString());
			}
			if (filter.accept(featureMap)) {
				String show = FeatureDataToMLFeature.printFeature();
				valueText.set(show);
				context.write(key, valueText);
			}
				
		}
	}
}
