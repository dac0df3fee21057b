/*
 * Tags URLs from the input file args[0] into the output file args[1]: a URL starting with any
 * prefix from levelsite.txt is written with "\t0", otherwise one whose portless domain appears in
 * site.txt gets "\t1", and all others are dropped. Both dictionaries are read from the working
 * directory.
 */
package com.evrovan.web.selector._sunjian_test;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class GetWapSiteUrl{
	
	public static void main(String args[]) throws Exception{
		HashSet<String> site_dict = new HashSet<String>();
		ArrayList<String> levelsite_dict = new ArrayList<String>();
		
		// Lines starting with "#" are skipped in both dictionary files; blank lines are still
		// added to the site set, but not to the levelsite prefixes.
		BufferedReader reader = new BufferedReader(new FileReader(new File("site.txt")));
		String line;
		while((line = reader.readLine()) != null){
			line = line.trim();
			if(line.startsWith("#")){
				continue;
			}
			site_dict.add(line);
		}
		reader.close();
		
		reader = new BufferedReader(new FileReader(new File("levelsite.txt")));
		while((line = reader.readLine()) != null){
			line = line.trim();
			if(line.isEmpty() || line.startsWith("#")){
				continue;
			}
			levelsite_dict.add(line);
		}
		reader.close();
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(args[1])));
		reader = new BufferedReader(new FileReader(new File(args[0])));
		String url;
		while((line = reader.readLine()) != null){
			String site_s;
			// Input lines are used untrimmed, so a leading space stops any prefix match.
			url = line;
			boolean flag = false;
			for(int i=0;i<levelsite_dict.size();i++){
				// indexOf(...) == 0 is a prefix test; the first matching prefix wins, and the
				// break keeps one output line per URL.
				if(url.indexOf(levelsite_dict.get(i)) == 0){
					writer.write(url+"\t0");
					writer.newLine();
					flag = true;
					break;
				}
			}
			if(flag){
				continue;
			}
			site_s = URLUtils.getDomainWithoutPort(url);
			if(site_dict.contains(site_s)){
				writer.write(url+"\t1");
				writer.newLine();
			}
		}
		reader.close();
		writer.close();
	}
}
