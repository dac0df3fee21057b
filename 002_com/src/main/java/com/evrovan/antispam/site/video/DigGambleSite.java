/*
 * Runs a MapReduce job over the web page HBase table that scores home pages with
 * ProcessGambleMainBlock and writes one result per site. run takes the output path and reducer
 * count from the last two arguments, points the topic and feature settings at local list files and
 * builds the scan. Each mapper's setup loads topic names, feature words and their weights into
 * static fields shared by the mapper instances of a JVM. map keeps home pages with HTML, extracts
 * main content blocks, passes them with the loaded tables to the processor and emits its string
 * keyed by domain or host.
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
import java.util.Iterator;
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

public class DigGambleSite  extends Configured implements Tool
{

    /**
     * ToolRunner applies generic options such as -D settings to the configuration before calling
     * run, whose return value becomes the exit status.
     */
    public static void main(String[] args) throws Exception {
	int status = ToolRunner.run(new DigGambleSite(), args);
	System.exit(status);
    }

	public static class MapperClass extends TableMapper<Text, Text>
	{
	    static int numReducers;
	    static Text keyText = new Text();
	    static Text valueText = new Text();
	    /**
	     * Holds each feature word as a key with an empty value and is handed to the processor
	     * together with topic and feature.
	     */
	    private static Trie<String> trie = new PrefixTrie<String> ();
	    /**
	     * Static and only appended to by setup, so it is shared by every mapper instance in the
	     * JVM and grows with each setup run there.
	     */
	    static List<String> topic = new ArrayList<String>(100);
	    static HashMap<String, List<Float> > feature =new HashMap<String, List<Float> >();
	    RuleBasedMainContentExtractor main_content ;
	    
	    @Override
	    protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
		main_content  = new RuleBasedMainContentExtractor();
		System.err.println("Begin Read Topic...");
		// The path comes from the topic setting, which run sets to a relative file name, so the
		// file must be in the task's working directory; it is decoded as GBK.
		InputStreamReader isr =new InputStreamReader(new FileInputStream(context.getConfiguration().get("topic")), Charset.forName("GBK"));
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		while ((line = br.readLine()) != null) {
		     String[] lines = line.split("\t");
		     // Only lines with at least three tab-separated fields count, and the topic name is
		     // the second field: "7\tpoker\t0.3" adds "poker".
		     if(lines.length > 2){
			   String  topicName = lines[1].trim();
			   topic.add(topicName);
			   Counter topic_counter = context.getCounter("DigPornSite", "reduce: read topic");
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
		      // The first field is the word and every later field, the second included, becomes a
		      // weight, so "slot\t0.5\t1.2" maps "slot" to [0.5, 1.2].
		      if(lines.length > 2) {
			    String  word = lines[0].trim();
			    trie.put(word, "");
			    Counter feature_counter = context.getCounter("DigPornSite", "reduce: read feature");
			    feature_counter.increment(1);
			    List<Float> weights = new ArrayList<Float>(100);
			    for(int i = 1; i < lines.length; i ++) {
				 // A field that is not a number throws NumberFormatException, which aborts setup
				 // and so the task.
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

		public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException, InterruptedException 
		{
		    // Counts every row, including those skipped below.
		    Counter offsum_counter = context.getCounter("", "dump offsum pages");
		    Counter error_counter = context.getCounter("DigPornSite", "Error");
		    Counter judge_counter = context.getCounter("DigPornSite", "judge spam pages");
		    Counter html_counter = context.getCounter("DigPornSite", "get html page ");
		    Counter anchor_counter = context.getCounter("DigPornSite", "get anchor page ");

		    String html = HbaseUtil.getHtml(value);
                    String url = HbaseUtil.getUrl(value);
                    offsum_counter.increment(1);

		    // Only http URLs that WebUtils treats as home pages go on; other rows produce no
		    // output.
		    if(url == null || !url.startsWith("http") || ! WebUtils.isHomePage(url))
			return;
 
		    if(html == null || html.length() == 0)
                         return;
                    html_counter.increment(1);
		   
		    try{
		     	List<Element> blocks = main_content.extractMainContent(url,html);
                        if(blocks.size() < 1)
			    return;
			String domain = WebUtils.getDomain(url);
			String host = "http://" + WebUtils.getHost(url) + "/";
			if(domain.trim().isEmpty() || host.trim().isEmpty())
			    return;

			if(WebUtils.isTopHomePage(url))
    			   keyText.set(domain);
			else if(WebUtils.isHomePage(url))
			   keyText.set(host);

		        ProcessGambleMainBlock ppmb = new ProcessGambleMainBlock();
			// debugIndex defaults to -1 and is passed to the processor unchanged.
			int topic_debug_index = context.getConfiguration().getInt("debugIndex", -1);
		        String re = ppmb.Process(url,blocks,html,trie,topic,feature, topic_debug_index);
                        valueText.set(re);
			judge_counter.increment(1);
		        // Counts only results longer than one character; shorter ones are still written.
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
    
        protected void reduce(Text key, Iterable<Text> values,Context context) throws IOException, InterruptedException 
	{
	    // Both lookups name the same counter in the same group, so host and domain keys add to one
	    // total.
	    Counter domain_counter = context.getCounter("DigPornSite", "parse domain count ");
            Counter host_counter = context.getCounter("DigPornSite", "parse domain count ");
            if(key.toString().startsWith("http"))
                 host_counter.increment(1);
	    else 
                domain_counter.increment(1);

	    
	   // Writes only the first value for the key, then breaks, so several pages mapping to one
	   // domain or host yield a single line chosen by arrival order.
	   for(Iterator it = values.iterator(); ; )
    		if(it.hasNext()) {
		    Text value = (Text) it.next();
		    context.write(key, value);
		    break;
	    }
	    else
	       break;
	    }	
	protected void cleanup(Context context) throws IOException, InterruptedException
	{
            super.cleanup(context);
        }
    }  

    public int run(String[] args) throws Exception 
    {
        // Only the last two arguments are read; with fewer than two the usage line is printed and
        // the process exits with 1.
        if (args.length < 2) {
                    System.err.println("./DigPornSite  <output> <#task>");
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
	// Reads one version of the attribute and body families only, at most 100 columns per Result
	// and 100 rows per round trip.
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
