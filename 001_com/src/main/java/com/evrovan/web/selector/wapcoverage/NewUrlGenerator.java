/*
 * Hadoop mapper that tags each input line with a type ("1", "2" or "3") based on the name of the
 * directory two levels above its input file. For types 1 and 2 it keeps only URLs judged to be wap
 * and rewrites them. A URL counts as wap when it starts with any prefix from levelsite.txt, or
 * when its host without port is listed in site.txt. For a wap URL with a pattern, an error-listed
 * pattern drops the URL, a redirect rule rewrites it, and invalid parameters are then trimmed.
 * setup must run before map or getNewUrl, because both read the dictionaries and helpers it
 * builds.
 */
package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class NewUrlGenerator extends Mapper<Object, Text, Text, Text> {
	
	/**
	 * Built in setup from redirect_rule.txt and redirect_err.txt, read from the task's working
	 * directory.
	 */
	RedirectUrlGenerator redirect_generator;
	InvalidParmsTrimer invalid_parms_trimer;
	/**
	 * Exact host names; a URL's host without port is looked up here.
	 */
	HashSet<String> site_dict = new HashSet<String>();
	/**
	 * URL prefixes, matched with indexOf(...) == 0, so a URL qualifies when it begins with any
	 * entry; each lookup scans the whole list.
	 */
	ArrayList<String> levelsite_dict = new ArrayList<String>();
	
	@Override
	protected void setup(Context context) 
	throws IOException, InterruptedException {
		redirect_generator = new RedirectUrlGenerator(
				"redirect_rule.txt", "redirect_err.txt");
		invalid_parms_trimer = new InvalidParmsTrimer(
				"invalid_parms2.txt");
		
		try{
			// Lines starting with "#" are skipped; blank lines are skipped only for levelsite, so an
			// empty string can still enter site_dict.
			BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
			String line;
			while((line = reader.readLine())!=null) {
				line = line.trim();
				if(line.startsWith("#"))
					continue;
				site_dict.add(line);
			}
			reader.close();

			reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
			while((line = reader.readLine())!=null) {
				line = line.trim();
				if(line.startsWith("#") || line.length() == 0)
					continue;
				levelsite_dict.add(line);
			}
			reader.close();
		}catch (Exception e) {
			// Wraps any read error so the task fails in setup instead of running with partial
			// dictionaries.
			throw new IOException(e);
			}
	}
	
	/**
	 * Applies the same wap test and rewrite as handleWeb2WapUrls, but prints the decision and the
	 * final URL to stdout instead of writing output or counters.
	 */
	public void getNewUrl(String url, String pattern){
		boolean is_wap = false;
		for(int i=0; i<levelsite_dict.size(); ++i) {
			if(url.indexOf(levelsite_dict.get(i)) == 0){
				is_wap = true;
				break;
			}
		}
		String site = URLUtils.getDomainWithoutPort(url);
		if(site_dict.contains(site)){
			is_wap = true;
		}
		System.out.println(is_wap);
		if(!is_wap)
			return;
		if(pattern!=null && pattern.length()>0){
			if(redirect_generator.isRedirectError(pattern))
				return;
			if(redirect_generator.isRedirect(pattern)){
				url = redirect_generator.getRedirectUrl(pattern, url);
			}
			String new_url = invalid_parms_trimer.trimInvalidParms(url, pattern);
			if(!new_url.equals(url)){
				url = new_url;
			}
		}
		System.out.println(url);
	}
	
	private void handleWeb2WapUrls(Text value, Context context, String type) {
		// A record must split into exactly three tab fields, and the pattern is the first
		// space-separated token of the third field; any other shape is passed through with its
		// first field as the URL and counted as "no pattern urls".
		String[] segs = value.toString().split("\t");
		String url = "";
		if(segs.length == 3) {
			String[] segs2 = segs[2].trim().split(" ");
			String pattern = segs2[0];

			url = segs[0];
			boolean is_wap = false;
			for(int i=0; i<levelsite_dict.size(); ++i) {
				if(url.indexOf(levelsite_dict.get(i)) == 0){
					is_wap = true;
					break;
				}
			}
			String site = URLUtils.getDomainWithoutPort(url);
			if(site_dict.contains(site)){
				is_wap = true;
			}
			if(!is_wap) {
				context.getCounter(type, "not wap url").increment(1);
				return;
			}
			if(pattern!=null && pattern.length()>0){
				// The error check comes before the redirect check, so a pattern in both sets drops
				// the URL instead of redirecting it.
				if(redirect_generator.isRedirectError(pattern)){
					context.getCounter(type, "err url").increment(1);
					return;
				}
				if(redirect_generator.isRedirect(pattern)){
					context.getCounter(type, "redirect url").increment(1);
					// Trimming below runs on the already redirected URL but still uses the
					// original source pattern.
					url = redirect_generator.getRedirectUrl(pattern, url);
				}
				String new_url = invalid_parms_trimer.trimInvalidParms(url, pattern);
				if(!new_url.equals(url)){
					url = new_url;
					context.getCounter(type, "invalid parms").increment(1);
				}
			}
		}else{
			context.getCounter(type, "no pattern urls").increment(1);
			url = segs[0];
		}
		URLUtils.getDomainWithoutPort(url);
		context.getCounter(type, "today urls").increment(1);
		try {
			// Write failures are printed and swallowed, so the map task continues with the next
			// record.
			context.write(new Text(url), new Text(type));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		
	}
	
	@Override
	protected void map(Object key, Text value, Context context) 
	throws IOException, InterruptedException {
		FileSplit fs = (FileSplit) context.getInputSplit();
		// For a file at .../newweb2wap/<dir>/part, the grandparent name "newweb2wap" selects type
		// "2"; any name containing neither marker is history, and the whole input line is emitted
		// unchanged as the key.
		String fname = fs.getPath().getParent().getParent().getName();
		if(fname.indexOf("displayweb2wap")>=0) {//today's present web2wap urls
			handleWeb2WapUrls(value, context, "1");
		}else if(fname.indexOf("newweb2wap")>=0){//today's newly discovered web2wap urls
			handleWeb2WapUrls(value, context, "2");
		}else{
			context.getCounter("3", "history urls").increment(1);
			context.write(value, new Text("3"));
		}
	}
	
	public static void main(String[] args) throws Exception {
		NewUrlGenerator g = new NewUrlGenerator();
		g.setup(null);
		String url = "http://wap.aibang.com/biz.d?m=biz&id=1953160838-409542570";
		String pattern = "http://wap.aibang.com/biz.d?m=biz&id=$1-$2";
		g.getNewUrl(url, pattern);
	}
}
