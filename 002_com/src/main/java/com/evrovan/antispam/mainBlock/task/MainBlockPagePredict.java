/*
 * Joins per-page block features with the averaged features of their page cluster, and writes the
 * URLs whose page seems to have lost a main block. TotalMap prefixes each cluster line with "base"
 * and emits it under the key "cluster\t_0". XpathMap emits each page line under "cluster\t_1".
 * UrlPartitioner sends both keys of a cluster to one reducer, where the "_0" key sorts first.
 * DumpReducer keeps the latest cluster line in a field across reduce calls and checks every
 * following page of that cluster against it through judge.
 */
package com.evrovan.antispam.mainBlock.task;

import com.evrovan.antispam.mainBlock.bean.MainBlockFea;
import com.evrovan.antispam.mainBlock.bean.MainBlockFeaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.MultipleInputs;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class MainBlockPagePredict extends Configured implements Tool {

	/**
	 * ToolRunner moves generic Hadoop options into the Configuration before run sees the remaining
	 * arguments, and the process exits with run's return value.
	 */
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new MainBlockPagePredict(),
		            args);
		System.exit(status);
	}
	public int run(String[] args) throws Exception {
		// The expected order is the output directory, the reducer count, the cluster-feature input
		// and the page-feature input; with fewer than three arguments the process exits with
		// status 1.
		if(args.length < 3){
			System.err.println("./MainBlockPagePredict <result> <#task> <input_cluster> <input>...");
			System.exit(1);
		}
		int i = 0;
	    String outputDir = args[i++];
	    // A non-numeric count makes Integer.parseInt throw NumberFormatException before any job is
	    // built.
	    int reduceCount = Integer.parseInt(args[i++]);

		Configuration conf = getConf();
        // No mapper class is set on the job because MultipleInputs binds a mapper to each input
        // path below.
        Job job = new Job(conf, "MainBlockPagePredict");
        job.setJarByClass(MainBlockPagePredict.class);
        
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        // Partitioning only by cluster is what lets DumpReducer pair a cluster line with its
        // pages, whatever the reducer count.
        job.setPartitionerClass(UrlPartitioner.class);
        job.setReducerClass(DumpReducer.class);
  
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceCount);
        
        // first input: cluster features, second input: per-page xpath features
        MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class,
                TotalMap.class);
        MultipleInputs.addInputPath(job, new Path(args[i++]), TextInputFormat.class,
                XpathMap.class);
        
        Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);

        // The job runs synchronously with progress printed; the return value is 0 on success and 2
        // on failure.
        boolean succeed = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return succeed ? 0 : 2;
	}
	
	 // partitions by cluster only, so "_0" and "_1" keys of a cluster meet in the same reducer
	 public static class UrlPartitioner extends Partitioner<Text, Object> {
	        @Override
	        public int getPartition(Text key, Object val, int numPartitions) {
	            String line = key.toString();
	            String[] info = line.split("\t");
	            String cluster = info[0];
	            // Masking with Integer.MAX_VALUE clears the sign bit, so a negative hashCode still
	            // yields a partition from 0 to numPartitions-1.
	            return (cluster.hashCode() & Integer.MAX_VALUE) % numPartitions;
	        }
	    }

	 public static class XpathMap extends Mapper<LongWritable, Text, Text, Text> {
		 	private Text keyText = new Text();
			  private Text valueText = new Text();
	        @Override
	        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
	        	String line = value.toString().trim();
	        	String[] info = line.split("\t");
	        	// Lines with three or fewer tab fields are dropped; the cluster is the second
	        	// field, and the URL in the first field stays inside the value.
	        	if(info.length > 3){
	        		String cluster = info[1];
	        		// In byte order "_1" sorts after "_0", so within one reducer a cluster's page
	        		// lines arrive after its own cluster line.
	        		keyText.set(cluster+"\t"+"_1");
	        		valueText.set(line);
	        		context.write(keyText, valueText);
	        	}
	        }
	        
	    }
	 public static class TotalMap extends Mapper<LongWritable, Text, Text, Text> {
		 private Text keyText = new Text();
		 private Text valueText = new Text();
		@Override
	        public void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
			String line = value.toString().trim();
        	String[] info = line.split("\t");
        	StringBuffer sb = new StringBuffer();
        	// The field-count rule matches XpathMap, but here the cluster is the first field.
        	if(info.length > 3){
        		String cluster = info[0];
        		keyText.set(cluster+"\t"+"_0");
        		sb.setLength(0);
        		// The "base" prefix is the only way DumpReducer can tell cluster lines from page
        		// lines, since both arrive as plain Text values.
        		sb.append("base").append(line);
        		valueText.set(sb.toString());
        		context.write(keyText, valueText);
        	}
	        	
	        }
	 
	 }
	 
	 public static class DumpReducer extends Reducer<Text, Text, Text, Text> {
	        /**
	         * Kept across reduce calls, so the "_1" key of a cluster is compared with the cluster
	         * line from its own "_0" key.
	         */
	        private String last_line = null;
	        private Text keyText = new Text();
	        private Text valueText = new Text();
	        
	        @Override
	        protected void setup(Context context) throws IOException, InterruptedException {
	        
	            super.setup(context);
	        }

	        @Override
	        protected void reduce(Text key, Iterable<Text> values, Context context)
	                        throws IOException, InterruptedException {
	               // The counter goes up once per reduce call, so a cluster present in both inputs
	               // adds two.
	               final Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
	               counter.increment(1);
	               
	               String line = null;
	               for (Text value : values) {
	            	   line = value.toString();
	            	   // Stripping the four-character tag leaves last_line beginning with the
	            	   // cluster field, which is what the prefix check below relies on.
	            	   if(line.startsWith("base")){
	            		   line = line.substring(4);
	            		   last_line = line;
	            	   }else{
	            		   // Page lines whose own cluster line was not seen are skipped.
	            		   if(last_line == null || !last_line.startsWith(key.toString().split("\t")[0] + "\t"))
	            			   continue;
	            		   // The prefix check above includes the tab, so the key "c1\t_1" does not
	            		   // match a stored cluster line for "c10".
	            		   String url = null;
	            		   // StringTokenizer treats runs of tabs as one separator, so empty fields
	            		   // are dropped; the first token is the URL and the rest goes to
	            		   // MainBlockFea.
	            		   StringTokenizer token = new StringTokenizer(line, "\t");
	            		   if(token.hasMoreElements())
	            			   url = token.nextToken();
	            		   MainBlockFea fea = null;
	            		   MainBlockFea cluster_fea = null;
	            		   
	            		   if(token.hasMoreElements())
	            			   fea = new MainBlockFea(token);
	            		   // The stored cluster line is tokenized again for every page line,
	            		   // starting at its cluster field.
	            		   token = new StringTokenizer(last_line, "\t");
	            		   if(token.hasMoreElements())
	            			   cluster_fea = new MainBlockFea(token);
	            		   // A feature stays null when its line has no tokens left after the URL
	            		   // or is empty, and such a page is skipped.
	            		   if(fea != null && cluster_fea != null){
	            			   if(judge(fea, cluster_fea)){
	            				  keyText.set(url);
	            				  // Output key is the page URL; the value is the page feature and
	            				  // then the cluster feature, tab-joined.
	            				  valueText.set(fea.toString() + "\t" + cluster_fea.toString());
	            				  context.write(keyText, valueText);
	            			   }
	            		   }
	            	   }
	               }
	        }
	        
	        /**
	         * Runs the same steps as reduce but only checks that some cluster line was seen, and
	         * it clears last_line after each page line, so a cluster line is compared with at most
	         * one following page.
	         */
	        protected void red(Text key, Iterable<Text> values, Context context)
                    throws IOException, InterruptedException {
		           final Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
		           counter.increment(1);
		           
		           String line = null;
		           for (Text value : values) {
		        	   line = value.toString();
		        	   if(line.startsWith("base")){
		        		   line = line.substring(4);
		        		   last_line = line;
		        	   }else{
		        		   if(last_line == null)
		        			   continue;
		        		   String url = null;
		        		   StringTokenizer token = new StringTokenizer(line, "\t");
		        		   if(token.hasMoreElements())
		        			   url = token.nextToken();
		        		   MainBlockFea fea = null;
		        		   MainBlockFea cluster_fea = null;
		        		   if(token.hasMoreElements())
		        			   fea = new MainBlockFea(token);
		        		   token = new StringTokenizer(last_line, "\t");
		        		   if(token.hasMoreElements())
		        			   cluster_fea = new MainBlockFea(token);
		        		   if(fea != null && cluster_fea != null){
		        			   if(judge(fea, cluster_fea)){
		        				   keyText.set(url);
			        			   valueText.set(fea.toString() + "\t" + cluster_fea.toString());
	            				   context.write(keyText, valueText);
		        			   }
		        		   }
		        		   last_line = null;
		        	   }
		           }
	        }
	        // true when some block of the page is much shorter than the same block in its cluster
	        private boolean judge(MainBlockFea fea, MainBlockFea cluster_fea){
	        	Map<String, MainBlockFeaItem> map = new HashMap<String, MainBlockFeaItem>() ;
		        List<MainBlockFeaItem> items = null;
		        items = fea.getItems();
		        List<MainBlockFeaItem> uniq_items = new ArrayList<MainBlockFeaItem>();
		        MainBlockFeaItem item_1 = null;
		        MainBlockFeaItem item_2 = null;
		        // Merges page items that share an xpath id into the first one seen, via addFrom;
		        // this changes that item inside fea's own list, and uniq_items keeps first-seen
		        // order.
		        for(int i = 0; i < items.size(); i++){
		        	item_1 = items.get(i);
					item_2 = map.get(item_1.getXpath_id());
					if(item_2 == null){
						map.put(item_1.getXpath_id(), item_1);
						uniq_items.add(item_1);
					}else{
						item_2.addFrom(item_1);
					}
		        }
		        map.clear();
		        items = cluster_fea.getItems();
		        // Cluster items are indexed by xpath id; if an id repeats, the later item replaces
		        // the earlier.
		        for(int i = 0; i < items.size(); i++){
		        	 item_1 = items.get(i);
		        	 map.put(item_1.getXpath_id(), item_1);
		        }
		        for(int i = 0; i < uniq_items.size(); i++){
		        	item_1 = uniq_items.get(i);
		        	item_2 = map.get(item_1.getXpath_id());
		        	// Page blocks with no counterpart in the cluster feature play no part in the
		        	// decision.
		        	if(item_2 == null)
		        		continue;
		        	// Example: a page block of length 30 against a cluster block of 120, with no
		        	// images or frames, gives 30/120 below 0.4, 30 < 100 and 120 > 50, so the page
		        	// is flagged; one such block is enough.
		        	if(item_1.getCont_len()/item_2.getCont_len() < 0.4 && item_1.getCont_len() < 100 && item_2.getCont_len() > 50 
		        			&& item_1.getImg_num() == 0 && item_1.getFrame_num() == 0){
		        		return true;
		        	}
		        }
		        return false;
	        }

	        @Override
	        protected void cleanup(Context context)
	                        throws IOException, InterruptedException {
	                super.cleanup(context);
	        }  
	 }

}
