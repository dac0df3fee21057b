package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.UrlRecordV2;

import java.util.Map;

/**
 * What the rankers look at for one url: its record, the info library entry and the pattern, site
 * and domain statistics it falls under, and the ranking settings.
 */
public class RankerParam {
	/**
	 * Fields are public and mutable; set every field that concerns a url before ranking it, since
	 * nothing resets them between urls.
	 */
	public UrlRecordV2 urlRecord;
	public InfoEntry infoEntry;
	public PropBase infoProp;
	public PropBase siteProp;
	public PropBase domainProp;
	/** InfoLibrary.MATCH_* flags of the url's pattern match. */
	public long match_flags = 0;
	/** The time to rank at, in epoch seconds; 0 or less means now. */
	public int rank_time = 0;
	public boolean use_dead_model = false;
	public int permanent_error_retry_count = 0;
	public int temporary_error_retry_count = 3;
	/**
	 * Each RankerParam gets its own ReweighterTitle; replace it to rescale the days another way.
	 */
	public IReweighter reweighter = new ReweighterTitle();
	/** Set by the reweighter: how much the title scaled the days. */
	public double titleReweight = 1.0;
	public double userReweight = 0.0;
	/**
	 * Package-private and null until set; outside the package use the getters and setters.
	 */
	Map<String, Double> titleSegWeight;
	Map<String, Double> titleSegWeightSoft;

	public UrlRecordV2 getUrlRecord() {
		return urlRecord;
	}

	public void setUrlRecord(UrlRecordV2 urlRecord) {
		this.urlRecord = urlRecord;
	}

	public void setInfoEntry(InfoEntry infoEntry) {
		this.infoEntry = infoEntry;
	}

	public PropBase getInfoProp() {
		return infoProp;
	}

	public void setInfoProp(PropBase infoProp) {
		this.infoProp = infoProp;
	}

	public PropBase getSiteProp() {
		return siteProp;
	}

	public void setSiteProp(PropBase siteProp) {
		this.siteProp = siteProp;
	}

	public PropBase getDomainProp() {
		return domainProp;
	}

	public void setDomainProp(PropBase domainProp) {
		this.domainProp = domainProp;
	}

	public Map<String, Double> getTitleSegWeight() {
		return titleSegWeight;
	}

	public void setTitleSegWeight(Map<String, Double> titleSegWeight) {
		this.titleSegWeight = titleSegWeight;
	}

	public Map<String, Double> getTitleSegWeightSoft() {
		return titleSegWeightSoft;
	}

	public void setTitleSegWeightSoft(Map<String, Double> titleSegWeightSoft) {
		this.titleSegWeightSoft = titleSegWeightSoft;
	}
}
