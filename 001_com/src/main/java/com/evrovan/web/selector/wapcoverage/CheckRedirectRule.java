/*
 * Tests redirect rules by rebuilding redirect URLs and printing mismatches. main loads pattern to
 * redirect pattern from columns 0 and 3 of redirect_rule.txt. For each line of redirect_urls.txt
 * whose pattern has a rule, main rebuilds the redirect URL from column 1 and prints the line when
 * it differs from column 3.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

// redirect url 
// 测试是否合理
public class CheckRedirectRule {

	/**
	 * The i-th string from getArgs(src_pattern) is replaced in the redirect pattern by the i-th
	 * value extracted from the URL with the pattern's regex, pairing only up to the shorter list.
	 * For example, with 3 args and 2 values, only the first two are replaced. Empty values leave
	 * their arg unchanged, and a null list prints the inputs and returns the redirect pattern as
	 * is.
	 */
	public static String getRedirectUrl(String src_pattern, String src_url,
			String redirect_pattern) {
		String dest_url = redirect_pattern;

		String regex = MappingUtils.getRegex(src_pattern);
		List<String> parms = MappingUtils.getParms(src_url, regex);
		List<String> args = MappingUtils.getArgs(src_pattern);

		if(args == null || parms == null){
			System.out.println(src_pattern+"\t"+src_url+"\t"+redirect_pattern);
			return dest_url;
		}
		
		int min = (args.size()>parms.size())?parms.size():args.size();
		
		for (int i = 0; i < min; i++) {
			if (parms.get(i).length() > 0) {
				dest_url = dest_url.replace(args.get(i), parms.get(i));
			}
		}
		
		return dest_url;
	}

	public static void main(String[] args) throws IOException {
		// read redirect rule
		// src ==> redirect
		BufferedReader reader = new BufferedReader(new FileReader(new File(
				"redirect_rule.txt")));
		HashMap<String, String> pattern_map = new HashMap<String, String>();

		String line;
		while ((line = reader.readLine()) != null) {
			String segs[] = line.split("\t");

			// pattern ==> redirect_pattern
			pattern_map.put(segs[0], segs[3]);
		}

		reader.close();

		reader = new BufferedReader(new FileReader(
				new File("redirect_urls.txt")));
		
		while ((line = reader.readLine()) != null) {
			String segs[] = line.split("\t");
			if(!pattern_map.containsKey(segs[0])){
				continue;
			}
			
			String url = segs[1];
			
			String redirect_url = getRedirectUrl(segs[0], url,
					pattern_map.get(segs[0]));
			
			// Lines with fewer than four columns are never reported, since they have no expected
			// URL to compare against.
			if(segs.length > 3 && !redirect_url.equals(segs[3])){
				System.out.println(line);
				System.out.println(url+"\t"+segs[3]+"\t"+redirect_url+"\t"+pattern_map.get(segs[0]));
			}
		}
	}
}
