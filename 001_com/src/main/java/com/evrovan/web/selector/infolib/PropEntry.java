/*
 * Holds a set of long counters for one entry and moves them between processes and files. The
 * counters are AtomicLongs so several threads can bump them at once. add folds another entry's
 * counts into this one, and the get*Ratio methods turn pairs of counters into doubles through
 * getRatio. The counters travel in two forms, each with its own field order that its paired method
 * must mirror: a Hadoop Writable binary form (write/readFields) and a tab-separated text form
 * (toRuntimeString/buildFromLine). The per-interval arrays are indexed by the INTERVAL_*
 * constants.
 */
package com.evrovan.web.selector.infolib;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.hadoop.io.Writable;

public class PropEntry implements Writable {
    public AtomicLong clickNum = new AtomicLong(0);
    public AtomicLong viewNum = new AtomicLong(0);
    public AtomicLong indexNum = new AtomicLong(0);

    public AtomicLong metaNum = new AtomicLong(0);

    public AtomicLong srCnt = new AtomicLong(0);
    public AtomicLong srReferCnt = new AtomicLong(0);
    public AtomicLong srDeadCnt = new AtomicLong(0);

    public AtomicLong prTotal = new AtomicLong(0);
    public AtomicLong urTotal = new AtomicLong(0);
    public AtomicLong brTotal = new AtomicLong(0);

    public AtomicLong oldSuccNum = new AtomicLong(0);
    public AtomicLong oldFailNum = new AtomicLong(0);
    public AtomicLong oldFiltNum = new AtomicLong(0);
    public AtomicLong oldSentCnt = new AtomicLong(0);

    public AtomicLong matchExact = new AtomicLong(0);
    public AtomicLong matchNotExact = new AtomicLong(0);

    public AtomicLong selectNum = new AtomicLong(0);
    // indexes into the per-interval counter arrays
    public final static int INTERVAL_1_DAY = 0;
    public final static int INTERVAL_3_DAY = 0 + 1;
    public final static int INTERVAL_7_DAY = INTERVAL_3_DAY + 1;
    public final static int INTERVAL_14_DAY = INTERVAL_7_DAY + 1;
    public final static int INTERVAL_28_DAY = INTERVAL_14_DAY + 1;
    public final static int INTERVAL_84_DAY = INTERVAL_28_DAY + 1;
    public final static int INTERVAL_252_DAY = INTERVAL_84_DAY + 1;
    /**
     * INTERVAL_REMAINING is the last index (7), so each array has eight slots, 0 through 7, and
     * passing it as a span sums every slot.
     */
    public final static int INTERVAL_REMAINING = INTERVAL_252_DAY + 1;

    /**
     * Holds one counter per interval index. The constructor fills every slot, so no element is
     * null after construction.
     */
    public AtomicLong[] fetchCntDays = new AtomicLong[INTERVAL_REMAINING + 1];
    public AtomicLong[] failCntDays = new AtomicLong[INTERVAL_REMAINING + 1];
    public AtomicLong[] chgCntDays = new AtomicLong[INTERVAL_REMAINING + 1];
    public AtomicLong[] newCntDays = new AtomicLong[INTERVAL_REMAINING + 1];

    /**
     * Tab splitter shared by buildFromLine. Pattern.split drops trailing empty strings, so the tab
     * that toRuntimeString leaves after its last field yields no extra element.
     */
    static Pattern pat = Pattern.compile("\t");

    public ConcurrentMap<Integer, AtomicLong> paramCount = new ConcurrentSkipListMap<Integer, AtomicLong>();

    /**
     * Because every slot is filled here, readFields, add and the text parser can call set or
     * addAndGet on each element without null checks.
     */
    public PropEntry() {
        for (int i = 0; i < INTERVAL_REMAINING + 1; i++) {
            fetchCntDays[i] = new AtomicLong(0);
            failCntDays[i] = new AtomicLong(0);
            chgCntDays[i] = new AtomicLong(0);
            newCntDays[i] = new AtomicLong(0);
        }
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        clickNum.set(in.readLong());
        viewNum.set(in.readLong());
        indexNum.set(in.readLong());
        metaNum.set(in.readLong());

        srCnt.set(in.readLong());
        srReferCnt.set(in.readLong());
        srDeadCnt.set(in.readLong());

        prTotal.set(in.readLong());
        urTotal.set(in.readLong());
        brTotal.set(in.readLong());

        oldSuccNum.set(in.readLong());
        oldFailNum.set(in.readLong());
        oldFiltNum.set(in.readLong());
        oldSentCnt.set(in.readLong());
        for (AtomicLong al: fetchCntDays) {
            al.set(in.readLong());
        }
        for (AtomicLong al: failCntDays) {
            al.set(in.readLong());
        }
        for (AtomicLong al: chgCntDays) {
            al.set(in.readLong());
        }

        matchExact.set(in.readLong());
        matchNotExact.set(in.readLong());
        selectNum.set(in.readLong());
        for (AtomicLong al: newCntDays) {
            al.set(in.readLong());
        }
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(clickNum.get());
        out.writeLong(viewNum.get());
        out.writeLong(indexNum.get());
        out.writeLong(metaNum.get());
        out.writeLong(srCnt.get());
        out.writeLong(srReferCnt.get());
        out.writeLong(srDeadCnt.get());
        out.writeLong(prTotal.get());
        out.writeLong(urTotal.get());
        out.writeLong(brTotal.get());

        out.writeLong(oldSuccNum.get());
        out.writeLong(oldFailNum.get());
        out.writeLong(oldFiltNum.get());
        out.writeLong(oldSentCnt.get());
        for (AtomicLong al: fetchCntDays) {
            out.writeLong(al.get());
        }
        for (AtomicLong al: failCntDays) {
            out.writeLong(al.get());
        }
        for (AtomicLong al: chgCntDays) {
            out.writeLong(al.get());
        }
        out.writeLong(matchExact.get());
        out.writeLong(matchNotExact.get());
        out.writeLong(selectNum.get());
        for (AtomicLong al: newCntDays) {
            out.writeLong(al.get());
        }
    }

    /**
     * Returns cnt divided by the second argument, or 0 when that divisor is zero or negative, so
     * callers never get NaN or infinity. Despite its name, the parameter is just the divisor,
     * whatever counter the caller passes.
     */
    static double getRatio(long cnt, long indexNum) {
        double ratio = 0;
        if (indexNum > 0) {
            ratio = (double) cnt / indexNum;
        }
        return ratio;
    }

    /**
     * Adds 1 to the divisor so that a zero count still yields a ratio. For example, 3 clicks over
     * 5 views gives 3/6 = 0.5, and 2 clicks over 0 views gives 2.0. The getters down to getBrRatio
     * use the same +1.
     */
    public double getClickViewRatio() {
        return getRatio(clickNum.get(), viewNum.get() + 1);
    }

    public double getViewIndexRatio() {
        return getRatio(viewNum.get(), indexNum.get() + 1);
    }

    public double getIndexSuccRatio() {
        return getRatio(indexNum.get(), oldSuccNum.get() + 1);
    }

    public double getMetaIndexRatio() {
        return getRatio(metaNum.get(), indexNum.get() + 1);
    }

    public double getPrRatio() {
        return getRatio(prTotal.get(), oldSuccNum.get() + 1);
    }

    public double getUrRatio() {
        return getRatio(urTotal.get(), oldSuccNum.get() + 1);
    }

    public double getBrRatio() {
        return getRatio(brTotal.get(), oldSuccNum.get() + 1);
    }

    /**
     * Unlike the getters above, there is no +1 on the divisor, so an interval with no fetches
     * returns 0. i must lie between 0 and INTERVAL_REMAINING, or the array access throws.
     */
    public double getFailRatioDays(int i) {
        return getRatio(failCntDays[i].get(), fetchCntDays[i].get());
    }

    public double getChgRatioDays(int i) {
        return getRatio(chgCntDays[i].get(), fetchCntDays[i].get());
    }

    /**
     * Halts (fetches after which the fetcher stopped the host) and fetches of the host's first and
     * last fetch rounds; kept out of the binary and text forms.
     */
    public AtomicLong haltCntFirstHost = new AtomicLong(0), fetchCntFirstHost = new AtomicLong(0);
    public AtomicLong haltCntLastHost = new AtomicLong(0), fetchCntLastHost = new AtomicLong(0);

    public float getHaltRatioFirstHost() {
        return (float) getRatio(haltCntFirstHost.get(), fetchCntFirstHost.get());
    }

    public float getHaltFetchCntFirstHost() {
        return fetchCntFirstHost.get();
    }

    public float getHaltRatioLastHost() {
        return (float) getRatio(haltCntLastHost.get(), fetchCntLastHost.get());
    }

    public float getHaltFetchCntLastHost() {
        return fetchCntLastHost.get();
    }

    /** Halts over the fetches of both rounds; 0 below min_fetch fetches. */
    public float getHaltFetchRatio(int min_fetch) {
        // Example: 4 first-round and 6 last-round fetches with 2 and 1 halts give 3/10 = 0.3 when
        // min_fetch is 10 or less, and 0 when min_fetch is 11 or more.
        long fetch = fetchCntFirstHost.get() + fetchCntLastHost.get();
        return fetch < min_fetch ? 0 : (float) getRatio(haltCntFirstHost.get() + haltCntLastHost.get(), fetch);
    }

    /** Failed over fetched of all intervals; 0 below min_fetch fetches. */
    public float getFailFetchRatio(int min_fetch) {
        // The threshold is checked against the fetch total over all intervals, and the ratio is
        // then taken over that same full span.
        double fetch = getFetchCntDaysSpan(INTERVAL_REMAINING);
        return fetch < min_fetch ? 0 : (float) getFailRatioDaysSpan(INTERVAL_REMAINING);
    }

    /**
     * Sums slots 0 through span inclusive, so span must be below the array length. The total is
     * kept as a long and widened to double on return.
     */
    public double getFetchCntDaysSpan(int span) {
        long total_fetch = 0;
        for (int i = 0; i <= span; i++) {
            total_fetch += fetchCntDays[i].get();
        }
        return total_fetch;
    }

    /**
     * Totals both arrays before dividing, so each interval is weighted by its fetch count rather
     * than averaged. For example, 1 failure in 10 fetches plus 3 in 90 gives 4/100 = 0.04, not the
     * mean of 0.1 and 0.033.
     */
    public double getFailRatioDaysSpan(int span) {
        long total_fail = 0;
        long total_fetch = 0;
        for (int i = 0; i <= span; i++) {
            total_fetch += fetchCntDays[i].get();
            total_fail += failCntDays[i].get();
        }
        return getRatio(total_fail, total_fetch);
    }

    /**
     * Reads the toRuntimeString layout, which puts the old success, fail and filter counts before
     * the sr counts, unlike the binary form. Fields after the point where parsing stops stay at
     * zero.
     */
    public static PropEntry buildFromLine(String line) {
        PropEntry pe = new PropEntry();
        String[] split = pat.split(line);
        int idx = 0;
        try {
            pe.clickNum.set(Long.parseLong(split[idx++]));
            pe.viewNum.set(Long.parseLong(split[idx++]));
            pe.indexNum.set(Long.parseLong(split[idx++]));
            pe.metaNum.set(Long.parseLong(split[idx++]));
            pe.oldSuccNum.set(Long.parseLong(split[idx++]));
            pe.oldFailNum.set(Long.parseLong(split[idx++]));
            pe.oldFiltNum.set(Long.parseLong(split[idx++]));
            pe.srCnt.set(Long.parseLong(split[idx++]));
            pe.srReferCnt.set(Long.parseLong(split[idx++]));
            pe.srDeadCnt.set(Long.parseLong(split[idx++]));
            pe.prTotal.set(Long.parseLong(split[idx++]));
            pe.urTotal.set(Long.parseLong(split[idx++]));
            pe.brTotal.set(Long.parseLong(split[idx++]));
            pe.oldSentCnt.set(Long.parseLong(split[idx++]));
            for (AtomicLong al: pe.fetchCntDays) {
                al.set(Long.parseLong(split[idx++]));
            }
            for (AtomicLong al: pe.failCntDays) {
                al.set(Long.parseLong(split[idx++]));
            }
            for (AtomicLong al: pe.chgCntDays) {
                al.set(Long.parseLong(split[idx++]));
            }
            pe.matchExact.set(Long.parseLong(split[idx++]));
            pe.matchNotExact.set(Long.parseLong(split[idx++]));
            pe.selectNum.set(Long.parseLong(split[idx++]));
            for (AtomicLong al: pe.newCntDays) {
                al.set(Long.parseLong(split[idx++]));
            }
        } catch (Exception e) {
            // short or malformed lines keep the fields parsed so far
        }

        return pe;
    }

    /**
     * Every field, including the last, is followed by a tab, and the order here is the one
     * buildFromLine expects. Scalars are appended as AtomicLong objects, whose toString gives the
     * same text as get().
     */
    public String toRuntimeString() {
        StringBuilder sb = new StringBuilder();
        sb.append(clickNum);
        sb.append('\t');
        sb.append(viewNum);
        sb.append('\t');
        sb.append(indexNum);
        sb.append('\t');
        sb.append(metaNum);
        sb.append('\t');
        sb.append(oldSuccNum);
        sb.append('\t');
        sb.append(oldFailNum);
        sb.append('\t');
        sb.append(oldFiltNum);
        sb.append('\t');
        sb.append(srCnt);
        sb.append('\t');
        sb.append(srReferCnt);
        sb.append('\t');
        sb.append(srDeadCnt);
        sb.append('\t');
        sb.append(prTotal);
        sb.append('\t');
        sb.append(urTotal);
        sb.append('\t');
        sb.append(brTotal);
        sb.append('\t');
        sb.append(oldSentCnt);
        sb.append('\t');
        for (AtomicLong al: fetchCntDays) {
            sb.append(al.get());
            sb.append('\t');
        }
        for (AtomicLong al: failCntDays) {
            sb.append(al.get());
            sb.append('\t');
        }
        for (AtomicLong al: chgCntDays) {
            sb.append(al.get());
            sb.append('\t');
        }
        sb.append(matchExact.get());
        sb.append('\t');
        sb.append(matchNotExact.get());
        sb.append('\t');
        sb.append(selectNum.get());
        sb.append('\t');
        for (AtomicLong al: newCntDays) {
            sb.append(al.get());
            sb.append('\t');
        }
        return sb.toString();
    }

    /**
     * Adds each counter of other into the matching counter here. Each addAndGet is atomic on its
     * own, but the method as a whole is not, so a concurrent reader may see some fields summed and
     * others not. The halt counters and paramCount are not summed.
     */
    public void add(PropEntry other) {
        clickNum.addAndGet(other.clickNum.get());
        viewNum.addAndGet(other.viewNum.get());
        indexNum.addAndGet(other.indexNum.get());
        metaNum.addAndGet(other.metaNum.get());

        srCnt.addAndGet(other.srCnt.get());
        srReferCnt.addAndGet(other.srReferCnt.get());
        srDeadCnt.addAndGet(other.srDeadCnt.get());

        prTotal.addAndGet(other.prTotal.get());
        urTotal.addAndGet(other.urTotal.get());
        brTotal.addAndGet(other.brTotal.get());

        oldSuccNum.addAndGet(other.oldSuccNum.get());
        oldFailNum.addAndGet(other.oldFailNum.get());
        oldFiltNum.addAndGet(other.oldFiltNum.get());
        oldSentCnt.addAndGet(other.oldSentCnt.get());

        // One loop covers all four arrays because the constructor gives them the same length.
        for (int i = 0; i < fetchCntDays.length; i++) {
            fetchCntDays[i].addAndGet(other.fetchCntDays[i].get());
            failCntDays[i].addAndGet(other.failCntDays[i].get());
            chgCntDays[i].addAndGet(other.chgCntDays[i].get());
            newCntDays[i].addAndGet(other.newCntDays[i].get());
        }
        matchExact.addAndGet(other.matchExact.get());
        matchNotExact.addAndGet(other.matchNotExact.get());
        selectNum.addAndGet(other.selectNum.get());
    }
}
