/*
 * Finds pages inside a site that sit above many recently flagged URLs, as a Hadoop job. The mapper
 * reads tab-separated GB18030 records and keeps those fetched within the last 30 days whose
 * twelfth field holds something other than "null". It groups each kept URL under its site plus a
 * trailing slash. The reducer builds a UrlTree of one site's URLs and reports each tree node with
 * more children than Merge_threshold, which run copies into the configuration from the last
 * command-line argument. If the site root itself appears, only one Home Page line is written for
 * that site.
 */
package com.evrovan.antispam.sexAd;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;
import com.evrovan.antispam.util.UtilTools;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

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

public class scanInnerPage extends Configured implements Tool {
	
	
	/**
	 * Returns the whole number of days between the two dates in either order. The swap keeps the
	 * difference non-negative, and integer division drops the remainder, so a gap of 30 days and
	 * 23 hours yields 30.
	 */
	public static int getIntervalDays(Date startday,Date endday) {
		if (startday.after(endday)) {
			Date temp = startday;
			startday = endday;
			endday = temp;  
		}  
		long sl = startday.getTime();
		long el = endday.getTime();
		long ei = el-sl;
		return (int)(ei / (1000*60*60*24));
	}

	
	private static class ParseMapper extends Mapper<Object, Text, Text, Text> {
		
		@Override
		protected void setup(Context context) throws IOException ,InterruptedException{
			
		}
		
		@Override
		protected void map(Object key, Text value, Context context)
				throws IOException, InterruptedException {
			// Decodes only the first getLength bytes, since the Text buffer can be longer than its
			// content.
			String line = new String(value.getBytes(),0,value.getLength(),"gb18030");
		 	String[] items = line.split("\t");
		 	// Index 11 is read, so at least twelve fields are needed; shorter lines are skipped
		 	// silently.
		 	if(items.length > 11){
		 		String domain = items[0].split(":")[1];
			 	// The URL and the fetch time start with fixed-width prefixes of 4 and 10
			 	// characters, which are cut off. The Date(String) constructor throws
			 	// IllegalArgumentException on text it cannot parse.
			 	String url = items[1].substring(4, items[1].length());
			 	String site = UtilTools.getSite(url);
			 	String fetch_time_string = items[2].substring(10, items[2].length());
			 	Date fetch_time = new Date(fetch_time_string);
			 	Date now = new Date();
			 	int interval = getIntervalDays(now, fetch_time);
			 	// The flag is the text after the first colon of field 11, and anything but the
			 	// literal null sets it. Because of interval <= 30, a page fetched 31 days ago is
			 	// dropped even when flagged.
			 	boolean IFRAME_SRC_SPAM = items[11].split(":")[1].equals("null") == false;
			 	if(IFRAME_SRC_SPAM == true && interval <= 30)
			 	context.write(new Text(site+"/"),new Text(url));
		 	}
			
		}
		
		@Override 
		protected void cleanup(Context context) throws IOException, InterruptedException{
			super.cleanup(context);
			
		}
	}
	
	
	private static class ParseReducer extends Reducer<Text, Text, Text, Text> {

		@Override
		protected void setup(Context context) throws IOException, InterruptedException{
			
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
		
			// One tree per site key. On each insert the visitor's onEnter increments the node's
			// url_num attribute, starting from 0 when it is absent.
			UrlTree tree = new UrlTree(2048, 4096);
			String site = key.toString();
			final int ths = context.getConfiguration().getInt("Merge_threshold", 5);
			final HashSet<String> result = new HashSet<String>();
			boolean homepage = false;
			for(Text value:values){
				String url = value.toString();
				// The key already ends with a slash, so this matches only the site root. A match
				// writes one Home Page line and stops reading values. URLs already in the tree are
				// then discarded, because the inner-page scan below is skipped.
				if(url.equals(site)){
					homepage = true;
					context.write(key,new Text("Home Page"));
					break;
				}
				else{
					// A URL the tree rejects is printed and skipped, so one bad entry does not
					// fail the whole reduce call.
					try {
						tree.update(url, null, (new NodeVisitor() {

							@Override
							public void onEnter(Node node, int depth, UrlTree tree) {
								Map<String,Object> attrs = node.getDynamicAttributes();
								Integer url_num =(Integer)attrs.get("url_num");
								url_num=(url_num==null)?0:url_num.intValue();
								url_num=(int)url_num  + 1;
								attrs.put("url_num", url_num);
							}
						}));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if(homepage == false ){
				
				tree.depthFirst(new NodeVisitor() {
					
					@Override
					public void onEnter(Node node, int depth, UrlTree tree) {
						if(node == null)
							return;
						
						if(node.childrenNum() > ths ){
							 if(node.getPath().startsWith("http://")){
								result.add(node.getPath());
							}
						}
					}
					
					@Override
					public void onLeave(Node node, int depth, UrlTree tree) {
						
					}
				});
				for(String s: result){
					// The site root is never reported as an inner page.
					if(s.equals(site)) continue;
					context.write(new Text(s), new Text("Inner Page"));
				}
			}
		}
		
		@Override
		protected void cleanup(Context context) throws IOException, InterruptedException{
			
		}
	}
	
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new scanInnerPage(), args);
		System.exit(ret);
	}
	
	public int run(String[] args) throws Exception {

		// Needs at least four arguments. Every argument before the last three is an input path,
		// followed by the output path, the reducer count and the threshold. With five arguments,
		// the first two are inputs.
		if (args.length < 4) {
			System.out
					.println("./Antispam_scanInnerPage <input> <output> <reducetasks> <args1> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 3];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}
		String to = args[args.length - 3];
		int numReduceTasks = Integer.parseInt(args[args.length - 2]);
		final int ths = Integer.parseInt(args[args.length - 1]);
		Configuration conf = getConf();
		// The threshold reaches the reducers through this configuration key, which ParseReducer
		// reads.
		conf.setInt("Merge_threshold", ths);
		Job job = new Job(conf);
		job.setJobName("Antispam_scanInnerPage_20151022");
		job.setJarByClass(scanInnerPage.class);
		job.setMapperClass(ParseMapper.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		job.setOutputFormatClass(GBKOutputFormat.class);
		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);
		return (success ? 0 : 2);

	}
}
