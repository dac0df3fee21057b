/*
 * Judges an InvalidModel invalid only if its text passes a chain of tests and its pages are mostly
 * short. isInvalidModel requires a '0', a match with some regex from init's first file, none of
 * the substrings from its second file, and either '>0<' or no digit 2-9 and no "10". Before init
 * both sets are empty, so no regex can match and nothing is judged invalid.
 */
package com.evrovan.web.selector.template_dig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;

public class Tag0InvalidModelFilter {
	HashSet<String> invalid_regex = new HashSet<String>();
	HashSet<String> invalid_filt = new HashSet<String>();
	
	/**
	 * Each line becomes one entry; an I/O error is printed, keeping whatever lines were already
	 * read.
	 */
	void init(String invalid_regex_file, String invalid_filt_file) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(new File(invalid_regex_file)));
			String line;
			while ((line = reader.readLine()) != null) {
				this.invalid_regex.add(line);
			}
			reader.close();
			
			reader = new BufferedReader(new FileReader(new File(invalid_filt_file)));
			while ((line = reader.readLine()) != null) {
				this.invalid_filt.add(line);
			}
			reader.close();
		}
		catch (Exception e) {
			e.printStackTrace();
        }
	}
	
	boolean filterByInvalidRegex(String post_cluster) {
		for (String re : invalid_regex) {
			if (post_cluster.matches(re))
				return false;
		}
		return true;
	}

	boolean filterByInvalidFilt(String post_cluster) {
		for (String ft : invalid_filt) {
			if (post_cluster.indexOf(ft) >= 0) {
				return true;
			}
		}
		return false;
	}

	boolean filterByRegex(String post_cluster) {
		if (post_cluster.indexOf(">0<") >= 0)
			return false;
		
		//pageno >= 2
		if (post_cluster.matches(".*[2-9].*") || post_cluster.matches(".*10.*")) {
			return true;
		}
		
		return false;
	}
	
	public boolean isInvalidModel(InvalidModel im) {
		if (im.invalid_text.indexOf('0') < 0)
			return false;
		if (filterByInvalidRegex(im.invalid_text))
			return false;
		if (filterByInvalidFilt(im.invalid_text))
			return false;
		if (filterByRegex(im.invalid_text)) {
			return false;
		}

		ArrayList<PageFeature> pfs = im.pages;
		int min_len = 10000000, max_len = 0, small_len = 0, n = pfs.size();
		int avg = 0;
		for (int i = 0; i < n ; i++) {
			if (pfs.get(i).text_len < min_len)
				min_len = pfs.get(i).text_len;
			if (pfs.get(i).text_len > max_len)
				max_len = pfs.get(i).text_len;
			if (pfs.get(i).text_len < 400)
				small_len++;
			avg += pfs.get(i).text_len;
		}
		// Needs a non-empty page list; with n = 0 this division throws.
		avg /= n;
		// invalid when fewer than a quarter of the pages have at least 400 chars of text
		if ((n - small_len) * 4 < n) {
			return true;
		}
		return false;
	}
}
