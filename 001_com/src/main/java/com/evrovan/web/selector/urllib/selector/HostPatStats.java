/*
 * Keeps one PatStatWritable per index of an InfoLibrary and holds their combined heap capacities
 * under a cap. Construction and afterInfolibRefined both build a fresh PatStatWritable for every
 * index the library reports. Both then call keepHeapLimitCap, which shrinks each oldHeapMax in
 * proportion so their sum fits a cap chosen by type. spawn hands the collected heaps to a new
 * instance and leaves empty ones here. getIdsCapableOfFutureRefine reads each stat's lastProp,
 * together with the library's child indices, to pick indices for a later refinement.
 */
package com.evrovan.web.selector.urllib.selector;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.infolib.utils.InfolibUtility;
import com.evrovan.web.selector.ranker.HeapOnArrayList;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

public class HostPatStats {
	// mapping : infoIndex => PatStat
	private ConcurrentMap<Integer, PatStatWritable> patStats = new ConcurrentHashMap<Integer, PatStatWritable>();
	
	/**
	 * Both counters start at zero and are advanced by callers. isFinished only compares them, so
	 * it is already true on a new instance.
	 */
	public AtomicLong procRecordCount = new AtomicLong(0);
	public AtomicLong inputRecordCount = new AtomicLong(0);
	
	private InfoLibrary infolib = null;
	// whether the infolib has been refined
	private boolean infolibRefined = false;
	
	/**
	 * spawn subtracts from this counter the size of each heap it moves out.
	 */
	public AtomicLong heap_item_count = new AtomicLong(0);
	
	/**
	 * Static, so setHeapLimitCap changes the cap for every instance. Types 17 and 32 use fixed
	 * caps instead.
	 */
	static long HEAP_LIMIT_CAP = 5000000;
	
	private int type = 0;
	
	public boolean isFinished() {
		return procRecordCount.get()==inputRecordCount.get();
	}
	
	public HostPatStats(InfoLibrary infolib, int type) {
		this.type = type;
		
		for (int index : infolib.getAllIndices()) {
			InfoEntry info_entry = infolib.getInfoEntry(index);
			PatStatWritable pat_stat = new PatStatWritable(info_entry, new PropBase(), type);
			getPatStats().put(index, pat_stat);
		}
		// Must come before keepHeapLimitCap, which reads infolib.key for its log line.
		setInfolib(infolib);
		keepHeapLimitCap();
	}
	
	/**
	 * Sums every oldHeapMax and, only when the sum exceeds the cap, multiplies each by cap/sum and
	 * truncates. Example: a sum of 10,000,000 against the default 5,000,000 gives scale 0.5, so 7
	 * becomes 3 and 3 becomes 1, which the floor then raises to 2. When the sum fits, scale stays
	 * 0, is logged as d=0.0, and only the floor applies.
	 */
	public void keepHeapLimitCap() {
		long heap_total = 0;
		for (PatStatWritable pat_stat : patStats.values()) {
			heap_total += pat_stat.getOldHeapMax();
		}
		
		double scale = 0;
		long limit_cap_custom = HEAP_LIMIT_CAP;
		if (this.type == 17) {
			limit_cap_custom = 200000;
		}
		if (this.type == 32) {
			limit_cap_custom = 50000;
		}
		if (heap_total > limit_cap_custom) {
			scale = (double)limit_cap_custom / heap_total;
		}
		
		System.out.println(new StringBuilder().append("keepHeapLimitCap ").append(infolib.key).append(" d=")
						.append(Double.toString(scale)).toString());
		for (PatStatWritable pat_stat : getPatStats().values()) {
			if (scale > 0 && scale < 1) {
				pat_stat.setOldHeapMax((long) (pat_stat.getOldHeapMax() * scale));
			}
			if (pat_stat.getOldHeapMax() < 2) {
				pat_stat.setOldHeapMax(2);
			}
			pat_stat.getMinHeap().ensureCapacity((int)pat_stat.getOldHeapMax());
		}
	}

	/**
	 * The new instance builds its own stats in the constructor from new PropBase() values and
	 * re-caps them. It then takes each current heap object by reference under that stat's lock.
	 * This instance keeps its stats and totals, but every heap restarts empty.
	 */
	public HostPatStats spawn() {
		HostPatStats spawnee = new HostPatStats(getInfolib(), this.type);
				
		for (Map.Entry<Integer, PatStatWritable> entry : getPatStats().entrySet()) {
			PatStatWritable pat_stat = entry.getValue();
			synchronized (pat_stat) {
				spawnee.getPatStats().get(entry.getKey()).setMinHeap(pat_stat.getMinHeap());
				heap_item_count.addAndGet(pat_stat.getMinHeap().size() * -1);
				pat_stat.setMinHeap(new HeapOnArrayList());
			}
		}
		return spawnee;
	}
	
	/**
	 * Replaces every stat object, so heaps and totals gathered in the old ones leave this map. An
	 * index missing from refinement gives null, which PatStatWritable turns into PropBase.DEFAULT.
	 */
	public void afterInfolibRefined(Map<Integer, PropBase> refinement) {
		for (int index : getInfolib().getAllIndices()) {
			InfoEntry info_entry = getInfolib().getInfoEntry(index);
			PatStatWritable pat_stat = new PatStatWritable(info_entry, refinement.get(index), this.type);
			getPatStats().put(index, pat_stat);
		}
		keepHeapLimitCap();
	}

	public ConcurrentMap<Integer, PatStatWritable> getPatStats() {
		return patStats;
	}

	public void setPatStats(ConcurrentMap<Integer, PatStatWritable> patStats) {
		this.patStats = patStats;
	}

	public InfoLibrary getInfolib() {
		return infolib;
	}

	public void setInfolib(InfoLibrary infolib) {
		this.infolib = infolib;
	}

	public boolean isInfolibRefined() {
		return infolibRefined;
	}

	public void setInfolibRefined(boolean infolibRefined) {
		this.infolibRefined = infolibRefined;
	}

	public int getType() {
		return type;
	}
	
	public static long getHeapLimitCap() {
		return HEAP_LIMIT_CAP;
	}
	
	public static void setHeapLimitCap(long heap_limit_cap) {
		HEAP_LIMIT_CAP = heap_limit_cap;
	}
	
	/**
	 * Returns an ascending set, empty unless type is 16. For each index,
	 * InfolibUtility.IsSignificant weighs that stat's not-exact match count against the URL count
	 * summed over each index that getAllChildrenIndices puts in the set.
	 */
	public Set<Integer> getIdsCapableOfFutureRefine() {
		Set<Integer> ids = new TreeSet<Integer>();
		
		if (this.getType()!=16) {
			return ids;
		}
		long site_total = 0;
		for (PatStatWritable pat_stat : this.patStats.values()) {
			site_total += pat_stat.getLastProp().getNumOfUrls();
		}
		
		for (Map.Entry<Integer, PatStatWritable> entry : this.patStats.entrySet()) {
			Integer infoidx = entry.getKey();
			PropBase infoProp = entry.getValue().getLastProp();
			
			long pat_not_exact = infoProp.baseEntry.matchNotExact.get();
			long pat_parent_total_with_sub = 0;
			
			Set<Integer> infoWithChildren = new HashSet<Integer>();
			this.infolib.getAllChildrenIndices(infoidx, infoWithChildren);
			
			ConcurrentMap<Integer, PatStatWritable> patStatMap = this.patStats;
			for (Integer infochild : infoWithChildren) {
				PatStatWritable patStat = patStatMap.get(infochild);
				pat_parent_total_with_sub += patStat.getLastProp().getNumOfUrls(); 
			}
			
			boolean isSig = InfolibUtility.IsSignificant(pat_not_exact, pat_parent_total_with_sub);
			if (isSig) {
				ids.add(infoidx);
			}
		}
		
		return ids;
	}
	
}
