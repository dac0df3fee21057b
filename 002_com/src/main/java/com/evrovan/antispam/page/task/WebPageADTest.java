/*
 * Runs a Hadoop job that reads stored original pages and writes, once each, the URL of every page
 * whose body decodes. The mapper turns each record into a page and emits its URL with an empty
 * value. The reducer collapses repeated URLs into one output line. A separate local routine,
 * test(), reads ad-block rectangles from a text file and sums how much of a fixed 1500x800 screen
 * they cover under three filters.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.antispam.page.OriginalPage;
import com.evrovan.web.selector.adrecognize.AdBlockExtractor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * @Desc  输出所有offline数据的页面url
*/
public class WebPageADTest extends Configured implements Tool {
	static Pattern host_pattern = Pattern.compile("(http://)?(\\w+\\.)+\\w+(:\\w+)?/");
	
	/**
	* @Desc 给定一个矩形和最大显示框，求矩形的覆盖面积
	*/
	public static int getCover(int x,int y,int w,int h,int max_width, int max_height){
		int width =0,height=0;
		if (y>max_height||x>max_width)
			return 0;
		width = w;
		height = h;
		if (x+w>max_width)
			width -= (x+w-max_width);
		if (y+h>max_height)
			height -= (y+h-max_height);
		
		return width*height;
	}
	/**
	 * @Desc 读取a.txt中的广告块，找出如下指标：
	 * 	1. url
	 * 	2. 占比1： 总cover面积
	 * 	3. 过滤掉w,h均大于500的广告后的总cover面
	 * 	4. 再过滤掉 x<10或y<10的广告后的总cover面
	 * 
	*/
	public static void test() throws Exception{
		InputStreamReader isr = new InputStreamReader(new FileInputStream("a.txt"), Charset.forName("GBK"));
		BufferedReader br = new BufferedReader(isr);
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream("b.txt"), Charset.forName("GBK"));	
		String line = null;
		while ((line = br.readLine())!=null){
			if (line.trim().length() > 0) {
				String url = null;
				String[] splits = null;
				// Each line is a url followed by a tab or space, then '#'-separated blocks of the
				// form xpath_left_top_w_h. Only the second token is read, so anything after a
				// further space is ignored.
				splits = line.split("\t| ");
				url = splits[0];
				String other = splits[1];
				splits = other.split("#");
				int area1=0,area2 = 0,area3 = 0, area4=0;
				for (int i = 0 ;i<splits.length;i++){
					String item = splits[i];
					String[] sp = item.split("_");
					String xpath = sp[0];
					int left = Integer.parseInt(sp[1]);
					int top = Integer.parseInt(sp[2]);
					int w = Integer.parseInt(sp[3]);
					int h = Integer.parseInt(sp[4]);
					int ret = getCover(left,top,w,h,1500,800);
					area1 += ret;

					// The filters nest. area2 drops only blocks where both sides exceed 500, so a
					// 600x400 block still counts. area3 further needs both left and top to be at
					// least 10.
					if (w <= 500 || h <= 500){
						area2 += ret;						
						if (left >= 10 && top >= 10){
							area3 += ret;
							if (w*h <= 250000) area4 += ret;
						}

					}
				}
				// 1200000 is 1500*800, the full screen area that getCover clips against, so each
				// ratio is the covered fraction of the screen.
				float ratio1 = area1/1200000.0f;
				float ratio2 = area2/1200000.0f;
				float ratio3 = area3/1200000.0f;
				float ratio4 = area3/1200000.0f;
				// Columns are url, then area and ratio for the unfiltered, size-filtered and
				// size-plus-position-filtered sums.
				osw.write(url+"\t"+area1+"\t"+ratio1+"\t"+area2+"\t"+ratio2+"\t"+area3+"\t"+ratio3+"\n");
				System.out.println(url+"\t"+area1+"\t"+ratio1+"\t"+area2+"\t"+ratio2+"\t"+area3+"\t"+ratio3);
												
			}			
		}
		osw.close();
		br.close();
		isr.close();		
	}
	
	public static void main(String[] args) throws Exception{
		int status = ToolRunner.run(new WebPageADTest(),args);
		System.exit(status);
	}
	
	@Override
	public int run(String[] args) throws Exception {
	    // The last three arguments are the target file, the output directory and the reducer
	    // count, and every earlier argument is an input path. For example, [in1, in2, t.txt, out,
	    // 10] reads in1 and in2 into out with 10 reducers.
	    if (args.length < 3){
	      System.err.println("./WebPageAD  -files <urls> <configure> <result> <#task>");
	      System.exit(1);
	    }
	    Configuration conf = getConf(); 
		FileSystem hdfs = FileSystem.get(conf);
		
		Vector<Path> inpath = new Vector<Path>();
		for(int i = 0;i < (args.length - 3);i++){
			hdfs.exists(new Path(args[i]));
			inpath.add(new Path(args[i]));
		}
		Path[] inputPaths = new Path[inpath.size()];
		for(int i = 0;i < inputPaths.length;i++)
			inputPaths[i] = inpath.elementAt(i);
		
		String target = args[args.length - 3];
		// Mappers read this as a path on their local filesystem in setup.
		conf.set("target", target);
		
		Path output = new Path(args[args.length - 2]);	
		int numTasks = Integer.parseInt(args[args.length - 1]);
		
		Job job = new Job(conf, "WebPageFrameWork");

		job.setJarByClass(WebPageADTest.class);
		
		job.setMapperClass(DumpMapper.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setReducerClass(DumpReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(numTasks);
		
		job.setInputFormatClass(OriginPageInputFormatV3.class);
	    OriginPageInputFormatV3.setInputPaths(job, inputPaths);
		FileOutputFormat.setOutputPath(job, output);
		conf.set("error_url","");
	    boolean succeed = job.waitForCompletion(true);   
	    System.out.println(conf.get("error_url"));  
	    return succeed ? 0 : 2;
	}
	
	/**
	 * The static fields are shared by every mapper instance in the same JVM.
	 */
	public static class DumpMapper extends 
	Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
		//Mapper需要初始化的变量都放在这里
		static int numReducers;
		static Text keyText = new Text();
		static Text valueText = new Text();
		static OriginPageWritable originPage;
		private OriginalPage page = null;
		private HashSet<String> target = new HashSet<String>();
		private AdBlockExtractor ad_extractor;
		private MultipleOutputs<Text,Text> mos;
		
		@Override
		protected void setup(Context context) throws IOException, 
			InterruptedException {
			super.setup(context);
		    	// Loads each non-blank line of the target file, decoded as GBK, into a set. It
		    	// then loads the ad model from the task's working directory, which is where files
		    	// passed with -files are placed.
		    	InputStreamReader isr = new InputStreamReader(new FileInputStream(context.getConfiguration().get("target")), Charset.forName("GBK"));
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine())!=null){
				if (line.trim().length() > 0) {
					target.add(line);
				}
			}
			br.close();
			isr.close();
			ad_extractor = new AdBlockExtractor("adblock.model");
			mos = new MultipleOutputs<Text,Text>(context);
		}
		
	    protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context)
	        throws IOException, InterruptedException {
	    	// A null value returns before the dump counter is incremented, so that counter counts
	    	// only non-null records.
	    	Counter counter = context.getCounter("WebPageFrameWork", "dump offsum pages");
			context.getCounter("WebPageFrameWork", "judge spam pages");
			context.getCounter("WebPageFrameWork", "jsoup parse timeout");
			Counter counter5 = context.getCounter("WebPageFrameWork", "Error!");
			Counter counter6 = context.getCounter("WebPageFrameWork", "get html page ");
			if(value == null){
				return;
			}
		    originPage = value;
		    counter.increment(1);
		    try {
				page = originPage.toOriginalPage();
				String htmlPage = page.getDecompressedBody();
				if(htmlPage == null)
					return;
				counter6.increment(1);
			
				// Emits just the url; every page with a decoded body is output, whatever its ads.
				keyText.set(page.getUrl());
				// The map output collector takes no null value, so with reducers an empty value
				// goes to them and the reducer writes the key alone.
				context.write(keyText, context.getNumReduceTasks() == 0 ? null : valueText);
		    }catch (Exception e) {
		    	// A failure in conversion or decoding is counted and printed, and only that record
		    	// is skipped, so the task keeps running.
		    	counter5.increment(1);
				e.printStackTrace();
			}
	    }
	    protected void cleanup(Context context)
	    throws IOException, InterruptedException {
	    	// Must run once after the last map call so the extra outputs opened in setup are
	    	// flushed.
	    	mos.close();
	    }

	}   

	public static class DumpReducer extends 
	Reducer<Text, Text, Text, Text> {
		@Override
		protected void setup(Context context) throws IOException, 
			InterruptedException {
			super.setup(context);
		}

		@Override
		protected void reduce(Text key, Iterable<Text> values, Context context)
				throws IOException, InterruptedException {
			// Incremented once per distinct URL, since each reduce call gets one key.
			Counter counter = context.getCounter("WebPageFrameWork",
					"parse domain count ");
			counter.increment(1);
			Text value = null;
			for (Iterator<Text> iterator = values.iterator();iterator.hasNext();) {
				value = iterator.next();
				// Writes the key with a null value. With the default text output, only the URL is
				// written. Returning after the first value makes duplicate URLs from several pages
				// produce one line.
				context.write(key, null);
				return;
			}
		}

		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
}
