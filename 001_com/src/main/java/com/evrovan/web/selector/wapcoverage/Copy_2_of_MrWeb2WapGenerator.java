/*
 * Builds a Hadoop job whose mapper carries the fields and helper methods of a web-to-wap
 * generator, but whose map only increments the "Monitor"/"url_num" counter once per input record.
 * The reducer writes nothing, so the job's result is that counter. Setup only reads the "type"
 * setting and takes the TcWeb2WapUrl instance, so the rule sets stay empty and redirect_generator
 * and invalid_parms_trimer stay null.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.wapdig.UrlPrefixUtils;
import com.sohu.searchhub.data2.TcWeb2WapUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Copy_2_of_MrWeb2WapGenerator extends Configured implements Tool
{
	/**
	 * Every input record goes through map, which changes only the counter, so none of the
	 * per-record fields set by the helpers are filled during a run.
	 */
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> 
	{	    
	    	TcWeb2WapUrl tc;
	    	RedirectUrlGenerator redirect_generator;
	    	InvalidParmsTrimer invalid_parms_trimer;
	    	// 存放仅以domain作为标识的规则
	    	HashSet<String> site_dict = new HashSet<String>();
	    	
			ArrayList<String> levelsite_dict = new ArrayList<String>();
	    	/**
	    	 * Reset by clear to empty strings and 0 so a record never sees values left by the
	    	 * previous one.
	    	 */
	    	String wap_pattern = "";
	    	String wap_url = "";
	    	String pc_url = "";
	    	
	    	String type = "";
	    	Integer pv = 0;
	    	
	    	// 适配的site和pattern
	    	HashSet<String> ada_site = new HashSet<String>();
	    	HashSet<String> ada_prefix = new HashSet<String>();
	    	
	    	/**
	    	 * Any exception here is only printed, and the task goes on with tc possibly null.
	    	 */
	    	@Override
		protected void setup(Mapper.Context context) 
				throws IOException, InterruptedException 
		{
	    		try
	    		{
	    			
	    			type = context.getConfiguration().get("type");
		    		// The filesystem handle is obtained from a fresh default Configuration, not
		    		// the job's.
		    		FileSystem filesys = FileSystem.get(new Configuration());
	    			
		    		tc = TcWeb2WapUrl.getInstance();
		    		
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
		}
	    	
	    	/**
	    	 * Because site_dict and levelsite_dict stay empty after setup, any record with a
	    	 * non-empty pattern is counted as "not wap url" and returned before redirect_generator
	    	 * is reached.
	    	 */
	    	private void handleWeb2WapUrls(Mapper.Context context)
	    	{
	    		if (wap_url == null || wap_url.length() == 0)
	    		{
	    			context.getCounter(type, "null wap url").increment(1);
	    			return;
	    		}

	    		// 如果模板存在的话
	    		if (wap_pattern.length() > 0)
	    		{
	    			// 判断是否符合level site的规则
	    		    	boolean is_wap = false;
	    		    	for (int i = 0; i < levelsite_dict.size(); i += 1)
	    		    	{
	    		    		// 如果wap url以这条规则开头
	    		    		if (wap_url.indexOf( levelsite_dict.get(i) ) == 0)
	    		    		{
	    		    			is_wap = true;
	    		    			break;
	    		    		}
	    		    	}
	    			String site = URLUtils.getDomainWithoutPort(wap_url);

	    			// 判断是否符合site的规则
		    	    	if ( site_dict.contains(site) )
		    	    	{
		    	    		is_wap = true;
		    	    	}
		    	    	
		    	    	if (is_wap == false)
		    	    	{
			    	    	context.getCounter(type, "not wap url").increment(1);
			    			return;
		    	    	}
		    	    	
	    			if (wap_pattern != null && wap_pattern.length() > 0)
		    		{
			    		// trimInvalidParm URL
						if (redirect_generator.isRedirectError(wap_pattern))
						{
							context.getCounter(type, "err url").increment(1);
							return;
						}
						else if (redirect_generator.isRedirect(wap_pattern))
						{
							context.getCounter(type, "redirect url").increment(1);
							wap_url = redirect_generator.getRedirectUrl(wap_pattern, wap_url);
						}
						
			    		String new_url = invalid_parms_trimer.trimInvalidParms(wap_url, wap_pattern);
			    		
			    		if (! new_url.equals(wap_url))
			    		{
			    			wap_url = new_url;
			    			context.getCounter(type, "invalid parms").increment(1);
			    		}
		    		}
	    		}
	    		else
	    		{
		    		context.getCounter(type, "no pattern urls").increment(1);
	    		}

	    		String host = URLUtils.getDomainWithoutPort(wap_url);
	    		
	    		context.getCounter(type, "today urls").increment(1);
	    		
    			try {
    				context.write(new Text(wap_url), new Text(new String(type + "\t" + pv.toString())));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	/**
	    	 * wap_pattern is set from the first tab field of tc.hit_rule only when the mapping
	    	 * returned a URL and the rule text is not empty.
	    	 */
	    	public void tc_web2wap(String url)
	    	{
			try
			{
				wap_url = tc.getMappingURL(url, 5);
				if (wap_url != null)
				{
					String hit_rule = tc.hit_rule.toString();
					if (hit_rule.length() > 0)
					{
						wap_pattern = hit_rule.split("\t")[0];
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	    	}
	    	
	    	/**
	    	 * Emits pc_url when its host is in ada_site, or otherwise when its prefix is in
	    	 * ada_prefix; both sets are empty after this setup.
	    	 */
	    	public void handleAdaptionUrls(Mapper.Context context) throws IOException, InterruptedException
	    	{
	    		String host = URLUtils.getDomainWithoutPort(pc_url);
	    		boolean is_adaptive = false;

	    		if (ada_site.contains(host))
	    		{
	    			context.getCounter(type, "ada site urls").increment(1);
	    			is_adaptive = true;
	    		}
	    		else
	    		{
		    		String prefix = UrlPrefixUtils.getPrefix(pc_url);
		    		if (ada_prefix.contains(prefix))
		    		{
		    			context.getCounter(type, "ada prefix urls").increment(1);
		    			is_adaptive = true;
		    		}
	    		}
	    		
	    		if (! is_adaptive)
	    		{
	    			return;
	    		}
	    		
			context.write(new Text(pc_url), new Text(new String(type + "\t" + pv.toString())));
	    	}

	    	public void clear()
	    	{
	    		wap_pattern = "";
	    		wap_url = "";
	    		pc_url = "";
	    		pv = 0;
	    	}
	    	
	    /**
	     * One count per record, whatever its content; the record is not parsed and nothing is
	     * written.
	     */
	    @Override
	    protected void map(Object key, Text value, Context context) 
	    		throws IOException, InterruptedException 
	    {
				context.getCounter("Monitor", "url_num").increment(1);
	    }
	}

	/**
	 * Receives no map output, so reduce is never given keys to handle.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> 
	{
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
		{
		}
	}
	
	/**
	 * The job name and output classes are set here; input and output locations must come from
	 * getConf.
	 */
	public int run(String[] args) throws Exception 
	{
			Job job = new Job(getConf(), "Web2WapGenerator");
			
			job.setJarByClass(this.getClass());
			job.setMapperClass(ScanMapper.class);
			job.setReducerClass(ScanReducer.class);
			
			job.setMapOutputKeyClass(Text.class);
			job.setMapOutputValueClass(Text.class);
			
			return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception 
	{
		Tool tool = new Copy_2_of_MrWeb2WapGenerator();
		System.exit(ToolRunner.run(tool, args));
	}

}
