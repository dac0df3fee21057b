/*
 * Loads known sites from site.txt, one trimmed line each. For each line of t.txt it takes the URL
 * in the second tab-separated field. It writes that URL to new_site.txt when
 * URLUtils.getDomainWithoutPort of it is not among the known sites.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;

public class IsNewWapSite {
	public static void main(String[] args) throws Exception {
		BufferedReader br=new BufferedReader(new FileReader(new File("site.txt")));
		HashSet<String> old_waps=new HashSet<String>();
		String line;
		while((line=br.readLine())!=null){
			old_waps.add(line.trim());
		}
		br.close();
		
		BufferedWriter bw=new BufferedWriter(new FileWriter(new File("new_site.txt")));
		br=new BufferedReader(new FileReader(new File("t.txt")));
		while((line=br.readLine())!=null){
			// A line without a tab makes segs[1] throw and stops the run.
			String segs[]=line.split("\t");
			String url=segs[1];
			String site=URLUtils.getDomainWithoutPort(url);
			if(!old_waps.contains(site)){
				bw.write(url);
				bw.newLine();				
			}
		}
		br.close();
		bw.close();
		
	}
}
