/*
 * Finds where sampled URLs redirect, using crawled pages read through OriginPageInputFormatV3.
 * Setup loads sample_urls2.txt, mapping each URL in fields 2 onward of a line to the normalized
 * form of field 0. For each crawled page whose URL is in that map and which carries a
 * Final-Redirect attribute, map emits the pattern as key and "url\tredirect" as value. The reducer
 * writes these pairs out grouped by pattern.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class GetRedirectUrl extends Configured implements Tool 
{

	private static class ScanMapper extends Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> 
	{	    
		HashMap<String, String> url_pattern = new HashMap<String, String>();
		
		// $1 $2 
		private static List<String> getArgs(String src_p)
		{
			// Matches only a "$" followed by a single digit, so "$12" yields "$1", and "${0}" is
			// not matched.
			Pattern split = Pattern.compile("\\$[0-9]");
			Matcher matcher = split.matcher(src_p);
			List<String> args = new ArrayList<String>();
			while(matcher.find()) {
				String tmp = matcher.group(0);
				args.add(tmp);
			}
			
			return args;
		}

		// ${0}
		private static List<String> getArgs2(String src_p)
		{
			Pattern split = Pattern.compile("\\$\\{[0-9]\\}");
			Matcher matcher = split.matcher(src_p);
			List<String> args = new ArrayList<String>();
			while(matcher.find()) {
				String tmp = matcher.group(0);
				args.add(tmp);
			}
			
			return args;
		}
		
		// 对八达通的应用模式进行同样的规整化
		private String normalizePattern(String pattern) 
		{	
			String new_p = null;
			List<String> args = getArgs(pattern);
			if (args.size() > 0)
			{
				new_p = pattern;
				for (int i = 0; i < args.size(); i += 1)
				{
					new_p = new_p.replace(args.get(i), "{"+args.get(i).charAt(1)+"_.}");
				}
				return new_p;
			}
			
			args = getArgs2(pattern);
			if (args.size() > 0)
			{
				new_p = pattern;
				for (int i = 0; i < args.size(); i += 1)
				{
					new_p = new_p.replace(args.get(i), "{"+args.get(i).charAt(2)+"_w}");
				}
				return new_p;
			}
			
			new_p = pattern;
			return new_p;
		}
		
	    @Override
		protected void setup(Mapper.Context context) 
				throws IOException, InterruptedException 
		{
			FileSplit fileSplit = (FileSplit)context.getInputSplit();
			System.out.println(fileSplit.getPath());
	    		
    			BufferedReader reader = new BufferedReader(new FileReader(new File("sample_urls2.txt")));
    			String line;
    			while ((line = reader.readLine()) != null)
    			{
    				String[] segs = line.split("\t");
    				// Field 1 is skipped, and a URL appearing in more than one line keeps the
    				// pattern from the last line read.
    				for (int i = 2; i < segs.length; i += 1)
   	    			{
    					String pattern = normalizePattern(segs[0]);
   	    				url_pattern.put(segs[i], pattern);
   	    			}
    			}
    			
    			System.out.println(url_pattern.size());
    			reader.close();
 		}
	    
	    /**
	     * Turns a redirect URL into a pattern by replacing each non-empty parameter value captured
	     * from src_url with the placeholder at the same index, up to the shorter list. Every
	     * occurrence of a value is replaced, in index order.
	     */
	    private String getRedirectPattern(String src_pattern, String src_url, String redirect_url)
	    {
	    		String dest_pattern = redirect_url;
	    		String regex = MappingUtils.getRegex(src_pattern);
	    		List<String> parms = MappingUtils.getParms(src_url, regex);
	    		List<String> args = MappingUtils.getArgs(src_pattern);
	    		
	    	
				// When either list is null, the line is printed and the redirect URL is returned
				// as the pattern.
				if (args == null || parms == null)
				{
					System.out.println(src_pattern + "\t" + src_url + "\t" + redirect_url);
					return dest_pattern;
				}
				
	    		// 如果参数多余的话，那么就以参数为主
	    		int min = args.size() > parms.size() ? parms.size() : args.size();
	    		
	    		for (int i = 0; i < min; i += 1)
	    		{
	    			if (parms.get(i).length() > 0)
	    				dest_pattern = dest_pattern.replace(parms.get(i), args.get(i));
	    		}
	    		
	    		return dest_pattern;
	    }
	    
	    @Override
	    protected void map(ImmutableBytesWritable key, OriginPageWritable value, Context context) 
	    		throws IOException, InterruptedException 
	    {
	    		if (key == null)
	    		{
	    			return;
	    		}
			String url = value.url.toString();
			// Pages outside the sample produce nothing, so the job's output is limited to the URLs
			// loaded in setup.
			if (!url_pattern.containsKey(url))
			{
				return;
			}
			String pattern = url_pattern.get(url);
	    			
			OriginPageWritable.Attribute redirected_url = value.getAttribute("Final-Redirect");
			if (redirected_url != null)
			{
				context.write(new Text(pattern), 
						new Text(url + "\t" + redirected_url.val.toString()));
			}
	    }
	}
	
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> 
	{
			@Override
			protected void setup(Reducer.Context context) 
					throws IOException, InterruptedException 
			{
			}
			
			/**
			 * Every value is written unchanged under its pattern, so repeated pairs are kept.
			 */
			@Override
			public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
			{
				HashSet<String> urls = new HashSet<String>();
				for (Text val : values)
				{
					String[] segs = val.toString().split("\t");
					context.write(key, val);
					
					if(! urls.contains(segs[0])) {
						urls.add(segs[0]);
					}
				}
			}
		}
	
	
	public int run(String[] args) throws Exception 
	{
			Job job = new Job(getConf(), "WapRedirectRuleMiner");
			
			job.setJarByClass(this.getClass());
			job.setMapperClass(ScanMapper.class);
			job.setReducerClass(ScanReducer.class);
			
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(Text.class);
			job.setInputFormatClass(OriginPageInputFormatV3.class);
			
			return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception 
	{
		
		Tool tool = new GetRedirectUrl();
		System.exit(ToolRunner.run(tool, args));
	}

}
