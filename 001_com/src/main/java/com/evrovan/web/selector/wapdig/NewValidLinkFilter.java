/*
 * Loads history_urls.txt, one trimmed URL per line, into a set. It then reads link2url.txt line by
 * line and checks whether each line's first tab field is one of those URLs.
 */
package com.evrovan.web.selector.wapdig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;

public class NewValidLinkFilter {

	public static void main(String[] args) throws Exception {

		String history_url_path = "history_urls.txt";
		// Both files are opened by relative path, so the program must run from the directory that
		// holds them.
		BufferedReader reader = new BufferedReader(new FileReader(new File(history_url_path)));
		HashSet<String> history_urls = new HashSet<String>();
		String line = null;
		while ((line = reader.readLine()) != null) {
			history_urls.add(line.trim());
		}
		reader.close();

		String link2word_path = "link2url.txt";
		HashSet<String> link_dict = new HashSet<String>();
		reader = new BufferedReader(new FileReader(new File(link2word_path)));
		while ((line = reader.readLine()) != null) {
			String[] segs = line.split("\t");
			if (history_urls.contains(segs[0])) {
			}
		}
	}
}
