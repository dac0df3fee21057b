/*
 * Maps a domain, URL prefix or URL to circle numbers in [0, totalCircle). getEachLevelName splits
 * the host into up to four dot labels, read from the right, and adds the host and full URL for
 * types 2 and 3. getOutputCircleKeys hashes every level after the top label with MD5 and packs the
 * hashes into a 32-bit value. It then emits one key for each value of the top bits left free, and
 * getCircle scales each key into a circle number. A name with a single label goes to every circle.
 */
package com.evrovan.antispam.blacklist.util.online;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按域名层次计算数据所属的圆心号
 *
 */
public class DomainCircle {

	private int totalCircle;
	
	private MessageDigest md;
	

	private int domainScatterSegment=4; //域名分割层数
	/**
	 * Scatter width per domain level: the Nth label taken from the right gets entry N, which caps
	 * the labels kept at four.
	 */
	private int[] domainScatterLevels=new int[domainScatterSegment]; //域名的每一级的散播度
	private int hostScatterLevel;


	public DomainCircle(){
		 //默认分片规则
        domainScatterLevels[0]=100;
        domainScatterLevels[1]=6;
        domainScatterLevels[2]=6;
        domainScatterLevels[3]=5;   
        hostScatterLevel=5;
        totalCircle=4096;	
		
        // If MD5 is unavailable the exception is only printed and md stays null.
        try {
	       md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		specialScatter= new HashMap<String,Integer>();
		specialScatter.put("com.cn", 8);
		specialScatter.put("163.com", 8);
		specialScatter.put("gov.cn", 8);
		
	}
	/**
	 * Also changes the circle count used by the three public getOutputCircleKeysFor methods.
	 */
	public void setTotalCircle(int totalCircle){
		this.totalCircle=totalCircle;
	}
	
	public ArrayList<String> getOutputCircleKeysForDomainList(String data){	
		
		return getOutputCircleKeys(data,1,totalCircle);
	}
	
	public ArrayList<String> getOutputCircleKeysForPrefixList(String data){	
		
		return getOutputCircleKeys(data,2,totalCircle);
	}
	
	/**
	 * Type 3 ends with the full URL at width 0, so at most one key comes back; null when the URL
	 * has fewer than four levels.
	 */
	public String getOutputCircleKeysForUrl(String data){	
		ArrayList<String> circleKeyList=getOutputCircleKeys(data,3,totalCircle);
		if (circleKeyList.size()==0){
			return null;
		}
		else{
			return circleKeyList.get(0);
		}
	}
	
	/**
	 * Exact-name overrides of a level's scatter width, checked in getEachLevelName after the
	 * default width is set.
	 */
	HashMap<String,Integer> specialScatter;
	/**
	 * @param data url地址或域名
	 * @param type 分片逻辑，1：全域名精确匹配，2：前缀或域名匹配（按域名输出），3：URL精确匹配
	 * @param totalCircle 总圆心数量
	 * @return 返回输出key列表
	 * 
	 * key组成：圆心号：信息\t原始数据
	 * 
	 * 信息格式：层数_层名字（即域名）
	 */
	ArrayList<String> getOutputCircleKeys(String data,int type,int totalCircle){
		ArrayList<String> circleKeyList=new ArrayList<String>();
		ArrayList<NameScatterItem> levelList=getEachLevelName(data,type);
		if (levelList.size()==0){
			return circleKeyList;
		}
		
	
		if (type==2 && levelList.size()<3){ //至少有两级域名
			return circleKeyList;
		}
		
		if (type==3 && levelList.size()<4){  //至少有2级域名和路径
			return circleKeyList;
		}
		
		// Only the top label is left (e.g. "com"), so no hash is taken: one key per circle, 4096
		// by default.
		if (levelList.size()==1){  //特殊处理，与全网广播
			for (int i=0;i<totalCircle;i++){
				circleKeyList.add(i+":0_"+levelList.get(0).name+"\t"+data);
			}
			return circleKeyList;
		}
		
		//从第二级域名开始
		int len=32;  //MD5为128bit，自己取前64位
		int fixLen=32; 
		long target=0;
		long ff=0xffffffffL;
		
		// Level 0 is skipped. Each hash is first masked by the width of the previous level; on the
		// first pass len-fixLen is 0, so the mask keeps all 32 low bits. The level's own top
		// curLen bits are then cleared and the rest is ORed into target, and the last width left
		// in fixLen is the number of free top bits.
		for (int i=1;i<levelList.size();i++){
			int curLen=levelList.get(i).scatter;
			
			long key=getMD5(levelList.get(i).name);	
			key=key&((ff>>(len-fixLen))<<(len-fixLen));
					
			key=((key<<curLen)&ff)>>curLen;
		
			target=target|key;
				
			fixLen=curLen;
		}
		
		// lastLen is 2^fixLen: a final width of 6 gives 64 keys, the host width 5 gives 32, the
		// URL width 0 gives 1.
		int lastLen=1;
		
		for (int i=0;i<fixLen;i++){
			lastLen=lastLen*2;
		}
		int headInfo=0;
		if (type>=2){
			headInfo=1;
		}
		
		// Key layout: circle, ":1_", the second label from the right, a tab, headInfo (1 for
		// prefix and URL types, 0 for domains), "_" and the raw input.
		String commonKey=":1_"+levelList.get(1).name+"\t"+headInfo+"_"+data;
		
		for (long i=0;i<(long)lastLen;i++){
			// i fills the top fixLen bits left clear in target, so lastkey stays below 2^32 as
			// getCircle expects.
			long lastkey=(i<<(32-fixLen))|target;
			int circle=getCircle(lastkey,totalCircle);
		
			circleKeyList.add(circle+commonKey);	
		}
		
		return circleKeyList;
	}
	
	
	/**
	 * 获得各个层次的域名,总层数要小于等于4层。超过4层，取后4层
	 * @param data
	 * @param type
	 * @return
	 */
	ArrayList<NameScatterItem>  getEachLevelName(String data,int type){
		
		ArrayList<NameScatterItem> levelDomainScatterList=new ArrayList<NameScatterItem>();
		
		if (data==null){
			return levelDomainScatterList;
		}
		
		String fullDomain=data;
        String host=null;
        
        if (type>=2 && data.startsWith("http")){
           	int beginIndex=data.indexOf("://")+3;
    		//url头部的索引
    		int endIndex=data.indexOf("/",beginIndex);
    		if (endIndex<0){	
    			endIndex=data.length();	
    		}
    		host=data.substring(0,endIndex);
    		int domainEndIndex=host.indexOf(":",beginIndex);
    		if (domainEndIndex<0){
    			domainEndIndex=endIndex;
    		}
    		fullDomain=data.substring(beginIndex, domainEndIndex);
        }
        
        if (fullDomain.startsWith(".")){
        	fullDomain=fullDomain.substring(1);
        }
        
        //求域名
    	int beginIndex=0;
        int endIndex=fullDomain.length();
        
        int subEnd=endIndex;
        int subBegin=0;

      
        //获取最后一个点的索引
        beginIndex=fullDomain.lastIndexOf(".",endIndex-1);
        //如果为最后一个字符，则继续向前取点
        if (beginIndex>=0 && beginIndex==fullDomain.length()-1){
        	endIndex=beginIndex;
        	beginIndex=fullDomain.lastIndexOf(".",beginIndex-1);
        }
        
        while (true){
        	subEnd=endIndex;
        	subBegin=(beginIndex<0?0:beginIndex+1);
        	
        	// Labels are taken one at a time from the right: "blog.163.com" yields "com", "163",
        	// "blog".
        	String domain=fullDomain.substring(subBegin,subEnd);
        	
        	int index=levelDomainScatterList.size()-1;
        	// Stops once four labels are stored, so only the rightmost four are kept.
        	if (index>=domainScatterLevels.length-1){
        		break;
        	}
        	
        	NameScatterItem item=new NameScatterItem();
        	
        	item.name=domain;
        	item.scatter=domainScatterLevels[index+1];
        	           	
            if (specialScatter.containsKey(item.name)){
            	item.scatter=specialScatter.get(item.name);
             }
        	
        	levelDomainScatterList.add(item);
        	
        	if (beginIndex<0){  //到头
        		break;
        	}
        	
        	endIndex=beginIndex;
        	beginIndex=fullDomain.lastIndexOf(".",endIndex-1);
        }
        
      
        
        // A null host from non-http input hashes to 0 in getMD5.
        if (type>=2){  //添加Host级
        	NameScatterItem item=new NameScatterItem();
        	item.name=host;
        	item.scatter=hostScatterLevel;
        	levelDomainScatterList.add(item);
        }
        
        // The full input comes last with width 0, which makes getOutputCircleKeys emit a single
        // key.
        if (type>=3){  //添加路径
        	NameScatterItem item=new NameScatterItem();
        	item.name=data;
        	item.scatter=0;
        	levelDomainScatterList.add(item);
        }
                		
		return levelDomainScatterList;	
	}
	
	
	
	/*
	 * 调用java.security.MessageDigest类库计算MD5，返回其前64位
	 */  
	long getMD5(String data){
		
		if (data==null){
			return 0;
		}
		
		try {		
			// The instance's single digest is reset and reused, so calls on one instance must not
			// overlap; bytes use the platform default charset.
			md.reset();
			md.update(data.getBytes());  
			byte b[]=new byte[16]; 
			md.digest(b, 0, 16);		
			ByteBuffer   bb   =   ByteBuffer.allocate(16);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(b,0,16);
			// First 8 of the 16 digest bytes, read big-endian; getOutputCircleKeys uses only the
			// low 32 bits.
			return bb.getLong(0);
		} catch (DigestException e) {
			e.printStackTrace();
			return 0;
		}
		
	}
	
	/**
	 * 将key按比例映射为[0,total)中的圆心号
	 * @param key
	 * @param total
	 * @return
	 */
	int getCircle(long key,int total){
		
		// Every key passed in here is below 2^32, so key*total>>32 scales it into [0,total):
		// 0x80000000 with total 4096 gives 2048.
		return (int)(((key&0xffffffff)*total)>>32);
	  }
	
	public static void main(String[] args){
		 DomainCircle dc=new DomainCircle();
		//测试自定义方式
		
		 dc.totalCircle=4096;
				
		String data="http://someblogger.blog.example/";
		
		ArrayList<String> a=dc.getOutputCircleKeysForPrefixList(data);
		for (int i=0;i<a.size();i++){
			System.out.println(i+"\t"+a.get(i));
		}
		
		data="blog.163.com";
		ArrayList<String> b=dc.getOutputCircleKeysForDomainList(data);
		for (int i=0;i<b.size();i++){
			System.out.println(i+"\t"+b.get(i));
		}
		
		data="http://someblogger.blog.example/abcdef";
		
		System.out.println(dc.getOutputCircleKeysForUrl(data));
		
		
	}
	
	

}
