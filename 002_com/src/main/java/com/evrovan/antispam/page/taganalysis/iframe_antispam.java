package com.evrovan.antispam.page.taganalysis;

import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.antispam.util.WebUtils;

public class iframe_antispam {
	IFRAME_UNIT iu = null;
	UrlInfo ui = null;
	String url = null;
	public iframe_antispam(String url_input, IFRAME_UNIT iu_input) {
		url = url_input;
		iu = iu_input;
	}
	
	/**
	 * Returns five tab-separated flags, IFRAME_STA1 to IFRAME_STA5, each 0 or 1, with no leading
	 * tab.
	 */
	public String process() {
		
		boolean sta1 = false;//continuous height>=360, at least 3 continuous <iframe>, depth<5 and src on another domain; or continuous height>=500
		boolean sta2 = false;//total height>=500 && max height>=50 && index<=10 && max depth<=5
		boolean sta3 = false;//max height>400 && index<=3 && max depth<=3
		boolean sta4 = false;//<iframe> found in <head>
		boolean sta5 = false;//same as the first sta1 case, but src on the page's own domain
		
		String domain = "UNKNOWN";
		try{
			// If the domain cannot be taken it stays "UNKNOWN". When both domains are unknown they
			// compare equal, which routes the first case to sta5.
			domain = WebUtils.domainOf(url);
		} catch(StringIndexOutOfBoundsException ei) {
			System.err.println("Get Domain Error:" + url);
		}
		String srcDomain = "UNKNOWN";
		try{
			if(iu.src != null)
				srcDomain = WebUtils.domainOf(iu.src);
		} catch(StringIndexOutOfBoundsException ei) {
			System.err.println("Get Domain Error:" + iu.src);
		}
		
		if(iu.continuous_height >= 360 && iu.continuous_count >= 3 && iu.continuous_depth < 5) {
			if(domain.equals(srcDomain) == false)
				sta1 = true;
			else
				sta5 = true;
		}
		// A continuous height of 500 or more sets sta1 even when sta5 was also set above, so the
		// two flags can both be 1.
		if(iu.continuous_height >= 500) {
			sta1 = true;
		}
		
		if(iu.total_height >= 500 && iu.max_height >= 50 && iu.index <= 10 && iu.max_depth <= 5) {
			sta2 = true;
		}
		
		if(iu.max_height > 400 && iu.index <= 3 && iu.max_depth <= 3){
			sta3 = true;
		}
		
		if(iu.fromHead == true) {
			sta4 = true;
		}

		StringBuilder toReturn_sb = new StringBuilder("");
		
		if(sta1)
			toReturn_sb.append("\tIFRAME_STA1:1");
		else
			toReturn_sb.append("\tIFRAME_STA1:0");
		
		if(sta2)
			toReturn_sb.append("\tIFRAME_STA2:1");
		else
			toReturn_sb.append("\tIFRAME_STA2:0");
		
		if(sta3)
			toReturn_sb.append("\tIFRAME_STA3:1");
		else
			toReturn_sb.append("\tIFRAME_STA3:0");
		
		if(sta4)
			toReturn_sb.append("\tIFRAME_STA4:1");
		else
			toReturn_sb.append("\tIFRAME_STA4:0");
		
		if(sta5)
			toReturn_sb.append("\tIFRAME_STA5:1");
		else
			toReturn_sb.append("\tIFRAME_STA5:0");
			
		String toReturn = toReturn_sb.toString();
		if(toReturn != null && toReturn.startsWith("\t"))
			return toReturn.substring(1);
		else
			return toReturn;
	}
}
