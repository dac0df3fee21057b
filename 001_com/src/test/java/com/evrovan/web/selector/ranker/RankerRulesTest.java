package com.evrovan.web.selector.ranker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.infolib.PropBase;
import com.evrovan.web.selector.urllib.UrlRecordV2;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import org.junit.Test;

import unnamed.FeatureNode;
import unnamed.Model;

/**
 * The default ranker's rules: records not to send, cleared failures, forced home pages, the
 * time-based rank scaled by 10 ^ update model, and the update model's features.
 */
public class RankerRulesTest {
    /**
     * A fixed rank time in seconds, so day counts come out exact.
     */
    static final int NOW = 1400000000;

    /**
     * A record with freshly created properties, last fetched daysSinceFetch days before NOW, and
     * an empty site prop.
     */
    static RankerParam param(String url, int daysSinceFetch) {
        UrlRecordV2 r = new UrlRecordV2();
        r.url = url;
        r.firstProperty = FirstProperty.createLastestVersion();
        r.fetchProperty = FetchProperty.createLastestVersion();
        r.fetchProperty.setLastFetchTime(NOW - daysSinceFetch * 86400);
        r.userProperty = UserProperty.createLastVersion();
        r.userProperty7Days = UserProperty.createLastVersion();
        r.userProperty1Month = UserProperty.createLastVersion();
        r.userProperty3Months = UserProperty.createLastVersion();
        r.laProperty = LaProperty.createLastVersion();
        r.paProperty = PaProperty.createLastVersion();
        RankerParam p = new RankerParam();
        p.setUrlRecord(r);
        p.setSiteProp(new PropBase());
        p.rank_time = NOW;
        return p;
    }

    @Test
    public void healthyUrlGetsTheTimeBasedRank() {
        // regular url, never fetched before: 6 days -> 6 * 6 / 14; update model 0 -> * 10^0
        RankerResult rr = new Ranker().get_update_rank("a.example.com", "http://a.example.com/p", param("http://a.example.com/p", 6));
        assertEquals(36.0 / 14, rr.weight, 1e-9);
        assertEquals(0, rr.flags);
    }

    @Test
    public void sentUrlsAndClearedFailures() {
        RankerParam sent = param("http://a.example.com/p", 6);
        sent.urlRecord.firstProperty.setSendTime(NOW);
        // A record with a send time gets Double.MIN_VALUE, the smallest positive double, not zero.
        assertEquals(Double.MIN_VALUE, new Ranker().get_update_rank("a.example.com", "", sent).weight, 0.0);

        // 5-25 is cleared on the record and the url is ranked as healthy
        RankerParam cleared = param("http://a.example.com/p", 6);
        cleared.urlRecord.fetchProperty.setFailureReasonGroup((byte) 5);
        cleared.urlRecord.fetchProperty.setFailureReasonCode((short) 25);
        cleared.urlRecord.fetchProperty.setFailureFirstTime(NOW - 86400);
        assertEquals(36.0 / 14, new Ranker().get_update_rank("a.example.com", "", cleared).weight, 1e-9);
        // The ranker writes back to the record: the failure's first time and group are reset to 0.
        assertEquals(0, cleared.urlRecord.fetchProperty.getFailureFirstTime());
        assertEquals(0, cleared.urlRecord.fetchProperty.getFailureReasonGroup());
    }

    @Test
    public void homepagesWithViewsAreForcedAboveTheInfoLibraryThreshold() {
        RankerParam home = param("http://a.example.com/", 6);
        // Six views lie between the two thresholds below, so only the info entry decides.
        home.urlRecord.userProperty7Days.setViewCnt(6);
        // no pattern entry: more than 10 views needed
        RankerResult rr = new Ranker().get_update_rank("a.example.com", "", home);
        assertEquals(36.0 / 14, rr.weight, 1e-9);
        // a pattern entry with an id: more than 5 is enough
        InfoEntry entry = new InfoEntry();
        entry.id = 7;
        home.setInfoEntry(entry);
        rr = new Ranker().get_update_rank("a.example.com", "", home);
        assertEquals(RankerResult.WEIGHT_FORCE_SELECT, rr.weight, 0.0);
        assertEquals(RankerResult.FLAG_FORCED_SELECT | RankerResult.FLAG_RANK_PRIOR_VERYHIGH, rr.flags);
    }

    @Test
    public void failedUrlIsScaledByTenToTheUpdateModel() {
        RankerParam failed = param("http://a.example.com/p", 30);
        failed.urlRecord.fetchProperty.setFailureReasonGroup((byte) 2);
        failed.urlRecord.fetchProperty.setFailureReasonCode((short) 1);
        failed.urlRecord.fetchProperty.setFailureRetryCount((byte) 1);
        // 1 halt out of 4 fetches gives the 0.25 of the first feature.
        failed.siteProp.hostEntry.haltCntFirstHost.set(1);
        failed.siteProp.hostEntry.fetchCntFirstHost.set(4);

        // no model loaded: the ranker reports the failure in its flags
        Ranker ranker = new Ranker();
        RankerResult rr = ranker.get_update_rank("a.example.com", "", failed);
        // This is Double.MIN_NORMAL, which keeps a rank error apart from the Double.MIN_VALUE of
        // sent records.
        assertEquals(2.2250738585072014e-308, rr.weight, 0.0);
        assertTrue((rr.flags & RankerResult.FLAG_RANK_ERROR) != 0);

        // features: host halt ratio and its fetches, days since first fetch, error, group 2, PC1[6] < 4
        FeatureNode[] nodes = RankerUpdateModel.genFeatureNodes(failed);
        assertEquals(6, nodes.length);
        assertEquals(0.25, nodes[0].getValue(), 1e-6);
        assertEquals(4.0, nodes[1].getValue(), 0.0);
        assertEquals(1.0, nodes[3].getValue(), 0.0);
        assertEquals(21, nodes[5].getIndex());

        // weights of error and group 2: -0.5 each -> 10^-1 of the time-based rank (30 days / 15)
        double[] w = new double[14];
        w[12] = -0.5;
        w[13] = -0.5;
        ((RankerUpdateModel) ((RankerComposition) ranker.defaultRanker).compositeItems.get(1)).setModel(new Model(w, 0));
        assertEquals(2.0 * 0.1, ranker.get_update_rank("a.example.com", "", failed).weight, 1e-9);
    }

    @Test
    public void failFetchRatioNeedsItsMinimumOfFetches() {
        RankerParam p = param("http://a.example.com/p", 6);
        // 499 is one short of the 500 fetches the fail-fetch ratio needs. At 500 the ratio is 100
        // / 500 = 0.2.
        p.siteProp.baseEntry.fetchCntDays[0].set(499);
        p.siteProp.baseEntry.failCntDays[0].set(100);
        // 499 fetches: fail ratio and fetch count of the 2-day span, the days, group 0, PC1 flag;
        // no fail-fetch ratio
        assertEquals(5, RankerUpdateModel.genFeatureNodes(p).length);
        p.siteProp.baseEntry.fetchCntDays[0].set(500);
        FeatureNode[] nodes = RankerUpdateModel.genFeatureNodes(p);
        assertEquals(6, nodes.length);
        assertEquals(0.2, nodes[0].getValue(), 1e-6);
    }

    @Test
    public void updateModelSkipsUrlsWhoseEighthAndEleventhFeaturesAreOne() {
        RankerParam failed = param("http://a.example.com/p", 30);
        failed.urlRecord.fetchProperty.setFailureReasonGroup((byte) 2);
        failed.urlRecord.fetchProperty.setFailureRetryCount((byte) 1);
        // every host and base count 1: feature 8 is the host's last-round halt ratio, 11 the base fetch count
        PropBase site = failed.siteProp;
        site.hostEntry.fetchCntDays[0].set(1);
        site.hostEntry.failCntDays[0].set(1);
        site.hostEntry.haltCntFirstHost.set(1);
        site.hostEntry.fetchCntFirstHost.set(1);
        site.hostEntry.haltCntLastHost.set(1);
        site.hostEntry.fetchCntLastHost.set(1);
        site.baseEntry.fetchCntDays[0].set(1);
        site.baseEntry.failCntDays[0].set(1);
        RankerUpdateModel model = new RankerUpdateModel();
        // Twelve weights of 1 and a bias of 1. With the skip rule the rank is exactly 0.
        model.setModel(new Model(new double[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, 1));
        assertEquals(0.0, model.get_update_rank("a.example.com", "", failed), 0.0);
        // one count more and the model applies
        site.baseEntry.fetchCntDays[0].set(2);
        assertTrue(model.get_update_rank("a.example.com", "", failed) > 1);
    }
}
