/*
 * Flags a thread list page as low when it has fewer than five list entries, counted as li elements
 * whose class attribute starts with j_thread_list.
 */
package com.evrovan.antispam.mainBlock;

import com.evrovan.antispam.mainBlock.bean.BBSInfo;
import com.evrovan.antispam.mainBlock.bean.BBSResult;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class LowTiebaBBSExtractor {
	
	private BBSInfo getBBSInfoByJsoup(String htmlPage) {
		BBSInfo bbsInfo = new BBSInfo();
		Document doc = null;
		doc = Jsoup.parse(htmlPage);
		if (doc == null) {
			return null;
		}
		
		Elements el = null;
		/*<li class="j_thread_list clearfix">
		<li class="j_thread_list j_ad">
		 *    */
		el= doc.select("li[class^=j_thread_list]");
		bbsInfo.setList_num(el.size());
		
		return bbsInfo;
	}

	public BBSResult checkLowBBS(String url, String htmlPage) {
	    BBSResult result = new BBSResult();
	    // URLs containing tp=1 are reported as not low without parsing the page.
	    if (url.indexOf("tp=1") != -1) {
		    result.setLow(false);
		    return result;
	    }
		BBSInfo bbsInfo = this.getBBSInfoByJsoup(htmlPage);
		if (bbsInfo != null) {
			result.setInfo(bbsInfo);
			// Five or more entries leave the low flag unset here.
			if (bbsInfo.getList_num() < 5 ) {
				result.setLow(true);
			}
		}
		return result;
	}

}
