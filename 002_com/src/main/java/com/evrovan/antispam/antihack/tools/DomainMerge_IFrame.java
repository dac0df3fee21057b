/*
 * Finds domains whose number of flagged site roots exceeds a threshold. ParseMapper decodes
 * gb18030 records, keeps rows whose url is a site root and whose five iframe flag fields include a
 * 1, and emits domain to root. ParseReducer loads each domain's roots into a UrlTree and writes
 * the domain, with an empty value, when the tree root has more children than Merge_threshold. run
 * passes that threshold to the reducers through the job Configuration.
 */
package com.evrovan.antispam.antihack.tools;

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
import java.util.Set;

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

public class DomainMerge_IFrame extends Configured implements Tool {

	/**
	 * Swaps the dates when start is after end, so the result is never negative, then truncates the
	 * millisecond gap to whole days of 86400000 ms; e.g. a 36-hour gap gives 1.
	 */
	public static int getIntervalDays(Date startday, Date endday) {
		if (startday.after(endday)) {
			Date cal = startday;
			startday = endday;
			endday = cal;
		}
			
		    long sl=startday.getTime();
		    long el=endday.getTime();
		    long ei=el-sl;
		    return (int)(ei/(1000*60*60*24));
	}
	
	private static class ParseMapper extends
			Mapper<Object, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		protected void map(Object key, Text value,
				Context context) throws IOException,
				InterruptedException {
			// Decodes only the valid Text bytes, as gb18030.
			String line = new String(value.getBytes(), 0, value.getLength(), "gb18030");
			String[] items = line.split("\t");
			// Rows need at least twelve fields; shorter ones are dropped without output.
			if(items.length > 11){

				// Takes the text between the first and second colon of field 0, e.g. "d:abc" gives
				// abc.
				String domain = items[0].split(":")[1];
				// Drops the first four characters of field 1, leaving the url.
				String url = items[1].substring(4, items[1].length());
				String site = UtilTools.getSite(url);
				// Only site roots pass: the url must equal UtilTools.getSite of itself plus a
				// trailing slash.
				if(!url.equals(site + "/")){
					return;
				}
				// Fields 3 to 7 each hold a name, a colon and an integer; a non-numeric value
				// throws NumberFormatException and fails the task.
				int IFRAME_STA1 = Integer.parseInt(items[3].split(":")[1]);
				int IFRAME_STA2 = Integer.parseInt(items[4].split(":")[1]);
				int IFRAME_STA3 = Integer.parseInt(items[5].split(":")[1]);
				int IFRAME_STA4 = Integer.parseInt(items[6].split(":")[1]);
				int IFRAME_STA5 = Integer.parseInt(items[7].split(":")[1]);
				if(IFRAME_STA1 == 1 || IFRAME_STA2 == 1 || IFRAME_STA3 == 1 || IFRAME_STA4 == 1 || IFRAME_STA5 == 1){
					context.write(new Text(domain), new Text(site + "/"));
				}
			}
		}

		protected void cleanup(Context context)
				throws IOException, InterruptedException {
			super.cleanup(context);

		}
	}



	private static class ParseReducer extends
			Reducer<Text, Text, Text, Text> {

		protected void setup(Context context) throws IOException,
				InterruptedException {

		}

		/**
		 * A fresh tree is built per domain, so counts never cross keys. Each url goes through
		 * tree.update with a visitor that adds one to the url_num attribute of each node it
		 * enters, starting from 0 when absent; an exception on one url is printed and that url
		 * skipped.
		 */
		protected void reduce(Text key, Iterable<Text> values,
				Context context) throws IOException, InterruptedException {
			final UrlTree tree = new UrlTree(2048,4096);
			String domain = key.toString();
			// Read from the job Configuration, where run stores the last argument; 10 if unset.
			final int ths = context.getConfiguration().getInt("Merge_threshold", 10);
			Set<Integer> depthset = new HashSet<Integer>();
			for(Text value : values){
				String url = value.toString();
				try{
					tree.update(url, null, new NodeVisitor(){
						@Override
						public void onEnter(Node node, int depth, UrlTree tree) {
							Map<String,Object> attrs = node.getDynamicAttributes();
							Integer urlNum = (Integer)attrs.get("url_num");
							urlNum = (urlNum == null) ? 0 : urlNum;
							urlNum += 1;
							attrs.put("url_num", urlNum);
							
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}

			}
			Node rootNode = tree.getRoot();
			if(rootNode == null){
				return;
			}
			// The decision uses only the root's child count and must be strictly greater than the
			// threshold; the empty value leaves just the domain on each output line.
			if(rootNode.childrenNum() > ths){
				context.write(key, new Text());
			}
		}

		protected void cleanup(Context context)
				throws IOException, InterruptedException {

		}
	}

	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new DomainMerge_IFrame(), args);
		System.exit(ret);
	}

	/**
	 * Layout is one or more inputs, output, reduce count, threshold; e.g. five arguments give two
	 * inputs.
	 */
	public int run(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("./DomainMerge_IFrame <input> <output> <reducetasks> <args1> ");
			System.out.println(Arrays.toString(args));
			System.exit(1);
		}
		Path[] inputPaths = new Path[args.length - 3];
		for (int i = 0; i < inputPaths.length; i++) {
			inputPaths[i] = new Path(args[i]);
		}

		String to = args[args.length - 3];
		int numReduceTasks = Integer.parseInt(args[args.length - 2]);
		int ths = Integer.parseInt(args[args.length - 1]);
		Configuration conf = getConf();
		conf.setInt("Merge_threshold", ths);
		@SuppressWarnings("deprecation")
		Job job = new Job(conf);
		job.setJobName("DomainMerge_IFrame_20151204");
		job.setJarByClass(DomainMerge_IFrame.class);
		job.setMapperClass(ParseMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ParseReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numReduceTasks);
		// Output records are written through GBKOutputFormat.
		job.setOutputFormatClass(GBKOutputFormat.class);

		FileInputFormat.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, new Path(to));

		boolean success = job.waitForCompletion(true);

		return success ? 0 : 2;
	}

}
