/*
 * Loads a pattern list into static tables and answers which patterns match a URL. init must run
 * before getDomain or getPrefix, and each call adds to the same tables, so loading twice merges
 * the lists. Patterns beginning with "http" are URL prefixes, kept in a set with their lengths
 * grouped by host. All others are domain patterns grouped by registered domain.
 */
package com.evrovan.antispam.tobemark;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GetUrlPattern {
	
	private static Map<String, Set<String>> domainPattern = new HashMap<String, Set<String>>();//保存域名的类
	private static Set<String> domains = new HashSet<String>();
	/**
	 * Per host, the distinct lengths of its prefix patterns.
	 */
	private static Map<String, ArrayList<Integer>> prefixLengths = new HashMap<String, ArrayList<Integer>>(); //保存前缀信息
	private static Set<String> prefixs = new HashSet<String>();
	public static int init(String patternLst) throws IOException {//读取存放url pattern的文本
		InputStreamReader isr = new InputStreamReader(new FileInputStream(patternLst));
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		String items[];
		int length;
		String pattern;
		while ((line = br.readLine()) != null) {
			items = line.split("\t");
			pattern = items[0];
			if (pattern.startsWith("http")) {
				prefixs.add(pattern);
				String site = WebUtils.getHost(pattern);
				length = pattern.length();
				if (prefixLengths.containsKey(site)) {
					ArrayList<Integer> len1 = prefixLengths.get(site);
					if (!len1.contains(length)) {
						len1.add(length);
					}
				} else {
					ArrayList<Integer> len1 = new ArrayList<Integer>();
					len1.add(length);
					prefixLengths.put(site, len1);
				}
			} else {
				domains.add(pattern);
				String domain = WebUtils.getDomain(("http://" + pattern + "/"));
				if (domainPattern.containsKey(domain)) {
					Set<String> patterns = domainPattern.get(domain);
					if (!patterns.contains(pattern)) {
						patterns.add(pattern);
					}
				} else {
					Set<String> patterns = new HashSet<String>();
					patterns.add(pattern);
					domainPattern.put(domain, patterns);
				}
			}
		}
		// Sorting once after all lines are read lets the getPrefix methods walk each list from its
		// end, trying the longest prefix first.
		Iterator<Map.Entry<String, ArrayList<Integer>>> iter = prefixLengths
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ArrayList<Integer>> entry = iter.next();
			ArrayList<Integer> val = entry.getValue();
			Collections.sort(val);
		}
		return 0;
	}
	
	/**
	 * Returns 1 and fills domainsRes with every domain pattern that is a suffix of the URL's host,
	 * longest first; otherwise returns 0 with the list cleared. For host a.b.com it tests a.b.com,
	 * b.com and com, each also with a leading dot.
	 */
	public static int getDomain(String url, ArrayList<String> domainsRes){
		int flag = 0;
		domainsRes.clear();
		String domain = WebUtils.getDomain(url);
		if (domainPattern.containsKey(domain)) {
			Set<String> patterns = domainPattern.get(domain);
			String site = WebUtils.getHost(url);
			String arr[] = site.split("\\.");	
			for(int i = 0; i < arr.length; ++i)//遍历host的子域名
			{
				StringBuffer sBuffer = new StringBuffer();
				for(int j = i; j < arr.length - 1; ++j){
					sBuffer.append(arr[j] + ".");
				}
				sBuffer.append(arr[arr.length - 1]);
				String tmp1 = sBuffer.toString();
				String tmp2 = "." + tmp1;
				if(patterns.contains(tmp1)){
					domainsRes.add(tmp1);
					flag = 1;
				}
				if(patterns.contains(tmp2)){
					domainsRes.add(tmp2);
					flag = 1;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Returns the longest registered prefix of this host that the URL starts with, or null. With
	 * lengths [20, 35] and a 30-character URL, 35 is skipped and only the first 20 characters are
	 * looked up.
	 */
	public static String getPrefix(String url){//在host后查找前缀信息
		String site = WebUtils.getHost(url);
		if(prefixLengths.containsKey(site)){
			ArrayList<Integer> len = prefixLengths.get(site);
			int length = url.length();
			for(int i = len.size() - 1; i >= 0; --i){
				int plen = len.get(i);
				if(plen > length){
					continue;
				}
				String prefix = url.substring(0, plen);
				if(prefixs.contains(prefix)){
					return prefix;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same walk, but collects every matching prefix, longest first, and returns 1 if any matched.
	 */
	public static int getPrefix(String url, ArrayList<String> prefixsRes){
		int flag = 0;
		prefixsRes.clear();
		String site = WebUtils.getHost(url);
		if(prefixLengths.containsKey(site)){
			ArrayList<Integer> len = prefixLengths.get(site);
			int length = url.length();
			for(int i = len.size() - 1; i >= 0; --i){
				int plen = len.get(i);
				if(plen > length){
					continue;
				}
				String prefix = url.substring(0, plen);
				if(prefixs.contains(prefix)){
					prefixsRes.add(prefix);
					flag = 1;
				}
			}
		}
		return flag;
	}
	
	/**
	 * Manual check: loads a local pattern file and prints the domain patterns matching one URL.
	 */
	public static void main(String[] args) throws IOException {//测试主函数
		String url = "http://www.65152.com/html/201302/1073.html";			
		String path = "D://prefix_text.txt";
		GetUrlPattern.init(path);
		ArrayList<String> prefixs = new ArrayList<String>();
		int flag = getDomain(url, prefixs);
		System.out.println(flag);
		if(flag == 0){
			return;
		}
		for(String prefix : prefixs){
			System.out.println(prefix);
		}
	}
}
