/*
 * Builds one URLPattern tree per host from URLs and folds insignificant branches into their
 * parents. Each URL has its path normalised by InfoLibrary.PreProcessPath. It then goes to the
 * root for its host, which is created with the host as its only fragment, and is inserted there;
 * the count of the pattern it lands on is incremented. merge walks each tree depth first. The
 * static patCountMap holds pattern counts supplied from outside and is shared by every instance.
 */
package com.evrovan.web.selector.urlpattern;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.mutable.MutableLong;

/**
 * This module is used for URL pattern related functions.
 * 
 */
public class UrlPatternUtility {
	static class PatternCount {
		long count_exact = 0;
		long count_not_exact = 0;
		long count_parent_total_with_sub = 0;
		String site = "";
		String pat = "";
	};

	// Map from host into corresponding URLPattern.
	public Map<String, URLPattern> hostPatMap = new TreeMap<String, URLPattern>();
	// Map from pattern into corresponding PatternCount.
	public static Map<String, PatternCount> patCountMap = new TreeMap<String, PatternCount>();

	public void buildPatterns(InputStream is, long max_urls_count)
			throws IOException {
		String line = null;
		int count = 0;

		for (BufferedReader br = new BufferedReader(new InputStreamReader(is)); (line = br
				.readLine()) != null;) {
			// read a line
			String url = line;
			if (url.length() < 10) {
				continue;
			}
			int pos = url.indexOf("/", 8);
			if (pos == -1) {
				continue;
			}
			// Only the path is normalised, as a path; the scheme and host must stay a parsable URL.
			url = url.substring(0, pos + 1) + InfoLibrary.PreProcessPath(url.substring(pos + 1));
			String host = URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			if (rootPat == null) {
				PatternInfo patInfo = new PatternInfo(host);
				rootPat = new URLPattern(patInfo, null);
				hostPatMap.put(host, rootPat);
			}
			URLPattern pattern = URLPattern.insertUrl(url, rootPat);
			if (pattern == null) {
				continue;
			}
			// count_ counts URLs that end at this exact pattern. The load stops once count exceeds
			// max_urls_count; a value of 0 or less means no limit.
			++pattern.count_;
			++count;
			if (max_urls_count > 0 && count > max_urls_count) {
				break;
			}
			if (count % 10000 == 0) {
				System.err.println("Load Progress: " + count);
			}
		}
	}

	public void buildPatterns(List<String> vec) {
		for (String url : vec) {
			if (url.length() < 10) {
				continue;
			}

			// The URL is split at the first slash after the host, the same way as in the stream
			// overload.
			int pos = url.indexOf("/", 8);
			url = url.substring(0, pos + 1) + InfoLibrary.PreProcessPath(url.substring(pos + 1));
			String host = URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			if (rootPat == null) {
				PatternInfo patInfo = new PatternInfo(host);
				rootPat = new URLPattern(patInfo, null);
				hostPatMap.put(host, rootPat);
			}
			URLPattern pattern = URLPattern.insertUrl(url, rootPat);
			++pattern.count_;
		}
	}
	
	/**
	 * Marks each child whose subtree is not significant, then adds each marked child's total to
	 * this pattern's own count and drops the child. Removal happens in a second loop because the
	 * children map cannot be changed while it is being iterated.
	 */
	public void mergeChildren(URLPattern pattern) {
		pattern.updateChildrenCount();
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : pattern.children
				.entrySet()) {
			URLPattern child = childEntry.getValue();
			child.updateChildrenCount();
			if (child.isSignificant()) {
				System.out.println("is significant: "
						+ childEntry.getKey());
			} else {
				System.out.println("is not significant: "
						+ child.getCountWithChildren()
						+ ":" + pattern.getCountWithChildren() + " "
						+ childEntry.getKey() + " of " + pattern.getPath());
				to_be_merged.add(childEntry.getKey());
			}
		}
		for (PatFrags patFrags : to_be_merged) {
			merge2Patterns(pattern, pattern.children.get(patFrags));
			pattern.children.remove(patFrags);
		}
	}

	/**
	 * Adds the total that addTotalTo gathers from p_src to p_dst.count_. p_src itself is left
	 * unchanged, and the caller must remove it.
	 */
	void merge2Patterns(URLPattern p_dst, URLPattern p_src) {
		MutableLong tmp_count = new MutableLong(0);
		p_src.addTotalTo(tmp_count);
		p_dst.count_ += tmp_count.toLong();
	}
	
	/**
	 * Post-order: children are merged before their parent, so each parent works on subtrees that
	 * are already folded. Leaves return at once.
	 */
	public void merge(URLPattern pattern){
		// depth first traverse
		if (pattern.children.isEmpty()){
			return;
		}
		for (URLPattern child : pattern.children.values()){
			merge(child);
		}
		pattern.mergeChildren();
	}


	/**
	 * Builds 1000 URLs under one host that differ only in a numeric segment. It then runs the same
	 * rearrange, merge and write steps as the reducer and prints the result.
	 */
	static void test1(){
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < 1000; i++) {
			urls.add("http://foo.bar/a1/"+i+"_"+"a");
		}
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(urls);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.reArrangeChildPatFrags();
			upu.merge(rootPat);
		}
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb);
			System.out.print(sb);
		}
	}

	/**
	 * Loads at most 1,000,000 URLs from a local file and prints every host's merged tree.
	 */
	static void test2() throws IOException {
		InputStream is = new FileInputStream("/DATA/devuser/workspace/patterns/urls/urls.0932-0932.com");
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(is, 1000000);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.reArrangeChildPatFrags();
			upu.merge(rootPat);
		}
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb);
			System.out.print(sb);
		}
	}

	public static void main(String[] args) throws IOException {
		test2();
	}

}
