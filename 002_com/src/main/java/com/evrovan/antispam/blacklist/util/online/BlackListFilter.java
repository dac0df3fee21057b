/*
 * Decides whether a URL is blacklisted using two separate sets of rules: one built from bean
 * objects (addDomain, buildDomain, buildPrefix) and queried by dealBlackList, and one built from
 * tab-separated text lines (addDomain with a rank, buildDomainSet, addPrefix) and queried by
 * isBlackList. Domain rules are first collected in a list, then sorted and folded into either a
 * top map or a normal map keyed by host. A lookup checks the exact host first and then each parent
 * domain. Prefix rules are then matched against leading substrings of the URL. Every query
 * rewrites hitItem, so getHitItem and getDealbean describe only the most recent call.
 */
package com.evrovan.antispam.blacklist.util.online;

import com.evrovan.antispam.blacklist.bean.online.BlackListBean;
import com.evrovan.antispam.blacklist.bean.online.BlackListDomain;
import com.evrovan.antispam.blacklist.bean.online.BlackListPrefix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlackListFilter {

	/**
	 * Holds domains only until buildDomain, which sorts this list, folds it into a map and empties
	 * it.
	 */
	private ArrayList<BlackListDomain> domain_List = new ArrayList<BlackListDomain>();
	private ArrayList<String> prefix_List = new ArrayList<String>();
	
	private HashMap<String, BlackListDomain> topDomain_set  = new HashMap<String, BlackListDomain>();
	private HashMap<String, BlackListDomain> domain_set = new HashMap<String, BlackListDomain>();
	private HashMap<String, BlackListPrefix> prefix_set = new HashMap<String, BlackListPrefix>();
	/**
	 * These bound the substring lengths that the prefix lookup tries; a minimum of 0 means no
	 * prefix has been recorded yet.
	 */
	private int prefixMaxLen = 0;
	private int prefixMinLen = 0;
	
	private BlackListBean dealbean = null;
	
	
	/**
	 * topDomain_set and dealbean are not reset here.
	 */
	public void clear_domain(){
		domain_set.clear();
		
		domain_List.clear();
		prefix_set.clear();
		prefix_List.clear();
		prefixMaxLen = 0;
		prefixMinLen = 0;
	}
	
	public void addDomain(String key, String value){
		BlackListDomain domain = new BlackListDomain(key, value);
		domain_List.add(domain);
	}
	
	public void addDomain(BlackListDomain domain){		
		domain_List.add(domain);		
	}
	
	public void buildDomain(boolean isTop){
		// Entries that share a formatted url are put into the map in sorted order, so the one that
		// sorts last ends up stored.
		Collections.sort(domain_List);
		
		BlackListDomain domain = null;
		BlackListDomain t_domain = null;
		
		HashMap<String, BlackListDomain> insertSet = null;
		String url = null;
		for (int i=0; i<domain_List.size(); i++){
			domain = domain_List.get(i);
			if (isTop)
			  insertSet = topDomain_set;
			else
			  insertSet = domain_set;
			
			url = domain.getFormatUrl();
			t_domain = insertSet.get(url);
			if (t_domain == null){
				insertSet.put(url, domain);
			}
				
			else{
				// A replacing sub entry takes over the earlier entry's self flags, and any other
				// replacing entry takes over its sub flags, so the two halves of one host's rule
				// survive together.
				if (domain.isSub()){		
					domain.setSelf(t_domain.isSelf());
					domain.setSelfAllow(t_domain.isSelfAllow());
					if (domain.isSub())
						if (domain.isSub()){
						   if (t_domain.isSelf() && t_domain.isSelfAllow()){
						   }
						}
				} else {
					domain.setSub(t_domain.isSub());
					domain.setSubAllow(t_domain.isSubAllow());
				}
					
				insertSet.put(url, domain);
			}
		}
		
		domain_List.clear();
	}
	
	
	public void buildPrefix(String key, String value){
		BlackListPrefix prefix = new BlackListPrefix(key, value);
		
		String url = prefix.getUrl();
		String t_url = null;
		for (int i=prefix_List.size()-1; i>=0; i--){
			t_url = prefix_List.get(i);
			if (url.startsWith(t_url) == false){
				prefix_set.remove(t_url);
				prefix_List.remove(i);
			}
		}
		
		BlackListPrefix t_prefix = prefix_set.get(url);
		// When the url is already present, the existing entry is kept.
		if (t_prefix == null)
			prefix_set.put(url, prefix);
		
		if (url.length() > prefixMaxLen)
			prefixMaxLen = url.length();
		
		if ((url.length() < prefixMinLen) || (prefixMinLen == 0))
			prefixMinLen = url.length();
		
		prefix_List.add(url);
	}
	
	/**
	 * Does the same as buildPrefix, but without the pruning and without touching prefix_List.
	 */
	public void buildPrefixApp(BlackListPrefix prefix){		
		String url = prefix.getUrl();		
		BlackListPrefix t_prefix = prefix_set.get(url);
		if (t_prefix == null)
			prefix_set.put(url, prefix);
		
		if (url.length() > prefixMaxLen)
			prefixMaxLen = url.length();
		
		if ((url.length() < prefixMinLen) || (prefixMinLen == 0))
			prefixMinLen = url.length();
		
	}
	
	
	public boolean dealBlackList(String url){
		
		// Only hitItem is cleared; dealbean keeps the bean from the last hit.
		hitItem = "";
		if (dealDomainBlackList(url))
		  return true;
		
		if (dealPrefixBlackList(url))
		  return true;
		
		return false;
	}
	
	//domain
	private boolean dealDomainBlackList(String url){
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0)
			return false;
		domainBegin += 3;
		int domainEnd = 0;

		// Get domain/host name
		for (	domainEnd = domainBegin;
				domainEnd < url.length()
						&& url.charAt(domainEnd) != ':'
						&& url.charAt(domainEnd) != '/'; domainEnd++)
			;
		String domainName = url.substring(domainBegin, domainEnd);
		BlackListDomain value = domain_set.get(domainName);
		
		// A self rule for the exact host decides the result either way, so an allowed host returns
		// false without any parent domain being checked.
		if (value != null && value.isSelf()){
			if (value.isSelfAllow() == false){
				dealbean = value;
				hitItem = "cdomain " + domainName;
			}				
			return value.isSelfAllow() == false;			 
		}
			
		
		value = topDomain_set.get(domainName);
		if (value != null && value.isSelf()){
			if (value.isSelfAllow() == false){
				dealbean = value;
				hitItem = "tdomain " + domainName;
			}				
			return value.isSelfAllow() == false;
		}
			

		// Walks up one label at a time, e.g. "a.b.com" to "b.com" to "com". The first parent found
		// in either map decides the result by its sub-allow flag.
		while (true) {
			String upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null)
				break;
			domainName = upperDomainName;
			value = domain_set.get(upperDomainName);
			if (value != null) {
				if (value.isSubAllow() == false){
					dealbean = value;
					hitItem = "cdomain " + domainName;
				}					
				return value.isSubAllow() == false;
			}
			value = topDomain_set.get(upperDomainName);
			if (value != null) {
				if (value.isSubAllow() == false){
					dealbean = value;
					hitItem = "tdomain " + domainName;
				}					
				return value.isSubAllow() == false;
			}	
		}
		return false;
		
	}
	
	private boolean dealPrefixBlackList(String url){
		String furl = url;
		BlackListPrefix value = prefix_set.get(furl);
		// An exact match counts only when it is inclusive; otherwise the loop below runs, and it
		// starts one character short of the full URL.
		if (value != null){
			if (value.isInclusive()){
				if (value.isAllow() == false){
					dealbean = value;
					hitItem = "prefix " + furl;
				}
				return value.isAllow() == false;
			}
		}
		
		// Tries the longest candidate first, so the longest matching prefix wins. For example,
		// with a maximum of 20 and a URL of 30 characters, lengths 20 down to the minimum are
		// tried.
		for (int i=Math.min(prefixMaxLen, furl.length() - 1); i>=prefixMinLen; i--) {
			String prefixName = furl.substring(0, i);
			value = prefix_set.get(prefixName);
			if (value != null){
				if (value.isAllow() == false){
					dealbean = value;
					hitItem = "prefix " + prefixName;
				}				
				return value.isAllow() == false;
			}
		}
		
		return false;
	}
	
	
	
	public void printInfo(){
		System.out.println("topDomain_set.size=" + topDomain_set.size());
		System.out.println("domain_set.size=" + domain_set.size());
		System.out.println("prefix_set.size=" + prefix_set.size());
	}
	
	public void printDomain_set(){
		Iterator<Map.Entry<String, BlackListDomain>> iter = topDomain_set.entrySet().iterator();
		Map.Entry<String, BlackListDomain> entry;
		System.out.println("topDomain_set.size=" + topDomain_set.size());
		while (iter.hasNext()) {
			entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue().showItem() + "\t" + entry.getValue().showMatch());
		}
		
		System.out.println("domain_set.size=" + domain_set.size());
		iter = domain_set.entrySet().iterator();
		while (iter.hasNext()) {
			entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue().showItem() + "\t" + entry.getValue().showMatch());
		}
	}
	
	public void printPrefix_set(){
		Iterator<Map.Entry<String, BlackListPrefix>> iter = prefix_set.entrySet().iterator();
		Map.Entry<String, BlackListPrefix> entry;
		while (iter.hasNext()) {
			entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue().showItem() + "\t" + entry.getValue().showMatch());
		}
	}

	public BlackListBean getDealbean() {
		return dealbean;
	}
	
/////////////////////////////////////////////////////////////////////////
/////////////////////////////////////////////////////////////////////////
	public int prefixMaxLength = 0;
	public int prefixMinLength = 0;
	public ArrayList<ItemRank> domainList = new ArrayList<ItemRank>();
	public ArrayList<String> prefixList = new ArrayList<String>();
	public HashMap<String, DomainValue> topDomainSet = new HashMap<String, DomainValue>();
	public HashMap<String, DomainValue> domainSet = new HashMap<String, DomainValue>();
	public HashMap<String, PrefixValue> prefixSet = new HashMap<String, PrefixValue>();

	/**
	 * Holds the last hit as "<type> <key>", where type is cdomain, tdomain or prefix; getHitItem
	 * splits it at the first space.
	 */
	public String hitItem = "";
	public void addDomain(String info, int rank){
		ItemRank item = new ItemRank();
		item.name = info;
		item.rank = rank;
		
		domainList.add(item);
		
	}
	
	public void buildDomainSet(boolean isTop){
		// Sort order comes from ItemRank's comparison, which main below demonstrates.
		Collections.sort(domainList);
		for (int i=0; i<domainList.size(); i++){
			String line = domainList.get(i).name;
			
			// Each line is "domain<TAB>flag". A line without a tab makes indexOf return -1, and
			// substring then throws.
			String domainName = line.substring(0, line.indexOf("\t"));
			boolean allow = line.substring(line.indexOf("\t") + 1).equals("ALLOWED");
			// A leading "." means the rule covers subdomains only; the dot is stripped before
			// storing.
			if (domainName.startsWith(".")){
				insertDomain(domainName.substring(1), allow, "sub", isTop);
			}				
			else{
				insertDomain(domainName, allow, "all", isTop);
			}
				
		}
		domainList.clear();
	}
	
	public void addPrefix(String line){
		String[] items = line.split("\t");
		
		// Lines without exactly three tab-separated fields are silently ignored.
		if (items.length != 3)
			return;
		
		String prefixName = items[0].toLowerCase();
		boolean inclusive = items[1].equals("INCLUSIVE");
		boolean allow = items[2].equals("ALLOWED");
		
		if (prefixName.indexOf("/", 8) < 0)
			prefixName += "/";
				
		PrefixValue value = prefixSet.get(prefixName);
		if (value == null) {
			value = new PrefixValue(inclusive, allow);
			prefixSet.put(prefixName, value);
		} else {
			// A repeated prefix overwrites the stored flags, while prefixList gets the name a
			// second time.
			value.inclusive = inclusive;
			value.allow = allow;
		}
		
		if (prefixName.length() > prefixMaxLength)
			prefixMaxLength = prefixName.length();
		if ((prefixName.length() < prefixMinLength) || (prefixMinLength == 0))
			prefixMinLength = prefixName.length();
		
		prefixList.add(prefixName);
	}	
	
	public boolean isBlackList(String url){
		
		hitItem = "";
		if (isDomainBlackList(url))
		  return true;
		
		if (isPrefixBlackList(url))
		  return true;
		
		return false;
	}
	
	private boolean isDomainBlackList(String url){
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0)
			return false;
		domainBegin += 3;
		int domainEnd = 0;

		// Get domain/host name
		for (	domainEnd = domainBegin;
				domainEnd < url.length()
						&& url.charAt(domainEnd) != ':'
						&& url.charAt(domainEnd) != '/'; domainEnd++)
			;
		String domainName = url.substring(domainBegin, domainEnd);
		DomainValue value = domainSet.get(domainName);
		// Unlike dealDomainBlackList, this path requires the self flag here and the sub flag in
		// the walk below before an entry can decide.
		if (value != null &&  value.self ) {
			if(value.selfAllow == false){
				hitItem = "cdomain " + domainName;
			}
			return value.selfAllow == false;
			
		}
		value = topDomainSet.get(domainName);
		if (value != null && value.self){
			if(value.selfAllow == false){
				hitItem = "tdomain " + domainName;
			}
			return value.selfAllow == false;
		}

		while (true) {
			String upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null)
				break;
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			if (value != null && value.sub) {
				if(value.subAllow == false){
					hitItem = "cdomain " + domainName;
				}
				return value.subAllow == false;
			}
			value = topDomainSet.get(upperDomainName);
			if (value != null && value.sub){
				if(value.subAllow == false){
					hitItem = "tdomain " + domainName;
				}
				return value.subAllow == false;
			}
		}
		return false;
		
	}
	
	private boolean isPrefixBlackList(String url){
		// The URL is lowercased so that it can match the lowercased keys stored by addPrefix.
		String furl = url.toLowerCase();
		PrefixValue value = prefixSet.get(furl);
		if (value != null){
			if (value.inclusive){
				if(value.allow == false){
					hitItem = "prefix " + furl;
				}
				return value.allow == false;
			}
		}
		
		for (int i=Math.min(prefixMaxLength, furl.length() - 1); i>=prefixMinLength; i--) {
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if (value != null){
				if(value.allow == false){
					hitItem = "prefix " + prefixName;
				}
				return value.allow == false;
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds the rule line that caused the last hit, e.g. "cdomain b.com" whose entry has self
	 * false gives ".b.com\tDISALLOWED". It looks only in domainSet, topDomainSet and prefixSet.
	 */
	public String getHitItem(){
		if(hitItem == null || hitItem.equals(""))
			return "";
		String type = hitItem.substring(0, hitItem.indexOf(" "));
		String key = hitItem.substring(hitItem.indexOf(" ") + 1);
		if(type.equals("cdomain")){
			DomainValue value = domainSet.get(key);
			if(value.self == false){
				return "." + key + "\tDISALLOWED";
			}else{
				return key + "\tDISALLOWED";
			}
		}else if(type.equals("tdomain")){
			DomainValue value = topDomainSet.get(key);
			if(value.self == false){
				return "." + key + "\tDISALLOWED";
			}else{
				return key + "\tDISALLOWED";
			}
		}else if(type.equals("prefix")){
			PrefixValue value = prefixSet.get(key);
			if(value.inclusive == true){
				return key + "\tINCLUSIVE\tDISALLOWED";
			}else{
				return key + "\tEXCLUSIVE\tDISALLOWED";
			}
		}
		return "";
		
	}
	
	private String getUpperDomain(String domainName) {
		// Drops everything up to and including the first dot: "a.b.com" gives "b.com", while "com"
		// and "a." give null, which ends the walk.
		int pos = domainName.indexOf(".");
		if (pos < 0 || pos == domainName.length() - 1)
			return null;

		return domainName.substring(pos + 1);
	}
	
	
	// "all" //host sub host
	// "sub" //sub host
	private void insertDomain(String domainName, boolean allow, String type, boolean isTop) {
		HashMap<String, DomainValue> insertSet = null;
		if (isTop)
			insertSet = topDomainSet;
		else
			insertSet = domainSet;
		if (type.equals("all")) {
			DomainValue value = insertSet.get(domainName);
			if (value == null) {
				value = new DomainValue(true, allow, true, allow);
				insertSet.put(domainName, value);
			} else {
				if (value.self == false) {
					value.self = true;
					value.selfAllow = allow;
				}
				if (value.sub == false) {
					value.sub = true;
					value.subAllow = allow;
				}
			}
		}

		if (type.equals("sub")) {
			DomainValue value = insertSet.get(domainName);
			if (value == null) {
				value = new DomainValue(false, allow, true, allow);
				insertSet.put(domainName, value);
			} else {
				value.sub = true;
				value.subAllow = allow;
			}
		}		

	}

	public void printDomainSet(){
		Iterator<Map.Entry<String, DomainValue>> iter = topDomainSet.entrySet().iterator();
		Map.Entry<String, DomainValue> entry;
		while(iter.hasNext()){
			entry = iter.next();
			// The "t:" and "n:" markers tell top-map entries from normal-map entries.
			System.out.println("t:" + entry.getKey() + "\t" + entry.getValue());
		}
		iter = domainSet.entrySet().iterator();
		while(iter.hasNext()){
			entry = iter.next();
			System.out.println("n:" + entry.getKey() + "\t" + entry.getValue());
		}
	}
	
	public void printPrefixSet(){
		Iterator<Map.Entry<String, PrefixValue>> iter = prefixSet.entrySet().iterator();
		Map.Entry<String, PrefixValue> entry;
		while(iter.hasNext()){
			entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue());
		}
	}

	
	/**
	 * Sorts "ab" with rank 1 and ".ab" with rank 2 and prints them, showing the order in which
	 * buildDomainSet will apply such lines.
	 */
	public static void main(String[] args) {
		ArrayList<ItemRank> tl = new ArrayList<ItemRank>();
		ItemRank ir = null;
		ir = new ItemRank();
		ir.name = "ab";
		ir.rank = 1;
		tl.add(ir);
		ir = new ItemRank();
		ir.name = ".ab";
		ir.rank = 2;
		tl.add(ir);
		
		Collections.sort(tl);
		System.out.println(tl.get(0).name);
		System.out.println(tl.get(1).name);
	}
		

}
