/*
 * Loads two tab-separated list files into lookup maps and answers whether a URL matches an entry.
 * Domain entries are keyed by host, and prefix entries by a lowercased URL prefix. loadList must
 * run first, because it fills domainSet and prefixSet and sets the prefix length bounds that every
 * lookup reads. A domain lookup tries the exact host, then each parent domain found by dropping
 * the leftmost label. A prefix lookup tries the whole URL, then shorter prefixes. isBlackList is
 * true when the deciding entry is not ALLOWED, while hitBlackItem returns a description only for
 * ALLOWED entries.
 */
package com.evrovan.antispam.blacklist;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WhiteList {

	/**
	 * self and selfAllow apply to the host named by the key itself; sub and subAllow apply to
	 * hosts below it, which are reached by stripping labels.
	 */
	class DomainValue {
		boolean self;
		boolean selfAllow;
		boolean sub;
		boolean subAllow;
		public DomainValue(boolean self, boolean selfAllow, boolean sub, boolean subAllow) {
			super();
			this.self = self;
			this.selfAllow = selfAllow;
			this.sub = sub;
			this.subAllow = subAllow;
		}
		@Override
		public String toString() {
			return self + "\t" + selfAllow + "\t" + sub  + "\t" + subAllow;
		}
		
	}
	
	class PrefixValue {
		boolean inclusive;
		boolean allow;
		public PrefixValue(boolean inclusive, boolean allow) {
			super();
			this.inclusive = inclusive;
			this.allow = allow;
		}
	}
	
	int prefixMaxLength = 0;
	int prefixMinLength = 0;   
	
	HashMap<String, DomainValue> domainSet = new HashMap<String, DomainValue>();
	
	HashMap<String, PrefixValue> prefixSet = new HashMap<String, PrefixValue>();
	
	public void loadList(String domainList, String siteList) {
		if ( domainList != null) {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(domainList), "gbk"));
				String line = br.readLine();
				while(line != null) {
					// A line without a tab is skipped.
					if (line.indexOf("\t") < 0) {
						line = br.readLine();
						continue;
					}
					String domainName = line.substring(0, line.indexOf("\t"));
					// Only the exact text ALLOWED after the first tab counts as allowed; any other
					// value, including one with trailing text, is stored as not allowed.
					boolean allow = line.substring(line.indexOf("\t") + 1).equals("ALLOWED");
					// A leading dot marks a subdomain-only entry stored under the bare name, so
					// ".b.com" is kept as key "b.com" with only sub set.
					if ( domainName.startsWith(".")) {
						insertDomain(domainName.substring(1), allow, "sub");
					}else {
						insertDomain(domainName, allow, "all");
					}
					line = br.readLine();
				}
				br.close();
			}catch(Exception e ){
				e.printStackTrace();
			}
		}
		
		if (siteList != null ) {
			try { 
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(siteList), "gbk"));
				String line = br.readLine();
				while(line != null) {
					 String[] items = line.split("\t");
					 if(items.length == 3) {
						 String prefixName = items[0].toLowerCase();
						 boolean inclusive = items[1].equals("INCLUSIVE");
						 boolean allow = items[2].equals("ALLOWED");
						 if ( prefixName.indexOf("/", 8) < 0) {
							prefixName += "/";
						 }
						// A repeated prefix keeps one entry and takes the flags of its last line.
						PrefixValue value = prefixSet.get(prefixName);
						if ( value == null ) {
							value = new PrefixValue(inclusive, allow);
							prefixSet.put(prefixName, value);
						} else {
							value.inclusive = inclusive;
							value.allow = allow;
						}
						if (prefixName.length() > prefixMaxLength) {
							prefixMaxLength = prefixName.length();
						}
						if ((prefixName.length() < prefixMinLength) || (prefixMinLength == 0)) {
							prefixMinLength = prefixName.length();	
						}
					 }
					line = br.readLine();
				}
				br.close();
			}catch(Exception e) {
				e.printStackTrace();	
			}
		}
	}
	
	/**
	 * The domain check runs first, so a domain entry decides before any prefix is looked at.
	 */
	public boolean isBlackList( String url ) {
		if ( this.isDomainBlackList(url) ) {
			return true;
		}
		if ( this.isPrefixBlackList(url)) {
			return true;
		}
		return false;
	}
	
	public String hitBlackItem(String url) {
		String hitItem = null;
		hitItem = this.hitDomainItem(url);
		if ( hitItem != null ) {
			return hitItem;
		}
		hitItem = this.hitPrefixItem(url);
		if ( hitItem != null ) {
			return hitItem;
		}
		return null;
	}
	
	/**
	 * Fills result as well as returning the text; arr[1] is the matched host or prefix, so
	 * "...domain\tb.com\ttrue" sets url to "b.com". On a miss, type and url keep their old values.
	 */
	public String hitBlackItem(String url, HitResult result) {
		String hitItem = null;
		hitItem = this.hitDomainItem(url);
		if ( hitItem != null ) {
			result.isHit = true;
			result.type = HitResult.HitType.domain;
			result.result = hitItem;
			String[] arr = hitItem.split("\t");
			if (arr.length > 1) {
				result.url = arr[1];
			}
			return hitItem;
		}
		hitItem = this.hitPrefixItem(url);
		if ( hitItem != null ) {
			result.isHit = true;
			result.type = HitResult.HitType.prefix;
			result.result = hitItem;
			String[] arr = hitItem.split("\t");
			if (arr.length > 1) {
				result.url = arr[1];
			}
			return hitItem;
		}
		result.isHit = false;
		result.result = null;
		return null;
	}
	
	private boolean isDomainBlackList( String url ) {
		
		int domainBegin = url.indexOf("://");
		if ( domainBegin < 0) {
			return false;
		}
		domainBegin += 3;
		int domainEnd = url.indexOf("/", domainBegin);
		if ( domainEnd < 0 ) {
			domainEnd = url.length();
		}
		String domainName = url.substring(domainBegin, domainEnd);
		
		// An exact host decides only if a non-dot line set self; a key created by a dot line alone
		// falls through to the parent walk.
		DomainValue value = domainSet.get(domainName);
		if ( value != null && value.self) {
			return !value.selfAllow;
		}
		
		// The walk tests only parents, and only their sub flags. For "a.b.com" it tries "b.com"
		// and then "com", so ".b.com" never matches "b.com" itself. The first parent with sub set
		// decides.
		while(true) {
			String upperDomainName = this.getUpperDomain(domainName);
			if ( upperDomainName == null ) {
				break;
			}
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			if ( value != null && value.sub ) {
				return !value.subAllow;
			}
		}
		return false;
	}
	
	private boolean isPrefixBlackList(String url) {
		String furl = url.toLowerCase();
		PrefixValue value = prefixSet.get(furl);
		if ( value != null && value.inclusive) {
			return !value.allow;
		}
			
		// Capping at length-1 keeps every candidate a strict prefix, because the whole URL was
		// already tried. With max 20 and a 19-character URL, the loop starts at 18. The longest
		// stored prefix wins, whatever its inclusive flag.
		int maxLen = Math.min(prefixMaxLength, furl.length() - 1);
		for (int i = maxLen; i >= prefixMinLength; i--) {
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if ( value != null )  {
				return !value.allow;
			}
		}
		return false;
	}
	
	private String hitDomainItem( String url ) {
		int domainBegin = url.indexOf("://");
		if ( domainBegin < 0) {
			return null;
		}
		domainBegin += 3;
		int domainEnd = url.indexOf("/", domainBegin);
		if ( domainEnd < 0 ) {
			domainEnd = url.length();
		}
		String domainName = url.substring(domainBegin, domainEnd);
		// Prints the host, and each parent tried below, to standard output on every call.
		System.out.println("test:" + domainName);
		
		DomainValue value = domainSet.get(domainName);
		if ( value != null && value.self ) {
			if (value.selfAllow) {
				return "Product Whitelist ALLOWED! domain\t" + domainName + "\t"+ value.selfAllow;
			}
			return null;
		}
		
		// A parent with sub set ends the walk, either with a description when allowed or with null
		// when not.
		while(true) {
			String upperDomainName = this.getUpperDomain(domainName);
			if ( upperDomainName == null ) {
				return null;
			}
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			System.out.println(upperDomainName);
			if ( value != null && value.sub ) {
				if (value.subAllow) {
					return "Product Whitelist ALLOWED! domain\t" + domainName + "\t"+ value.subAllow;
				}
				return null;
			}
		}
	}
	
	private String hitPrefixItem(String url) {
		String furl = url.toLowerCase();
		PrefixValue value = prefixSet.get(furl);
		if ( value != null ) {
			if ( value.inclusive && value.allow ) {
				return "Product Whitelist ALLOWED! prefix\t" + furl + "\t" + value.inclusive + "\t" + value.allow;
			}
			// As in isPrefixBlackList, an exact match decides only when the entry is inclusive.
			if ( value.inclusive ) {
				return null;
			}
		}
		int maxLen = Math.min(prefixMaxLength, furl.length() - 1);
			
		// Unlike isPrefixBlackList, the scan goes on past entries that are not both inclusive and
		// allowed, so a shorter qualifying prefix can still be returned.
		for (int i = maxLen; i >= prefixMinLength; i--) {
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if ( value != null && value.inclusive && value.allow )  {
				return "Product Whitelist ALLOWED! prefix\t" + prefixName + "\t" + value.inclusive + "\t" + value.allow;
			}
		}
		return null;
	}
	
	/**
	 * Drops everything up to and including the first dot, so "a.b.com" gives "b.com". It returns
	 * null when there is no dot or the dot is the last character, which ends the parent walks.
	 */
	private String getUpperDomain(String domainName) {
		int pos = domainName.indexOf(".");
		if (pos >=0 && pos != (domainName.length()-1) ) {
			return domainName.substring(pos+1);
		}
		return null;
	}
	
	/**
	 * Load order matters. A new "all" entry sets both pairs of flags, but a later "all" line on an
	 * existing key changes only the self flags, so sub flags from an earlier dot line survive. A
	 * dot line overwrites only the sub flags.
	 */
	private void insertDomain(String domainName, boolean allow, String type) {
		if ( type.equals("all") ) {
			DomainValue value = domainSet.get(domainName);
			if ( value == null ) {
				value = new DomainValue(true, allow, true, allow);
				domainSet.put(domainName, value);
			}	else {
				value.self = true;
				value.selfAllow = allow;
			}
		}
		if (type.equals("sub")) {
			DomainValue value = domainSet.get(domainName);
			if ( value == null ) {
				value = new DomainValue(false, allow, true, allow);
				domainSet.put(domainName, value);
			}	else {
				value.sub = true;
				value.subAllow = allow;
			}
		}
	}

	void printDomainSet() {
		Iterator<Map.Entry<String, DomainValue>> iter = domainSet.entrySet().iterator(); 
		while(iter.hasNext()) {
			Map.Entry<String, DomainValue> entry = iter.next();
			System.out.println(entry.getKey() + "\t"+entry.getValue());
		}
	}
	
	/**
	 * Loads two fixed files and prints the result of one sample lookup.
	 */
	public static void main(String[] args) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		WhiteList bl = new WhiteList();
		bl.loadList("D://domain.lst", "D://site.lst");
		String url = "http://a.1905.com/1.html";
		String hit = bl.hitBlackItem(url);
		if ( hit != null) {
			System.out.println(hit + "\t" + url);
		} else {
			System.out.println("Product Whitelist doesn't allow or contain it");
		}
	}
}
