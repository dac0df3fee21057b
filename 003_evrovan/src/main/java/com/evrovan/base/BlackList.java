/*
 * Decides whether a URL is blocked, using two rule sets loaded from GBK text files: host rules
 * keyed by domain name, and URL-prefix rules keyed by a lowercased prefix. loadList fills
 * domainSet through insertDomain. It also fills prefixSet while tracking the shortest and longest
 * prefix lengths, which bound the later prefix scan. isBlackList and hitBlackItem run the domain
 * check first and the prefix check second. An allowed domain only ends the domain check, so a
 * blocking prefix can still match.
 */
package com.evrovan.base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlackList {
    /**
     * The longest and shortest stored prefix lengths bound the prefix scan; a minimum of 0 means
     * no prefix has been loaded yet.
     */
    int prefixMaxLength = 0;
	int prefixMinLength = 0;
	HashMap<String, DomainValue> domainSet = new HashMap<String, DomainValue>();
	HashMap<String, PrefixValue> prefixSet = new HashMap<String, PrefixValue>();
	
	/**
	 * Either path may be null to skip that file. An I/O error is printed and ends reading that
	 * file, keeping the lines already loaded.
	 */
	public void loadList(String domainList, String siteList)
	{
		if (domainList != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(domainList), "gbk"));
				String line = br.readLine();
				while (line != null) {
					// A line without a tab is skipped.
					if (line.indexOf("\t") < 0) {
						line = br.readLine();
						continue;
					}
					String domainName = line.substring(0, line.indexOf("\t"));
					// The whole text after the first tab must equal ALLOWED; any other status,
					// including one with trailing fields, blocks.
					boolean allow = line.substring(line.indexOf("\t") + 1).equals("ALLOWED");
					// A leading dot, as in .a.com, makes the rule cover only subdomains of a.com;
					// a bare a.com covers the domain and its subdomains.
					if (domainName.startsWith(".")) {
						insertDomain(domainName.substring(1), allow, "sub");
					} else {
						insertDomain(domainName, allow, "all");
					}
					
					line = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (siteList != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(siteList), "gbk"));
				String line = br.readLine();
				while (line != null) {
					String[] items = line.split("\t");
					if (items.length == 3) {
						String prefixName = items[0].toLowerCase();
						boolean inclusive = items[1].equals("INCLUSIVE");
						boolean allow = items[2].equals("ALLOWED");
						// 关于http://sports.163.com和http://sports.163.com/的处理
						if (prefixName.indexOf("/", 8) < 0) {
							prefixName += "/";
						}

						// A repeated prefix overwrites both flags, so the last line for a key
						// wins.
						PrefixValue value = prefixSet.get(prefixName);
						if (value == null) {
							value = new PrefixValue(inclusive, allow);
							prefixSet.put(prefixName, value);
						} else {
							value.inclusive = inclusive;
							value.allow = allow;
						}
						
						if (prefixName.length() > prefixMaxLength) {
							prefixMaxLength = prefixName.length();
						}
						
						if (prefixName.length() < prefixMinLength || prefixMinLength == 0) {
							prefixMinLength = prefixName.length();
						}
					}
					
					line = br.readLine();
				}
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * True when either check blocks; an allowed result from the domain check does not stop the
	 * prefix check.
	 */
	public boolean isBlackList(String url)
	{
		if (isDomainBlackList(url)) {
			return true;
		}
		
		if (isPrefixBlackList(url)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns a tab-separated description of the blocking rule, starting with domain or prefix, or
	 * null when neither check blocks.
	 */
	public String hitBlackItem(String url)
	{
		String hitItem = null;
		
		hitItem = hitDomainItem(url);
		if (hitItem != null) {
			return hitItem;
		}
		
		hitItem = hitPrefixItem(url);
		if (hitItem != null) {
			return hitItem;
		}
		
		return null;
	}
	
	private boolean isDomainBlackList(String url)
	{
		// The host is the text after :// up to the first ':' or '/', or to the end, and it is
		// matched case-sensitively. A URL without :// is never blocked by domain.
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0) {
			return false;
		}
		
		domainBegin += 3;
		int domainEnd = 0;
		for (domainEnd = domainBegin; domainEnd < url.length(); domainEnd++) {
			if (url.charAt(domainEnd) == ':' || url.charAt(domainEnd) == '/') {
				break;
			}
		}
		
		String domainName = url.substring(domainBegin, domainEnd);
		DomainValue value = domainSet.get(domainName);
		if (value != null && value.self) {
			return !value.selfAllow;
		}
		
		// Only an entry with its own-domain flag decides for the exact host. Otherwise parents are
		// tried in turn, and the nearest one with a subdomain rule decides. Example: a blocking
		// rule .b.c blocks x.b.c but not b.c.
		while (true) {
			String upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null) {
				break;
			}
			
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			if (value != null && value.sub) {
				return !value.subAllow;
			}
		}
		
		return false;
	}
	
	private boolean isPrefixBlackList(String url)
	{
		String furl = url.toLowerCase();
		
		// The whole URL decides only through an inclusive entry; a non-inclusive entry equal to
		// the URL does not match it.
		PrefixValue value = prefixSet.get(furl);
		if (value != null && value.inclusive) {
			return !value.allow;
		}
		
		for (int i = Math.min(prefixMaxLength, furl.length() - 1); i >= prefixMinLength; i--) {
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if (value != null) {
				return !value.allow;
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the same host extraction and rule order as isDomainBlackList, but reports the matching
	 * entry and prints each parent domain it tries.
	 */
	private String hitDomainItem(String url)
	{
		// 获取域名
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0) {
			return null;
		}
		
		domainBegin += 3;
		int domainEnd = 0;
		for (domainEnd = domainBegin; domainEnd < url.length(); domainEnd++) {
			if (url.charAt(domainEnd) == ':' || url.charAt(domainEnd) == '/') {
				break;
			}
		}
		
		if (domainEnd > url.length()) {
			domainEnd = url.length();
		}
		
		String domainName = url.substring(domainBegin, domainEnd);
		
		DomainValue value = domainSet.get(domainName);
		if (value != null && value.self) {
			if (!value.selfAllow) {
				return "domain\t" + domainName + "\t" + value.selfAllow;
			} else {
				return null;
			}
		}
		
		while (true) {
			String upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null) {
				break;
			}
			
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			System.out.println(upperDomainName);
			if (value != null && value.sub) {
				if (!value.subAllow) {
					return "domain\t" + domainName + "\t" + value.subAllow;
				} else {
					return null;
				}
			}
		}
		
		return null;
	}
	
	private String hitPrefixItem(String url)
	{
		String furl = url.toLowerCase();
		
		PrefixValue value = prefixSet.get(furl);
		// As in isPrefixBlackList, an exact inclusive entry and then the longest prefix decide,
		// so an allowed one is not passed over for a shorter blocking prefix.
		if (value != null && value.inclusive) {
			return value.allow ? null : "prefix\t" + furl + "\t" + value.inclusive + "\t" + value.allow;
		}
		
		for (int i = Math.min(prefixMaxLength, furl.length() - 1); i >= prefixMinLength; i--) {
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if (value != null) {
				return value.allow ? null : "prefix\t" + prefixName + "\t" + value.inclusive + "\t" + value.allow;
			}
		}
		
		return null;
	}
	
	/**
	 * Drops the first label: a.b.c gives b.c, while c and c. both give null.
	 */
	private String getUpperDomain(String domainName)
	{
		int pos = domainName.indexOf(".");
		if (pos < 0 || pos == domainName.length() - 1) {
			return null;
		} else {
			return domainName.substring(pos+1);
		}
	}
	
	/**
	 * Type all sets a flag only where none was set, so for each flag the first line wins, while
	 * type sub always overwrites the subdomain flags. Example: .a.com ALLOWED then a blocking
	 * a.com leaves subdomains allowed and a.com blocked.
	 */
	private void insertDomain(String domainName, boolean allow, String type) {
		if (type.equals("all")) {
			DomainValue value = domainSet.get(domainName);
			if (value == null) {
				value = new DomainValue(true, allow, true, allow);
				domainSet.put(domainName, value);
			} else {
				if (! value.self) {
					value.self = true;
					value.selfAllow = allow;
				} 
				
				if (!value.sub) {
					value.sub = true;
					value.subAllow = allow;
				} 
			}
		}
		
		if (type.equals("sub")) {
			DomainValue value = domainSet.get(domainName);
			if (value == null) {
				value = new DomainValue(false, allow, true, allow);
				domainSet.put(domainName, value);
			} else {
				value.sub = true;
				value.subAllow = allow;
			}
		}
	}
	
	void printDomainSet() {
		Iterator<Map.Entry<String, DomainValue>> iter = domainSet.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, DomainValue> entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue());
		}
	}

	/**
	 * Loads fixed rule files and reports load time and table sizes on standard error. It then
	 * writes each URL line prefixed by 1 when blocked or 0 otherwise.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		BlackList bl = new BlackList();
		System.err.println("start:" + f.format(new Date()));
		bl.loadList("/search/user/daemon/blacklist/domain.lst", "/search/user/daemon/blacklist/site.lst");
		System.err.println("end:  " + f.format(new Date()));
		System.err.println(bl.prefixMaxLength);
		System.err.println(bl.prefixMinLength);
		System.err.println(bl.prefixSet.size());
		System.err.println(bl.domainSet.size());

		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream("/search/user/daemon/blacklist/url.lst"), "gbk"));
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("/search/user/daemon/blacklist/url.lst.5"), "gbk"));
		String line = br.readLine();
		while (line != null) {
			boolean hit = bl.isBlackList(line);
			if (hit) {
				bw.write("1 " + line + "\n");
			} else {
				bw.write("0 " + line + "\n");
			}
			line = br.readLine();
		}
		
		System.err.println("exit: " + f.format(new Date()));
		br.close();
		bw.close();
    }

}
