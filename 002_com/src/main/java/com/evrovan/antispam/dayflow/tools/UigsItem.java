/*
 * Builds one record of pingback log fields, either by parsing a raw space-separated access-log
 * line or by reading back a whitespace-separated record. The raw-line constructor takes fixed
 * token positions, then fills most fields from the pingback query string via parsePingBack and the
 * page number from the referring URL via parsePageUrl. getValueStr writes 37 fields tab-separated
 * in exactly the order the Scanner constructor reads them, and getKeyStr supplies uuid as the key,
 * which that output omits. main runs the raw-line path over a local file and prints key and value
 * per line.
 */
package com.evrovan.antispam.dayflow.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Scanner;

public class UigsItem {

	/**
	 * Every field starts as "-" so an absent parameter still yields a placeholder column in
	 * getValueStr; page alone defaults to "1".
	 */
	public String ip = "-";
	public String timeStr = "-";
	public String seconds = "-";
	public String fromUrl = "-";
	public String mid = "-";
	public String suv = "-";
	
	public String log_type = "-";

	public String page = "1";
	public String uigs_productid = "-";
	public String uigs_t = "-";
	public String uigs_cookie = "-";
	public String uigs_uuid = "-";
	public String uigs_pbtag = "-";
	public String abtestid = "-";
	public String query = "-";
	public String ori_query = "-";
	public String result_num = "-";
	public String stype = "-";
	public String hint_num = "-";
	public String qc_num = "-";
	public String uuid = "-";
	public String vr_list = "-";
	public String server_meta = "-";

	public String meta_source = "-";
	public String quan_vs = "-";
	public String location_code = "-";

	public String ngtab = "-";
	public String adn = "-";
	public String adltbn = "-";

	public String adltan = "-";
	public String qflag = "-";
	public String qtype = "-";

	public String warnLevel = "-";
	public String bl = "-";
	public String scrnwi = "-";
	public String scrnhi = "-";
	public String pid = "-";
	public String mml = "-";
	public String mmc = "-";

	public String uigs_version = "-";
	public String uigs_refer = "-";
	public String uigs_st = "-";
	public String uigs_cl = "-";
	public String txt = "-";
	
	
	
	/**
	 * Only the "page" parameter is taken from the text after the first "?"; a later "page="
	 * overrides an earlier one, and a URL with no "?" leaves page unchanged.
	 */
	public void parsePageUrl(String pageUrl){
		try{
			int splitPos = pageUrl.indexOf("?");
			if (splitPos < 0) return;
			
			String paras = pageUrl.substring(splitPos+1);
			String[] items = paras.split("&");
			for (String item:items){
				String[] key_value = item.split("=");
				// Pairs like "a=b=c" or "a" are skipped, and "a=" also splits to one piece and is
				// skipped.
				if (key_value.length != 2) continue;
				
				if (key_value[1].equals("")) continue;
				if (key_value[0].equals("page")){
					this.page = key_value[1];
				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads 37 tokens in the same order getValueStr writes them, so a value containing whitespace
	 * shifts every later field; uuid is not read and keeps its default.
	 */
	public UigsItem(Scanner scanner) {
		this.ip = scanner.next();
		this.mid = scanner.next();
		this.timeStr = scanner.next();
		this.seconds = scanner.next();
		this.fromUrl = scanner.next();
		this.suv = scanner.next();
		
		this.log_type = scanner.next();

		this.result_num = scanner.next();
		this.stype = scanner.next();
		this.hint_num = scanner.next();
		this.qc_num = scanner.next();

		this.query = scanner.next();
		this.uigs_cl = scanner.next();
		this.uigs_st = scanner.next();
		this.uigs_refer = scanner.next();
		this.mmc = scanner.next();
		this.mml = scanner.next();
		this.pid = scanner.next();
		this.uigs_cookie = scanner.next();
		this.uigs_pbtag = scanner.next();
		this.scrnhi = scanner.next();
		this.scrnwi = scanner.next();
		this.bl = scanner.next();
		this.warnLevel = scanner.next();
		this.qflag = scanner.next();
		this.qtype = scanner.next();
		this.adn = scanner.next();
		this.adltbn = scanner.next();
		this.adltan = scanner.next();
		this.location_code = scanner.next();

		this.vr_list = scanner.next();
		this.server_meta = scanner.next();
		this.meta_source = scanner.next();
		this.quan_vs = scanner.next();

		this.txt = scanner.next();
		this.ori_query = scanner.next();
		this.page = scanner.next();
		

	}
	
	/**
	 * Splits on an exact substring, keeping empty pieces between adjacent separators and a leading
	 * one, but adding no empty piece after a trailing separator; e.g. "a  b " split on " " gives
	 * ["a", "", "b"], and "" gives an empty array. splitStr must be non-empty, since an empty
	 * separator never advances startPos.
	 */
	public static String[] mySplit(String inputStr,String splitStr)
    {
    	try{
            int startPos = 0;
            int splitPos = 0;
            ArrayList<String> buf = new ArrayList<String>(1000);
            
            while((splitPos = inputStr.indexOf(splitStr,startPos))!=-1){ 
            	String segStr = inputStr.substring(startPos, splitPos);
            	buf.add(segStr);
            	
            	startPos = splitPos + splitStr.length();
            }
            
            if(startPos!=inputStr.length()){
            	String segStr = inputStr.substring(startPos);
            	buf.add(segStr);
            	
            }
            
            String[] retArray = new String[buf.size()];
            buf.toArray(retArray);
            return retArray;
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
	
	public UigsItem(String line){
		
		// mySplit keeps empty tokens, so consecutive spaces shift the fixed positions used below.
		String[] items = mySplit(line, " ");
		this.ip = items[0];
		// Drops the first character of the time token and, for the seconds token, the first six
		// characters and the last one.
		this.timeStr = items[1].substring(1);
		this.seconds = items[2].substring(6, items[2].length()-1);

		String pingback = items[4];
		// items[4] must contain "?", otherwise substring(0, -1) throws and the constructor fails.
		int splitPos = pingback.indexOf("?");
		String pingbackHead = pingback.substring(0,splitPos);
		// The part before "?" decides the type: a path containing "pv.gif" marks a pv record, and
		// anything else counts as a cl record.
		if (pingbackHead.contains("pv.gif")){
			this.log_type = "pv";
		}else{
			this.log_type = "cl";
		}
		String pingbackBody = pingback.substring(splitPos+1);
		
		
		// Strips the first and last character of the referrer token; mid and suv are taken from
		// the last two tokens regardless of line length.
		this.fromUrl = items[6].substring(1, items[6].length()-1);

		this.mid = items[items.length-2];
		this.suv = items[items.length-1];
		
		// parsePingBack runs before parsePageUrl and needs the body split off above, while
		// parsePageUrl needs fromUrl to be set already.
		this.parsePingBack(pingbackBody);
		this.parsePageUrl(this.fromUrl);
	}
	
	
	/**
	 * Returns false only when an exception escapes the loop, which also stops processing the
	 * remaining pairs; fields already set keep their values.
	 */
	public boolean parsePingBack(String pingBackUrl){
		
		try{
			String[] itmes = pingBackUrl.split("&");
			
			for (String item: itmes){
				String[] key_value = item.split("=");
				if (key_value.length != 2) continue;
				
				// Empty values are skipped, so a field keeps its default "-" rather than becoming
				// "".
				if (key_value[1].compareTo("") == 0) continue;
				
				String paraName = key_value[0];
				String paraValue = key_value[1];
				
				if (paraName.equals("")) {
					continue;
				}else if (paraName.equals("uigs_productid")) {
					this.uigs_productid = paraValue;
				}else if (paraName.equals("uigs_t")) {
					this.uigs_t = paraValue;
				}else if (paraName.equals("uigs_cookie")) {
					// Keeps the cookie value after its first seven characters; a shorter value
					// throws, which makes the whole call return false.
					this.uigs_cookie = paraValue.substring(7);
				}else if (paraName.equals("uigs_uuid")) {
					this.uigs_uuid = paraValue;
				}else if (paraName.equals("uigs_pbtag")) {
					this.uigs_pbtag = paraValue;
				}else if (paraName.equals("abtestid")) {
					this.abtestid = paraValue;
				}else if (paraName.equals("query")){
					this.query = paraValue;
					
					//get the ori_query
					try{
						// Decodes twice: the UTF-8 pass turns "%2B" into a literal "+", which then
						// becomes a space, and the second pass reads any remaining percent escapes
						// as GB18030 bytes. A failure is swallowed and leaves ori_query at
						// whatever step it had reached.
						ori_query = URLDecoder.decode(query,"utf8");
						ori_query = ori_query.replaceAll("[+]", " ");
						ori_query = URLDecoder.decode(ori_query,"gb18030");
						ori_query = ori_query.trim();
				        // Trims and collapses runs of spaces and tabs into one space.
				        ori_query = ori_query.replaceAll("[ \t]+"," ");

					}catch(Exception e){

					}
				}else if (paraName.equals("rn")){
					this.result_num = paraValue;
				}else if (paraName.equals("stype")){
					this.stype = paraValue;
				}else if (paraName.equals("htn")){
					this.hint_num = paraValue;
				}else if (paraName.equals("qcn")){
					this.qc_num = paraValue;
				}else if (paraName.equals("uuid")){
					this.uuid = paraValue;
				}else if (paraName.equals("vr")){
					this.vr_list = paraValue;
				}else if (paraName.equals("sm")){
					this.server_meta = paraValue;
				}else if (paraName.equals("msrc")){
					this.meta_source = paraValue;
				}else if (paraName.equals("qvs")){
					this.quan_vs = paraValue;
				}else if (paraName.equals("loc")){
					this.location_code = paraValue;
				}else if (paraName.equals("ngtab")){
					this.ngtab = paraValue;
				}else if (paraName.equals("adn")){
					this.adn = paraValue;
				}else if (paraName.equals("adltbn")){
					this.adltbn = paraValue;
				}else if (paraName.equals("adltan")){
					this.adltan = paraValue;
				}else if (paraName.equals("qflag")){
					this.qflag = paraValue;
				}else if (paraName.equals("qtype")){
					this.qtype = paraValue;
				}else if (paraName.equals("warnLevel")){
					this.warnLevel = paraValue;
				}else if (paraName.equals("bl")){
					this.bl = paraValue;
				}else if (paraName.equals("scrnwi")){
					this.scrnwi = paraValue;
				}else if (paraName.equals("scrnhi")){
					this.scrnhi = paraValue;
				}else if (paraName.equals("pid")){
					this.pid = paraValue;
				}else if (paraName.equals("mml")){
					this.mml = paraValue;
				}else if (paraName.equals("mmc")){
					this.mmc = paraValue;
				}else if (paraName.equals("uigs_version")){
					this.uigs_version = paraValue;
				}else if (paraName.equals("uigs_refer")){
					this.uigs_refer = paraValue;
				}else if (paraName.equals("uigs_st")){
					this.uigs_st = paraValue;
				}else if (paraName.equals("uigs_cl")){
					this.uigs_cl = paraValue;
				}else if (paraName.equals("txt")){
					this.txt = paraValue;
				}
				
				
			}
			return true;
			
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		
		
	}
	
	/**
	 * Thirty-seven tab-separated columns in the order the Scanner constructor expects; uuid is
	 * excluded because getKeyStr carries it separately.
	 */
	public String getValueStr(){
		String content = 
				String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s" +
						"\t%s\t%s\t%s\t%s" + "\t%s\t%s\t%s\t%s" + "\t%s\t%s\t%s\t%s" +
						"\t%s\t%s\t%s\t%s" + "\t%s\t%s\t%s\t%s" + "\t%s\t%s\t%s\t%s",
						ip,mid,timeStr,seconds,fromUrl,suv,log_type,
						result_num,stype,hint_num,qc_num,query,uigs_cl,
						uigs_st,uigs_refer,mmc,mml,pid,uigs_cookie,
						uigs_pbtag,scrnhi,scrnwi,bl,
						warnLevel,qflag,qtype,
						adn,adltbn,adltan,
						location_code,vr_list,server_meta,
						meta_source,quan_vs,txt,ori_query,page
						);
		
		return content;
	}
	
	public String getKeyStr(){
		// Only parsePingBack sets uuid, so records built from a Scanner always return "-".
		return uuid;
	}
	
	public static void main(String[] args) {
		try{
			String filePath = "./data/uigs.txt";
			InputStreamReader isr = new InputStreamReader(new FileInputStream(filePath),"utf8");
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			
			// Any failing line ends the whole loop, since the only catch is outside it.
			while( (line=br.readLine())!=null ){
				UigsItem item = new UigsItem(line);
				System.out.println(item.getKeyStr()+"\t"+item.getValueStr());
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
}
