/*
 * Loads redirect rules (normalized source pattern to redirect pattern, tab-separated) and a set of
 * redirect-error patterns. It then answers whether a pattern redirects and builds the redirected
 * URL. Every lookup first normalizes the incoming pattern with PatternNormalizer, so keys in the
 * files must already be in normalized form.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class RedirectUrlGenerator {
	
	HashMap<String, String> redirect_rule = new HashMap<String, String>();
	HashSet<String> redirect_err = new HashSet<String>();
	
	RedirectUrlGenerator(String redirect_rule_file, 
			String redirect_err_file) 
	throws IOException{
		BufferedReader reader = new BufferedReader(new FileReader(new File(redirect_rule_file)));
		String line;
		while((line = reader.readLine()) != null){
			String[] segs = line.split("\t");
			// Lines without exactly two tab fields are ignored.
			if(segs.length==2){
				redirect_rule.put(segs[0], segs[1]);
			}
		}
		reader.close();
		
		reader = new BufferedReader(new FileReader(new File(redirect_err_file)));
		while((line = reader.readLine()) != null){
			// Whole untrimmed lines become the error keys.
			redirect_err.add(line);
		}
		reader.close();
	}

	public boolean isRedirect(String url_pattern){

		String norm_pattern = PatternNormalizer.normalizePattern(url_pattern);
		if(redirect_rule.containsKey(norm_pattern)){
			return true;
		}
		return false;
	}
	
	public boolean isRedirectError(String url_pattern){
		String norm_pattern = PatternNormalizer.normalizePattern(url_pattern);
		if(redirect_err.contains(norm_pattern)){
			return true;
		}
		return false;
	}
	
	public String getRedirectUrl(String src_pattern, String src_url){

		String norm_pattern = PatternNormalizer.normalizePattern(src_pattern);
		if(redirect_rule.containsKey(norm_pattern)){
			String redirect_pattern = redirect_rule.get(norm_pattern);
			String redirect_url = getRedirectUrl(norm_pattern, src_url, redirect_pattern);
			return redirect_url;
		}
		// Returns null when no rule exists; NewUrlGenerator calls isRedirect first, so it only
		// calls this for patterns that have a rule.
		return null;
	}
	
	/**
	 * Each placeholder text args[i] in redirect_pattern is replaced, at every occurrence, by the
	 * value captured at the same index from src_url. An empty capture leaves its placeholder in
	 * place, and null lists return the redirect pattern unchanged.
	 */
	public static String getRedirectUrl(String src_pattern, String src_url, String redirect_pattern){
		String dest_url = redirect_pattern;
		String regex = MappingUtils.getRegex(src_pattern);
		List<String> parms = MappingUtils.getParms(src_url, regex);
		List<String> args = MappingUtils.getArgs(src_pattern);
		if(args == null || parms == null)
			return dest_url;
		int min = args.size()>parms.size()?parms.size():args.size();
		for(int i=0; i<min; ++i){
			if(parms.get(i).length()>0){
				dest_url = dest_url.replace(args.get(i), parms.get(i));
			}
		}
		return dest_url;
	}
	
}
