/*
 * Reads tab-separated records of PC URLs and page views, maps each PC URL to a mobile (wap) URL,
 * filters and rewrites that URL by rule, and sums page views per wap URL in a Hadoop job. The
 * mapper's setup loads mapping tables from the distributed filesystem into the TcWeb2WapUrl
 * instance and reads site, level-site and adaption rules from local files. For each record, map
 * resets the per-record fields, tc_web2wap fills wap_url and wap_pattern, and handleWeb2WapUrls
 * checks, rewrites and emits wap_url with "type\tpv". The reducer adds up the pv values for each
 * wap URL.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.wapdig.UrlPrefixUtils;
import com.sohu.searchhub.data2.TcWeb2WapUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyOfMrWeb2WapGenerator extends Configured implements Tool
{
	/**
	 * Keeps per-record results in instance fields shared by its methods, so every record must
	 * start with clear and then run tc_web2wap before handleWeb2WapUrls.
	 */
	private static class ScanMapper extends Mapper<Object, Text, Text, Text> 
	{	    
	    	TcWeb2WapUrl tc;
	    	RedirectUrlGenerator redirect_generator;
	    	InvalidParmsTrimer invalid_parms_trimer;
	    	// 存放仅以domain作为标识的规则
	    	HashSet<String> site_dict = new HashSet<String>();
	    	
			/**
			 * Prefixes read from levelsite.txt; a wap URL passes when it begins with any of them,
			 * tested in list order.
			 */
			ArrayList<String> levelsite_dict = new ArrayList<String>();
	    	/**
	    	 * First tab field of the rule the last mapping hit; while it stays empty,
	    	 * handleWeb2WapUrls skips every site and rule check and counts the record under "no
	    	 * pattern urls".
	    	 */
	    	String wap_pattern = "";
	    	String wap_url = "";
	    	String pc_url = "";
	    	
	    	/**
	    	 * Taken from the job setting "type"; it names the counter group, is the first field of
	    	 * every emitted value, and "Display" turns on pv summing in map.
	    	 */
	    	String type = "";
	    	Integer pv = 0;
	    	
	    	// 适配的site和pattern
	    	HashSet<String> ada_site = new HashSet<String>();
	    	HashSet<String> ada_prefix = new HashSet<String>();
	    	
	    	/**
	    	 * Loading happens in three stages with different failure handling: errors in the
	    	 * mapping tables or in site.txt and levelsite.txt are only printed, but a missing or
	    	 * malformed adaption.txt makes setup throw and the task fail.
	    	 */
	    	@Override
		protected void setup(Mapper.Context context) 
				throws IOException, InterruptedException 
		{
	    		try
	    		{
	    			
				FileSplit fileSplit = (FileSplit)context.getInputSplit();
	    			System.out.println(fileSplit.getPath());
	    			
	    			type = context.getConfiguration().get("type");
		    		// A fresh Configuration is used rather than the job's, so the filesystem is
		    		// resolved from the default configuration files on the task's classpath.
		    		FileSystem filesys = FileSystem.get(new Configuration());
	    			
		    		tc = TcWeb2WapUrl.getInstance();

		    		// The file names are appended without a separator, so this value must end with
		    		// one, e.g. "/data/w2w/" gives "/data/w2w/city.list".
		    		String web2wap_path = context.getConfiguration().get("web2wap_path");
		    		
		    		BufferedReader city_data_reader = new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "city.list")),"gbk"));
				TcWeb2WapUrl.cityData.fillData(city_data_reader);
				
				BufferedReader lashou_reader = new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "lashoucate.lst")),"gbk"));
				TcWeb2WapUrl.lashoucate.fillData(lashou_reader);

				BufferedReader pc_reader = new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "mapweb2wap.lst")),"gbk"));
				TcWeb2WapUrl.pcweb2wap.fillData(pc_reader);
				
				BufferedReader soso_reader = new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "soweb2wap.lst")),"gbk"));
				TcWeb2WapUrl.soweb2wap.fillData(soso_reader);

				List<BufferedReader> readers = new ArrayList<BufferedReader>(); 
				readers.add(new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "pattern_sogou.xml")),"gbk")));
				readers.add(new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "url_sogou.xml")),"gbk")));
				// Both XML rule files go in one call so fillMultiData receives them together.
				TcWeb2WapUrl.xmlWeb2wap.fillMultiData(readers);

				BufferedReader tc_reader = new BufferedReader(new InputStreamReader(filesys.open(new Path(web2wap_path + "tc2wap.list")),"gbk"));
				tc.fillData(tc_reader);
				
	    		}
	    		catch (Exception e)
	    		{
	    			// If tc was never assigned, each later tc_web2wap call throws inside its own
	    			// catch, wap_url stays empty and records are counted as "null wap url".
	    			e.printStackTrace();
	    		}
	    		
	    		// These rule files and the ones below are relative names, resolved against the
	    		// task's working directory.
	    		redirect_generator = new RedirectUrlGenerator("redirect_rule.txt", "redirect_err.txt");
	    		invalid_parms_trimer = new InvalidParmsTrimer("invalid_parms2.txt");

			// load [site rule]
	    		try
	    		{
	    			BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
	    			String line;
	    			while ((line = reader.readLine()) != null) {
	    				// A blank line trims to an empty string and is still added; in
	    				// levelsite_dict such an entry matches every URL, because indexOf("")
	    				// returns 0.
	    				line = line.trim();
	    				if (line.startsWith("#")) {
	    					continue;
	    				}
	    				site_dict.add(line);
	    			}
	    			reader.close();
	    			
	    			reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
	    			while ((line = reader.readLine()) != null) {
	    				line = line.trim();
	    				if (line.startsWith("#")) {
	    					continue;
	    				}
	    				levelsite_dict.add(line);
	    			}
	    			reader.close();
	    		}
	    		catch (Exception e)
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		// load [adaption.txt]
	    		BufferedReader reader = new BufferedReader(new FileReader(new File("adaption.txt")));
	    		String line;
	    		// Only lines whose first field is "site" or "prefix" are kept; such a line with no
	    		// tab throws on segs[1].
	    		while ((line = reader.readLine()) != null)
	    		{
	    			String[] segs = line.split("\t");
	    			
	    			if (segs[0].equals("site"))
	    			{
	    				ada_site.add(segs[1]);
	    			}
	    			else if (segs[0].equals("prefix"))
	    			{
	    				ada_prefix.add(segs[1]);
	    			}
	    		}
	    		reader.close();
		}
	    	
	    	/**
	    	 * With a pattern, the wap URL must match a level-site prefix or a listed domain, an
	    	 * error-redirect pattern drops it, a redirect pattern rewrites it, and invalid
	    	 * parameters are trimmed; without a pattern it is emitted unchanged.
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
	    			// The domain check runs even when a prefix already matched; either match is
	    			// enough.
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
							// The redirect rewrite comes before trimming, so trimInvalidParms
							// works on the redirected URL with the same pattern.
							context.getCounter(type, "redirect url").increment(1);
							wap_url = redirect_generator.getRedirectUrl(wap_pattern, wap_url);
						}
						
			    		String new_url = invalid_parms_trimer.trimInvalidParms(wap_url, wap_pattern);
			    		
			    		// The "invalid parms" counter grows only when trimming actually changed
			    		// the URL.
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
    				// The value has the form "Display\t37", and the reducer parses its second
    				// field.
    				context.write(new Text(wap_url), new Text(new String(type + "\t" + pv.toString())));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	/**
	    	 * A null result leaves wap_url null, which handleWeb2WapUrls counts as "null wap url";
	    	 * empty hit_rule text leaves wap_pattern at the empty value set by clear.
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
	    	 * The host is checked first, and the URL prefix is looked up only when the host is not
	    	 * in ada_site; a matching PC URL is written with the same "type\tpv" value format.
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

	    	/**
	    	 * type is kept, because it is set once per task in setup.
	    	 */
	    	public void clear()
	    	{
	    		wap_pattern = "";
	    		wap_url = "";
	    		pc_url = "";
	    		pv = 0;
	    	}
	    	
	    @Override
	    protected void map(Object key, Text value, Context context) 
	    		throws IOException, InterruptedException 
	    {
	    		// clear the initial value
	    		clear();
	    	
	    		FileSplit fs = (FileSplit)context.getInputSplit();

	    		String[] segs = value.toString().split("\t");
	    		
			// Records whose first field does not start with "http" produce no output and no
			// counter.
			if (segs[0].startsWith("http"))
	    		{
	    			pc_url = segs[0];
	    			
	    			if (type.equals("Display")) {
	    				// The pv is the sum of fields 1 to 10, e.g. ten fields of 2 give 20; with
	    				// 10 or fewer extra fields pv stays 0, and a non-numeric field throws
	    				// NumberFormatException.
	    				if (segs.length > 10) {
	    					for (int i = 1; i <= 10; i += 1)
	    					{
	    						pv += (new Integer(segs[i]));
	    					}
	    				}
	    			}
	    			
	    			// handle web2wap
	    			tc_web2wap(pc_url);
	    			handleWeb2WapUrls(context);
	    		}
	    }
	}

	/**
	 * The framework does not guarantee the order of values, so which 100 are summed is
	 * unspecified; e.g. 150 values of 2 each give 200.
	 */
	private static class ScanReducer extends Reducer<Text, Text, Text, Text> 
	{
		@Override
		public void reduce(Text key, Iterable<Text> values, Context context) throws IOException, InterruptedException 
		{
			// 每个url的pv值只保留前100个
			int count = 0;
			Integer pv = 0;
			
			for (Text val : values)
			{
				String[] segs = val.toString().split("\t");

				if (count >= 100)
				{
					break;
				}
				
				pv += new Integer(segs[1]);
				count++;
			}
			context.write(key, new Text(pv.toString()));
		}
	}
	
	public int run(String[] args) throws Exception 
	{
			// Settings not made here, including "type" and "web2wap_path", must come from getConf,
			// which ToolRunner fills from generic options such as -D.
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
		Tool tool = new CopyOfMrWeb2WapGenerator();
		System.exit(ToolRunner.run(tool, args));
	}

}
