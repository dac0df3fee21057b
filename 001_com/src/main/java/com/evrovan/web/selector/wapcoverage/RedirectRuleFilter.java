package com.evrovan.web.selector.wapcoverage;

import com.evrovan.web.selector.wapdig.UrlUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * to filter out rules that are not proper redirection rules
 */
public class RedirectRuleFilter {

	/**
	 * A redirect to a homepage or error page counts as a broken rule, not a usable one.
	 */
	static boolean IsRedirectErrer(String url) {
		if(UrlUtils.urlIsHomepage(url) || UrlUtils.urlIsErrorPage(url))
			return true;
		return false;
	}
	
	/**
	 * read in the redirect rules
	 * write out the redirect rules which properly conforms to the redirection criteria
	 * write out the redirect rules that fail the redirection criteria
	 */
	public static void main(String[] args) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(new File("redirect.txt")));
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File("redirect_rule.txt")));
		BufferedWriter writer_err = new BufferedWriter(new FileWriter(new File("redirect_err_rule.txt")));
		BufferedWriter writer_fail = new BufferedWriter(new FileWriter(new File("redirect_fail.txt")));
		String line;
		while((line = reader.readLine()) != null){
			// Input line: pattern, url count, redirected count, then pairs of redirect path and
			// count.
			String[] segs = line.split("\t");
			int all_num = new Integer(segs[1]);
			int redirect_num = new Integer(segs[2]);
			//all redirected urls of this pattern must be redirected to the same path, 
			//this ratio could not be less than 0.90
			if(redirect_num*10>all_num*9){
				// at least the count of redirected urls must be equal 
				//or more than sample size(currently set to 10)
				if(redirect_num < 10)
					continue;
				// Exactly one path/count pair, so that path is the only redirect target.
				if(segs.length == 5){
					if(IsRedirectErrer(segs[3])){
						writer_err.write(segs[0]+"\n");
					}else{
						writer.write(segs[0]+"\t"+segs[3]+"\n");
					}
					continue;
				}
				String max_redirect_path = "";
				int max_redirect_num = -1;
				// Picks the most common target; on equal counts the earlier pair wins because the
				// comparison is strict.
				for(int i=3;i<segs.length;i+=2){
					int pattern_redirect_num = new Integer(segs[i+1]);
					if(pattern_redirect_num > max_redirect_num){
						max_redirect_num = pattern_redirect_num;
						max_redirect_path = segs[i];
					}
				}
				
				// The top target must also hold more than 90% of the redirected urls.
				if(max_redirect_num*10>redirect_num*9){
					if(IsRedirectErrer(max_redirect_path)){
						writer_err.write(segs[0]+"\n");
					}else{
						writer.write(segs[0]+"\t"+max_redirect_path+"\n");
					}
				}else{
					writer_fail.write(segs[0]+"\n");
				}
				continue;
			}
			// Patterns below the 90% ratio but with more than 20% redirected are recorded as
			// failures; lower ratios are dropped silently.
			if(redirect_num*5>all_num){
				writer_fail.write(segs[0]+"\n");
			}
		}
		reader.close();
		writer.close();
		writer_err.close();
		writer_fail.close();
	}
}
