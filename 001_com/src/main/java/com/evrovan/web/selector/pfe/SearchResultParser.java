/*
 * Finds links that look like search-result URLs in a page that has been reduced to one item per
 * line. A page qualifies only if its raw HTML has a search button among its first non-blank lines.
 * Each text or anchor line holding a configured search keyword then opens a 50-line window, and
 * anchors in that window whose URLs look like query URLs are returned with select type 5. Lines
 * are classified by getType, and anchors are split by anaType1, which expects the form
 * <a>URL\tTEXT</a>.
 */
package com.evrovan.web.selector.pfe;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchResultParser implements  InterParser  {
	
	//格式tab分割的<a[\t.*]></a>
	public class Type1Info
	{
		String anchor;
		String anchor_text;
	}
	
	
	public ArrayList<OutputInfo> anaArray(String url,ArrayList<String> lines, String OriPageStr)
	{
		ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128) ;
		judgeSearchBox(url, OriPageStr);
		judgeSearchWords(url,lines);
		// Only this search-box result gates the scan; the keyword test below runs on the whole
		// line, so the tags and URL of an anchor line can match as well as its text.
		boolean isSearchRefWords = judgeSearchBox(url, OriPageStr);//searchButton  
		
		OutputInfo urloi = new OutputInfo();
		urloi.url = url;
		urloi.selectType = 5;
		urloi.comm = "[self]";
        	
		if(isSearchRefWords){
			int hitLineNum=0;
			for(int i=0;i<lines.size();i++)
			{
				// Each hit adds its own window, so hits within 50 lines of each other scan
				// overlapping lines and can return the same URL more than once.
				if((getType(lines.get(i))==1 || getType(lines.get(i)) == 3)  //searchKeyWords
						&& hasSearchKeyWords(lines.get(i)))
				{						
					hitLineNum=i;
					ArrayList<OutputInfo> blockHref  = searchRelateBlock(url,lines, hitLineNum);
					hrefs.addAll(blockHref);	
				}

			}

		}
		return hrefs;
	}
	
	
	//仅记录疑似搜索链接所在的行
	void searchLinkBlock(String url,ArrayList<String> lines)
	{	
        for(int i=0;i<lines.size();i++)
        {
        	if(getType(lines.get(i)) == 1
        			&& isLinkBlockSearchUrl(anaType1(lines.get(i)).anchor))
        		LogPrint.logger.debug("[SEESEARCH]"+i+"/"+lines.size()+" "+lines.get(i));
        }
	}
	
	/**
	 * Case-insensitive: a URL needs '?', '%' and KEY=, or SEARCH and '%'. For example,
	 * /list?key=%E4 passes and /search?q=abc does not.
	 */
	boolean isLinkBlockSearchUrl(String url)
	{
		url = url.toUpperCase();
	    if(	url.contains("?")
	    	&& url.contains("%")
	    	&& url.contains("KEY="))	    	
			return true;
        if(	url.contains("SEARCH")
            	&& url.contains("%"))	    	
    			return true;

		
	    return false;
	}
	
	/**
	 * Scans the hit line and the 49 after it (fewer near the end), keeping anchors that pass
	 * isSimpleSearchUrl and begin with lowercase http.
	 */
	ArrayList<OutputInfo> searchRelateBlock(String url,ArrayList<String> lines,int hitLineNum)
	{
		ArrayList<OutputInfo> hrefs = new ArrayList<OutputInfo>(128) ;
        for(int i=hitLineNum;i<lines.size()&&i<hitLineNum+50;i++)
        {
        	if(   getType(lines.get(i)) == 1
        			&& isSimpleSearchUrl(anaType1(lines.get(i)).anchor))
        	{
        		OutputInfo oi = new OutputInfo();
        		oi.selectType = 5;
        		oi.url = anaType1(lines.get(i)).anchor;
        		if(oi.url.length()>0 && oi.url.startsWith("http"))
        			hrefs.add(oi);
        	}
        }
        return hrefs;
	}
	
	/**
	 * Rejects any URL containing DETAIL in any case, then accepts one with '?' and '%', or with
	 * SEARCH and '%'. For example, /s?wd=%E4 passes, while /detail?id=%20 and /s?wd=abc do not.
	 */
	boolean isSimpleSearchUrl(String url)
	{
		url = url.toUpperCase();
		if(		url.contains("DETAIL")
               )
			return false;
		
	    if(	url.contains("?")
	          && url.contains("%")
		    )	    	
			return true;		
        if(	url.contains("SEARCH")
            	&& url.contains("%"))	    	
    			return true;	
	    return false;
	}
	
	
	/**
	 * Walks the raw page line by line, trimming each line and skipping blank ones. The count check
	 * comes first, so only the first 299 non-blank lines are tested, and text after the last
	 * newline is never tested. Spaces are removed before the test, so type = submit matches
	 * TYPE=SUBMIT.
	 */
	private  boolean judgeSearchBox(String url,String OriPageStr)
	{
		final int MAX_LINE=300;
		
		int line_no = 0;	
		int idx_beg_line =-1;   
		int idx_end_line=-1;
		for(;;)
		{
			idx_end_line=OriPageStr.indexOf("\n",idx_beg_line+1); 
			if( idx_end_line==-1 )
				break;
			String new_line = 
				OriPageStr.substring(idx_beg_line+1,idx_end_line).trim();
			idx_beg_line = idx_end_line;

			if( new_line.length()==0 ) 
				continue;   // Omit the line begin with nothing or space
			
			line_no++;
			if(line_no >= MAX_LINE ) 
				break;
	
			String new_line_upper = new_line.toUpperCase().replace(" ", "");
			if( hasSearchBoxKeys(new_line_upper) == true )
				return true;
			else
			    continue;
		} 
		
		return false;
	}
	
	/**
	 * True if any anchor's text, or any text line with its whitespace stripped, contains a search
	 * keyword; lines of type 2 are ignored.
	 */
	private boolean judgeSearchWords(String url,ArrayList<String> lines)
	{
	for(int i=0;i<lines.size();i++)
		{
		if(   getType(lines.get(i)) == 1
		&& hasSearchKeyWords(anaType1(lines.get(i)).anchor_text))
			{
				return true;
			}
			
		if(  getType(lines.get(i)) == 3
	      && hasSearchKeyWords(anaType3(lines.get(i))) ) 
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Keys are compared against the upper-cased line, so only keys without lowercase letters can
	 * match; a match also needs TYPE= and either SUBMIT or BUTTON somewhere on the same line.
	 */
	private  boolean hasSearchBoxKeys(String str) 
	{
		for(String key : UrlSelectionDaemon.searchButton){			
			 if(str.contains(key) == true 
			    && str.contains("TYPE=")==true
			    && (str.contains("SUBMIT")==true || str.contains("BUTTON")==true))
			    {
				    return true;
			    }
		}
       return false;		
	}

	/**
	 * Case-sensitive substring test; true on the first configured keyword found, and false for an
	 * empty keyword list.
	 */
	private boolean hasSearchKeyWords(String str)
	{
		boolean flag= false;
		for(String key:UrlSelectionDaemon.searchKeyWords){
		    if(str.contains(key)){	
		    	flag= true;
			break;
		     }
		    }
		
		return flag;
   }
	
	//type in text file to arraylist
	public int getType(String line)
	{
		int typeNum=0;
		if(line.startsWith("<a>")&&line.endsWith("</a>"))
			typeNum=1;		
		else if(line.startsWith("<")&&line.endsWith(">"))
			typeNum=2;
		else
			typeNum=3;
		return typeNum;		
	}
	
	// format like <a>URL\tTEXT</a>
		private Type1Info anaType1(String line)
		{
			Type1Info type1 =new Type1Info();
			if(line.indexOf('\t')!=-1)
			{
				int startPos=3;
				int midPos=line.indexOf('\t');	
				int endPos=line.length()-4;
				type1.anchor=line.substring(startPos,midPos);
				type1.anchor_text=line.substring(midPos+1,endPos);
				
			}
			else
			{
				int startPos=3;
				int endPos=line.length()-4;
				type1.anchor="";	
				type1.anchor_text=line.substring(startPos,endPos);
				
			}
			return type1;
			
	  }
	  /**
	   * Removes all whitespace so that keywords broken by spaces or line breaks still match.
	   */
	  private String anaType3(String line)
		{
			String text_anaStr=line.replaceAll("\\s", "");
			return text_anaStr;
			
		}

	public static void main(String[] args){
	}
}
