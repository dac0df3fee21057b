/*
 * Counts, per target url, how many input records were referred from a Baidu or a Google web search
 * result page, in one MapReduce pass. Map reads a tab-separated url and referrer, tests the
 * referrer against two regular expressions and emits a count of one tagged with the engine name.
 * Reduce sums the counts per tag and writes both totals for the url. run builds the Job from three
 * command-line arguments.
 */
package com.evrovan.antispam.antihack.tools;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/*
 * for baidu webclick formating
 * counts clicks on urls referred from baidu and google web search result pages
 */
public class BaiduClickFormat extends Configured implements Tool{
	/*
	 * Map implements
	 */
	public static class Map extends Mapper<Object, Text, Text, Text>{
		
		/**
		 * Accepts http or https on www or www1 under baidu.com or baidu.com.cn, then a slash or
		 * backslash followed by either "s?" or "baidu?", or by text leading to a wd= parameter in
		 * which "link?url" never starts.
		 */
		public static final String BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = 
				"^http[s]?://www1?\\.baidu\\.com(\\.cn)?[\\\\\\/](((s|baidu)\\?)|(((?!link\\?url).)*(#|&)?wd=))";
		public static final String GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR = 
				"^http[s]?://www\\.google\\.(com|cn)(\\.[a-z]{2,3})?"
				+ "[\\\\\\/]((search\\?)|((\\#|\\?|(webhp))(.*)(\\&|\\#q\\=)))"; 
		
		public void map(Object key, Text value, Context context) throws IOException, InterruptedException{
			String st = value.toString().trim();
			String[] items = st.split("\t");
			// Both patterns are compiled again for every record rather than once per task.
			Pattern baidu_url = Pattern.compile(BAIDU_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
			Pattern google_url = Pattern.compile(GOOGLE_WEB_SEARCH_RESULT_PAGE_PATTERN_STR);
			if(items.length >= 2){
				String url = items[0];
				String refer = items[1];
				Matcher baidu_match = baidu_url.matcher(refer);
				Matcher google_match = google_url.matcher(refer);
				if(url.startsWith("http://") || url.startsWith("https://") ){
					if(baidu_match.find()){
						context.write(new Text(url), new Text("baidu:1"));
					}
					if( google_match.find()){
						context.write(new Text(url), new Text("google:1"));
					}
				}
			}
		 }
		
	}

	/*
	 * Reduce implements
	 *     NON-Combiner
	 */
	public static class Reduce extends Reducer<Text, Text, Text, Text>{

		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException{
			int baidu_click = 0 ;
			int google_click = 0 ;
			for(Text value:values){
				if(value.toString().startsWith("baidu")){
					// Adds the number after the first colon, so "baidu:1" adds 1; any value that
					// merely begins with baidu is parsed the same way.
					baidu_click = baidu_click + Integer.parseInt(value.toString().split(":")[1]);
				}
				if(value.toString().startsWith("google")){
					google_click = google_click + Integer.parseInt(value.toString().split(":")[1]);
				}
			}
			// Writes the Baidu total, a tab, then the Google total; e.g. three "baidu:1" and one
			// "google:1" give "3\t1". This line carries no tag, so feeding it back into Reduce, as
			// a combiner would, would count nothing.
			context.write(key, new Text(baidu_click +"\t"+google_click));
		}
	}

	/*
	 *  main method
	 */
	public static void main(String[]args)throws Exception{
		int ret = ToolRunner.run(new BaiduClickFormat(), args);
		System.exit(ret);
	}

	/**
	 * Reads input path, output path and reduce task count from args 0 to 2, in that order, and
	 * returns 0 when the job succeeds and 1 otherwise.
	 */
	public int run(String[] args) throws Exception{
		Path input = new Path(args[0]);
		Path output = new Path(args[1]);
		int numReduceTasks = Integer.parseInt(args[2]);
		Configuration conf = getConf();

		@SuppressWarnings("deprecation")
		Job job = new Job(conf);
		job.setJobName("BaiduClickFormat");
		job.setJarByClass(BaiduClickFormat.class);
		job.setMapperClass(Map.class);
		job.setReducerClass(Reduce.class);
		job.setNumReduceTasks(numReduceTasks);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		FileInputFormat.setInputPaths(job, input);
		FileOutputFormat.setOutputPath(job, output);
		boolean success = job.waitForCompletion(true);

		return success?0:1;
	}

}
