/*
 * Scores a URL by summing one weight per feature and passing the sum through a logistic function.
 * It can also write the same features out as a text line. get_update_rank and genFeatureLine both
 * walk MLBase.FeatureSet in the same order and both call getFValue, so each feature's bin position
 * in the line is found exactly as it is when scoring. getFValue reads a raw long from one of four
 * sources, chosen by the feature name: the URL record, or the base entry of the info, site or
 * domain property set. Each Feature then maps that raw value to a bin position, and the bin to a
 * weight.
 */
package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.PropEntry;
import com.evrovan.web.selector.ranker.model.Feature;
import com.evrovan.web.selector.ranker.model.MLBase;
import com.evrovan.web.selector.urllib.UrlRecordV2;

/**
 * Holds no fields, so one instance can serve any number of calls.
 */
public class RankerDeadModel implements IRanker {

	/**
	 * Returns 0 when the model is switched off; otherwise returns the logistic of the summed
	 * per-feature weights. When FeatureSet is non-empty, param must carry non-null infoProp,
	 * siteProp and domainProp, because every loop pass reads each one's baseEntry.
	 */
	@Override
	public double get_update_rank(String host,
			String path, RankerParam param) {
		// The disabled case returns a plain 0 before any property set is touched, so no feature
		// lookups happen at all.
		if(param.use_dead_model == false)
			return 0;
		
		double result = 0.0;
		
        // The property sets and the URL record are taken out once here; getFValue receives only
        // each set's baseEntry.
        PropBase domainProp = param.domainProp;
        PropBase infoProp = param.infoProp;
        PropBase siteProp = param.siteProp;
        UrlRecordV2 urlRecord = param.urlRecord;
				
		// Both variables are reused across passes, but each pass overwrites them before use, so
		// nothing carries from one feature to the next.
		long fvalue = 0;
		int fpos = 0;
		// The weights are summed with no separate bias term here; with an empty FeatureSet the sum
		// stays 0 and the score comes out 0.5.
		for(Feature fe : MLBase.FeatureSet) {

			fvalue = getFValue(fe.name, urlRecord,
							   infoProp.baseEntry,
							   siteProp.baseEntry,
							   domainProp.baseEntry);
			// getPos turns the raw value into a bin index, and getValue gives that bin's weight.
			// For example, three features with weights 0.5, -1.0 and 2.5 sum to 2.0, which the
			// logistic step turns into about 0.88.
			fpos = fe.getPos(fvalue);
			double wval = fe.getValue(fpos);
			result += wval;
		}
		// logistic function maps the summed weights into (0, 1)
		result = 1.0 / (1 + Math.exp(-result));
		
		return result;
	}
	
	/**
	 * Maps one feature name to a raw long. Url* names read the URL record, Pat* names the info
	 * entry, Site* the site entry and Domain* the domain entry. Only the source a case names is
	 * dereferenced, so the others may be null for a name that never touches them.
	 */
	static long getFValue(MLBase.FeatureName name, UrlRecordV2 urlRecord, 
			               PropEntry infoProp, 
			               PropEntry siteProp,
			               PropEntry domainProp) {    	
		// Starting at 0 makes 0 the result for any name that has no case below.
		long fvalue = 0;
		switch (name)
		{
			case UrlLength:
				fvalue = urlRecord.url.length();
				break;
		
			case UrlFetchCount:
				fvalue = urlRecord.firstProperty.getFetchCount();
				break;
				
			case UrlModifiedCount:
				fvalue = urlRecord.firstProperty.getModifiedCount();
				break;
				
			case  UrlFirstFetchTime:
				fvalue = urlRecord.firstProperty.getFirstFetchTime();
				break;
				
			case UrlLastFetchTime:
				fvalue = urlRecord.fetchProperty.getLastFetchTime();
				break;
				
			case UrlLastModifiedTime:
				fvalue = urlRecord.fetchProperty.getLastModifiedTime();
				break;
				
			case UrlContentLength:
				fvalue = urlRecord.fetchProperty.getContentLength();
				break;
				
			case UrlPageSize:
				fvalue = urlRecord.fetchProperty.getPageSize();
				break;
				
			case UrlClickCnt:
				fvalue = urlRecord.userProperty.getClickCnt();
				break;
				
			case UrlClickPos:
				fvalue = urlRecord.userProperty.getClickPos();
				break;
				
			case UrlClickAvg:
				fvalue = urlRecord.userProperty.getClickPos();
				break;		
				
			case UrlViewCnt:
				fvalue = urlRecord.userProperty.getViewCnt();
				break;
				
			case UrlViewPos:
				fvalue = urlRecord.userProperty.getViewPos();
				break;
				
			case UrlViewAvg:
				fvalue = urlRecord.userProperty.getViewPos();
				break;
				
			case UrlIndexCnt:
				// A boolean becomes a 0 or 1 so it can be binned like the numeric values.
				fvalue = urlRecord.laProperty.isNormIndex() ? 1 : 0;
				break;
				
			case UrlMetaCnt:
				fvalue = urlRecord.userProperty.getMetaCnt();
				break;
				
			case UrlMetaPos:
				fvalue = urlRecord.userProperty.getMetaPos();
				break;
				
			case UrlMetaAvg:
				fvalue = urlRecord.userProperty.getMetaPos();
				break;
				
			case UrlSrCnt:
				fvalue = urlRecord.userProperty.getSrCnt();
				break;
				
			case UrlSrReferCnt:
				fvalue = urlRecord.userProperty.getSrReferCnt();
				break;
				
			case UrlSrDeadCnt:
				fvalue = urlRecord.userProperty.getSrDeadCnt();
				break;
				
			case UrlPrLvl:
				fvalue = urlRecord.laProperty.getPageRank();
				break;
				
			case UrlUrLvl:
				fvalue = urlRecord.laProperty.getUserRank();
				break;
				
			case UrlBrLvl:
				// If the rank is fractional, the cast drops the fraction toward zero, so 3.9
				// becomes 3.
				fvalue = (long) urlRecord.laProperty.getBrowserRank();
				break;
				
			// Counts are read through get() and go in as they are, with no scaling.
			case PatClickNum:
				fvalue = infoProp.clickNum.get();
				break;
				
			case PatViewNum:
				fvalue = infoProp.viewNum.get();
				break;
				
			case PatIndexNum:
				fvalue = infoProp.indexNum.get();
				break;
				
			case PatMetaNum:
				fvalue = infoProp.metaNum.get();
				break;
				
			case PatSrCnt:
				fvalue = infoProp.srCnt.get();
				break;
				
			case PatSrReferCnt:
				fvalue = infoProp.srReferCnt.get();
				break;
				
			case PatSrDeadCnt:
				fvalue = infoProp.srDeadCnt.get();
				break;
				
			case PatPrAvg:
				// Averages are cast straight to long with no scaling, unlike the ratios below,
				// which are multiplied by 100 first.
				fvalue = (long) infoProp.getPrRatio();
				break;
				
			case PatUrAvg:
				fvalue = (long) infoProp.getUrRatio();
				break;
				
			case PatBrAvg:
				fvalue = (long) infoProp.getBrRatio();
				break;

			case PatOldSuccNum:
				fvalue = infoProp.oldSuccNum.get();
				break;
				
			case PatOldFailNum:
				fvalue = infoProp.oldFailNum.get();
				break;
				
			case PatOldFiltNum:
				fvalue = infoProp.oldFiltNum.get();
				break;	
				
			case PatOldFailRatio1Day:
				// Ratios are scaled to whole percentage points before truncation, so 0.237 becomes
				// 23 and anything below 0.01 becomes 0. Indices 0 to 4 of getFailRatioDays and
				// getChgRatioDays feed the 1, 3, 7, 14 and 28 day features in that order. The site
				// and domain blocks use the same index order.
				fvalue = (long) (infoProp.getFailRatioDays(0) * 100);
				break;
				
			case PatOldFailRatio3Days:
				fvalue = (long) (infoProp.getFailRatioDays(1) * 100);
				break;
				
			case PatOldFailRatio7Days:
				fvalue = (long) (infoProp.getFailRatioDays(2) * 100);
				break;
				
			case PatOldFailRatio14Days:
				fvalue = (long) (infoProp.getFailRatioDays(3) * 100);
				break;
				
			case PatOldFailRatio28Days:
				fvalue = (long) (infoProp.getFailRatioDays(4) * 100);
				break;		
				
			case PatOldChgRatio1Day:
				fvalue = (long) (infoProp.getChgRatioDays(0) * 100);
				break;
				
			case PatOldChgRatio3Days:
				fvalue = (long) (infoProp.getChgRatioDays(1) * 100);
				break;
				
			case PatOldChgRatio7Days:
				fvalue = (long) (infoProp.getChgRatioDays(2) * 100);
				break;
				
			case PatOldChgRatio14Days:
				fvalue = (long) (infoProp.getChgRatioDays(3) * 100);
				break;
				
			case PatOldChgRatio28Days:
				fvalue = (long) (infoProp.getChgRatioDays(4) * 100);
				break;				
			
			case PatOldClickViewRatio:
				// The four remaining ratio features use the same times-100 truncation as the
				// day-window ratios.
				fvalue = (long) (infoProp.getClickViewRatio() * 100);
				break;

			case PatOldViewIndexRatio:
				fvalue = (long) (infoProp.getViewIndexRatio() * 100);
				break;
				
			case PatOldIndexSuccRatio:
				fvalue = (long) (infoProp.getIndexSuccRatio() * 100);
				break;
				
			case PatOldMetaIndexRatio:
				fvalue = (long) (infoProp.getMetaIndexRatio() * 100);
				break;			
			
			// The site features mirror the Pat block field for field, reading siteProp instead.
			case SiteClickNum:
				fvalue = siteProp.clickNum.get();
				break;
				
			case SiteViewNum:
				fvalue = siteProp.viewNum.get();
				break;
				
			case SiteIndexNum:
				fvalue = siteProp.indexNum.get();
				break;
				
			case SiteMetaNum:
				fvalue = siteProp.metaNum.get();
				break;
				
			case SiteSrCnt:
				fvalue = siteProp.srCnt.get();
				break;
				
			case SiteSrReferCnt:
				fvalue = siteProp.srReferCnt.get();
				break;
				
			case SiteSrDeadCnt:
				fvalue = siteProp.srDeadCnt.get();
				break;
				
			case SitePrAvg:
				fvalue = (long)siteProp.getPrRatio();
				break;
			
			case SiteUrAvg:
				fvalue = (long)siteProp.getUrRatio();				
				break;
				
			case SiteBrAvg:
				fvalue = (long)siteProp.getBrRatio();
				break;
				
			case SiteOldSuccNum:
				fvalue = siteProp.oldSuccNum.get();
				break;
			
			case SiteOldFailNum:
				fvalue = siteProp.oldFailNum.get();
				break;
			
			case SiteOldFiltNum:
				fvalue = siteProp.oldFiltNum.get();
				break;
				
			case SiteOldFailRatio1Day:
				fvalue = (long) (siteProp.getFailRatioDays(0) * 100);
				break;
			
			case SiteOldFailRatio3Days:
				fvalue = (long) (siteProp.getFailRatioDays(1) * 100);
				break;
				
			case SiteOldFailRatio7Days:
				fvalue = (long) (siteProp.getFailRatioDays(2) * 100);
				break;
				
			case SiteOldFailRatio14Days:
				fvalue = (long) (siteProp.getFailRatioDays(3) * 100);
				break;
				
			case SiteOldFailRatio28Days:
				fvalue = (long) (siteProp.getFailRatioDays(4) * 100);
				break;
				
			case SiteOldChgRatio1Day:
				fvalue = (long) (siteProp.getChgRatioDays(0) * 100);
				break;
			
			case SiteOldChgRatio3Days:
				fvalue = (long) (siteProp.getChgRatioDays(1) * 100);
				break;
				
			case SiteOldChgRatio7Days:
				fvalue = (long) (siteProp.getChgRatioDays(2) * 100);
				break;
			
			case SiteOldChgRatio14Days:
				fvalue = (long) (siteProp.getChgRatioDays(3) * 100);
				break;
				
			case SiteOldChgRatio28Days:
				fvalue = (long) (siteProp.getChgRatioDays(4) * 100);
				break;
			
			case SiteOldClickViewRatio:
				fvalue = (long) (siteProp.getClickViewRatio() * 100);
				break;
			
			case SiteOldViewIndexRatio:
				fvalue = (long) (siteProp.getViewIndexRatio() * 100);
				break;
				
			case SiteOldIndexSuccRatio:
				fvalue = (long) (siteProp.getIndexSuccRatio() * 100);
				break;
				
			case SiteOldMetaIndexRatio:
				fvalue = (long) (siteProp.getMetaIndexRatio() * 100);
				break;
				
			// The domain features repeat the same layout against domainProp.
			case DomainClickNum:
				fvalue = domainProp.clickNum.get();
				break;
				
			case DomainViewNum:
				fvalue = domainProp.viewNum.get();
				break;
				
			case DomainIndexNum:
				fvalue = domainProp.indexNum.get();
				break;
				
			case DomainMetaNum:
				fvalue = domainProp.metaNum.get();
				break;
				
			case DomainSrCnt:
				fvalue = domainProp.srCnt.get();
				break;
				
			case DomainSrReferCnt:
				fvalue = domainProp.srReferCnt.get();
				break;
				
			case DomainSrDeadCnt:
				fvalue = domainProp.srDeadCnt.get();
				break;
				
			case DomainPrAvg:
				fvalue = (long)domainProp.getPrRatio();
				break;
				
			case DomainUrAvg:
				fvalue = (long)domainProp.getUrRatio();
				break;
				
			case DomainBrAvg:
				fvalue = (long)domainProp.getBrRatio();
				break;
				
			case DomainOldSuccNum:
				fvalue = domainProp.oldSuccNum.get();
				break;
				
			case DomainOldFailNum:
				fvalue = domainProp.oldFailNum.get();
				break;
				
			case DomainOldFiltNum:
				fvalue = domainProp.oldFiltNum.get();
				break;
				
			case DomainOldFailRatio1Day:
				fvalue = (long) (domainProp.getFailRatioDays(0) * 100);
				break;
				
			case DomainOldFailRatio3Days:
				fvalue = (long) (domainProp.getFailRatioDays(1) * 100);
				break;
				
			case DomainOldFailRatio7Days:
				fvalue = (long) (domainProp.getFailRatioDays(2) * 100);
				break;
				
			case DomainOldFailRatio14Days:
				fvalue = (long) (domainProp.getFailRatioDays(3) * 100);
				break;
				
			case DomainOldFailRatio28Days:
				fvalue = (long) (domainProp.getFailRatioDays(4) * 100);
				break;
				
			case DomainOldChgRatio1Day:
				fvalue = (long) (domainProp.getChgRatioDays(0) * 100);
				break;
				
			case DomainOldChgRatio3Days:
				fvalue = (long) (domainProp.getChgRatioDays(1) * 100);
				break;
				
			case DomainOldChgRatio7Days:
				fvalue = (long) (domainProp.getChgRatioDays(2) * 100);
				break;
				
			case DomainOldChgRatio14Days:
				fvalue = (long) (domainProp.getChgRatioDays(3) * 100);
				break;
				
			case DomainOldChgRatio28Days:
				fvalue = (long) (domainProp.getChgRatioDays(4) * 100);
				break;
			
			case DomainOldClickViewRatio:
				fvalue = (long) (domainProp.getClickViewRatio() * 100);
				break;
			
			case DomainOldViewIndexRatio:
				fvalue = (long) (domainProp.getViewIndexRatio() * 100);
				break;
			
			case DomainOldIndexSuccRatio:
				fvalue = (long) (domainProp.getIndexSuccRatio() * 100);
				break;
			
			case DomainOldMetaIndexRatio:
				fvalue = (long) (domainProp.getMetaIndexRatio() * 100);
				break;
			
			// Unlisted names keep the initial 0, which callers then pass through getPos like any
			// real value.
			default:
				break;			
		}
		return fvalue;
	}
	
	/**
	 * Builds one line with a "position:1 " token per feature, in FeatureSet order, from the same
	 * values get_update_rank scores. use_dead_model is not checked here, so a line is produced
	 * whether or not the model is on. The result ends with a trailing space and is empty when
	 * FeatureSet is empty.
	 */
	public static String genFeatureLine(RankerParam param) {
		StringBuilder sb = new StringBuilder();
		
		for(Feature fe : MLBase.FeatureSet) {
			long fvalue = getFValue(fe.name, param.urlRecord, 
					                      param.infoProp.baseEntry,
					                      param.siteProp.baseEntry,
					                      param.domainProp.baseEntry);

			int fpos = fe.getPos(fvalue);
			// Each feature contributes one active bin with value 1; for example, bins 4 and 17
			// give "4:1 17:1 ".
			sb.append(fpos + ":1 ");
		}
		
		return sb.toString();
	}
}
