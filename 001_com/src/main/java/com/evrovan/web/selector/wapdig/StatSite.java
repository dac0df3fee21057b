/*
 * Lists the URLs in adaption4.txt whose domain is not yet adapted. The adapted domains come from
 * adaption_info.txt: "prefix" rows add the domain that URLUtils.getDomainWithoutPort takes from
 * column two, and "site" rows add column two as is. The first column of each unmatched line goes
 * to added_redirect.txt.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;

public class StatSite {
	public static void main(String[] args) throws Exception {
		// load 全部已适配
		BufferedReader reader = new BufferedReader( new FileReader(new File("adaption_info.txt")) );
		HashSet<String> ada_sites = new HashSet<String>();
		String line;
		while ( ( line = reader.readLine() ) != null ) {
			String segs[] = line.split("\t");
			// Rows with any other first column add nothing.
			if ( segs[0].equals("prefix") ) {
				String site = URLUtils.getDomainWithoutPort(segs[1]);
				ada_sites.add(site);
			} else if ( segs[0].equals("site") ) {
				String site = segs[1];
				ada_sites.add(site);
			}
		}
		reader.close();

		BufferedWriter writer = new BufferedWriter( new FileWriter(new File("added_redirect.txt")) );
		reader = new BufferedReader( new FileReader( new File("adaption4.txt")) );
		while ( (line = reader.readLine()) != null ) {
			String segs[] = line.split("\t");
			String site = URLUtils.getDomainWithoutPort(segs[0]);
			if ( !ada_sites.contains(site) ) {
				writer.write(segs[0]);
				writer.newLine();
			}
		}

		reader.close();
		writer.close();
	}
}
