/*
 * Runs as a worker thread that takes records from a blocking input queue, attaches per-host
 * pattern statistics to each one and hands it to one of a rotating set of runners. Records for one
 * domain and one site are expected to arrive together, because state changes only when the domain
 * or site differs from the previous record. At such a boundary the old statistics go to finHosts
 * and new ones are loaded and refined through InfoLibLoader. Finished entries in finHosts are
 * moved in order to the output queue. After an empty record ends the input, every runner gets an
 * empty record and the remaining statistics are drained.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.UrlLibrary;
import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.InfoLibLoader;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.RetriesExhaustedException;

public class MapInfoLoader  extends Thread {
	private InfoLibLoader infoLibLoader = null;
	/**
	 * Statistics waiting for their records to be processed; only this thread's run and dump
	 * methods touch it, and entries leave in insertion order.
	 */
	Queue<HostPatStats> finHosts = new LinkedList<HostPatStats>();
	/**
	 * Fallback statistics for the current domain, used by any site with neither its own info
	 * library nor a matching parent domain.
	 */
	HostPatStats domainHostPatStat = null;
	/**
	 * Domain-level and site-level statistics attached to every record of the current domain and
	 * site.
	 */
	PatStatWritable patStatForDomain = null;
	PatStatWritable patStatForSite = null;
	/**
	 * Per-site statistics for the current domain, keyed by site; a null value marks a site whose
	 * library was not found during the cache-only domain load.
	 */
	Map<String, HostPatStats> hostPatStatsForDomain = new TreeMap<String, HostPatStats>();
	
	
	/**
	 * The three queues start as null and must be set before the thread starts, since run
	 * dereferences them.
	 */
	private BlockingQueue<ProcessRecord> inputRecordInfolibQueue = null;
	private Queue<Runner> runnerQueue = null;
	private BlockingQueue<HostPatStats> outputHostPatStatQueue = null;
	
	String curSite = null;
	String curDomain = null;
	HostPatStats curHostPatStats = null;
	/**
	 * Both flags are true in this code; they gate building patStatForDomain and patStatForSite.
	 */
	static boolean statHost = true;
	static boolean statDomain = true;
	
	/**
	 * Running total of the values returned by refineWithRuntime for host statistics.
	 */
	AtomicLong  fromCacheCounter = new AtomicLong(0);
	/**
	 * Set when a domain or site header scan fails; run then returns at the next site check.
	 */
	AtomicBoolean initialScanFailed = new AtomicBoolean(false);
	/**
	 * Extra data taken from input, pushed into the loader cache at the next domain or site change.
	 */
	List<ProcessRecord.ExtraData> extraRecordBuffer = new ArrayList<ProcessRecord.ExtraData>();
	/**
	 * When true, the header scans are skipped and empty lists are pushed instead.
	 */
	public boolean bypassInitialScan = false;
	
	public MapInfoLoader(Configuration conf){
		setInfoLibLoader( new InfoLibLoader(conf) );
	}
	
	public static Map<String,Double> InitTitleSegWeight() {
		return new TreeMap<String, Double>();
	}
	
	/**
	 * Reads tab-separated lines of weight and segment into a map; a later duplicate segment
	 * overwrites the earlier weight. An exception ends the read and returns whatever was parsed so
	 * far, so a bad number drops every following line.
	 */
	public static Map<String,Double> InitTitleSegWeightSoft() {
		Map<String,Double> seg_weight_soft = new HashMap<String, Double>();
		try {
			// the system property title.seg.weight.soft points the read at another copy (e.g. file:///...)
			InputStream in = new URL( System.getProperty("title.seg.weight.soft",
		"hdfs://hdfs.example:6230/user/builder/title_seg_weight_soft")
					).openStream();
			Charset input_cs = Charset.forName("UTF-8");
			BufferedReader br = new BufferedReader(new InputStreamReader(in, input_cs));
	        String line = null;
	        // each line: weight<TAB>segment
	        while((line = br.readLine()) != null) {
	    		String[] split = line.split("\t");
	    		// Lines with fewer than two fields are skipped; fields after the second are
	    		// ignored.
	    		if (split.length < 2) {
	    			continue;
	    		}
	    		double weight = Double.parseDouble(split[0]);
	    		String seg = split[1];
	    		seg_weight_soft.put(seg, weight);     		
	    	}	  
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return seg_weight_soft;
	}
	
	/**
	 * Main loop of the thread; see the per-step comments for how domains, sites and runners are
	 * handled.
	 */
	@Override
	public void run(){
		long handleCount = 0;
		StringBuilder outputBuffer;
		System.out.println(UrlLibrary.getCurTS() + " MapInfoLoader-" + getId() + " started");
		for(;;)	{
			ProcessRecord record = null;
	        try {
	        	record = getInputRecordInfolibQueue().take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
	        // The end marker is a ProcessRecord with neither record nor extra, the same shape this
	        // method sends to runners at shutdown.
	        if(record == null || (record.record == null && record.extra == null)) {
	        	break;
	        }
	        handleCount++;
	        // Every 100000 taken records, extras included, logs the current host's heap count and
	        // its largest min-heap.
	        if(handleCount % 100000 == 0) {
	        	outputBuffer = new StringBuilder();
				outputBuffer.append(" MapInfoLoader Handled ");
				outputBuffer.append(handleCount);
				outputBuffer.append(", heap_item_count ");
				outputBuffer.append(curHostPatStats.heap_item_count.get());
				long max = 0;
				
				for(Map.Entry<Integer, PatStatWritable> patStatIt : curHostPatStats.getPatStats().entrySet()) {
					int size = patStatIt.getValue().getMinHeap().size();
					if(size > max) 
						max = size;
				}
				outputBuffer.append(", max_min_heap ");
				outputBuffer.append(max);
				System.out.println(UrlLibrary.getCurTS() + outputBuffer.toString());
	        }
	       
	        // Extra data is never dispatched to runners; it only feeds the loader cache.
	        if(record.extra != null) {
	        	extraRecordBuffer.add(record.extra);
	        	continue;
	        }
	        // Domain change: the old domain's statistics go to finHosts first. The cache is
	        // cleared before buffered extras are pushed so those extras survive the clear.
	        if(curDomain == null || !curDomain.equals(record.getDomain())) {
	        	dumpDomainToFin();
	        	getInfoLibLoader().clearCache();
	        	getInfoLibLoader().pushToCacheAndClear(extraRecordBuffer);
	        	// Nulled because the old host was already queued by dumpDomainToFin, so the
	        	// site-change step must not offer it again.
	        	curHostPatStats = null;
	        	// The domain header is scanned only for the first domain this thread sees.
	        	if(curDomain == null) {
		        	System.err.println(UrlLibrary.getCurTS() + " before scan domain " + record.getDomain());
		        	List<ProcessRecord.ExtraData> extraList = new LinkedList<ProcessRecord.ExtraData>();
		        	try {
		        		if (!bypassInitialScan)
		        			extraList = getInfoLibLoader().scanDomainHeader(record.getDomain());
		    		} catch (RetriesExhaustedException err ) {
		            	err.printStackTrace();
		            	initialScanFailed.set(true);
		            } catch (IOException err) {
		            	err.printStackTrace();
		            	initialScanFailed.set(true);
		            }
		        	System.err.println(UrlLibrary.getCurTS() + " scan domain " + record.getDomain() + " " + extraList.size());
		        	getInfoLibLoader().pushToCacheAndClear(extraList);
	        	}
	        	domainHostPatStat = new HostPatStats(getInfoLibLoader().buildDefaultInfoLibForDomain(record.getDomain()), 
	        			32);
	        	System.err.println(UrlLibrary.getCurTS() + " fin buildDefaultInfoLibForDomain " + record.getDomain());
	        	if(statDomain ) {
	        		InfoLibrary domainInfo = getInfoLibLoader().buildDefaultInfoLibForDomain(record.getDomain());
	        		Map<Integer, PropBase> refinementForDomain = new TreeMap<Integer, PropBase>();
	        		// The same literal 33 goes to refineWithRuntime and to the PatStatWritable; 34
	        		// is used the same way for sites.
	        		getInfoLibLoader().refineWithRuntime(domainInfo, 
	        				33, refinementForDomain);
	        		InfoEntry rootEntryForDomain = domainInfo.getInfoEntryForRoot();
	        		patStatForDomain = new PatStatWritable(rootEntryForDomain, 
	        				refinementForDomain.get(rootEntryForDomain.id), 33 );
	        	}
	        	Map<String, InfoLibrary> domainInfolibs = new TreeMap<String, InfoLibrary>();
	        	boolean cacheOnly = true;
	        	long beforeLoadInfolib = System.nanoTime();
	        	int nullValue = getInfoLibLoader().loadInfoLibsForDomain(record.getDomain(), domainInfolibs, cacheOnly);
	        	long afterLoadInfolib = System.nanoTime();
	        	System.err.println(UrlLibrary.getCurTS() + " fin loadInfoLibsForDomain " + record.getDomain() + " " + domainInfolibs.size() + " " + nullValue + " " + (afterLoadInfolib - beforeLoadInfolib));
	        	// Null libraries are kept as null entries so the site lookup below falls back to
	        	// loadInfoLib for them.
	        	for(Map.Entry<String, InfoLibrary> entryInfoLib : domainInfolibs.entrySet()) {
	        		if(entryInfoLib.getValue() != null) {
	        			hostPatStatsForDomain.put(entryInfoLib.getKey(), 
	        					new HostPatStats(entryInfoLib.getValue(), 
	        							17));
	        		}
	        		else {
	        			hostPatStatsForDomain.put(entryInfoLib.getKey(), null);
	        		}
	        	}
	        	curDomain = record.getDomain();
	        }
	        if(curSite == null || !curSite.equals(record.getSite())) {
	        	if(curSite == null) {
	        		System.err.println(UrlLibrary.getCurTS() + " before scan site " + record.getSite());
	        		List<ProcessRecord.ExtraData> extraList = new LinkedList<ProcessRecord.ExtraData>();
	        		try {
	        			if (!bypassInitialScan)
	        				extraList = getInfoLibLoader().scanSiteHeader(record.getSite());
	            	} catch (RetriesExhaustedException err ) {
		            	err.printStackTrace();
		            	initialScanFailed.set(true);
		            } catch (IOException err) {
		            	err.printStackTrace();
		            	initialScanFailed.set(true);
		            }
	            	// Checks the flag for either scan, so a failed domain scan also ends the
	            	// thread here, before any dump or runner end marker.
	            	if(initialScanFailed.get()) {
	            		return;
	            	}
		        	System.err.println(UrlLibrary.getCurTS() + " scan site " + record.getSite() + " " + extraList.size() + " for url " + record.getRecord().url);
		        	getInfoLibLoader().pushToCacheAndClear(extraList);
	        	}
	        	// The previous host is queued only when it owns its library (its key is the site)
	        	// and is not the domain itself; fallback statistics borrowed from a parent or the
	        	// domain stay in place. Removing it from the map keeps dumpDomainToFin from
	        	// queuing it twice.
	        	if(curHostPatStats != null && curHostPatStats.getInfolib().key.equals(curSite)
	        			&& !curSite.equals(curDomain)) {	
	        		finHosts.offer(curHostPatStats);
	        		hostPatStatsForDomain.remove(curHostPatStats.getInfolib().key);
	        		System.out.println(UrlLibrary.getCurTS() + " " + "after finHost offer and hostPatStatsForDomain remove " + hostPatStatsForDomain.size() );
	        	}
	        	getInfoLibLoader().pushToCacheAndClear(extraRecordBuffer);
	        	if(statHost ) {
	        		// Called while curSite still names the old site, so the old site's statistics
	        		// are wrapped and queued before being replaced.
	        		dumpPatStatForSite();
	        		InfoLibrary siteInfo = getInfoLibLoader().buildDefaultInfoLibForDomain(record.getSite());
	        		Map<Integer, PropBase> refinementForSite = new TreeMap<Integer, PropBase>();
	        		getInfoLibLoader().refineWithRuntime(siteInfo, 
	        				34, refinementForSite);
	        		InfoEntry rootEntryForSite = siteInfo.getInfoEntryForRoot();
	        		patStatForSite = new PatStatWritable(rootEntryForSite, 
	        				refinementForSite.get( rootEntryForSite.id ), 34 );
	        	}
	        	// Lookup order: the domain map, then loadInfoLib for the site, then the nearest
	        	// parent domain in the map, then the domain default.
	        	HostPatStats targetHostPatStats = hostPatStatsForDomain.get(record.getSite());
	        	if(targetHostPatStats == null) {
	        		InfoLibrary tmpLib = null;
	        		tmpLib = getInfoLibLoader().loadInfoLib(record.getSite(), true);
	
	        		if(tmpLib != null) {
	        			System.err.println(UrlLibrary.getCurTS() + " fin loadInfoLib " + record.getSite());
	        		}
	        		if(tmpLib != null) {
	        			targetHostPatStats = new HostPatStats(tmpLib, 16);
	        			hostPatStatsForDomain.put(record.getSite(), targetHostPatStats);
	        		}
	        		else {
	        			targetHostPatStats = loadForWildDomain(record.getSite());
	        			if (targetHostPatStats == null) {
	        				targetHostPatStats = domainHostPatStat;
	        			}
	        		}
	        	}
	        	// Refinement runs once per statistics object; the flag stops a shared object, such
	        	// as the domain fallback, from being refined again on a later site.
	        	if(!targetHostPatStats.isInfolibRefined()) {
	        		Map<Integer, PropBase> refinement = new TreeMap<Integer, PropBase>();
	        		long beforeRefine = System.nanoTime();
	        		int fromCache = getInfoLibLoader().refineWithRuntime(targetHostPatStats.getInfolib(), targetHostPatStats.getType(), refinement);
	        		long afterRefine = System.nanoTime();
	        		fromCacheCounter.addAndGet(fromCache);
	        		System.err.println(UrlLibrary.getCurTS() + " fin refineWithRuntime " + targetHostPatStats.getInfolib().key + " " + (afterRefine - beforeRefine));
	        		targetHostPatStats.setInfolibRefined(true);
	        		targetHostPatStats.afterInfolibRefined(refinement);
	        	}
	        	curSite = record.getSite();
	        	curHostPatStats = targetHostPatStats;  
	        	System.err.println(UrlLibrary.getCurTS() + " enter HostPatStat " + curHostPatStats.getInfolib().key);
	        }
	        record.setHostPatStats(curHostPatStats);
	        record.setPatStatForDomain(patStatForDomain);
	        record.setPatStatForSite(patStatForSite );
	        record.getHostPatStats().inputRecordCount.incrementAndGet();
	        // rotate through the runners until one accepts the record
	        while(!getRunnerQueue().peek().getRecordQueue().offer(record)) {
	        	Runner oldR = getRunnerQueue().poll();
	        	getRunnerQueue().offer(oldR);
	        	try {
	        		Thread.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
        	// Drains only from the head: the first unfinished entry stops the drain, so later
        	// finished entries wait and output order matches queue order.
        	for(;;) {
        		HostPatStats hostPatStats = finHosts.peek();
        		if(hostPatStats == null || !hostPatStats.isFinished()) {
        			break;
        		}
        		hostPatStats = finHosts.poll();
				System.err.println(UrlLibrary.getCurTS() + " inter fin host " + hostPatStats.getInfolib().key + " " + 
						hostPatStats.getType() + " " + hostPatStats.heap_item_count + " " + 
        				hostPatStats.inputRecordCount
        				+ " " + hostPatStats.procRecordCount + " " + finHosts.size());
        		System.err.println(UrlLibrary.getCurTS() + " inter fin host2 " + hostPatStats.getInfolib().key + " " + 
						hostPatStats.getType() + " " +
        						hostPatStats.getPatStats().entrySet().iterator().next().getValue().getAllProp().baseEntry.oldSuccNum.get());
				try {
					getOutputHostPatStatQueue().put(hostPatStats);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
        	} 
 	    }
		// Queues the last domain's and site's statistics before the runners are told to stop.
		dumpAllToFin();
		System.out.println(UrlLibrary.getCurTS() + " MapInfoLoader-" + getId() + " inter ended, handle " + handleCount);
		
		// send an empty record to every runner to signal the end of input
		for(int i = 0; i< getRunnerQueue().size(); ++i) {
			// Peek, poll and offer rotate the queue once in size steps, so each runner is visited
			// once. A refused offer is retried every second; after 61 refusals the runner is
			// skipped without an end marker.
			Runner newR = getRunnerQueue().peek();
			ProcessRecord emptyRecord = new ProcessRecord();
			int cycCount = 0;
			while(!newR.getRecordQueue().offer(emptyRecord)) {
				System.out.println(UrlLibrary.getCurTS() + " MapInfoLoader failed to put empty to " + newR.getId() + " retry " + cycCount); 
				cycCount++;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
        	    
        	    if(cycCount > 60) {
        		    break;
        	    }
			}
			getRunnerQueue().poll();
			getRunnerQueue().offer(newR);
			System.out.println(UrlLibrary.getCurTS() + " MapInfoLoader put empty to " + newR.getId()); 
		}
		// waitCount is shared by all hosts and never reset. The first 59 one-second waits loop; at
		// the 60th the head is emitted unfinished, and each later unfinished host waits one second
		// and is emitted.
		int waitCount = 0;
		while(finHosts.peek() != null) {
			HostPatStats hostPatStats = finHosts.peek();
			if(!hostPatStats.isFinished()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
				System.out.println(UrlLibrary.getCurTS() + " final wait host " + hostPatStats.getInfolib().key
						+ " " + hostPatStats.inputRecordCount + " " + hostPatStats.procRecordCount + " " + finHosts.size());
				waitCount++;
				if(waitCount < 60) {
					continue;
				}
			}
			finHosts.poll();
			System.err.println("final fin host " + hostPatStats.getInfolib().key + " " + finHosts.size());
			try {
				getOutputHostPatStatQueue().put(hostPatStats);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}	
		}
		System.out.println(UrlLibrary.getCurTS() + " MapInfoLoader-" + getId() + " ended");
	}
	
	// strips leading labels from the site and returns the first parent domain that has stats
	HostPatStats loadForWildDomain (String site) {
		// Example: site a.b.c.d reverses to d.c.b.a with first_dot 1. The loop tries the keys
		// .b.c.d and then .c.d, and stops when the last dot is the first one. Keys keep their
		// leading dot, and a site with one dot, such as x.y, yields null.
		String site_reverse = new StringBuilder(site).reverse().toString();
		
		int last_dot = -1;
		int first_dot = -1;
		HostPatStats hostPatStats = null;

		first_dot = site_reverse.indexOf('.');
		if(first_dot < 0)
			return null;		
		while((last_dot = site_reverse.substring(0, site_reverse.length() - 1).lastIndexOf('.')) > 0 &&
				first_dot != last_dot){
			site_reverse = site_reverse.substring(0, last_dot + 1);
			hostPatStats = hostPatStatsForDomain.get( new StringBuilder(site_reverse).reverse().toString() );
			if(hostPatStats != null)
				break;   			
		}
		return hostPatStats;
	}
	
	void dumpAllToFin() {
		dumpDomainToFin();
		dumpPatStatForSite();
	}
	
	/**
	 * Uses curDomain before run updates it, so the statistics are filed under the domain being
	 * left. The domain-level PatStatWritable is wrapped in a new HostPatStats, replacing the value
	 * under the first pattern id the constructor created.
	 */
	void dumpDomainToFin() {
		if(domainHostPatStat != null) {
			finHosts.add(domainHostPatStat);
		}
		for(HostPatStats hostPatStat : hostPatStatsForDomain.values()) {
			if(hostPatStat != null) {
				finHosts.add(hostPatStat);
			}
		}
		hostPatStatsForDomain.clear();
		if(patStatForDomain != null) {
			HostPatStats domainStats = new HostPatStats(
					getInfoLibLoader().buildDefaultInfoLibForDomain(curDomain), 
					33);
			int pid = domainStats.getPatStats().keySet().iterator().next();
			domainStats.getPatStats().put(pid, patStatForDomain);
			finHosts.add(domainStats);
		}
	}
	
	/**
	 * Wraps patStatForSite the same way under curSite; neither field is reset, so each call queues
	 * whatever the field holds at that moment.
	 */
	void dumpPatStatForSite() {
		if(patStatForSite != null) {
			HostPatStats siteStats = new HostPatStats(
					getInfoLibLoader().buildDefaultInfoLibForDomain(curSite), 
					34);
			int pid = siteStats.getPatStats().keySet().iterator().next();
			siteStats.getPatStats().put(pid, patStatForSite);
			finHosts.add(siteStats);
		}
	}

	public BlockingQueue<ProcessRecord> getInputRecordInfolibQueue() {
		return inputRecordInfolibQueue;
	}

	public void setInputRecordInfolibQueue(
			BlockingQueue<ProcessRecord> inputRecordInfolibQueue) {
		this.inputRecordInfolibQueue = inputRecordInfolibQueue;
	}

	public BlockingQueue<HostPatStats> getOutputHostPatStatQueue() {
		return outputHostPatStatQueue;
	}

	public void setOutputHostPatStatQueue(
			BlockingQueue<HostPatStats> outputHostPatStatQueue) {
		this.outputHostPatStatQueue = outputHostPatStatQueue;
	}

	public Queue<Runner> getRunnerQueue() {
		return runnerQueue;
	}

	public void setRunnerQueue(Queue<Runner> runnerQueue) {
		this.runnerQueue = runnerQueue;
	}
	
	public InfoLibLoader getInfoLibLoader() {
		return infoLibLoader;
	}

	public void setInfoLibLoader(InfoLibLoader infoLibLoader) {
		this.infoLibLoader = infoLibLoader;
	}
}
