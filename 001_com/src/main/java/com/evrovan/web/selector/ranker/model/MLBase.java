package com.evrovan.web.selector.ranker.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The features of the dead-link model: one Feature a name, each bucketing its raw value with the
 * generator its kind of value needs.
 */
public class MLBase {
	/**
	 * FeatureSet follows this order, so a feature's index there is its ordinal; inserting or
	 * moving a name shifts every later index.
	 */
	public enum FeatureName {
		/**
		 * Feature picks each generator from the name's text (Ratio, Time, ContentLength, PageSize,
		 * Lvl, Pos), so renaming can change how a value is bucketed.
		 */
		UrlLength, UrlFetchCount, UrlModifiedCount, UrlFirstFetchTime, UrlLastFetchTime, UrlLastModifiedTime, UrlContentLength, UrlPageSize, UrlClickCnt, UrlClickPos, UrlClickAvg, UrlViewCnt, UrlViewPos, UrlViewAvg, UrlIndexCnt, UrlMetaCnt, UrlMetaPos, UrlMetaAvg, UrlSrCnt, UrlSrReferCnt, UrlSrDeadCnt, UrlPrLvl, UrlUrLvl, UrlBrLvl, PatClickNum, PatViewNum, PatIndexNum, PatMetaNum, PatSrCnt, PatSrReferCnt, PatSrDeadCnt, PatPrAvg, PatUrAvg, PatBrAvg, PatOldSuccNum, PatOldFailNum, PatOldFiltNum, PatOldFailRatio1Day, PatOldFailRatio3Days, PatOldFailRatio7Days, PatOldFailRatio14Days, PatOldFailRatio28Days, PatOldChgRatio1Day, PatOldChgRatio3Days, PatOldChgRatio7Days, PatOldChgRatio14Days, PatOldChgRatio28Days, PatOldClickViewRatio, PatOldViewIndexRatio, PatOldIndexSuccRatio, PatOldMetaIndexRatio, SiteClickNum, SiteViewNum, SiteIndexNum, SiteMetaNum, SiteSrCnt, SiteSrReferCnt, SiteSrDeadCnt, SitePrAvg, SiteUrAvg, SiteBrAvg, SiteOldSuccNum, SiteOldFailNum, SiteOldFiltNum, SiteOldFailRatio1Day, SiteOldFailRatio3Days, SiteOldFailRatio7Days, SiteOldFailRatio14Days, SiteOldFailRatio28Days, SiteOldChgRatio1Day, SiteOldChgRatio3Days, SiteOldChgRatio7Days, SiteOldChgRatio14Days, SiteOldChgRatio28Days, SiteOldClickViewRatio, SiteOldViewIndexRatio, SiteOldIndexSuccRatio, SiteOldMetaIndexRatio, DomainClickNum, DomainViewNum, DomainIndexNum, DomainMetaNum, DomainSrCnt, DomainSrReferCnt, DomainSrDeadCnt, DomainPrAvg, DomainUrAvg, DomainBrAvg, DomainOldSuccNum, DomainOldFailNum, DomainOldFiltNum, DomainOldFailRatio1Day, DomainOldFailRatio3Days, DomainOldFailRatio7Days, DomainOldFailRatio14Days, DomainOldFailRatio28Days, DomainOldChgRatio1Day, DomainOldChgRatio3Days, DomainOldChgRatio7Days, DomainOldChgRatio14Days, DomainOldChgRatio28Days, DomainOldClickViewRatio, DomainOldViewIndexRatio, DomainOldIndexSuccRatio, DomainOldMetaIndexRatio
	}

	/**
	 * Filled once when the class loads, one Feature per name; the list itself stays mutable and is
	 * shared.
	 */
	public static final List<Feature> FeatureSet = new ArrayList<Feature>();

	static {
		for (FeatureName name : FeatureName.values()) {
			FeatureSet.add(new Feature(name));
		}
	}
}
