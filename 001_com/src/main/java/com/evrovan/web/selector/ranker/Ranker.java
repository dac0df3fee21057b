/*
 * Computes an update weight for one URL in several stages. URLs already sent, or with origin -56
 * and no views in the last 7 days, are rejected early with a tiny weight. Certain stored failure
 * records are then cleared in place on the URL's FetchProperty. Homepages with enough views or
 * browser rank are force-selected. Any other URL is scored by a default composite ranker built in
 * the constructor, and errors from that ranker are flagged.
 */
package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.ranker.operator.OperatorMultiply;
import com.evrovan.web.selector.ranker.operator.OperatorPow;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.property.FetchProperty;

import java.util.HashMap;

public class Ranker {
	HashMap<String, IRanker> hostRankers;
	HashMap<String, IRanker> domainRankers;
	IRanker defaultRanker = null;
	public Ranker() {
        RankerComposition my_default = new RankerComposition();
        my_default.compositeItems.add(new RankerTimeBased());
        my_default.compositeItems.add(new RankerUpdateModel());
        my_default.compositeItems.add(new RankerConstant(10));
        my_default.compositeItems.add(new OperatorPow());
        my_default.compositeItems.add(new OperatorMultiply());
        defaultRanker = my_default;
    }
	public RankerResult get_update_rank(String host,
			String url,
			RankerParam rankerParam ) {
	    RankerResult rr = new RankerResult();
	    //最近有发送的url不再发
	    if (rankerParam.urlRecord.firstProperty.getSendTime() > 0) {
            // Double.MIN_VALUE is the smallest positive double, not a negative one, so a rejected
            // URL gets a tiny positive weight. Returning here also skips the failure-record
            // clearing below.
            rr.weight = Double.MIN_VALUE;
            return rr;
        }
	    //来源为-56且近7天无展现的url不抓
        if (rankerParam.urlRecord.firstProperty.getOrigin() == -56 && rankerParam.urlRecord.userProperty7Days.getViewCnt() == 0) {
            rr.weight = Double.MIN_VALUE;
            return rr;
        }
	    //失败原因为5-25时，清除失败记录
	    FetchProperty fetchProperty = rankerParam.urlRecord.fetchProperty;
	    // The reset changes the caller's FetchProperty in place, so the cleared failure state
	    // remains in rankerParam.urlRecord after this method returns.
	    if ( fetchProperty.getFailureReasonGroup() == 5
	    	&& fetchProperty.getFailureReasonCode() == 25
	       ) 
	    	{
	    		fetchProperty.setFailureFirstTime(0);
	    		fetchProperty.setFailureReasonGroup((byte)0);
	    		fetchProperty.setFailureReasonCode((short)0);
	    	}
	    //wenku.baidu.com例外处理，失败原因为5-4时，清除失败记录
	    if ( host != null && host.equals("wenku.baidu.com") 
		    	&& fetchProperty.getFailureReasonGroup() == 5
		    	&& fetchProperty.getFailureReasonCode() == 4
		       ) 
		{
			fetchProperty.setFailureFirstTime(0);
			fetchProperty.setFailureReasonGroup((byte)0);
			fetchProperty.setFailureReasonCode((short)0);
		}
	    //host类特有的提权处理
	    if ( rankerParam.infoEntry != null && rankerParam.infoEntry.id > 0 ) {
	    	if ( UrlLibrary.urlIsHomepage(url) ) {
	    		if ( rankerParam.urlRecord.userProperty7Days.getViewCnt() > 5
					|| rankerParam.urlRecord.userProperty1Month.getViewCnt() > 10
					|| rankerParam.urlRecord.userProperty3Months.getViewCnt() > 20
					|| rankerParam.urlRecord.laProperty.getBrowserRank() > 10
	    		   )
				{
					// The weight is now non-zero, so the default ranker below is skipped for this
					// URL.
					rr.weight = RankerResult.WEIGHT_FORCE_SELECT;
					rr.flags |= RankerResult.FLAG_FORCED_SELECT;
					rr.flags |= RankerResult.FLAG_RANK_PRIOR_VERYHIGH;
                    System.err.println("FORCE: " + url);
				}
			}
	    }else {
	    	if ( UrlLibrary.urlIsHomepage(url) ) {
	    		if ( rankerParam.urlRecord.userProperty7Days.getViewCnt() > 10
	    			|| rankerParam.urlRecord.userProperty1Month.getViewCnt() > 20
	    			|| rankerParam.urlRecord.userProperty3Months.getViewCnt() > 40
	    			|| rankerParam.urlRecord.laProperty.getBrowserRank() > 100
	    		   )
	    		{
	    			rr.weight = RankerResult.WEIGHT_FORCE_SELECT;
	    			rr.flags |= RankerResult.FLAG_FORCED_SELECT;
	    			rr.flags |= RankerResult.FLAG_RANK_PRIOR_VERYHIGH;
                    System.err.println("FORCE: " + url);
	    		}
	    	}
	    }
	    try {
	    	// A weight still exactly 0.0 means no force selection happened, since only the force
	    	// paths above assign it.
	    	if ( rr.weight == 0.0 ) {
				rr.weight = defaultRanker.get_update_rank(host, url, rankerParam);
			}
		}catch ( Exception e ) {
			// This tiny positive weight differs from the Double.MIN_VALUE used for rejections, so
			// an errored URL can be told apart by its weight as well as by FLAG_RANK_ERROR.
			rr.weight = 2.2250738585072014e-308;
			rr.flags |= RankerResult.FLAG_RANK_ERROR;
		}
	    
	    if (rr.weight > 99) {
	    	if ( rankerParam.urlRecord.userProperty7Days != null ) {
	    		rankerParam.urlRecord.userProperty7Days.getViewCnt();
	    	}
	    }
		return rr;
	}
}
