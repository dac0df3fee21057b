/*
 * Joins a tab-separated list of baseline urls with html pages stored in an HBase table in one
 * MapReduce job, then scores each joined home page for iframe, image, list, anchor and script
 * signals. Both mappers emit keys shaped domain\turl\ttag: tag 1 with an empty value comes from
 * the file, tag 2 with compressed html from HBase home pages. Partitioning, sorting and grouping
 * all use only the url field, and the sort puts baseline records first. The reducer keeps a page
 * only when its baseline marker came first, then inflates it, parses it under a time limit and
 * writes one line per page.
 */
package com.evrovan.antispam.page.taganalysis;

import com.evrovan.antispam.hbase.webkitdb.Meta;
import com.evrovan.antispam.util.HbaseUtil;
import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;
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
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * tag info analysis
 * joins domain home pages from an hbase table with a baseline url list in one map-reduce job.
 * input 1 : hbase table, only domain home pages are emitted
 * input 2 : tab split file, url in the first column
 */
public class TagAnalysis_HbaseMap_AND_HomeMap extends Configured implements Tool{
	
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	public static void main(String[] args) throws Exception {
		HBaseConfiguration.create();
		int status = ToolRunner.run(new TagAnalysis_HbaseMap_AND_HomeMap(), args);
		System.exit(status);
	}
	
	/**
	 * Arguments are read from the end of the array: the HBase input path, the baseline file path,
	 * the output path and the reducer count. A job that fails returns 2 instead of 0.
	 */
	public int run(String[] args) throws Exception {
		Configuration conf = getConf();
		Job job = new Job(conf, "Tag Analysis: Home in Hbase");
		job.setJarByClass(TagAnalysis_HbaseMap_AND_HomeMap.class);
  		
  		// Reads only the newest version of each cell from the attribute and body families, 100
  		// columns per batch and 100 rows per scanner round trip.
  		Scan scan = new Scan();
  		scan.setMaxVersions(1);
   		scan.addFamily(Meta.CF_WEBKITDB_Attributes);
  		scan.addFamily(Meta.CF_WEBKITDB_Body);
  		scan.setBatch(100);
  		scan.setCaching(100);
  		TableMapReduceUtil.initTableMapperJob(Meta.TN_WEBKITDB.toString(), scan, 
				HbaseDomainMapper.class, Text.class, BytesWritable.class, job);
  		
  		Path input_hbase = new Path(args[args.length-4]);
  		Path input_file = new Path(args[args.length-3]);
  		
		// Each input path is bound to its own input format and mapper, so file lines go to
		// BaselineHomeMapper and table rows go to HbaseDomainMapper.
		MultipleInputs.addInputPath(job,input_file, TextInputFormat.class, BaselineHomeMapper.class);
		MultipleInputs.addInputPath(job,input_hbase, TableInputFormat.class, HbaseDomainMapper.class);
		
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);
		// These three must agree on the url field. The partitioner sends every record for one url
		// to one reducer, the sort orders them, and the grouping merges them into one reduce call
		// whatever their tag.
		job.setSortComparatorClass(KeyComprator.class);
		job.setPartitionerClass(FirstPartitioner.class);
		job.setGroupingComparatorClass(GroupingComparator.class);

		Path output = new Path(args[args.length-2]);
		// Throws NumberFormatException before the job is submitted if the last argument is not an
		// integer.
		int numTasks = Integer.parseInt(args[args.length-1]);
		job.setReducerClass(TagAnalysis_Merge_Reducer.class);
		job.setNumReduceTasks(numTasks);
		FileOutputFormat.setOutputPath(job, output);
		
		boolean succeed = job.waitForCompletion(true);
		
		return succeed ? 0 : 2;
	}
	
	
	/**
	 * Turns each baseline line into a url-only marker record, with an empty value and tag 1.
	 */
	public static class BaselineHomeMapper extends Mapper<LongWritable, Text, Text, BytesWritable>{
		@Override
		protected void map(LongWritable key, Text value, Context context)
        throws IOException, InterruptedException {
			// Decodes only the first getLength() bytes, since the array behind a Text can be
			// longer than its contents.
			String line = new String(value.getBytes(), 0 , value.getLength());
			Counter domain_count = context.getCounter("Baseline domain", "get domain home page");
			try{
				String[] splits = line.split("\t");
				String url = splits[0];
				UrlInfo ui = new UrlInfo(url);
				
				String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
				Text toWrite = new Text();
				BytesWritable bw = new BytesWritable();
				// An empty value is what the reducer treats as the sign that the url is on the
				// baseline list.
				bw.setSize(0);
				
				// Counted only once the domain has been parsed, so lines that throw above are not
				// counted.
				domain_count.increment(1);
				
				toWrite.set(new StringBuilder().append(domain).append('\t').append(url).append('\t').append('1').toString());
				context.write(toWrite, bw);
			}catch(Exception e){
				// malformed lines are skipped
			}
		}
	}
	  /**
	   * Emits stored html only for rows whose url is a bare domain home page, counting inner pages
	   * and failures separately.
	   */
	  public static class HbaseDomainMapper extends TableMapper<Text, BytesWritable> {
		  
		  static Text keyText = new Text();
		  static Text valueText = new Text();
		  String url = null;
		  
          @Override
          protected void setup(Context context) throws IOException, InterruptedException{
        	  super.setup(context);
          }
          
          @Override
          protected void map(ImmutableBytesWritable row, Result value, Context context)
                  throws IOException, InterruptedException {
        	  
          	Counter getPage_error = context.getCounter("Hbase domain", "get hbase page error");
        	Counter domain_count = context.getCounter("Hbase domain", "get domain home page");
        	Counter inside_count = context.getCounter("Hbase domain", "get inside page");
        	String url_temp = null;
        	try {
    			url_temp = HbaseUtil.getUrl(value);
    			UrlInfo ui = new UrlInfo(url_temp);
    			
    			String domain = url_temp.substring(ui.getDomainHead(), ui.getDomainTail());
    			String domain_case1 = new StringBuilder().append("http://").append(domain).append('/').toString();
    			String domain_case2 = new StringBuilder().append("http://www.").append(domain).append('/').toString();
    			if (url_temp.equals(domain_case1) || url_temp.equals(domain_case2)) {//get domain home page

    				domain_count.increment(1);
    				Text keyText = new Text();
    				byte[] data = value.getValue(Meta.CF_WEBKITDB_Body, Meta.QF_WEBKITDB_Body_Html);
    				BytesWritable bw = new BytesWritable();
    				// A row with no html cell throws here, and the catch below counts it in the
    				// error counter.
    				bw.setSize(data.length);

    				if (data != null){
    					bw.set(data, 0, data.length);
    					// Tag 2 puts these pages after the tag 1 baseline record for the same url
    					// in the sort order.
    					keyText.set(new StringBuilder().append(domain)
    							.append('\t').append(url_temp).append('\t').append('2').toString());
    					context.write(keyText, bw);
    				}else{
    					getPage_error.increment(1);
    				}
    			}else {//get inside page
    				inside_count.increment(1);
    			}
        	}catch(Exception e){
       			getPage_error.increment(1);
        	}
          }
      }
	
	  /**
	   * Orders map output by the url field and, for equal urls, puts a record whose tag is 1
	   * first. A key with fewer than three tab-separated fields throws an
	   * ArrayIndexOutOfBoundsException.
	   */
	  public static class KeyComprator extends WritableComparator{
			protected KeyComprator() {
				super(Text.class, true);
			}
			@SuppressWarnings("rawtypes")
			@Override
			public int compare(WritableComparable w1, WritableComparable w2) {
				String[] temp1 = w1.toString().split("\t");
				String l_main = temp1[1];
				String[] temp2 = w2.toString().split("\t");
				String r_main = temp2[1];
				
				int main_result = l_main.compareTo(r_main);
				if (main_result == 0) {
					// baseline records (tag "1") sort before hbase pages of the same url
					String l_tag = temp1[2]; 
					String r_tag = temp2[2];
					
					if(l_tag.equals("1"))
						return -1;
					if(r_tag.equals("1"))
						return 1;
					return 0;
				}else{
					return main_result;
				}
			}
	   }
	  
	  /**
	   * Picks the reducer from the url field alone, so the baseline record and the pages for one
	   * url meet in one reducer.
	   */
	  public static class FirstPartitioner extends Partitioner<Text, BytesWritable> {

		@Override
		public int getPartition(Text key, BytesWritable value, int numPartitions) {
			String[] key_str = key.toString().split("\t");
			// Masking the sign bit keeps the modulo non-negative: a hash of -5 becomes 2147483643
			// before the modulo is taken.
			return (key_str[1].hashCode() & Integer.MAX_VALUE) % numPartitions;
		}
	  }
	  /**
	   * Treats keys with the same url as one group, so a single reduce call gets both the empty
	   * baseline value and the html values.
	   */
	  public static class GroupingComparator extends WritableComparator {

		  protected GroupingComparator(){
			  super(Text.class, true);
		  }
		  
		@SuppressWarnings("rawtypes")
		@Override
		public int compare(WritableComparable w1, WritableComparable w2) {
			String[] temp1 = w1.toString().split("\t");
			String l_main = temp1[1];
			String[] temp2 = w2.toString().split("\t");
			String r_main = temp2[1];
			
			return l_main.compareTo(r_main);
		}
	  }
	  
	  /**
	   * Loads word lists once per task, then analyses each baseline-matched page and writes its
	   * flags as the output key and its source details as the value.
	   */
	  public static class TagAnalysis_Merge_Reducer
	  							extends Reducer<Text, BytesWritable, Text, Text>{
		  HtmlParser hp = null;
		  /**
		   * Static, so the sets are shared by every reducer instance in the JVM and are added to,
		   * never cleared, on each setup.
		   */
		  static Set<String> domain_whitelist = new HashSet<String>();
		  static Set<String> junk_in_ImgScript = new HashSet<String>();
		  static Set<String> junk_in_IframeScript = new HashSet<String>();
		  static Set<String> junk_in_DomainScript = new HashSet<String>();
		  static Set<String> junkDomain_refer= new HashSet<String>();
		  public TagAnalysis_Merge_Reducer(){
			  
		  }

		  /* load white/junk lists from local files; missing files are skipped, lines starting with '#' are ignored */
          @Override
          protected void setup(Context context) throws IOException, InterruptedException{
        	  super.setup(context);
		        	  
        	  // Relative paths resolve against the task's working directory. A file that is absent
        	  // throws FileNotFoundException, which is caught, and its set stays empty.
        	  File file = new File("domain.whitelist");
        	  BufferedReader reader = null;
        	  try {
        		  reader = new BufferedReader(new FileReader(file));
        		  String tempString = null;

        		  while ((tempString = reader.readLine()) != null) {
        			  if(tempString.startsWith("#"))
        				  continue;
        			  domain_whitelist.add(tempString);
        		  }
        		  reader.close();
        	  } catch (IOException e) {
        		  
        	  }
        	  
        	  File file1 = new File("junkImgScript.url");
        	  try {
        		  reader = new BufferedReader(new FileReader(file1));
        		  String tempString = null;

        		  while ((tempString = reader.readLine()) != null) {
        			  if(tempString.startsWith("#"))
        				  continue;
        			  junk_in_ImgScript.add(tempString);
        		  }
        		  reader.close();
        	  } catch (IOException e) {
        		  
        	  }
        	  
        	  File file2 = new File("junkIframeScript.url");
        	  try {
        		  reader = new BufferedReader(new FileReader(file2));
        		  String tempString = null;

        		  while ((tempString = reader.readLine()) != null) {
        			  if(tempString.startsWith("#"))
        				  continue;
        			  junk_in_IframeScript.add(tempString);
        		  }
        		  reader.close();
        	  } catch (IOException e) {
        		  
        	  }
        	  
        	  File file3 = new File("junkDomainScript.url");
        	  try {
        		  reader = new BufferedReader(new FileReader(file3));
        		  String tempString = null;

        		  while ((tempString = reader.readLine()) != null) {
        			  if(tempString.startsWith("#"))
        				  continue;
        			  junk_in_DomainScript.add(tempString);
        		  }
        		  reader.close();
        	  } catch (IOException e) {
        		  
        	  }
        	  
        	  File file4 = new File("junkDomainScript.domain");
        	  try {
        		  reader = new BufferedReader(new FileReader(file4));
        		  String tempString = null;

        		  while ((tempString = reader.readLine()) != null) {
        			  if(tempString.startsWith("#"))
        				  continue;
        			  junkDomain_refer.add(tempString);
        		  }
        		  reader.close();
        	  } catch (IOException e) {
        		  
        	  }
        	  // Built only after all five sets are filled, so the parser receives the loaded
        	  // lists.
        	  hp = new HtmlParser(domain_whitelist, junk_in_ImgScript,
        			  			  junk_in_IframeScript, junk_in_DomainScript,
        			  			  junkDomain_refer);
          }
          

		  @Override
		  protected void reduce(Text key, Iterable<BytesWritable> values, Context context)
		  throws IOException, InterruptedException {
			  Counter jsoup_timeout = context.getCounter("TagAnalysis", "jsoup parse timeout");
			  Counter other_error = context.getCounter("TagAnalysis", "Error");
			  Counter getPage_error = context.getCounter("TagAnalysis", "decompress html page error");
			  
			  // Domain and url come from the group's first key. Under the grouping they share the
			  // url with every other key in the group.
			  String[] key_str = key.toString().split("\t");		  
			  String domain = key_str[0];
			  String url = key_str[1];
			  // Becomes true only when the group's first value is the empty baseline marker.
			  // Because the sort puts tag 1 first, a url with no baseline line meets a page first
			  // and the call returns without output.
			  boolean isWanted = false;
			  for(BytesWritable value:values) {
				  int size = value.getSize();
				  if(size == 0) {
					  // empty value marks a url from the baseline list
					  isWanted = true;
					  System.err.println(url + " Empty");
				  }
				  else if(isWanted == false)
					  return;
				  else{
					  // A new single-thread executor for each page lets the parse below be
					  // abandoned after a time limit.
					  final ExecutorService executor = Executors.newSingleThreadExecutor();
					  String html_temp = null;
					  byte[] data = value.getBytes();
					  Inflater decompresser = new Inflater();
					  decompresser.setInput(data, 0, data.length);
					  // Allocates a fixed 20 MiB buffer for every page. Html that inflates beyond
					  // that is cut short.
					  byte[] output = new byte[20*1024*1024];
					  try {
						  // Returns the number of bytes written, which is at most the buffer size,
						  // and an empty html string if the inflater needs more input.
						  int resultLength = decompresser.inflate(output);
						  // Decodes with the platform default charset, over only the inflated bytes.
						  html_temp = new String(output, 0, resultLength);
					  } catch (DataFormatException e) {
						  // Corrupt compressed data abandons the rest of the group, not just this
						  // page.
						  e.printStackTrace();
						  getPage_error.increment(1);
						  return ;
					  }
					  
					  if(html_temp == null){
						  return;
					  }
					  final String html = html_temp;
					  
					  Document doc = null;
					  try{
						  // Parsing runs on the executor thread so that future.get can stop
						  // waiting on it.
						  final FutureTask<Document> future = new FutureTask<Document>(new Callable<Document>() {
							  @Override
							  public Document call() throws Exception {
								  return Jsoup.parse(html, url);
							  }});
						  executor.execute(future);
						  try{
							  // Waits at most 450 seconds. A timeout or any parse exception is
							  // counted as a timeout, a url-keyed TimeOut line is written, and the
							  // rest of the group is skipped.
							  doc = future.get(450*1, TimeUnit.SECONDS);
						  } catch(Exception e) {
							  jsoup_timeout.increment(1);
							  future.cancel(true);
							  // shutdownNow interrupts the worker thread so that it stops taking
							  // work after the cancelled parse.
							  executor.shutdownNow();
							  context.write(new Text(url), new Text("TimeOut"));
							  return;
						  }
						  executor.shutdownNow();
						  if(doc == null || url == null) {
							  continue;
						  }

						  hp.process(doc, url);
						  IFRAME_UNIT iu = hp.GetOutIframe(url);
						  IMG_UNIT img_u = hp.GetImg_v2(url, 30);
						  		  
						  // Empty units stand in for missing results, so the field reads and print
						  // calls below cannot hit null.
						  if(img_u == null)
							  img_u = new IMG_UNIT();
						  if(iu == null)
							  iu = new IFRAME_UNIT();
						  String script_str = hp.GetOutScript(url);
						  String a_spam = hp.GetOutA(url);
						  UL_UNIT uu = hp.GetUl();
						  
						  iframe_antispam iframe_a = new iframe_antispam(url, iu);
						  String iframe_toReturn = iframe_a.process();
						  
						  img_antispam img_a = new img_antispam(url, img_u);
						  String img_toReturn = img_a.process();
						  
						  // Key layout: D:domain, URL:url, the five IFRAME_STA and three IMG_STA
						  // flags, the two SRC_SPAM values, UL_RATIO, UL_LI_SIZE, ANCHOR_SPAM and
						  // the script string, all separated by tabs.
						  StringBuilder toWrite_sb =  new StringBuilder("D:");
						  toWrite_sb.append(domain);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("URL:");
						  toWrite_sb.append(url);
						  toWrite_sb.append('\t');
						  toWrite_sb.append(iframe_toReturn);
						  toWrite_sb.append('\t');
						  toWrite_sb.append(img_toReturn);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("IFRAME_SRC_SPAM:");
						  toWrite_sb.append(iu.spam);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("IMG_SRC_SPAM:");
						  toWrite_sb.append(img_u.spam);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("UL_RATIO:");
						  toWrite_sb.append(uu.ratio);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("UL_LI_SIZE:");
						  toWrite_sb.append(uu.li_size);
						  toWrite_sb.append('\t');
						  toWrite_sb.append("ANCHOR_SPAM:");
						  toWrite_sb.append(a_spam);
						  toWrite_sb.append('\t');
						  toWrite_sb.append(script_str);
						  Text toWriteKey = new Text(toWrite_sb.toString());
						  
						  // Value layout: DetailInfo: then the iframe details, a tab and the image
						  // details.
						  StringBuilder sb_value =  new StringBuilder();
						  sb_value.append("DetailInfo:");
						  sb_value.append(iu.print_noSpamSrc());
						  sb_value.append('\t');
						  sb_value.append(img_u.print_noSpamSrc());
						  Text toWriteValue = new Text(sb_value.toString());
						  
						  context.write(toWriteKey, toWriteValue);
					  }catch(IOException ie) {
						  executor.shutdownNow();
					  }catch(Exception exception){
						  executor.shutdownNow();
						  other_error.increment(1);
						  exception.printStackTrace();
					  }
				  }
			  }
		  }
		  
		  @Override
		  protected void cleanup(Context context) throws IOException, InterruptedException{
			  super.cleanup(context);
		  }
	  }
}
