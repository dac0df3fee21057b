/*
 * Samples URLs per site so that, under every node of a URL tree, each distinct child grouping is
 * represented by one randomly chosen URL. The mapper reads "url\ttemplate" lines, keys them by the
 * host part located through UrlInfo, and replaces an empty template with "Unknown". The reducer
 * inserts every URL of a site into a UrlTree together with its template while keeping a per-node
 * url.count. It then walks the tree breadth-first, groups each node's existing children by
 * getUnique, and writes one random child path per group with that group's value.
 */
package com.evrovan.antispam.sample;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.urltree.Node;
import com.evrovan.antispam.urltree.NodeVisitor;
import com.evrovan.antispam.urltree.UrlTree;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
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

public class SampleUrl_WithNode extends Configured implements Tool{
	public static void main( String[] args ) throws Exception
    {
		int status = ToolRunner.run(new SampleUrl_WithNode(), args);
		System.exit(status);
    }
    
    @Override
    public int run(String[] args) throws Exception {
    	// Three arguments are required: input, output and the number of reduce tasks; any other
    	// count prints usage and exits with status 1.
    	if (args.length != 3) 
    	{
    		System.err.println("./Sample: by NodeArch && Template <INPUT> <OUTPUT> <NumOfRed>");
			System.exit(1);
		}
    	Path input = new Path(args[0]);
    	Path output = new Path(args[1]);
    	int numTasks = Integer.parseInt(args[2]);
    	
    	Configuration conf = getConf();
    	
    	Job job = new Job(conf, "Sample: by NodeArch && Template");
    	job.setJarByClass(SampleUrl_WithNode.class);
    	
    	job.setMapperClass(SampleMapper.class);
    	job.setReducerClass(SampleReducer.class);
    	
    	job.setOutputFormatClass(GBKOutputFormat.class);
    	
    	job.setMapOutputKeyClass(Text.class);
    	job.setMapOutputValueClass(Text.class);
    	job.setOutputKeyClass(Text.class);
    	job.setOutputValueClass(Text.class);
    	
    	job.setNumReduceTasks(numTasks);
    	
    	FileInputFormat.setInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, output);
        
        boolean succeed = job.waitForCompletion(true);
        return (succeed ? 0 : 2);
    	
    }
    
    public static class SampleMapper extends Mapper<LongWritable, Text, Text, Text>
    {
    	
    	/**
    	 * Reused for every record; each context.write serializes the current contents, so the next
    	 * record can overwrite them.
    	 */
    	static Text keyText = new Text();
    	static Text valueText = new Text();
    	
        protected void map(LongWritable key, Text value, Context context) 
        		throws IOException ,InterruptedException 
        {
        	// Only the first getLength bytes of the backing array belong to this record; they are
        	// decoded with the platform charset.
        	String line = new String( value.getBytes(), 0, value.getLength() );        	
        	try {
	        	// A line without a tab makes splits[1] throw; the catch prints the line to stderr
	        	// and drops it.
	        	String []splits = line.split("\t");
	        	String url = splits[0];
	        	String tem = splits[1].trim();
	        	if (tem.equals("")) {
	        		tem = "Unknown";
	        	}
	        	{
	        		UrlInfo ui = new UrlInfo(url);
	        		// The site is the slice of the URL between the host offsets UrlInfo reports,
	        		// so every URL of one host reaches the same reduce call.
	        		String site = url.substring(ui.getHostHead(), ui.getHostTail());
	        		keyText.set(site);
	        	}
	        	valueText.set(url +'\t' + tem);
				context.write(keyText, valueText);
        	}
			catch (Exception e){
				System.err.println(line);
        	}
        }
    }
    
    public static class SampleReducer extends Reducer<Text, Text, Text, Text>
    {
        protected void reduce(Text key, Iterable<Text> values, Context context)
        		throws IOException, InterruptedException 
        {
        	
        	String line = key.toString();
        	int ti = line.indexOf('\t');
        	// The site is the key up to its first tab, or the whole key when it has none.
        	ti = ti >= 0 ? ti : line.length();
        	String site = new String( line.getBytes(), 0, ti);
        	
        	UrlTree tree = new UrlTree(2048, 8192);
        	
        	for (Text value : values) 
        	{
        		String data = value.toString();
        		String []splits = data.split("\t");
        		if (splits.length < 2) {
        			System.err.println("Error format:" + data);
        			continue;
        		}
        		String url = splits[0];
        		String tem = splits[1];
        		try {
        			// The visitor seeds url.count at 0 and pre.printed at false the first time it
        			// sees a node, then adds one to url.count on every call.
        			tree.update(url, tem, new NodeVisitor() {
						@Override
						public void onEnter(Node node, int depth, UrlTree tree) {							
							Map<String, Object> attrs = node.getDynamicAttributes();
							if(!attrs.containsKey("url.count"))
								attrs.put("url.count", (long)(0));
							if(!attrs.containsKey("pre.printed"))
								attrs.put("pre.printed", false);
							attrs.put("url.count", 1 + (Long)attrs.get("url.count"));
						}
        			});
        		} catch (URISyntaxException e1) {
					e1.printStackTrace();
				} catch (IllegalArgumentException ie){
					System.err.println("IllegalFormat:" + url);
				}
			
        	}
        	
        	// Reports progress after the possibly long tree build and before the walk starts.
        	context.progress();
        	// For every node, emit one random child path per distinct template
        	tree.breadthFirst(new NodeVisitor(){
				@Override
				public void onEnter(Node node, int depth, UrlTree tree) {
					if (node == null) {
						return;
					}
					int cn = node.childrenNum();
					if (cn == 0) {
						return;
					}
	
					Map <String, ArrayList<String>> temp_unique = new HashMap<String, ArrayList<String>>();
					// Only children whose getExist is true are grouped; each getUnique value
					// collects the paths of its children.
					for (Node child: node.children()) {
						if(!child.getExist()) continue;
						String tem = child.getUnique();
						if(!temp_unique.containsKey(tem))
							temp_unique.put(tem, new ArrayList<String>());
						temp_unique.get(tem).add(child.getPath());
					}
					
					ArrayList<String> valueTemp = null;
					// Unseeded, so the chosen paths can differ between runs.
					Random r = new Random();	
					for (String key :temp_unique.keySet()){
						valueTemp = temp_unique.get(key);
						int size = valueTemp.size();
						// Every group has at least one path, so nextInt never receives 0; a group
						// of 3 paths picks index 0, 1 or 2.
						int index = r.nextInt(size);
						String target = valueTemp.get(index);
						try {
							// A failed write is printed and the walk continues with the next
							// group.
							context.write(new Text(target), new Text(key));
						} catch (IOException e) {
							e.printStackTrace();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onLeave(Node node, int depth, UrlTree tree) {
				}});        	
        }
    }
}
