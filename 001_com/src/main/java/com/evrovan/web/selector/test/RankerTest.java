/*
 * Ranks the URL records of one site as UrlLibrary scans them and prints each result. test loads
 * the site's info library, falling back to the domain default, then refines it and default domain
 * and site libraries with runtime properties keyed by infoidx; RankerReAction combines those
 * properties with each record into a RankerParam for Ranker. Header scans are pushed to the loader
 * cache before any library is loaded.
 */
package com.evrovan.web.selector.test;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.IReAction;
import com.evrovan.web.selector.urllib.UrlInfo;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.InfoLibLoader;
import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableLong;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

public class RankerTest {
	/**
	 * Per-record callback; every field except progress starts null and is filled in by test before
	 * the scan begins.
	 */
	class RankerReAction implements IReAction {
		InfoLibrary infolib = null;
		Ranker ranker = null;
		Map<Integer,PropBase> runtimeResults = null;
		PropBase domainProp = null;
		PropBase siteProp = null;
		long progress = 0;
		
		@Override
		public void doSomething(ProcessRecord procRecord) {
			RankerParam param = new RankerParam();
			MutableLong nodeid = new MutableLong(0);
			int infoidx = infolib.getInfoidxForUrl(procRecord.getRecord().url, nodeid);

			procRecord.getRecord().firstProperty.setSendTime(0);
			param.setInfoEntry(infolib.getInfoEntry(infoidx));
			param.setUrlRecord(procRecord.getRecord());
			param.setDomainProp(domainProp);
			param.setSiteProp(siteProp);
			// If runtimeResults has no entry for this infoidx, the param gets a null info
			// property.
			param.setInfoProp(runtimeResults.get(infoidx));
			RankerResult rr = ranker.get_update_rank("", "", param);

			// Tab-separated columns: infoidx, URL, weight, last fetch date, first failure date,
			// norm-index flag, click count, view count, then a trailing tab.
			System.out.println(infoidx + "\t" + param.getUrlRecord().url + "\t" + rr.weight
					+ "\t" + UrlLibrary.sec2date(param.getUrlRecord().fetchProperty.getLastFetchTime())
					+ "\t" + UrlLibrary.sec2date(param.getUrlRecord().fetchProperty.getFailureFirstTime())
					+ "\t" + param.getUrlRecord().laProperty.isNormIndex()
					+ "\t" + param.getUrlRecord().userProperty.getClickCnt()
					+ "\t" + param.getUrlRecord().userProperty.getViewCnt()
			   + "\t");
			progress++;
			if (progress % 1000 == 0) System.err.println("Progress: "+progress);
		}
	}
	
	void test(String site) throws IOException {
		Configuration conf = HBaseConfiguration.create();
		InfoLibLoader loader = new InfoLibLoader(conf);
		
		UrlInfo ui = new UrlInfo("http://"+site+"/");
		String domain = ui.getDomain();
		
		loader.pushToCacheAndClear(loader.scanDomainHeader(domain));
		loader.pushToCacheAndClear(loader.scanSiteHeader(site));
		
		InfoLibrary infolib = loader.loadInfoLib(site, true);
		if(infolib == null) {
			infolib = loader.buildDefaultInfoLibForDomain(domain);
		}		
		Map<Integer, PropBase> runtimeResults = new TreeMap<Integer, PropBase>();
		// Fills runtimeResults keyed by infoidx; doSomething reads it with the infoidx matched for
		// each URL.
		loader.refineWithRuntime(infolib, 16, runtimeResults);
	
		InfoLibrary domainInfo = loader.buildDefaultInfoLibForDomain(domain);
		Map<Integer, PropBase> runtimeDomain = new TreeMap<Integer, PropBase>();
		loader.refineWithRuntime(domainInfo, 33, runtimeDomain);		

		InfoLibrary siteInfo = loader.buildDefaultInfoLibForDomain(site);
		Map<Integer, PropBase> runtimeSite = new TreeMap<Integer, PropBase>();
		loader.refineWithRuntime(siteInfo, 34, runtimeSite);
		
		
		InfoLibLoader.Dump(infolib, runtimeResults);
		
		// The loader is closed here; the scan below takes only conf and the reaction.
		loader.close();
		{
			RankerReAction reaction = new RankerReAction();
			reaction.infolib = infolib;
			reaction.runtimeResults = runtimeResults;
			reaction.ranker = new Ranker();
			// Only the runtime property of each default library's root pattern is kept; get yields
			// null if refinement stored none for it.
			reaction.domainProp = runtimeDomain.get(domainInfo.getRootPattern().getInfoidx());
			reaction.siteProp = runtimeSite.get(siteInfo.getRootPattern().getInfoidx());
			UrlLibrary.ScanSiteSimple(site, conf, reaction);
		}
	}

	public static void main(String args[]) throws IOException {
		RankerTest test = new RankerTest();
		test.test(args[0]);
	}
}
