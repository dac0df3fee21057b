/*
 * Runs a MapReduce job over the web page HBase table that scores top-level home pages with
 * ProcessKnockOffMainBlock and writes every result under its domain. run takes the output path and
 * reducer count from the last two arguments, points the topic and feature settings at local list
 * files and builds the scan, narrowed to one row when processUrl is set. Each mapper's setup loads
 * topic names, feature words and weights into static fields shared by the mapper instances of a
 * JVM. map filters rows, extracts main content blocks and emits the processor's string, and the
 * reducer copies all values through.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.web.selector.urllib.DocId256;
import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.antispam.util.PrefixTrie;
import com.evrovan.antispam.util.Trie;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.web.selector.maincontent.Element;
import com.evrovan.web.selector.maincontent.RuleBasedMainContentExtractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class DigKnockOff extends Configured implements Tool 
{
    /**
     * ToolRunner applies generic options such as -D settings to the configuration before run; its
     * return value is the exit status.
     */
    public static void main(String[] args) throws Exception {
        int status = ToolRunner.run(new DigKnockOff(), args);
  	System.exit(status);
    }

    public static class MapperClass extends TableMapper<Text, Text> 
    {
        static int numReducers;
	static Text keyText = new Text();
	static Text valueText = new Text();
	private static Trie<String> trie = new PrefixTrie<String> ();
	/**
	 * Static and only appended to by setup, so every mapper instance in the JVM shares it and it
	 * grows with each setup run there.
	 */
	static List<String> topic = new ArrayList<String>(100);
	static HashMap<String, List<Float> > feature =new HashMap<String, List<Float> >();
	RuleBasedMainContentExtractor main_content ;

	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
	    super.setup(context);
	    main_content  = new RuleBasedMainContentExtractor();
	    System.err.println("Begin Read Topic...");
	    // The topic setting is a relative file name set in run, so the file must be in the task's
	    // working directory; it is decoded as GBK.
	    InputStreamReader isr =new InputStreamReader(new FileInputStream(context.getConfiguration().get("topic")), Charset.forName("GBK"));
	    BufferedReader br = new BufferedReader(isr);
	    String line = null;
	    while ((line = br.readLine()) != null) {
	         String[] lines = line.split("\t");
		 // Lines need at least three tab-separated fields; the topic is the second, so
		 // "7\tfake\t0.3" adds "fake".
		 if(lines.length > 2){
		    String  topicName = lines[1].trim();
	            topic.add(topicName);
		    Counter topic_counter = context.getCounter("DigKnockOff", "reduce: read topic");
		    topic_counter.increment(1);
		}
	    }
	    br.close();
	    System.err.println("End Read Topic...");

	    System.err.println("Begin Read Feature...");
	    isr =new InputStreamReader(new FileInputStream(context.getConfiguration().get("feature")), Charset.forName("GBK"));
	    br = new BufferedReader(isr);
	    line = null;
	    while ((line = br.readLine()) != null) {
	         String[] lines = line.split("\t");
		 // The first field is the word and all later fields are weights, so "replica\t0.5\t1.2"
		 // maps "replica" to [0.5, 1.2]; a later line with the same word replaces its weights.
		 if(lines.length > 2) {
		    String  word = lines[0].trim();
	            trie.put(word, "");
		    Counter feature_counter = context.getCounter("DigKnockOff", "reduce: read feature");
		    feature_counter.increment(1);
		    List<Float> weights = new ArrayList<Float>(100);
		    for(int i = 1; i < lines.length; i ++) {
		        // A non-numeric field throws NumberFormatException and aborts setup.
		        float weight = Float.valueOf(lines[i]);
			weights.add(weight);
		    }
                    feature.put(word, weights);
		}
	    }
	    br.close();
	    System.err.println("End Read Feature...");
	    isr.close();
	}

	public void map(ImmutableBytesWritable rowkey, Result value, Context context) throws IOException, InterruptedException 
	{
 	    Counter offsum_counter = context.getCounter("", "dump offsum pages");
        
	    Counter error_counter = context.getCounter("DigKnockOff", "Error");
	    Counter judge_counter = context.getCounter("DigKnockOff", "judge spam pages");
            Counter html_counter = context.getCounter("DigKnockOff", "get html page ");
       	    Counter anchor_counter = context.getCounter("DigKnockOff", "get anchor page ");
      	    
	    String html = HbaseUtil.getHtml(value);
            String url = HbaseUtil.getUrl(value);
            offsum_counter.increment(1);
            // Only http URLs that WebUtils treats as top home pages go on; other rows produce no
            // output.
            if(url == null || !url.startsWith("http")|| !WebUtils.isTopHomePage(url))
	  	return;
	     
	    if(html == null || html.length() == 0)
          	return;
	    html_counter.increment(1);
            try{
               List<Element> blocks = main_content.extractMainContent(url,html);
	       // No main content blocks means nothing to score, so the row is dropped.
	       if(blocks.size() < 1)
	  	 return;

            String domain = WebUtils.domainOf(url);
	    String host = "http:://" + WebUtils.getHost(url) + "/";
	    if(domain.trim().isEmpty() || host.trim().isEmpty())
	 	 return;
            // Because the filter admits only top home pages, the first branch applies and the key
            // is the domain; host matters only in the emptiness check above.
            if(WebUtils.isTopHomePage(url))
    	       keyText.set(domain);
	    else if(WebUtils.isHomePage(url))
	       keyText.set(host);
	    ProcessKnockOffMainBlock ppmb = new ProcessKnockOffMainBlock();
            // debugIndex defaults to -1 and is passed to the processor unchanged.
            int topic_debug_index = context.getConfiguration().getInt("debugIndex", -1);
            String re = ppmb.Process(url,blocks,html,trie,topic,feature, topic_debug_index);
            valueText.set(re);
            judge_counter.increment(1);

            // Counts results longer than one character; shorter ones are still written.
            if(valueText.getLength() > 1)
       		anchor_counter.increment(1);
	    context.write(keyText, valueText);
	   }catch(Exception e){
               error_counter.increment(1);
               e.printStackTrace();
	    }
   	 }

	protected void cleanup(Context context) throws IOException, InterruptedException
	{
	}
    }

    public static class DumpReducer extends Reducer<Text, Text, Text, Text>
    {
        protected void setup(Context context) throws IOException, InterruptedException 
	{
	   super.setup(context);
	}

   protected void reduce(Text key, Iterable<Text> values,Context context) throws IOException, InterruptedException {

	// Both lookups name the same counter, so host and domain keys add to one total.
	Counter domain_counter = context.getCounter("DigKnockOff", "parse domain count ");
        Counter host_counter = context.getCounter("DigKnockOff", "parse domain count ");
        if(key.toString().startsWith("http"))
                 host_counter.increment(1);
	else 
            domain_counter.increment(1);

            // Every value for the key is written, so a domain seen on several rows yields several
            // lines.
            for(Text value : values){
               context.write(key, value);
            } 
   }
	
   protected void cleanup(Context context) throws IOException, InterruptedException 
   {
      super.cleanup(context);
   }
    }

    public int run(String[] args) throws Exception 
    {
        // Only the last two arguments are read, as output directory and reducer count; with fewer,
        // the usage line is printed and the process exits with 1.
        if (args.length < 2) {
          System.err.println("./DigKnockOff  <output> <#task>");
          System.exit(1);
        }
        String outputDir = args[args.length - 2];
        int reduceCount = Integer.parseInt(args[args.length - 1]);
        Configuration conf = this.getConf();
        conf.set("topic", "./topic.lst");
        conf.set("feature", "./feature.lst");
        
        Job job = Job.getInstance(conf);
        job.setJobName(this.getClass().getName());
	job.setJarByClass(this.getClass());
	// Reads one version of the attribute and body families, at most 100 columns per Result and 100
	// rows per round trip.
	Scan scan = new Scan();
	scan.setMaxVersions(1);
	scan.addFamily(Meta.CF_WEBKITDB_Attributes);
       	scan.addFamily(Meta.CF_WEBKITDB_Body);
	scan.setBatch(100);
	scan.setCaching(100);
	// With processUrl set, start and stop rows both equal that URL's doc id, which HBase scans as
	// a get of that single row.
	String process_url = conf.get("processUrl",null);
        if (process_url != null) {
	    byte[] docid = DocId256.url2docId(process_url);
	    byte[] begin = docid.clone();
	    byte[] end = docid.clone();
	    scan.setStartRow(begin);
	    scan.setStopRow(end);
        }

	TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan, MapperClass.class, Text.class, Text.class, job);
	job.setReducerClass(DumpReducer.class);
	job.setOutputKeyClass(Text.class);
	job.setOutputValueClass(Text.class);
	job.setNumReduceTasks(reduceCount);
	Path output = new Path(outputDir);
	FileOutputFormat.setOutputPath(job, output);
	// Blocks until the job ends, printing progress, and maps success to 0 and failure to 2.
	boolean succeed = job.waitForCompletion(true);
	System.err.println("Output Path: " + outputDir);
        return succeed ? 0 : 2;
    }
}
