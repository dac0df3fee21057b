package com.evrovan.antispam.page.taganalysis;

/**
 * handle img_spam
 */
public class img_antispam {
	IMG_UNIT iu = null;
	String url = null;
	public img_antispam(String url_input, IMG_UNIT iu_input) {
		url = url_input;
		iu = iu_input;
	}
	
	/**
	 * Returns three tab-separated flags, IMG_STA1 to IMG_STA3, with no leading tab.
	 */
	public String process() {
		
		boolean sta1 = false;//average area of the biggest continuous <img> run >= 800*720 && depth<=5
		boolean sta2 = false;//at least 6 continuous <img> with total area >= 120000 && depth<=5
		boolean sta3 = false;//at least 3 continuous <img> with total area >= 400*432 && depth<=5
		// The count > 0 check avoids division by zero. If the fields are integers, the average is
		// truncated, e.g. an area of 1152001 over 2 images gives 576000, exactly 800*720.
		if(iu.biggest_continuous_count > 0 && (iu.biggest_continuous_sqr/iu.biggest_continuous_count) >= 800*720 && iu.biggest_continuous_depth <= 5)
			sta1 = true;
		if(iu.biggest_continuous_count >= 6 && iu.biggest_continuous_sqr>=120000 && iu.biggest_continuous_depth <= 5) {
			sta2 = true;
		}
		if(iu.biggest_continuous_count >= 3 && iu.biggest_continuous_sqr>=400*432 && iu.biggest_continuous_depth <= 5) {
			sta3 = true;
		}
	
		String toReturn = "";
		if(sta1)
			toReturn += "\tIMG_STA1:1";
		else
			toReturn += "\tIMG_STA1:0";
		if(sta2)
			toReturn += "\tIMG_STA2:1";
		else
			toReturn += "\tIMG_STA2:0";
		if(sta3)
			toReturn += "\tIMG_STA3:1";
		else
			toReturn += "\tIMG_STA3:0";
		
		if(toReturn != null && toReturn.startsWith("\t"))
			return toReturn.substring(1);
		else
			return toReturn;
	}
}
