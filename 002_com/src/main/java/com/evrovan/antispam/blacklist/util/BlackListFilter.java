/*
 * Decides whether a URL is blacklisted by host and by URL prefix, through two parallel sets of
 * state that share hitItem and getUpperDomain. The bean side queues BlackListDomain objects with
 * addDomain, merges them into topDomain_set or domain_set with buildDomain, fills prefix_set with
 * buildPrefix or buildPrefixApp, and answers dealBlackList, keeping the matching bean for
 * getDealbean. The text side queues ranked lines, applies them with buildDomainSet, fills
 * prefixSet with addPrefix, and answers isBlackList, with getHitItem rebuilding the deciding line.
 * Domains must be built before querying, and each query tries host rules first, then prefixes.
 */
package com.evrovan.antispam.blacklist.util;

import com.evrovan.antispam.blacklist.bean.BlackListBean;
import com.evrovan.antispam.blacklist.bean.BlackListDomain;
import com.evrovan.antispam.blacklist.bean.BlackListPrefix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlackListFilter
{

	/**
	 * Queue of bean domain rules; addDomain fills it and buildDomain empties it after merging the
	 * entries into topDomain_set or domain_set.
	 */
	private ArrayList<BlackListDomain>	domain_List				= new ArrayList<BlackListDomain>();
	/**
	 * Urls added by buildPrefix, in insertion order; buildPrefix prunes this list and prefix_set
	 * together.
	 */
	private ArrayList<String>			prefix_List				= new ArrayList<String>();
	private HashMap<String, BlackListDomain>	topDomain_set	= new HashMap<String, BlackListDomain>();
		private HashMap<String, BlackListDomain>	domain_set	= new HashMap<String, BlackListDomain>();
	private HashMap<String, BlackListPrefix>	prefix_set	= new HashMap<String, BlackListPrefix>();
	/**
	 * Shortest and longest key lengths added to prefix_set, bounding the substring lengths
	 * dealPrefixBlackList tries; a minimum of 0 means no prefix yet.
	 */
	private int									prefixMaxLen			= 0;
	private int									prefixMinLen			= 0;
	/**
	 * Bean of the most recent disallowing match from dealBlackList; a later call that finds
	 * nothing leaves it as it was.
	 */
	private BlackListBean dealbean=null;
	/**
	 * Resets domain_set, the queued domains, the prefix map and list, and both length bounds;
	 * topDomain_set keeps its entries.
	 */
	public void clear_domain()
	{
		domain_set.clear();
		domain_List.clear();
		prefix_set.clear();
		prefix_List.clear();
		prefixMaxLen = 0;
		prefixMinLen = 0;
	}

	public void addDomain(String key, String value)
	{
		BlackListDomain domain=new BlackListDomain(key,value);
		domain_List.add(domain);
	}
	public void addDomain(BlackListDomain domain)
	{
		domain_List.add(domain);
	}

	/**
	 * Sorts the queue by BlackListDomain's own ordering and inserts each entry keyed by its
	 * formatted url into the top or non-top map chosen by isTop.
	 */
	public void buildDomain(boolean isTop)
	{
		Collections.sort(domain_List);
		BlackListDomain domain=null;
		BlackListDomain t_domain=null;
		HashMap<String, BlackListDomain>	insertSet=null;
		String url=null;
		
		for(int i=0;i<domain_List.size();i++)
		{
				domain=domain_List.get(i);
				if(isTop==true)
					insertSet=topDomain_set;
				else
					insertSet=domain_set;
				url=domain.getFormatUrl();
				
				t_domain=insertSet.get(url);
				if(t_domain==null)
					insertSet.put(url, domain);
				else
				{
					// A sub rule takes the self flags of the entry it replaces and a self rule
					// takes its sub flags, so one url can carry both kinds from separate entries,
					// while the later entry in sort order wins for its own kind.
					if(domain.isSub()==true)
					{
						domain.setSelf(t_domain.isSelf());
						domain.setSelfAllow(t_domain.isSelfAllow());
						if(domain.isSub()==true && domain.isSub()==true)
						{
							if(t_domain.isSelf()==true && t_domain.isSelfAllow()==true);
						}
					}
					else
					{
						domain.setSub(t_domain.isSub());
						domain.setSubAllow(t_domain.isSubAllow());
					}
					insertSet.put(url, domain);
				}
		}
		// Emptying the queue lets buildDomain run again for the other map without reinserting
		// these entries.
		domain_List.clear();
	}

	public void buildPrefix(String key, String value)
	{
		BlackListPrefix prefix=new BlackListPrefix(key,value);
		 String url=prefix.getUrl();
		String t_url=null;
		for (int i = prefix_List.size() - 1; i >= 0; i--)
		{
			t_url = prefix_List.get(i);
			if (url.startsWith(t_url) == false)
			{
				prefix_set.remove(t_url);
				prefix_List.remove(i);
			}
		}
		// An existing entry for the same url is kept, so the first bean wins, yet the url is still
		// appended to prefix_List.
		BlackListPrefix  t_prefix=prefix_set.get(url);
		if(t_prefix==null)
			prefix_set.put(url, prefix);
		if (url.length() > this.prefixMaxLen)
			prefixMaxLen = url.length();
		// A minimum of 0 means nothing was added yet, so the first url sets it.
		if (url.length() < prefixMinLen || prefixMinLen == 0)
			prefixMinLen = url.length();
		prefix_List.add(url);
	}
	/**
	 * Adds a prefix bean like buildPrefix but without pruning and without touching prefix_List.
	 */
	public void buildPrefixApp(BlackListPrefix prefix)
	{
		String url=prefix.getUrl();
		BlackListPrefix  t_prefix=prefix_set.get(url);
		if(t_prefix==null)
			prefix_set.put(url, prefix);
		if (url.length() > this.prefixMaxLen)
			prefixMaxLen = url.length();
		if (url.length() < prefixMinLen || prefixMinLen == 0)
			prefixMinLen = url.length();
	}
	/**
	 * Returns true when a domain rule or, failing that, a prefix rule disallows the url; hitItem
	 * is cleared first and set only on a disallowing match.
	 */
	public boolean dealBlackList(String url)
	{
		hitItem = "";
		if (dealDomainBlackList(url) == true)
			return true;
		if (dealPrefixBlackList(url) == true)
			return true;
		return false;
	}
	private boolean dealDomainBlackList(String url)
	{
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0)
			return false;
		domainBegin += 3;
		int domainEnd = 0;
		for (domainEnd = domainBegin; domainEnd < url.length(); domainEnd++)
		{
			if (url.charAt(domainEnd) == ':' || url.charAt(domainEnd) == '/')
				break;
		}
		String domainName = url.substring(domainBegin, domainEnd);

		// An exact host entry decides only when its self flag is set; domain_set is checked before
		// topDomain_set.
		BlackListDomain value = domain_set.get(domainName);
		if (value != null && value.isSelf() == true)
		{
			if (value.isSelfAllow() == false)
			{
				dealbean=value;
				hitItem = "cdomain " + domainName;
			}
			return !value.isSelfAllow();
		}

		value = topDomain_set.get(domainName);
		if (value != null && value.isSelf() == true)
		{
			if (value.isSelfAllow() == false)
			{
				dealbean=value;
				hitItem = "tdomain " + domainName;
			}
			return !value.isSelfAllow();
		}

		// Walks up parent domains, a.b.com then b.com then com; at each level domain_set is
		// checked before topDomain_set and the first entry found decides by its isSubAllow flag.
		String upperDomainName = null;
		for (;;)
		{
			upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null)
				return false;
			domainName = upperDomainName;
			value = domain_set.get(upperDomainName);
			if (value != null)
			{
				if (value.isSubAllow() == false)
				{
					dealbean=value;
					hitItem = "cdomain " + domainName;
				}
				return !value.isSubAllow();
			}
			value = topDomain_set.get(upperDomainName);
			if (value != null)
			{
				if (value.isSubAllow() == false)
				{
					dealbean=value;
					hitItem = "tdomain " + domainName;
				}
				return !value.isSubAllow();
			}
		}
	}
	private boolean dealPrefixBlackList(String url)
	{
		String furl = url.toLowerCase();
		BlackListPrefix value = prefix_set.get(furl);
		// Only an inclusive entry can match the whole url, because the loop below starts one
		// character shorter, so other entries match only strictly longer urls.
		if (value != null && value.isInclusive() == true)
		{
			if (value.isAllow() == false)
			{
				dealbean=value;
				hitItem = "prefix " + furl;
			}
			return !value.isAllow();
		}
		// Tries prefixes longest first, from min(prefixMaxLen, length - 1) down to prefixMinLen,
		// so the longest stored prefix of the url decides.
		for (int i = Math.min(prefixMaxLen, furl.length() - 1); i >= prefixMinLen; i--)
		{
			String prefixName = furl.substring(0, i);
			value = prefix_set.get(prefixName);
			if (value != null)
			{
				if (value.isAllow() == false)
				{
					dealbean=value;
					hitItem = "prefix " + prefixName;
				}
				return !value.isAllow();
			}
		}
		return false;
	}
	public void printInfo()
	{
		System.out.println("topDomain_set.size=" + topDomain_set.size());
		System.out.println("domain_set.size=" + domain_set.size());
		System.out.println("prefix_set.size=" + prefix_set.size());
	}
	/**
	 * Dumps each domain entry with the bean's showItem and showMatch output, top map first.
	 */
	public void printDomain_set()
	{
		Iterator<Map.Entry<String, BlackListDomain>> iter = topDomain_set.entrySet().iterator();
		 Map.Entry<String, BlackListDomain> entry;
		 System.out.println("topDomain_set.size=" + topDomain_set.size());
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println(entry.getKey()+"\t"+entry.getValue().showItem()+"\t"+entry.getValue().showMatch());
		}
		System.out.println("domain_set.size=" + domain_set.size());
		iter = domain_set.entrySet().iterator();
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println(entry.getKey()+"\t"+entry.getValue().showItem()+"\t"+entry.getValue().showMatch());
		}

	}
	public void printPrefix_set()
	{
		Iterator<Map.Entry<String, BlackListPrefix>> iter = prefix_set.entrySet().iterator();
		 Map.Entry<String, BlackListPrefix> entry;
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println(entry.getKey()+"\t"+entry.getValue().showItem()+"\t"+entry.getValue().showMatch());
		}
	}
	/**
	 * Null until some dealBlackList call finds a disallowing entry.
	 */
	public BlackListBean getDealbean()
	{
		return dealbean;
	}
	
	// 域名黑名单
	public ArrayList<ItemRank>			domainList				= new ArrayList<ItemRank>();
	// 黑名单前缀
	public ArrayList<String>			prefixList				= new ArrayList<String>();
	// 构建的黑名单域名集合
	public HashMap<String, DomainValue>	topDomainSet			= new HashMap<String, DomainValue>();
	/**
	 * Non-top counterpart of topDomainSet; both map a domain name without its leading dot to
	 * DomainValue flags and are filled only by insertDomain.
	 */
	public HashMap<String, DomainValue>	domainSet				= new HashMap<String, DomainValue>();
	// 构建的黑名单前缀集和
	public HashMap<String, PrefixValue>	prefixSet				= new HashMap<String, PrefixValue>();
	/**
	 * Length bounds of keys added by addPrefix, giving the range isPrefixBlackList scans; a
	 * minimum of 0 means none yet.
	 */
	public int							prefixMaxLength			= 0;
	public int							prefixMinLength			= 0;
	/**
	 * 查询命中
	 */
	public String						hitItem					= "";


	/**
	 * info must be a line of name, tab, status as buildDomainSet parses it; rank sets the order in
	 * which lines are applied.
	 */
	public void addDomain(String info, int rank)
	{
		ItemRank item = new ItemRank();
		item.name = info;
		item.rank = rank;
		domainList.add(item);
	}

	/**
	 * Applies queued lines in ascending rank. A leading dot makes a subdomain-only rule for the
	 * name without it; status counts as allow only when it equals ALLOWED. Each line needs a tab,
	 * since indexOf otherwise returns -1 and substring throws.
	 */
	public void buildDomainSet(boolean isTop)
	{

		Collections.sort(domainList);
		for (int i = 0; i < domainList.size(); i++)
		{
			String line = domainList.get(i).name;
			String domainName = line.substring(0, line.indexOf("\t"));
			boolean allow = line.substring(line.indexOf("\t") + 1).equals("ALLOWED");
			if (domainName.startsWith(".") == true)
			{
				insertDomain(domainName.substring(1), allow, "sub", isTop);
			} else
			{
				insertDomain(domainName, allow, "all", isTop);
			}
		}
		domainList.clear();
	}

	/**
	 * Lines without exactly three tab-separated fields are ignored; the name is lowercased, and a
	 * later line for the same prefix overwrites the earlier flags.
	 */
	public void addPrefix(String line)
	{
		String items[] = line.split("\t");
		if (items.length != 3) return;
		String prefixName = items[0].toLowerCase();
		boolean inclusive = items[1].equals("INCLUSIVE");
		boolean allow = items[2].equals("ALLOWED");
		if (prefixName.indexOf("/", 8) < 0)
		{ // add "/"
			prefixName += "/";
		}
		PrefixValue value = prefixSet.get(prefixName);
		if (value == null)
		{
			value = new PrefixValue(inclusive, allow);
			prefixSet.put(prefixName, value);
		} else
		{ // override
			value.inclusive = inclusive;
			value.allow = allow;
		}
		if (prefixName.length() > prefixMaxLength)
		{
			prefixMaxLength = prefixName.length();
		}
		if (prefixName.length() < prefixMinLength || prefixMinLength == 0)
		{
			prefixMinLength = prefixName.length();
		}
		// The name is appended even when already present, so prefixList may hold duplicates.
		prefixList.add(prefixName);
	}

	/**
	 * Same order as dealBlackList but on the line-based maps; hitItem names the deciding entry
	 * only when it disallows.
	 */
	public boolean isBlackList(String url)
	{
		hitItem = "";
		if (isDomainBlackList(url) == true) return true;
		if (isPrefixBlackList(url) == true) return true;
		return false;
	}

	private boolean isDomainBlackList(String url)
	{
		int domainBegin = url.indexOf("://");
		if (domainBegin < 0) return false;
		domainBegin += 3;
		int domainEnd = 0;
		for (domainEnd = domainBegin; domainEnd < url.length(); domainEnd++)
		{
			if (url.charAt(domainEnd) == ':' || url.charAt(domainEnd) == '/') break;
		}
		String domainName = url.substring(domainBegin, domainEnd);

		DomainValue value = domainSet.get(domainName);
		if (value != null && value.self == true)
		{
			if (value.selfAllow == false)
			{
				hitItem = "cdomain " + domainName;
			}
			return !value.selfAllow;
		}

		value = topDomainSet.get(domainName);
		if (value != null && value.self == true)
		{
			if (value.selfAllow == false)
			{
				hitItem = "tdomain " + domainName;
			}
			return !value.selfAllow;
		}

		String upperDomainName = null;
		for (;;)
		{
			upperDomainName = getUpperDomain(domainName);
			if (upperDomainName == null) return false;
			domainName = upperDomainName;
			value = domainSet.get(upperDomainName);
			// An ancestor decides only if its sub flag is set; names given without a leading dot
			// have it set too, because insertDomain gives the all type both flags.
			if (value != null && value.sub == true)
			{
				if (value.subAllow == false)
				{
					hitItem = "cdomain " + domainName;
				}
				return !value.subAllow;
			}
			value = topDomainSet.get(upperDomainName);
			if (value != null && value.sub == true)
			{
				if (value.subAllow == false)
				{
					hitItem = "tdomain " + domainName;
				}
				return !value.subAllow;
			}
		}
	}

	private boolean isPrefixBlackList(String url)
	{
		String furl = url.toLowerCase();
		PrefixValue value = prefixSet.get(furl);
		if (value != null && value.inclusive == true)
		{
			if (value.allow == false)
			{
				hitItem = "prefix " + furl;
			}
			return !value.allow;
		}
		for (int i = Math.min(prefixMaxLength, furl.length() - 1); i >= prefixMinLength; i--)
		{
			String prefixName = furl.substring(0, i);
			value = prefixSet.get(prefixName);
			if (value != null)
			{
				if (value.allow == false)
				{
					hitItem = "prefix " + prefixName;
				}
				return !value.allow;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the disallowing rule line from hitItem, adding a leading dot for sub-only domain
	 * entries; it reads the current maps, so they must be unchanged since the isBlackList call
	 * that set hitItem.
	 */
	public String getHitItem()
	{
		if (hitItem == null || hitItem.equals("")) return "";
		String type = hitItem.substring(0, hitItem.indexOf(" "));
		String key = hitItem.substring(hitItem.indexOf(" ") + 1);
		if (type.equals("cdomain") == true)
		{
			DomainValue value = domainSet.get(key);
			if (value.self == false)
				return "." + key + "\tDISALLOWED";
			else
				return key + "\tDISALLOWED";
		} else if (type.equals("tdomain") == true)
		{
			DomainValue value = topDomainSet.get(key);
			if (value.self == false)
				return "." + key + "\tDISALLOWED";
			else
				return key + "\tDISALLOWED";
		} else if (type.equals("prefix") == true)
		{
			PrefixValue value = prefixSet.get(key);
			if (value.inclusive == true)
				return key + "\tINCLUSIVE\tDISALLOWED";
			else
				return key + "\tEXCLUSIVE\tDISALLOWED";
		} else
		{
			return "";
		}
	}

	/**
	 * Drops the first label: a.b.com gives b.com; com or com. gives null, which ends the ancestor
	 * walk.
	 */
	private String getUpperDomain(String domainName)
	{
		int pos = domainName.indexOf(".");
		if (pos < 0 || pos == domainName.length() - 1) return null;
		return domainName.substring(pos + 1);
	}

	/**
	 * Example: .x.com ALLOWED at rank 1 then x.com DISALLOWED at rank 2 leave x.com blocked and
	 * its subdomains allowed.
	 */
	private void insertDomain(String domainName, boolean allow, String type, boolean isTop)
	{
		HashMap<String, DomainValue> insertSet = null;
		if (isTop == true)
		{
			insertSet = topDomainSet;
		} else
		{
			insertSet = domainSet;
		}
		if (type.equals("all") == true)
		{
			DomainValue value = insertSet.get(domainName);
			if (value == null)
			{
				value = new DomainValue(true, allow, true, allow);
				insertSet.put(domainName, value);
			} else
			{
				// An all line fills only flags not yet set, so for each flag the first applied
				// line wins.
				if (value.self == false)
				{
					value.self = true;
					value.selfAllow = allow;
				}
				if (value.sub == false)
				{
					value.sub = true;
					value.subAllow = allow;
				}
			}
		}
		if (type.equals("sub") == true)
		{
			DomainValue value = insertSet.get(domainName);
			if (value == null)
			{
				value = new DomainValue(false, allow, true, allow);
				insertSet.put(domainName, value);
			} else
			{
				// A sub line overwrites the sub flags, so the last applied one wins.
				value.sub = true;
				value.subAllow = allow;
			}
		}
	}

	public void printDomainSet()
	{
		Iterator<Map.Entry<String, DomainValue>> iter = topDomainSet.entrySet().iterator();
		Map.Entry<String, DomainValue> entry;
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println("t:" + entry.getKey() + "\t" + entry.getValue());
		}

		iter = domainSet.entrySet().iterator();
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println("n:" + entry.getKey() + "\t" + entry.getValue());
		}
	}

	public void printPrefixSet()
	{
		Iterator<Map.Entry<String, PrefixValue>> iter = prefixSet.entrySet().iterator();
		Map.Entry<String, PrefixValue> entry;
		while (iter.hasNext())
		{
			entry = iter.next();
			System.out.println(entry.getKey() + "\t" + entry.getValue());
		}
	}

	/**
	 * Shows ItemRank ordering: rank 1 sorts before rank 2, so ab prints before .ab.
	 */
	public static void main(String[] args)
	{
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
