/*
 * Groups tab-separated URL records by host and turns each host's records into per-prefix summaries
 * with PrefixTagMerge. The mapper reads text lines, cuts the host out of the first field using
 * UrlInfo offsets, and emits the whole line keyed by that host. The reducer splits each line back
 * into URL and remaining fields, caps how many it keeps, calls PrefixTagMerge.process_url, and
 * writes one record per returned prefix. run builds the job from the command line and waits for it
 * to finish.
 */
package com.evrovan.antispam.page.task;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.PrefixTagMerge;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

public class WebADPrefix extends Configured implements Tool {
	
	/**
	 * ToolRunner removes Hadoop generic options such as -D before run sees the arguments, and
	 * run's return value becomes the process exit status.
	 */
	public static void main(String[] args) throws Exception {
		int status = ToolRunner.run(new WebADPrefix(), args);
		System.exit(status);
	}

	public static class AdPrefixMapper extends Mapper<LongWritable, Text, Text, Text> {
		private Text keyText = new Text();
		private Text valueText = new Text();
		
		protected void setup(Context context) throws IOException, InterruptedException {
		}
		
		/**
		 * No input format is set on the job, so the default line-based text input supplies a byte
		 * offset as key and one line as value.
		 */
		protected void map(LongWritable key, Text value, Context context)
				throws IOException, InterruptedException {
			// Only the first getLength bytes are decoded because the Text backing array can be
			// longer than the current record.
			String line = new String(value.getBytes(), 0, value.getLength());
			try {
				String[] splits = line.split("\t"); 
				String url = splits[0];
				UrlInfo ui = new UrlInfo(url);
				// If UrlInfo cannot parse the URL, or its offsets fall outside the string, this
				// throws and the catch below handles it.
				String site = url.substring(ui.getHostHead(), ui.getHostTail());
				
				// Lines with fewer than five tab fields are dropped without a message, but their
				// host is computed first, so a bad URL on a short line is still logged.
				if(splits.length >= 5) {	
					keyText.set(site);
					valueText.set(line);
					context.write(keyText, valueText);
				}
			} catch(Exception ex) {
				// A failure on any line prints the raw line to stderr and skips it, so one bad
				// record does not fail the task.
				System.err.println(line);
				return;
			}
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
		}
	}
	
	public static class AdPrefixReducer extends Reducer<Text, Text, Text, Text> {
		protected void setup(Context context) throws IOException, InterruptedException {
			super.setup(context);
		}
		
		/**
		 * Receives every line for one host, parses each into a PrefixTagMerge.UrlItem, and writes
		 * one output record for each prefix that process_url returns.
		 */
		protected void reduce(Text key, Iterable<Text> values, Context context) 
    		throws IOException, InterruptedException{
			LinkedList<PrefixTagMerge.UrlItem> urls = new LinkedList<PrefixTagMerge.UrlItem>();
			
			String line = null;
			PrefixTagMerge.UrlItem urlItem = null;
			String url = null;
			String other = null;
			System.err.println(key);
			for(Text value : values){
				// The size check runs before each add, so at most 10,001 records per host are
				// kept: the add at size 10,000 makes 10,001, and the next check breaks. Values
				// after that are never read.
				if(urls.size() > 10000)
					break;
				
				line = value.toString();
				int idx = line.indexOf('\t');
					
				// The line is split at its first tab only, so "u\ta\tb" gives url "u" and other
				// "a\tb"; a line with no tab keeps other as null.
				if(idx > -1) {
					url = line.substring(0, idx);
					other = line.substring(idx + 1);
				} else {
					url = line;
					other = null;
				}
					
				urlItem = new PrefixTagMerge.UrlItem(url, other);
				urls.add(urlItem);					
			}			

			// Returns a map from prefix string to UrlResult for this host's items; 2 and 0.3f are
			// passed to PrefixTagMerge as they stand.
			Map<String, PrefixTagMerge.UrlResult> sampleUrls = PrefixTagMerge.process_url(urls, 2 ,0.3f);
			Text newKey = new Text();
			Text newValue = new Text();
			StringBuffer sb_value=new StringBuffer();
			for(String prefix:sampleUrls.keySet()) {
				PrefixTagMerge.UrlResult urlResult = sampleUrls.get(prefix);
				List<PrefixTagMerge.UrlItem> localSampleUrls = urlResult.getUrlItems();
				int num = urlResult.getNum();
				int ad_num = urlResult.getAdNum();
				float ratio = urlResult.getRatio();
				// One buffer is reused, so it is cleared before the key is built and again before
				// the value is built.
				sb_value.delete(0,sb_value.length());
				// The key is prefix, count, ad count and ratio joined by tabs; for example, prefix
				// "p" with 12, 9 and 0.75 gives "p\t12\t9\t0.75".
				sb_value.append(prefix).append('\t').append(num).append('\t').append(ad_num).append('\t').append(ratio);
				newKey.set(sb_value.toString());
				sb_value.delete(0,sb_value.length());
				for(PrefixTagMerge.UrlItem u_item : localSampleUrls){
					// Each sampled item adds its url, a tab, its other part and another tab, so
					// the value ends in a tab. A null other is written as the text "null".
					sb_value.append(u_item.getUrl()+"\t"+u_item.getOther()+'\t');
				}
				newValue.set(sb_value.toString());				
				context.write(newKey, newValue);
			}
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
			super.cleanup(context);
		}
	}
	
	@Override
    public int run(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("<output> <reduce> <input_new> ...");
			return 1;
		}
		int i = 0;
		String outputDir = args[i++];
		// A non-numeric reducer count throws NumberFormatException out of run.
		int reduceCount = Integer.parseInt(args[i++]);
        Configuration conf = getConf();
        FileSystem hdfs = FileSystem.get(conf);        
        Vector<Path> inpath = new Vector<Path>();
        
        
        // Every argument after the first two is treated as an input path.
        for (; i<args.length; i++) {
        	hdfs.exists(new Path(args[i]));
        	inpath.add(new Path(args[i]));
        }
        
        
        Path input_paths[] = new Path[inpath.size()];
        for (i=0; i<input_paths.length; i++) {
        	input_paths[i] = inpath.elementAt(i);
        }
        Job job = new Job(conf, "AdPrefix");
        
        job.setJarByClass(WebADPrefix.class);
        job.setMapperClass(AdPrefixMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setReducerClass(AdPrefixReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        job.setNumReduceTasks(reduceCount);
        
        FileInputFormat.setInputPaths(job,  input_paths);
        final Path outputPath = new Path(outputDir);
        FileOutputFormat.setOutputPath(job, outputPath);
        // Blocks until the job ends; the true argument makes it print progress as it runs.
        final boolean result = job.waitForCompletion(true);
        System.err.println("output: " + outputDir);
        return result ? 0 : 2;

	}

}
