package com.evrovan.web.selector.urllib;

import com.evrovan.web.selector.urllib.selector.mapreduce.ProcessRecord;

/**
 * What a scan of the URL library does with each record it reads (see UrlLibrary.ScanSiteSimple).
 */
public interface IReAction {
	/**
	 * Called once for each record the scan reads.
	 */
	void doSomething(ProcessRecord procRecord);
}
