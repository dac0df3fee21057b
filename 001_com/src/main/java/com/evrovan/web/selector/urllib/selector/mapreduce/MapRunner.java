/*
 * Drains a queue of URL records on a worker thread and, for each one, resolves its info pattern
 * and ranks it. It then adds the record to domain, site and pattern statistics in the shared
 * HostPatStats. run loops until an end-of-input record arrives. It builds each record's properties
 * and normalises send and fetch fields. It then fills the reused RankerParam, ranks the record,
 * and hands it to addToCurPatStat, which may add sample and dead entries before the main
 * pattern-stat update.
 */
package com.evrovan.web.selector.urllib.selector.mapreduce;

import com.evrovan.web.selector.Utils;
import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.ranker.Ranker;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.ranker.RankerResult;
import com.evrovan.web.selector.urllib.UrlCycle;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.selector.DeadRecordWritable;
import com.evrovan.web.selector.urllib.selector.HostPatStats;
import com.evrovan.web.selector.urllib.selector.PatStatWritable;
import com.evrovan.web.selector.urllib.selector.SampleRecordWritable;
import com.evrovan.web.selector.urllib.selector.SelectRecordWritable;

import java.util.Comparator;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.mutable.MutableLong;

public class MapRunner extends Runner {

	/**
	 * Orders runners by how many records are waiting in their queues, smallest first; subtraction
	 * cannot overflow because sizes are non-negative ints.
	 */
	static class ComparatorQueueLength implements Comparator<MapRunner> {
		@Override
		public int compare(MapRunner first, MapRunner second) {
			return first.getRecordQueue().size() - second.getRecordQueue().size();
		}
	}

	Ranker ranker = new Ranker();
	/**
	 * One instance is reused for every record, so each iteration overwrites all the fields it
	 * sets.
	 */
	RankerParam rankerParam = new RankerParam();
	boolean verbose = false;
	Random rand = new Random();
	UrlCycle urlCycle = null;
	Map<String, Double> titleSegWeight = null;
	/**
	 * When set, ranking is skipped and a default-constructed RankerResult is used instead.
	 */
	boolean bypassRanking = false;

	public void run() {
		System.out.println("MapRunner-" + getId() + " started");
		long handleCount = 0;
		while (true) {
			ProcessRecord record = null;
			try {
				// Blocks until a record is available; an interrupt ends the worker.
				record = getRecordQueue().take();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
			// A null entry or a null inner record is the end-of-input signal; the final count is
			// printed before exiting.
			if (record == null || record.record == null) {
				System.out.println("MapRunner-" + getId() + " handled " + handleCount);
				break;
			}
			// Must run before the getters below, which read the stats and site it sets up.
			record.buildProperty();

			if (verbose) {
				System.err.println(getId() + "\t" + getRecordQueue().size() + "\t" + "AFTER BUILD PROPERTY" + "\t"
						+ record.getHostPatStats().getInfolib().key + "\t" + record.getSite() + "\t"
						+ record.record.url);
			}
			handleCount++;
			if (handleCount % 100000 == 0) {
				System.out.println("MapRunner-" + getId() + " handled " + handleCount);
			}
			// Send times more than five days (432000 s) older than now are cleared; with now =
			// 1,000,000 s the cutoff is 568,000.
			if (record.record.firstProperty.getSendTime() < System.currentTimeMillis() / 1000 - (5 * 24 * 3600)) {
				record.record.firstProperty.setSendTime(0);
			}
			// Send times below this fixed constant are also cleared.
			if (record.record.firstProperty.getSendTime() < 1354291200) {
				record.record.firstProperty.setSendTime(0);
			}
			int infoindex = 0;

			// Passed to getInfoidxForUrl as an output holder; its value is then copied into
			// rankerParam.match_flags.
			MutableLong match_flags = new MutableLong(0);

			InfoEntry infoEntry = InfoLibrary.infoEntryDefault;
			PropBase infoProp = PropBase.DEFAULT;

			String url = record.record.url;
			infoindex = record.getHostPatStats().getInfolib().getInfoidxForUrl(url, match_flags);
			// Index 0 means no pattern matched, so the default entry and property stay in place.
			if (infoindex > 0) {
				infoEntry = record.getHostPatStats().getInfolib().getInfoEntry(infoindex);
				infoProp = record.getHostPatStats().getPatStats().get(infoindex).getLastProp();
				if (infoProp == null) {
					infoProp = PropBase.DEFAULT;
				}
			}

			if (verbose) {
				System.err.println(getId() + "\t" + getRecordQueue().size() + "\t" + "AFTER GOT INFOIDX" + "\t"
						+ record.getHostPatStats().getInfolib().key + "\t" + record.getSite() + "\t"
						+ record.record.url);
			}

			rankerParam.setInfoEntry(infoEntry);
			rankerParam.setUrlRecord(record.record);
			rankerParam.setInfoProp(infoProp);
			rankerParam.match_flags = match_flags.longValue();
			// Site and domain properties fall back to PropBase.DEFAULT when no last property
			// exists, so the ranker never receives null.
			if ((record.getPatStatForSite() != null) && (record.getPatStatForSite().getLastProp() != null)) {
				rankerParam.setSiteProp(record.getPatStatForSite().getLastProp());
			} else {
				rankerParam.setSiteProp(PropBase.DEFAULT);
			}

			if (record.getPatStatForDomain().getLastProp() != null) {
				rankerParam.setDomainProp(record.getPatStatForDomain().getLastProp());
			} else {
				rankerParam.setDomainProp(PropBase.DEFAULT);
			}

			if ((record.record.fetchProperty.getFailureFirstTime() > 0)) {
				rankerParam.use_dead_model = false;
			} else {
				rankerParam.use_dead_model = false;
			}

			PaProperty paProperty = record.record.paProperty;
			if (paProperty != null) {
				byte[] pc2 = paProperty.getPC2();
				// The length check guards the read of index 7. For a record with fetch count 0, a
				// byte value of 8 clears the send time. Any other value sets the fetch count to 1.
				if ((pc2 != null) && (pc2.length >= 8) && (pc2[7] == 8)
						&& record.record.firstProperty.getFetchCount() == 0) {
					record.record.firstProperty.setSendTime(0);
				} else if ((pc2 != null) && (pc2.length >= 8) && (pc2[7] != 8)
						&& (record.record.firstProperty.getFetchCount() == 0)) {
					record.record.firstProperty.setFetchCount((short) 1);
				}
			}

			RankerResult rr = null;
			if (bypassRanking) {
				rr = new RankerResult();
			} else {
				rr = ranker.get_update_rank(record.getSite(), record.record.url, rankerParam);
			}

			if (verbose) {
				System.err.println(getId() + "\t" + getRecordQueue().size() + "\t" + "AFTER GOT RANK" + "\t"
						+ record.getHostPatStats().getInfolib().key + "\t" + record.getSite() + "\t"
						+ record.record.url);
			}

			// Domain and site stats are updated before the pattern stats, all using the same
			// rankerParam filled above.
			if (record.getPatStatForDomain() != null) {
				record.getPatStatForDomain().addRecord(record.record, null, rankerParam);
			}
			if (record.getPatStatForSite() != null) {
				record.getPatStatForSite().addRecord(record.record, null, rankerParam);
			}
			addToCurPatStat(infoindex, record.record, rr, record.getHostPatStats(), rankerParam);
			record.getHostPatStats().procRecordCount.incrementAndGet();

			if (verbose) {
				System.out.println(getId() + "\t" + getRecordQueue().size() + rr.weight + "\t" + infoindex + "\t"
						+ record.getHostPatStats().getInfolib().key + "\t"
						+ record.getHostPatStats().getInfolib().getPattern(infoindex) + "\t" + record.getSite() + "\t"
						+ record.record.url);
			}

		}
	}

	boolean shouldSample(UrlRecordV2 record) {
		if (record.fetchProperty.getFailureFirstTime() != 0) {
			return false;
		}
		double threshold = 0.9999;
		// Picks the threshold from the first condition that holds: clicks give 0.99, views give
		// 0.995, normal-index gives 0.9993, and the default is 0.9999. It is compared with a
		// uniform draw in [0, 1).
		if (record.userProperty.getClickCnt() > 0) {
			threshold = 0.99;
		} else if (record.userProperty.getViewCnt() > 0) {
			threshold = 0.995;
		} else {
			if (record.laProperty.isNormIndex()) {
				// normal in index
				threshold = 0.9993;
			}
		}
		if (rand.nextDouble() < threshold) {
			return false;
		}
		return false;
	}

	void addToCurPatStat(int infoindex, UrlRecordV2 record, RankerResult rr, HostPatStats hostPatStats,
			RankerParam rankerParam) {
		// Index 0 is looked up as well, so records with no matched pattern land in that slot's
		// stats.
		PatStatWritable pat_stat = hostPatStats.getPatStats().get(infoindex);

		if (shouldSample(record)) {
			SelectRecordWritable srw = new SelectRecordWritable();
			srw.record = new UrlRecordV2();
			srw.record.url = record.url;
			srw.record.firstProperty = record.firstProperty;
			srw.record.fetchProperty = record.fetchProperty;
			srw.record.laProperty = record.laProperty;
			srw.record.userProperty = record.userProperty;
			srw.record.paProperty = record.paProperty;
			srw.rr = rr;
			// Adds run under the list's monitor; the dead list below is guarded the same way.
			synchronized (pat_stat.sampleList) {
				SampleRecordWritable sample = new SampleRecordWritable();
				sample.record = srw.record;
				sample.weight = srw.rr.weight;
				sample.infoProp = rankerParam.getInfoProp();
				sample.siteProp = rankerParam.getSiteProp();
				sample.domainProp = rankerParam.getDomainProp();
				pat_stat.sampleList.add(sample);
			}
		}

		int now = (int) (System.currentTimeMillis() / 1000);
		// A dead entry needs recent views: any in 7 days, or more than one in a month at position
		// under 10. It also needs a fetch error within the last 28 days (2,419,200 s) whose
		// failure group and code are not disallowed.
		if ((record.userProperty7Days.getViewCnt() > 0
				|| (record.userProperty1Month.getViewCnt() > 1 && record.userProperty1Month.getViewPos() < 10))
				&& record.fetchProperty.isError() && record.fetchProperty.getLastFetchTime() > now - (28 * 24 * 3600)
				&& !Utils.isDisallowedError(record.fetchProperty.getFailureReasonGroup(),
						record.fetchProperty.getFailureReasonCode())) {
			DeadRecordWritable drw = new DeadRecordWritable();
			drw.url = record.url;
			drw.last_fetch_time = record.fetchProperty.getLastFetchTime();
			drw.view_count = record.userProperty7Days.getViewCnt();
			drw.failure_code = record.fetchProperty.getFailureReasonCode();
			drw.failure_group = record.fetchProperty.getFailureReasonGroup();
			synchronized (pat_stat.deadList) {
				pat_stat.deadList.add(drw);
			}
		}

		boolean inc = false;
		inc = pat_stat.addRecord(record, rr, rankerParam);

		// addRecord reports whether the record was added to the pattern's kept set; only then does
		// the host-wide heap count grow.
		if (inc) {
			hostPatStats.heap_item_count.incrementAndGet();
		}
	}
}
