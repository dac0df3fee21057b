/*
 * Decides whether a fetched page looks like a non-Chinese page and, if so, returns its outbound
 * links tagged with selectType 3. anaArray first rejects pages whose URL carries a Chinese marker,
 * then sorts each preprocessed line with getType, counts anchor and text lines with and without
 * CJK ideographs, and hands the counts to isForeignJ48. A positive verdict makes getAllLinks
 * collect the anchors that look non-Chinese, plus the page URL itself. Anchor lines are expected
 * as "<a>" + href + tab + text + "</a>".
 */
package com.evrovan.web.selector.pfe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ForeignLangParser implements InterParser{
	/**
	 * Holds the href and the visible text split out of one anchor line by anaType1.
	 */
	public class Type1Info{
		String anchor;
		String anchor_text;
	}
	/**
	 * Markers that flag a URL as Chinese when found anywhere in the lowercased URL.
	 */
	static final Set<String> FOREIGN_CH_CONT_STR = new HashSet<String>();
	/**
	 * Markers that flag a URL as Chinese only when the lowercased URL ends with them.
	 */
	static final Set<String> FOREIGN_CH_END_STR = new HashSet<String>();
	static	{
		FOREIGN_CH_END_STR.add("/cn");
		FOREIGN_CH_END_STR.add(".cn");
		FOREIGN_CH_END_STR.add("=cn");
		FOREIGN_CH_END_STR.add("/zh");
		FOREIGN_CH_END_STR.add(".zh");

		FOREIGN_CH_CONT_STR.add(".cn/");
		FOREIGN_CH_CONT_STR.add("/cn/");
		FOREIGN_CH_CONT_STR.add("/cn.");
		FOREIGN_CH_CONT_STR.add(".cn.");
		FOREIGN_CH_CONT_STR.add(".cn-");
		FOREIGN_CH_CONT_STR.add(".cn:");
		FOREIGN_CH_CONT_STR.add(".cn?");
		FOREIGN_CH_CONT_STR.add(".cn&");

		FOREIGN_CH_CONT_STR.add(".zh/");
		FOREIGN_CH_CONT_STR.add("/zh/");
		FOREIGN_CH_CONT_STR.add("/zh.");
		FOREIGN_CH_CONT_STR.add(".zh.");
		FOREIGN_CH_CONT_STR.add(".zh-");
		FOREIGN_CH_CONT_STR.add(".zh:");
		FOREIGN_CH_CONT_STR.add(".zh?");
		FOREIGN_CH_CONT_STR.add(".zh&");
		FOREIGN_CH_CONT_STR.add("lang=zh");
		FOREIGN_CH_CONT_STR.add("lang=cn");
		FOREIGN_CH_CONT_STR.add("language=zh");
		FOREIGN_CH_CONT_STR.add("language=cn");
		FOREIGN_CH_CONT_STR.add("id=cn");
		FOREIGN_CH_CONT_STR.add("zh-cn");
		FOREIGN_CH_CONT_STR.add("zh_cn");
		FOREIGN_CH_CONT_STR.add("zh-tw");

		FOREIGN_CH_CONT_STR.add("chinese");
		FOREIGN_CH_CONT_STR.add("china");
	}
	
	// Decision-tree classifier over Chinese/other anchor and text counts
	boolean isForeignJ48(int cna,int ona, int cnt, int ont, int ana, int ant, int nna, int nnt){
		// Only the four Chinese and other counts enter the decision, and the +1 keeps the division
		// defined when a count is 0. Example: cna=10, ona=20 gives 0.476, ona is above 1, cnt=3,
		// ont=10 gives 0.27 ≤ 0.8125, so the page is foreign.
		float cnaRate = (float)cna/(ona+1);
		float cntRate = (float)cnt/(ont+1);
		
		// The branches are checked in order, so a high Chinese anchor ratio rejects the page
		// before any other test runs.
		if(cnaRate > 1.22)
			return false;
		if(ona <= 1)
			return false;
		if(cntRate <= 0.8125)
			return true;
		if(cna <= 27)
			return false;
		
		return true;
	}	
	/**
	 * Returns an empty list when the URL looks Chinese, when any cleaned line starts with a long
	 * ideograph run, or when the classifier says no. Type 2 lines (bare tags) are never counted.
	 */
	public ArrayList<OutputInfo> anaArray(String ref, ArrayList<String> arrLine, String OriPageStr){
		long foreignstartTime = System.nanoTime();
		ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);
		if(isChineseUrl(ref)){
			return hrefs;
		}
		 
		int chNumAnch = 0;
		int othNumAnch = 0;
		int chNumText = 0;
		int othNumText = 0;
		
		int asianNumAnch = 0;
		int asianNumText = 0;
		int noasianNumAnch = 0;
		int noasianNumText = 0;
		
		for (String s : arrLine ) {
			if(getType(s) == 1){
				String anaStr = anaType1(s).anchor_text;
				// The lazy regex strips inline tags so markup does not count as text, and lines
				// left with fewer than 2 characters are skipped.
				anaStr = anaStr.replaceAll("<.*?>","");
				if(anaStr.length() > 1)
				{
					// A single line that opens with more than 7 ideographs ends the whole analysis
					// at once with no links.
					if(hasLongChSen(anaStr)){
						return hrefs;
					}
					
					if(hasChineseWord(anaStr)){
						chNumAnch++;
					}else{
						// Lines with digits but no ideographs are left out of the "other" count,
						// so numeric labels do not tilt the page towards foreign.
						if(!hasNumber(anaStr))
						othNumAnch++;
					}
					
					if(hasAsianWord(anaStr)){
						asianNumAnch++;
					}else{
						if(!hasNumber(anaStr))
						noasianNumAnch++;
					}
				}
			}
			
			if(getType(s) == 3){
				// Whitespace is removed first, so the length check counts only non-space
				// characters.
				String anaStr = anaType3(s);
				anaStr = anaStr.replaceAll("<.*?>","");
				if(anaStr.length() > 1){
					if(hasLongChSen(anaStr)){
						return hrefs;
					}
					if(hasChineseWord(anaStr)){
						chNumText++;
					}else{
						if(!hasNumber(anaStr))
						othNumText++;
					}
					if(hasAsianWord(anaStr)){
						asianNumText++;
					}else{
						if(!hasNumber(anaStr))
						noasianNumText ++;
					}
				}
			}
		}
		
				boolean isFor = isForeignJ48(chNumAnch, othNumAnch, chNumText, othNumText, asianNumAnch, asianNumText, noasianNumAnch, noasianNumText);
		if(isFor){
			hrefs = getAllLinks(ref, arrLine);
		}
		
		long foreignalltime=System.nanoTime()-foreignstartTime;
		return hrefs;
	}
	
	boolean isChineseUrl(String urlstr){
		String url = urlstr.toLowerCase();
		for (String str : FOREIGN_CH_CONT_STR) {
			if (url.contains(str)) {
				return true;
			}
		}

		for (String str : FOREIGN_CH_END_STR) {
			if (url.endsWith(str)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Skips anchors whose text holds ideographs or whose target looks Chinese, and drops anchors
	 * with an empty href. The page URL is always appended last, so the result is never empty.
	 */
	public ArrayList<OutputInfo> getAllLinks(String ref, ArrayList<String> arrLine){
		ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128);
		for (String s : arrLine ) {
			if(getType(s) == 1)
			{
				if(hasChineseWord(anaType1(s).anchor_text)){
					continue;
				}
				if(isChineseUrl(anaType1(s).anchor)){
					continue;
				}
				OutputInfo oi = new OutputInfo();
				oi.selectType = 3;
				oi.url = anaType1(s).anchor;
				if(oi.url.length()>0)
					hrefs.add(oi);
			}
		}
		OutputInfo urloi = new OutputInfo();
		urloi.selectType = 3;
		urloi.url = ref;
		hrefs.add(urloi);

		return hrefs;
	}
	boolean hasNumber(String s){
		for(int i = 0; i < s.length(); i++){
			if(Character.isDigit(s.charAt(i))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the basic CJK Unified Ideographs block counts. Each char is tested alone, so characters
	 * in the extension blocks, which are stored as surrogate pairs, never match.
	 */
	boolean hasChineseWord(String s){
		if(s.length() == 0) return false;
		
		for(int i = 0; i < s.length(); i++ ){
			Character.UnicodeBlock block = Character.UnicodeBlock.of( s.charAt(i) );
		    if(block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS){
		    	return true;
		    }
		}
		return false;
	}
	
	/**
	 * Covers the Hangul and kana blocks only. Japanese kanji fall in the CJK block, so a Japanese
	 * line can count as both Chinese and Asian.
	 */
	boolean hasAsianWord(String s){
		if(s.length() == 0) return false;
		
		for(int i = 0; i < s.length(); i++ ){
			Character.UnicodeBlock block = Character.UnicodeBlock.of( s.charAt(i) );
			
		    if(block == Character.UnicodeBlock.HANGUL_SYLLABLES ||
		       block == Character.UnicodeBlock.HANGUL_JAMO ||
		       block == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO ||
		       block == Character.UnicodeBlock.HIRAGANA ||
		       block == Character.UnicodeBlock.KATAKANA ||
		       block == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS){
		    	return true;
		    }
		}
		return false;
	}
	
	// True if the string starts with more than 7 consecutive CJK ideographs
	boolean hasLongChSen(String s){
		if(s.length() == 0) return false;
		int i=0;
		for(i = 0; i < s.length(); i++ ){
			Character.UnicodeBlock block = Character.UnicodeBlock.of( s.charAt(i) );

		    if(block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS){
		    }else{
		    	break;
		    }
		}
		
		// i stops at the first character that is not an ideograph. For example, 8 ideographs
		// followed by a space give i=8, which is true, while exactly 7 give false.
		if(i>7)
			return true;

		return false;
	}
	
	/**
	 * The anchor test comes first, because an anchor line would also match the general
	 * angle-bracket test for type 2. Anything else is type 3 plain text.
	 */
	public int getType(String line)
	{
		int typeNum=0;
	       if(line.startsWith("<a>") && line.endsWith("</a>")) 
	                typeNum=1;
	        else if(line.startsWith("<") && line.endsWith(">")) 
	                typeNum=2;
	        else 
	                typeNum=3;

		return typeNum;
	}
	/**
	 * Offsets 3 and length-4 cut off "<a>" and "</a>", and the first tab splits href from text, so
	 * later tabs stay in the text. Example: "<a>u\tt</a>" gives anchor "u" and text "t". Without a
	 * tab the href is empty and the whole body is the text.
	 */
	private Type1Info anaType1(String line)
	{
		Type1Info type1=new Type1Info();
		if(line.indexOf('\t')!=-1){
			int startPos=3;
			int midPos=line.indexOf('\t');
			int endPos=line.length()-4;
			type1.anchor=line.substring(startPos,midPos);
			type1.anchor_text=line.substring(midPos+1,endPos );
		}
		else{
			int startPos=3;
			int endPos=line.length()-4;
			type1.anchor="";
			type1.anchor_text=line.substring(startPos,endPos );
		}
		return type1;
	}
		private String anaType3(String line)
	{
			String type3;
			type3 = line.replaceAll("\\s", "");	
		return type3;
	}
	public static void main(String[] args) {
	}
}
