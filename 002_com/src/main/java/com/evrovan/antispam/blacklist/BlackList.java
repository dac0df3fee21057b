/*
 * Loads a domain list and a URL-prefix list from GBK text files into two maps, then answers
 * whether a URL is blocked. Domain rules are checked first, and prefix rules only when no domain
 * rule blocks. loadList must run before any lookup. isBlackList gives a yes or no, while the
 * hitBlackItem methods return a tab-separated description of the deciding entry, which one of them
 * also copies into a HitResult.
 */
package com.evrovan.antispam.blacklist;

import com.evrovan.antispam.util.UtilTools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BlackList {
	
	/**
	 * Domain lines are "name<TAB>flag", and any flag other than exactly ALLOWED means blocked. A
	 * failure in one file is printed and does not stop the other file from loading. A later line
	 * for the same name and kind overwrites the earlier one.
	 */
	public void loadList(String domainList,String siteList){
		if(domainList!=null){
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(domainList), "gbk"));
			String line=br.readLine();
			while(line!=null){
				// A line without a tab is skipped.
				if(line.indexOf("\t")<0){
					line=br.readLine();
					continue;
				}
				String domainName=line.substring(0, line.indexOf("\t"));
				boolean allow=line.substring(line.indexOf("\t")+1).equals("ALLOWED")?true:false;
				// A leading dot (".a.com") makes a rule for subdomains only. Without the dot, the
				// rule covers the host itself and, when the entry is new, its subdomains too.
				if(domainName.startsWith(".")){
					insertDomain(domainName.substring(1), allow,"sub");					
				}else{
					insertDomain(domainName, allow,"all");
				}
				line=br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		if(siteList!=null){
		try {
			BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(siteList), "gbk"));
			String line=br.readLine();
			while(line!=null){
				String[] items=line.split("\t");
				// Site lines need exactly three tab fields (prefix, INCLUSIVE or not, ALLOWED or
				// not), and other lines are skipped.
				if(items.length==3){
					String prefixName=items[0].toLowerCase();
					boolean inclusive=items[1].equals("INCLUSIVE")?true:false;
					boolean allow=items[2].equals("ALLOWED")?true:false;
					if(prefixName.indexOf("/", 8)<0)
						prefixName=prefixName+"/";
					PrefixValue value=prefixSet.get(prefixName);
					if(value==null){
						value=new PrefixValue(inclusive, allow);
						prefixSet.put(prefixName, value);				
					}else{
						value.inclusive=inclusive;
						value.allow=allow;
					}
					if(prefixName.length()>prefixMaxLength)
						prefixMaxLength=prefixName.length();
					// A value of 0 means the minimum is not yet set.
					if(prefixName.length()<prefixMinLength||prefixMinLength==0)
						prefixMinLength=prefixName.length();
				}
				line=br.readLine();
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	public boolean isBlackList(String url){
		if(isDomainBlackList(url)){
			return true;
		}
		if(isPrefixBlackList(url)){
			return true;
		}
		return false;
	}
	
	public String hitBlackItem(String url){
		String hitItem=null;
		hitItem=hitDomainItem(url);
		if(hitItem!=null)
			return hitItem;
		hitItem=hitPrefixItem(url);
		if(hitItem!=null)
			return hitItem;		
		return null;   
	 
	}
	
	/**
	 * Works like the one-argument version but also fills result, taking url from the second tab
	 * field (the matched domain or prefix). On a miss only isHit and result are reset, so type and
	 * url keep any values from an earlier call on the same object.
	 */
	public String hitBlackItem(String url,HitResult result){
		String hitItem=null;
		hitItem=hitDomainItem(url);
		if(hitItem!=null){
			result.isHit=true;
			result.type=HitResult.HitType.domain;
			result.result=hitItem;
			String[] arr=hitItem.split("\t");
			if(arr.length>1)
				result.url=arr[1];
			return hitItem;
		}	
		hitItem=hitPrefixItem(url);
		if(hitItem!=null){
			result.isHit=true;
			result.type=HitResult.HitType.prefix;
			result.result=hitItem;
			String[] arr=hitItem.split("\t");
			if(arr.length>1)
				result.url=arr[1];
			return hitItem;
		}
		
		result.isHit=false;
		result.result=null;
		return null;
	}
	
		/**
		 * Shared lookup state filled by loadList. The length bounds limit the prefix loops,
		 * domainSet maps a host to its flags, and prefixSet maps a lowercased prefix to its flags.
		 */
		int prefixMaxLength=0;
		int prefixMinLength=0;
		HashMap<String,DomainValue> domainSet=new HashMap<String,DomainValue>(); 
		HashMap<String,PrefixValue> prefixSet=new HashMap<String,PrefixValue>();
	/**
	 * Takes the host between "://" and the next "/", unchanged in case and including any port. An
	 * exact entry with self set decides. Otherwise parents are tried by dropping the first label
	 * ("a.b.com", then "b.com", then "com"), and the first parent with sub set decides. So
	 * ".b.com" blocks "a.b.com" but not "b.com". A URL without "://" is never blocked here.
	 */
	private boolean isDomainBlackList(String url){
		int domainBegin=url.indexOf("://");
		if(domainBegin<0)
			return false;
		domainBegin+=3;
		int domainEnd=url.indexOf("/",domainBegin);
		if(domainEnd<0)
			domainEnd=url.length();
		String domainName=url.substring(domainBegin,domainEnd);
		DomainValue value=domainSet.get(domainName);
		if(value!=null&&value.self){
			return !value.selfAllow;		
		}
		while(true){
			String upperDomainName=getUpperDomain(domainName);
			if(upperDomainName==null)
				return false;
			domainName=upperDomainName;
			value=domainSet.get(upperDomainName);
			if(value!=null&&value.sub){				
				return !value.subAllow;
			}
		}
		}
    
	private boolean isPrefixBlackList(String url){
		String furl=url.toLowerCase();
		PrefixValue value=prefixSet.get(furl);
		if(value!=null&&value.inclusive){			
			return !value.allow;
		}
		for(int i=Math.min(prefixMaxLength,furl.length()-1);i>=prefixMinLength;i--){
			String prefixName=furl.substring(0, i);
			
			value=prefixSet.get(prefixName);
			if(value!=null)
				return !value.allow; 
		}
		return false;
	}

	
	/**
	 * Follows the same walk as isDomainBlackList, but returns "domain<TAB>name<TAB>false" for a
	 * blocking entry and null when the deciding entry allows.
	 */
	private String hitDomainItem(String url){
		int domainBegin=url.indexOf("://");
		if(domainBegin<0)
			return null;
		domainBegin+=3;
		int domainEnd=url.indexOf("/",domainBegin);
		if(domainEnd<0)
			domainEnd=url.length();
		String domainName=url.substring(domainBegin,domainEnd);
		DomainValue value=domainSet.get(domainName);
		if(value!=null&&value.self){
			if(!value.selfAllow)
				return "domain"+"\t"+domainName+"\t"+value.selfAllow;
			else
				return null;			
		}
		
		while(true){
			String upperDomainName=getUpperDomain(domainName);
			if(upperDomainName==null)
				return null;
			domainName=upperDomainName;
			value=domainSet.get(upperDomainName);
			if(value!=null&&value.sub){				
				// For a parent hit, the name is given without the leading dot when the parent is
				// blocked for itself too, and with the dot when only its subdomains are blocked.
				if(!value.subAllow){					
					if(value.self){
						if(value.selfAllow)
							return "domain"+"\t"+"."+domainName+"\t"+value.subAllow;
						else
							return "domain"+"\t"+domainName+"\t"+value.subAllow;
					}
					else
						return "domain"+"\t"+"."+domainName+"\t"+value.subAllow;
				}
				else
					return null;
			}
		}
	}
		
	/**
	 * Only the site part returned by UtilTools.getSite is lowercased, and the rest keeps its case,
	 * whereas isPrefixBlackList lowercases the whole URL. If getSite throws, the URL is printed
	 * and then matched unchanged.
	 */
	private String hitPrefixItem(String url){
		String furl_site="";
		try{
			furl_site=UtilTools.getSite(url);
		}catch(Exception e){
			System.err.println(url);
		}
			
		String others=url.substring(furl_site.length(),url.length());
		furl_site=furl_site.toLowerCase();
		String furl=furl_site+others;
		PrefixValue value=prefixSet.get(furl);
		// As in isPrefixBlackList, an exact inclusive entry decides the result before shorter
		// prefixes are checked.
		if(value!=null&&value.inclusive&&(!value.allow)){			
			return "prefix"+"\t"+furl+"\t"+value.inclusive+"\t"+value.allow;			
		}
		if(value!=null&&value.inclusive)
			return null;
		// The longest matching prefix decides. A blocked prefix is returned as
		// "prefix<TAB>prefix<TAB>inclusive<TAB>allow", and an allowed one ends the search with
		// null.
		for(int i=Math.min(prefixMaxLength,furl.length()-1);i>=prefixMinLength;i--){
			String prefixName=furl.substring(0, i);
			
			value=prefixSet.get(prefixName);	
			System.err.println("prefixName:"+prefixName+"\t"+(value==null));
			if(value!=null){				
				if(!value.allow)
					return "prefix"+"\t"+prefixName+"\t"+value.inclusive+"\t"+value.allow;
				return null;
			}
		}
		return null;
	}
	
	private String getUpperDomain(String domainName){
		int pos=domainName.indexOf(".");
		if(pos>=0&&pos!=domainName.length()-1){
			return domainName.substring(pos+1);
		}
		return null;
			
	}

	private void insertDomain(String domainName,boolean allow,String type){
		if(type.equals("all")){
			DomainValue value=domainSet.get(domainName);
			if(value==null){
				value=new DomainValue(true, allow, true, allow);
				domainSet.put(domainName, value);				
			}else{				
				value.self=true;
				value.selfAllow=allow;
			}			
		}
		if(type.equals("sub")){
			DomainValue value=domainSet.get(domainName);
			if(value==null){
				value=new DomainValue(false, allow, true, allow);
				domainSet.put(domainName, value);			
		
		}else{			
			value.sub=true;
			value.subAllow=allow;
		}			
		}
	}
	
		
		/**
		 * Self flags apply to the exact host and sub flags to hosts below it. Inside BlackList
		 * this inner class is the one used, not the package-level DomainValue.
		 */
		class DomainValue{
			boolean self=false;
			boolean selfAllow=false;
			boolean sub=false;
			boolean subAllow=false;		
		
			public DomainValue(boolean self,boolean selfAllow,boolean sub,boolean subAllow){
				this.self=self;
				this.selfAllow=selfAllow;
				this.sub=sub;
				this.subAllow=subAllow;
			}
			public String toString(){
				return this.self+"\t"+this.selfAllow+"\t"+this.sub+"\t"+this.subAllow;
			}
		}
		
		/**
		 * inclusive lets the entry match a URL equal to it, and allow says whether a match passes
		 * or blocks.
		 */
		class PrefixValue{
			boolean inclusive=false;			
			boolean allow=false;
			public PrefixValue(boolean inclusive,boolean allow){
				this.inclusive=inclusive;
				this.allow=allow;
			}
		}
		
	void printDomainSet(){
		Iterator<Map.Entry<String,DomainValue>> iter = domainSet.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,DomainValue> entry=iter.next();
			System.out.println(entry.getKey()+"\t"+entry.getValue());
		}
	}
	
		/**
		 * Loads two local list files and prints the description of the entry a sample URL hits, if
		 * any.
		 */
		public static void main(String[] args) throws Exception{
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 BlackList bl=new BlackList();
			 bl.loadList("D://d.txt","D://s.txt");
			 String line="http://www.yw2005.com/a/ziliao/2013/0306/448.html";
		        	String hit=bl.hitBlackItem(line);
		        	if(hit!=null)
		        	    System.out.println(hit);
		}
		
}
