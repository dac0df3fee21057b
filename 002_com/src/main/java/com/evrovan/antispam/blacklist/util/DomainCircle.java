/*
 * Maps domain list entries, prefix list entries and URLs to circle numbers from 0 to totalCircle -
 * 1, returned as text keys. A host is split into suffix levels, each level name is hashed with
 * MD5, and the hashes fill a 32-bit key level by level, each level's scatter count leaving the top
 * bits free. List entries are written once for every value of the still-free bits, while a URL's
 * last level leaves none, so it gets a single key. One MessageDigest is reused by every hash.
 */
package com.evrovan.antispam.blacklist.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

public class DomainCircle {
	private int domainScatterSegment = 4;
	/**
	 * Scatter bit counts per suffix level, index 0 being the last label; the array length caps how
	 * many levels getEachLevelName keeps.
	 */
	private int domainScatterLevels[] = new int[domainScatterSegment];
	private int hostScatterLevel ;
	private MessageDigest md ;
	private int totalCircle;
	/**
	 * Replaces a level's count when its suffix equals a key.
	 */
	HashMap<String,Integer> specialScatter;
	
	public DomainCircle() {
		domainScatterLevels [0] = 100;
		domainScatterLevels [1] = 6;
		domainScatterLevels [2] = 6;
		domainScatterLevels [3] = 5;
		hostScatterLevel = 5;
		totalCircle = 4096;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		specialScatter = new HashMap<String,Integer>();
		specialScatter.put("com.cn", 8);
		specialScatter.put("163.com", 8);
		specialScatter.put("gov.cn", 8);
	}

	public void setTotalCircle(int totalCircle) {
		this.totalCircle = totalCircle;
	}
	
	public ArrayList<String> getOutputCircleKeysForDomainList(String data) {
		return getOutputCircleKeys(data,1,totalCircle);
	}
	
	public ArrayList<String> getOutputCircleKeysForPrefixList(String data) {
		return getOutputCircleKeys(data,2,totalCircle);
	}
	
	/**
	 * Null when the url has too few levels; otherwise its last level scatters 0 bits, leaving
	 * exactly one key.
	 */
	public String getOutputCircleKeysForUrl(String data) {
		ArrayList<String> circleKeyList =  getOutputCircleKeys(data,3,totalCircle);
		if(circleKeyList.size() == 0)
			return null;
		return circleKeyList.get(0);
	}
	
	/**
	 * @param type 1黑名单域名 2黑名单前缀 3扫描url
	 */
	ArrayList<String> getOutputCircleKeys(String data,int type,int totalCircle) {
		// result
		ArrayList<String> circleKeyList= new ArrayList<String>();

		// scatter each level's name into circle
		ArrayList<NameScatterItem> levelList = getEachLevelName(data,type);
		// Prefix entries need two host levels plus the host item; urls need two host levels plus
		// the host and url items.
		if(levelList.size() == 0 || (type==2 && levelList.size()<3) || (type==3 && levelList.size()<4))
		{
			return circleKeyList;
		}
		// the last level: output all
		if(levelList.size() == 1) {
			// A single-label domain has no level to hash, so it is written to every circle.
			for(int i=0;i<totalCircle;i++) {
				circleKeyList.add(i+":0_"+levelList.get(0).name+"\t"+data);
			}
			return circleKeyList;
		}

		// compute md5
		int totalBit = 32;
		int leftBit = totalBit;
		long mask = 0xffffffffL;
		long finalMd5 = 0L;
		for(int level =1; level < levelList.size(); level++) {
			int scatterLevel = levelList.get(level).scatter;
			long md5 = getMD5(levelList.get(level).name);
			// currMask keeps the bits the previous level left free, all 32 at level 1; shifting by
			// this level's scatter clears its top bits. Example: b.c with 6 fills the low 26 bits,
			// a host with 5 then bit 26, a url with 0 the top 5.
			long currMask = mask >> (totalBit-leftBit) << (totalBit-leftBit);
			md5 = md5 & currMask;
			long currMd5 = (((md5 << scatterLevel) & mask) >> scatterLevel);
			finalMd5 |= currMd5;
			leftBit = scatterLevel;
		}

		// output
		int totalOutput = 1;
		// 2 to the power leftBit outputs cover every value of the bits still free.
		for(int i=0;i<leftBit;i++)
			totalOutput *= 2;

		int tag = 0;
		if(type>=2)
			tag=1;
		// Each key is circle, :1_, the level-1 name, a tab, tag 0 for domains or 1 otherwise, an
		// underscore, and the input.
		String commonKey = ":1_"+levelList.get(1).name+"\t"+tag+"_"+data ;
		for(long i=0;i<totalOutput;i++) {
			// Putting i into the top free bits makes a list entry reach every circle a url sharing
			// its level names can hash to.
			long m1 = (i << (32 - leftBit)) | finalMd5;
			int circle = getCircle(m1,totalCircle);
			circleKeyList.add(circle + commonKey);
		}
		return circleKeyList;
	}

	ArrayList<NameScatterItem> getEachLevelName(String data, int type) {
		ArrayList<NameScatterItem> levelDomainScatterList = new ArrayList<NameScatterItem>();

		if(data == null) return levelDomainScatterList;

		String fullDomain = data;
		String host = null;
		if(type>=2 && data.startsWith("http")) {
			int beginIndex = data.indexOf("://") + 3;
			int endIndex = data.indexOf("/", beginIndex);
			if(endIndex < 0)
				endIndex = data.length();
			host = data.substring(0,endIndex);
			int domainEndIndex = host.indexOf(":", beginIndex);
			if(domainEndIndex <0)
				domainEndIndex = endIndex;
			fullDomain = data.substring(beginIndex,domainEndIndex);
		}
		if(fullDomain.startsWith("."))
		{
			fullDomain = fullDomain.substring(1);
		}

		int beginIndex = 0;	
		int endIndex = fullDomain.length();;
		int subEnd = endIndex;
		// Levels are growing suffixes: a.b.c yields c, b.c, a.b.c with scatter 100, 6, 6; a
		// trailing dot is skipped first.
		beginIndex =  fullDomain.lastIndexOf(".",endIndex-1);
		if(beginIndex >= 0 && beginIndex == fullDomain.length()-1) { // "."在尾部
			subEnd = beginIndex;
			beginIndex =  fullDomain.lastIndexOf(".",beginIndex-1);
		}
		String domain;
		while(true) {
			int subBegin = beginIndex < 0? 0: beginIndex+1;
			domain = fullDomain.substring(subBegin, subEnd);

			int index = levelDomainScatterList.size();
			// Only the four shortest suffixes are kept.
			if(index >= domainScatterLevels.length)
				break;

			NameScatterItem item = new NameScatterItem();
			item.name = domain;
			item.scatter = domainScatterLevels[index];
			if(specialScatter.containsKey(item.name)==true)
				item.scatter = specialScatter.get(item.name);

			levelDomainScatterList.add(item);
			
			if(beginIndex < 0)
				break;

			endIndex = beginIndex;
			beginIndex =  fullDomain.lastIndexOf(".",endIndex-1);
		}

		if(type>=2) {
			NameScatterItem item = new NameScatterItem();
			item.name = host;
			item.scatter = hostScatterLevel;
			levelDomainScatterList.add(item);
		}
		if(type>=3) {
			NameScatterItem item = new NameScatterItem();
			item.name = data;
			item.scatter = 0;
			levelDomainScatterList.add(item);
		}

		return levelDomainScatterList;
	}

	/**
	 * Returns the first eight digest bytes as a big-endian long, or 0 for null; reset is needed
	 * because md is shared across calls.
	 */
	long getMD5(String data){
		if(data == null) return 0L;
		try {
			md.reset();
			md.update(data.getBytes());
			byte[] b = new byte[16];
			md.digest(b, 0,16);
			// 转换成long类型的MD5，先把byte[]转成ByteBuffer
			ByteBuffer bb = ByteBuffer.allocate(16);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(b, 0, 16);
			return bb.getLong(0);
		} catch (DigestException e1) {
			e1.printStackTrace();
		}
		return 0L;
	}

	// 计算Hash
	int getCircle(long key,int total) {
		// Scales a 32-bit key into 0 to total - 1: key 0x80000000 with total 4096 gives 2048.
		return (int)((key & ~0L) * total >> 32);
	}

	public static void main(String[] argv) {
		DomainCircle dc = new DomainCircle();

		dc.totalCircle = 4096;
		String data;

		data = "http://sampleblogger.example/";
		ArrayList<String> a = dc.getOutputCircleKeysForPrefixList(data);
		for(int i=0;i<a.size();i++) {
			System.out.println(i+"\t"+a.get(i));
		}

		data = "blog.163.com";
		ArrayList<String> b = dc.getOutputCircleKeysForDomainList(data);
		for(int i=0;i<b.size();i++) {
			System.out.println(i+"\t"+b.get(i));
		}

		data = "http://sampleblogger.example/abcdef";
		System.out.println(dc.getOutputCircleKeysForUrl(data));

	}
}
