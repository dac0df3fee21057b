/*
 * Builds one mean block feature for each cluster from per-page features. ClusterMapper keys each
 * line that has at least six tab fields by its second field. ClusterReducer drops each line's
 * first field and parses the rest into a MainBlockFea. meanFeature then accumulates every item
 * into a per-xpath-id feature while counting how often each id occurs. toFeature folds these
 * per-id sums, weighted by their counts, into a single feature, which is written as the output key
 * with the cluster name set.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.bean.MainBlockFea;
import com.evrovan.antispam.mainBlock.bean.MainBlockFeaItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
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

public class MainPageFeaCluster extends Configured implements Tool {

	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new MainPageFeaCluster(),
		            args);
		System.exit(status);
	}
	
	@Override
	public int run(String[] args) throws Exception {
		
		// Arguments are the output directory, the reducer count and one or more input paths; with
		// fewer than three it prints usage and returns 1.
		if(args.length < 3){
			System.out.println("MainPageFeaCluster <output> <reduce> <input> ...");
			return 1;
		}
		int i = 0;
		String outputDir = args[i++];
		int reduceCount = Integer.parseInt(args[i++]);
		Configuration conf = getConf();
		FileSystem hdfs = FileSystem.get(conf);
		Vector<Path> inpath = new Vector<Path>();
		for(;i < args.length; i++){
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		// The collected paths are copied into an array for FileInputFormat.setInputPaths.
		Path[] inputPaths = new Path[inpath.size()];
		for(i = 0; i < inputPaths.length; i++){
			inputPaths[i] = inpath.elementAt(i);
		}
		Job job = new Job(conf, "MainPageFeaCluster");
		job.setJarByClass(MainPageFeaCluster.class);
		job.setMapperClass(ClusterMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(ClusterReducer.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(reduceCount);
		FileInputFormat.setInputPaths(job, inputPaths);
	
		Path outputPath = new Path(outputDir);
		FileOutputFormat.setOutputPath(job, outputPath);

		boolean succeed = job.waitForCompletion(true);
		System.err.println("output: " + outputDir);
		return succeed ? 0 : 2;
	}
	
	 public static class ClusterMapper extends
	    Mapper<LongWritable, Text, Text, Text> {
		 
		 private Text keyText = new Text();
		 private Text valueText = new Text();
		 
		 @Override
		 protected void setup(Context context) throws IOException, InterruptedException {
	  
		 }
	        
	        @Override
	        protected void map(LongWritable key, Text value, Context context)
	                throws IOException, InterruptedException {
	        	
	        	// Only the first getLength bytes of Text's backing array are content; they are
	        	// decoded with the platform default charset.
	        	String line = new String(value.getBytes(), 0, value.getLength());
	        	try{
	        	String[] splits = line.split("\t");
	        	if(splits.length >= 6){
	        		// The second field is the cluster here, unlike MainPageCluster, which groups
	        		// by the first field.
	        		String cluster = splits[1];
	        		keyText.set(cluster);
			         valueText.set(line);
			         context.write(keyText, valueText);
	        	}
	        	}catch(Exception e){
	        		// A failure while splitting or writing is printed to stderr and the record is
	        		// skipped.
	        		System.err.println(line);
	        	}
	        	
	        }
	        
	        @Override
	        protected void cleanup(Context context) throws IOException, InterruptedException {
	  
	        }
	    }
	 public static class ClusterReducer extends Reducer<Text, Text, Text, Text>{
		 
		  private Text keyText = new Text();
		  private Text valueText = new Text();
	        @Override
	        protected void setup(Context context) throws IOException, InterruptedException {
	     
	            super.setup(context);
	        }

	        @Override
	        protected void reduce(Text key, Iterable<Text> values, Context context)
	                        throws IOException, InterruptedException {
	        	
	        	String line = null;
	        	MainBlockFea fea = null;
	        	Map<String, MainBlockFea> map = new HashMap<String, MainBlockFea>();
	        	Map<String, Integer> map_count = new HashMap<String, Integer>();
	        	
	        	for (Text value : values) {
	        		line = value.toString();
	        		// The first token is discarded; because StringTokenizer drops empty fields, it
	        		// is the first non-empty field.
	        		StringTokenizer token = new StringTokenizer(line, "\t");
	        		if(token.hasMoreElements())
	        			token.nextToken();
	        		if(token.hasMoreElements()){
	        			fea = new MainBlockFea(token);
	        			// meanFeature updates both maps in place, so they hold the totals for the
	        			// whole cluster after the loop.
	        			meanFeature(map, map_count, fea);
	        		}
	        	}
	          	 
	          	 // If no value had tokens after its first field, both maps are empty and toFeature
	          	 // gets no entries.
	          	 fea = toFeature(map, map_count);
	          	 fea.setCluster(key.toString());
	          	 keyText.set(fea.toString());
	          	 
	           // The value written is valueText, which nothing here sets, so each output record is
	           // the feature string with an empty Text value.
	           context.write(keyText, valueText);
	        }
	        /**
	         * Performs the same steps as reduce, over a List of values.
	         */
	        protected void re(Text key, List<Text> values, Context context)
            throws IOException, InterruptedException {
	        	
	        	String line = null;
	        	MainBlockFea fea = null;
	        	Map<String, MainBlockFea> map = new HashMap<String, MainBlockFea>();
	        	Map<String, Integer> map_count = new HashMap<String, Integer>();
	        	
	        	for (Text value : values) {
	        		line = value.toString();
	        		StringTokenizer token = new StringTokenizer(line, "\t");
	        		if(token.hasMoreElements())
	        			token.nextToken();
	        		if(token.hasMoreElements()){
	        			fea = new MainBlockFea(token);
	        			meanFeature(map, map_count, fea);
	        		}
	        	}
	          	 
	          	 fea = toFeature(map, map_count);
	          	 fea.setCluster(key.toString());
	          	 keyText.set(fea.toString());
	          	 
		        context.write(keyText, valueText);
	        }

	        // combines the per-xpath sums into one feature weighted by their counts
	        private MainBlockFea toFeature(Map<String, MainBlockFea> map, Map<String, Integer> map_count){
	        	Set<String> keySet = map.keySet();
	        	Iterator<String> it = keySet.iterator();
	        	String xpath_id = null;
	        	MainBlockFea new_fea = new MainBlockFea();
	        	// totalCount sums the per-id counts. Example: id A seen 3 times and id B once
	        	// gives meanFrom(A, 3), meanFrom(B, 1) and then mean(4).
	        	int totalCount = 0;
	        	while(it.hasNext()){
	        		xpath_id = it.next();
	        		MainBlockFea fea = map.get(xpath_id);
	        		// Every key in map has a count, because meanFeature always writes both maps
	        		// together.
	        		int count = map_count.get(xpath_id);
	        		totalCount += count;
	        		
	        		new_fea.meanFrom(fea, count);
	        	}
	        	new_fea.mean(totalCount);
	        	return new_fea;
	        }
	        
	        // accumulates each item of the feature into the entry for its xpath id and counts occurrences
	        private void meanFeature(Map<String, MainBlockFea> map, Map<String, Integer> map_count, MainBlockFea fea){
	        	// For item i, the first time its xpath id appears a new feature is built with
	        	// copyFrom(fea, i) and counted 1; later items with that id are added with addFrom
	        	// and raise the count.
	        	List<MainBlockFeaItem> items = fea.getItems();
	        	MainBlockFeaItem item = null;
	        	MainBlockFea new_fea = null;
	        	for(int i = 0; i <items.size(); i++){
	        		item = items.get(i);
	        		new_fea = map.get(item.getXpath_id());
	        		if(new_fea == null){
	        			new_fea = new MainBlockFea();
	        			new_fea.copyFrom(fea, i);
	        			map.put(item.getXpath_id(), new_fea);
		        		map_count.put(item.getXpath_id(), 1);
	        		}else{
	        			new_fea.addFrom(fea, i);
	        			// Repeated ids within one line each add to the count too, so an id
	        			// appearing twice in one page and once in another ends at 3.
	        			int num = map_count.get(item.getXpath_id());
	        			num++;
	        			map_count.put(item.getXpath_id(), num);
	        		}
	        	}
	        }

	        @Override
	        protected void cleanup(Context context)
	                        throws IOException, InterruptedException {
	
	                super.cleanup(context);
	        }

	 }

}
