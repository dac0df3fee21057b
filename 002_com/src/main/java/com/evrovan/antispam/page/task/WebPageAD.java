/*
 * Scans stored web pages read through OriginPageInputFormatV3 and outputs a description of the ads
 * on each page that has at least five ad blocks. run takes input paths plus three trailing
 * arguments and stores the first of those in the configuration as "target". Each mapper's setup
 * reads that file and loads the ad model. map converts each record to an OriginalPage, skips pages
 * with no body and home pages, runs AdBlockExtractor, and emits AdPageUtil.showAd's text as the
 * key with an empty value. The reducer collapses identical keys into one line, and counters record
 * how many records reach each stage.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.antispam.page.OriginalPage;
import com.evrovan.antispam.util.AdPageUtil;
import com.evrovan.antispam.util.WebUtils;
import com.evrovan.web.selector.adrecognize.AdBlockExtractor;
import com.evrovan.web.selector.adrecognize.Block;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class WebPageAD extends Configured implements Tool 
{
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");

	/**
	 * ToolRunner handles generic options such as -files before run sees the remaining arguments,
	 * and run's return value becomes the exit status.
	 */
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new WebPageAD(), args);
		System.exit(status);
	}
	
	@Override
    public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("./WebPageAD  -files <urls> <configure> <result> <#task>");
			System.exit(1);
		}
       
        Configuration conf = getConf(); 
        FileSystem hdfs = FileSystem.get(conf);        
        Vector<Path> inpath = new Vector<Path>();

        // The loop stops three short of the end, so with exactly three arguments no input path is
        // added.
        for (int i = 0; i < args.length - 3; i ++) {
        	hdfs.exists(new Path(args[i]));
        	inpath.add(new Path(args[i]));
        }
        
        Path input_paths[] = new Path[inpath.size()];
        for (int i = 0; i < input_paths.length; i ++) {
        	input_paths[i] = inpath.elementAt(i);
        }

        String target = args[args.length-3];
        // This must be set before the Job is created, because Job works on its own copy of conf;
        // each mapper reads it back in setup.
        conf.set("target", target);
        
        Path output = new Path(args[args.length - 2]);
        int numTasks = Integer.parseInt(args[args.length - 1]);
        
        Job job = new Job(conf, "WebPageAD");
        job.setJarByClass(WebPageAD.class);
	
        job.setMapperClass(DumpMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(DumpReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(numTasks);
        
        // DumpMapper expects this format to supply ImmutableBytesWritable keys and
        // OriginPageWritable values.
        job.setInputFormatClass(OriginPageInputFormatV3.class);
        OriginPageInputFormatV3.setInputPaths(job,  input_paths);
        FileOutputFormat.setOutputPath(job, output);
        conf.set("error_url", "");
        final boolean result = job.waitForCompletion(true);
        System.out.println(conf.get("error_url"));
        return result ? 0 : 2;
	}

	public static class DumpMapper extends 
		Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		static int numReducers = 0;
		static Text keyText = new Text();
		static Text valueText = new Text();
		static OriginPageWritable originPage;
		private OriginalPage page = null;
		private HashSet<String> target = new HashSet<String>();
		private AdBlockExtractor ad_extractor;
		
		/**
		 * The target path is opened with a plain FileInputStream, so it must exist on each task's
		 * local disk rather than only in HDFS. Lines are decoded as GBK, and each non-blank line
		 * is stored untrimmed.
		 */
		protected void setup(Context context) throws IOException, InterruptedException {			
			
			super.setup(context);
			
			InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("target")),Charset.forName("GBK"));	
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while((line = br.readLine()) != null)
			{
				if (line.trim().length() > 0)
					target.add(line);
			}
			br.close();
			isr.close();
			
			// The model file name is relative, so it is resolved against the task's working
			// directory.
			ad_extractor=new AdBlockExtractor("adblock.model");			
			InputSplit inputSplit = context.getInputSplit();
			// The cast assumes the input format produces file-based splits; any other split type
			// throws ClassCastException here.
			String fileName = ((FileSplit)inputSplit).getPath().toString();
			System.out.println("read "+fileName);
			
				
		}
		
		/**
		 * Pages with no decompressed body, or whose URL WebUtils treats as a home page, return
		 * early after their counters are updated. Any exception during conversion, parsing or
		 * extraction is counted under "Error!", its stack trace is printed, and the record is
		 * skipped instead of failing the task.
		 */
		protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context)
				throws IOException, InterruptedException {

			Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
			Counter counter1 = context.getCounter("WebPageFrameWork", "judge spam pages");
			Counter counter3 = context.getCounter("WebPageFrameWork", "jsoup parse timeout");
			Counter counter5 = context.getCounter("WebPageFrameWork", "Error!");
			Counter counter6 = context.getCounter("WebPageFrameWork", "get html page ");	
			Counter home_page_counter = context.getCounter("WebPageFrameWork", "home page ");
			// A null value is skipped before any counter is incremented.
			if(value==null)
				return;
			
			originPage=value;
			counter.increment(1);
			
			try {
				page = originPage.toOriginalPage();
				String html_page = page.getDecompressedBody();
				if(html_page==null)
					return;
				
				counter6.increment(1);
				
				if (WebUtils.isHomePage(page.getUrl())){
					home_page_counter.increment(1);
					return;
				}
				
				List<Block> ads = ad_extractor.extractAdBlock(page.getUrl(), html_page);
				
				StringBuffer key_buffer=new StringBuffer();
				StringBuffer value_buffer=new StringBuffer();
				boolean bar_Ad = false;
				// only pages with at least five ad blocks are emitted
				if (ads.size() >= 5){
					// The showAd text becomes the key so that pages producing identical text merge
					// in the reducer.
					String ad_str = AdPageUtil.showAd(page.getUrl(), ads);
					keyText.set(ad_str);
					valueText.set("");
					counter1.increment(1);
					context.write(keyText, valueText);
				}
			} 
			catch (Exception e) {
				counter5.increment(1);
				e.printStackTrace();
			}
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}
	
	public static class DumpReducer extends
		Reducer<Text, Text, Text, Text> {
	
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}
		
		protected void reduce(Text key, Iterable<Text> values, Context context) 
    		throws IOException, InterruptedException{
			// reduce runs once per distinct key, so this counts the distinct ad descriptions each
			// reducer writes.
			Counter counter = context.getCounter("WebPageFrameWork", "parse domain count ");
			counter.increment(1);
			// keep only the first value for each key
			for(Text value:values) {
				// The mapper always writes an empty value, so each output line carries only the ad
				// description.
				context.write(key, value);
				break;
			}
			
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}

}
