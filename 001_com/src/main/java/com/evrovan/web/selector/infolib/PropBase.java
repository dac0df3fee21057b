/*
 * Accumulates crawl statistics for a group of URLs in one PropEntry, fed by the addProperty
 * overloads from link-analysis, user, fetch and first-seen properties, and turns them into crawl
 * budgets. getIndexValue derives a score from the click, view, index, meta and old-URL counters.
 * getOldHeapLimit scales the old-URL count by that score, the entry's levels and a tweak, and
 * getOldSentLimit shrinks that result further. Only baseEntry travels through write/readFields,
 * toBytes/fromBytes and the "||"-separated line form.
 */
package com.evrovan.web.selector.infolib;

import com.evrovan.web.selector.Utils;
import com.evrovan.web.selector.ranker.RankerParam;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.LaProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;
import com.evrovan.web.selector.urllib.property.UserProperty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;

public class PropBase implements Writable {
  /**
   * The only state that serialization and buildFromLine carry; buildFromLine replaces it wholesale
   * rather than filling it in.
   */
  public PropEntry baseEntry = new PropEntry();
  public long ts = 0;

  /**
   * Candidate keys for rankResultStats; they differ only in the high byte, 0x01 through 0x05.
   */
  public static final short RANK_RESULT_PREFIX_HOMEPAGE = 0x0100;
  public static final short RANK_RESULT_PREFIX_INDEX = 0x0200;
  public static final short RANK_RESULT_PREFIX_VIEW = 0x0300;
  public static final short RANK_RESULT_PREFIX_CLICK = 0x0400;
  public static final short RANK_RESULT_PREFIX_TITLE = 0x0500;

  /**
   * One PropEntry per short key, created on first use by incRankResult; the concurrent map lets
   * putIfAbsent settle two threads creating the same key.
   */
  public ConcurrentMap<Short, PropEntry> rankResultStats =
      new ConcurrentHashMap<Short, PropEntry>();

  /**
   * Statistics of the group's host as the update model reads them, and of the platform the host
   * runs on (null when it runs on none). Neither travels through write and readFields.
   */
  public PropEntry hostEntry = new PropEntry();
  public PropEntry platformEntry = null;
  
  /**
   * Defaults for the decre arguments of getOldHeapLimit and getOldSentLimit; they are not final,
   * so reassigning one changes it for every caller in the process.
   */
  public static int OLD_HEAP_DECRE1 = 3, OLD_HEAP_DECRE1_DAEMON = 6;
  public static double OLD_HEAP_DECRE2 = 1.5, OLD_HEAP_DECRE2_DAEMON = 1.5,
      OLD_HEAP_DECRE3 = 4.0, OLD_HEAP_DECRE4 = 1.2;
  public static int NEW_HEAP_DECRE1 = 6;
  public static double NEW_HEAP_DECRE2 = 2.0;
  public static int OLD_SENT_DECRE1 = 2;
  public static double OLD_SENT_DECRE2 = 1.5, OLD_SENT_DECRE2_DEFAULT = 3.0;
  public static int NEW_SENT_DECRE1 = 2;
  public static double NEW_SENT_DECRE2 = 3.0;

  /**
   * Upper bounds, in seconds, of the buckets chosen by GetIntervalIndex; each is its day count
   * times 86400.
   */
  public static final int INTERVAL_1_DAY_SEC = 86400;
  public static final int INTERVAL_3_DAY_SEC = 259200;
  public static final int INTERVAL_7_DAY_SEC = 604800;
  public static final int INTERVAL_14_DAY_SEC = 1209600;
  public static final int INTERVAL_28_DAY_SEC = 2419200;
  public static final int INTERVAL_84_DAY_SEC = 7257600;
  public static final int INTERVAL_252_DAY_SEC = 21772800;
  public final static PropBase DEFAULT = new PropBase();

  /**
   * Base raised to the tweak in getOldHeapLimit: a tweak of 1.0 multiplies the limit by 1.34, and
   * 2.0 by about 1.80.
   */
  public static double DEAD_LEVEL_TWEAK = 1.34;

  /**
   * Epoch seconds fixed once at class load, so every age computed in addProperty is measured
   * against that moment rather than the time of the call.
   */
  public final static int NOW = (int) (System.currentTimeMillis() / 1000);

  @Override
  public void write(DataOutput out) throws IOException {
    baseEntry.write(out);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    this.baseEntry.readFields(in);
  }

  // fields are separated by "||"; the first one holds the base entry
  static final Pattern pat = Pattern.compile("\\|\\|");

  /**
   * Only the first "||" field is parsed; any later fields are ignored.
   */
  public static PropBase buildFromLine(String line) {
    PropBase pb = new PropBase();
    String[] split = pat.split(line);
    if (split.length > 0) {
      pb.baseEntry = PropEntry.buildFromLine(split[0]);
    }
    return pb;
  }

  public String toRuntimeString() {
    return baseEntry.toRuntimeString();
  }

  /**
   * Raises index to at least viewNum/10 and clickNum, then raises old to at least index. With
   * clicks, the score is clicks/old × sqrt(index)/sqrt(views) × 10. With views but no clicks, it
   * is sqrt(index)/old capped at 0.08. With no views, the same formula is capped at 0.02. The 0.02
   * default survives when old is zero. Using main's numbers (index 933629, old 81571144), the
   * score is 176012/81571144 × 966.25/1739.66 × 10 ≈ 0.0120.
   */
  public double getIndexValue() {
    double index_value = 0.02;
    long old = this.baseEntry.oldSuccNum.get() + this.baseEntry.oldFiltNum.get();
    long index = this.baseEntry.indexNum.get();
    if (index < this.baseEntry.viewNum.get() / 10) {
      index = this.baseEntry.viewNum.get() / 10;
    }
    if (index < this.baseEntry.clickNum.get()) {
      index = this.baseEntry.clickNum.get();
    }
    if (old < index) {
      old = index;
    }
    if (this.baseEntry.viewNum.get() > 0 && old > 0) {
      if (this.baseEntry.clickNum.get() == 0 || index == 0) {
        index_value = 1.0 / old;
        if (index > 0) {
          index_value *= Math.sqrt(index);
        }
        if (index_value > 0.08) {
          index_value = 0.08;
        }
      } else {
        index_value =
            (((this.baseEntry.clickNum.get()+0.0) / old) * Math.sqrt(index))
                / Math.sqrt((this.baseEntry.viewNum.get())) * 10;
      }
    } else if (this.baseEntry.viewNum.get() == 0 && old > 0) {
      index_value = 1.0 / old;
      if (index > 0) {
        index_value *= Math.sqrt(index);
      }
      if (index_value > 0.02) {
        index_value = 0.02;
      }
    }
    if (old < index) {
      index_value = index_value * old / index;
    }

    // The meta adjustment replaces the score only when score × ln(meta/index × 1000) exceeds 0.1.
    // With main's numbers, 0.0120 × ln(5.64) ≈ 0.0207, so the score stays 0.0120.
    if (this.baseEntry.metaNum.get() > 10
        && index > 1
        && this.baseEntry.metaNum.get() > 0.001 * index
        && index_value > 0.01

    ) {
      double tweak =
          index_value * Math.log(((double) this.baseEntry.metaNum.get()) / index * 1000);
      if (tweak > 0.1) {
        index_value = tweak;
      }
    }
    return index_value;
  }


  /**
   * Starts from succeeded plus filtered old URLs and quarters that count when it exceeds 16 ×
   * indexNum. It then divides by 2^decre1. A non-zero level_pos ordinal multiplies the limit and a
   * non-zero level_neg ordinal divides it; skipping LEVEL_0 avoids zeroing the limit or dividing
   * by zero.
   */
  public long getOldHeapLimit(InfoEntry entry, double min_weight, double tweak, int decre1,
      double decre2, double decre3, double decre4) {
    long old = this.baseEntry.oldSuccNum.get() + this.baseEntry.oldFiltNum.get();
    if (old > this.baseEntry.indexNum.get() * 16) {
      old >>= 2;
    }
    long limit = old >> decre1;

    if (entry.level_pos != InfoEntry.LevelPos.LEVEL_0) {
      limit *= entry.level_pos.ordinal();
    }
    if (entry.level_neg != InfoEntry.LevelNeg.LEVEL_0) {
      limit /= entry.level_neg.ordinal();
    }
    double indexing_value = getIndexValue();
    // Only scores above 10 trigger this. The factor is min_weight × 2^log10(score), capped at 100:
    // for example, score 100 and min_weight 1 give 4, so the limit grows by ln 4 + 1 ≈ 2.39.
    if (indexing_value > 10 && min_weight > 0) {
      double min_weight_tweak = min_weight / Math.pow(2, -1 * Math.log10(indexing_value));
      if (min_weight_tweak > 100) {
        min_weight_tweak = 100;
      }
      if (min_weight_tweak > 1.0) {
        limit = (int) (limit * (Math.log(min_weight_tweak) + 1.0));
      }
    }
    if (tweak > 0) {
      // The compound assignment converts the double product back to long, truncating it.
      limit *= Math.pow(DEAD_LEVEL_TWEAK, tweak);
    }


    // LIST URLs skip this step. Otherwise the limit is multiplied by decre^log10(score), using
    // decre3 above 1, decre4 from 0.1 to 1 and decre2 below 0.1. For example, score 0.012 with
    // decre2 1.5 divides by 1.5^1.92 ≈ 2.18; a non-positive score forces the limit to 2.
    switch (entry.url_type_minor) {
      case LIST:
        break;
      default:
        if (indexing_value > 0) {
          if (indexing_value > 1) {
            limit = (int) (limit / Math.pow(decre3, -1 * Math.log10(indexing_value)));
          } else if (indexing_value > 0.1) {
            limit = (int) (limit / Math.pow(decre4, -1 * Math.log10(indexing_value)));
          } else {
            limit = (int) (limit / Math.pow(decre2, -1 * Math.log10(indexing_value)));
          }
        } else {
          limit = 2; // bad page
        }
        break;
    }
    if (limit < 2) {
      limit = 2;
    }
    return limit;
  }

  /**
   * Takes the heap limit, shifts it right by sent_decre1 and, for non-LIST URLs, divides by
   * sent_decre2^(-log10 score). For example, a heap limit of 100, a shift of 2 and a score of 0.01
   * with sent_decre2 3.0 give 25/9, truncated to 2. The floor is 1, against 2 for the heap limit.
   */
  public long getOldSentLimit(InfoEntry entry, double min_weight, double tweak, int heap_decre1,
      double heap_decre2, double heap_decre3, double heap_decre4, int sent_decre1,
      double sent_decre2) {
    long limit =
        this.getOldHeapLimit(entry, min_weight, tweak, heap_decre1, heap_decre2, heap_decre3,
            heap_decre4) >> sent_decre1;

    switch (entry.url_type_minor) {
      case LIST:
        break;
      default:
        double indexing_value = this.getIndexValue();

        if (indexing_value > 0) {
          limit /= Math.pow(sent_decre2, -1 * Math.log10(indexing_value));
        } else {
          limit = 1;
        }

        break;
    }

    if (limit < 1) {
      limit = 1;
    }
    return limit;
  }

  /**
   * Unlike the old count in the limit methods, this total includes failed fetches.
   */
  public long getNumOfUrls() {
    return (this.baseEntry.oldSuccNum.get() + baseEntry.oldFailNum.get() + baseEntry.oldFiltNum
        .get());
  }

  /**
   * Merges only the base entries; rankResultStats, hostEntry and platformEntry of other are not
   * combined.
   */
  public void add(PropBase other) {
    this.baseEntry.add(other.baseEntry);
  }

  /**
   * Round-trips a sample through write/readFields and the runtime string, prints the result, then
   * prints its index value and heap limit for a default InfoEntry with tweak 1.0.
   */
  public static void main(String[] args) throws IOException {
    PropBase pb = new PropBase();
    pb.baseEntry.clickNum.set(176012);
    pb.baseEntry.viewNum.set(3026413);
    pb.baseEntry.indexNum.set(933629);
    pb.baseEntry.oldSuccNum.set(81571144);
    pb.baseEntry.metaNum.set(5267);

    ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
    DataOutputStream dos = new DataOutputStream(baos);
    pb.write(dos);

    byte[] b = baos.toByteArray();
    ByteArrayInputStream bais = new ByteArrayInputStream(b);
    DataInputStream dis = new DataInputStream(bais);

    PropBase pb2 = new PropBase();
    pb2.readFields(dis);
    String run_str = pb2.toRuntimeString();
    PropBase pb3 = PropBase.buildFromLine(run_str);

    System.out.println(pb3.toRuntimeString());
    double iv = pb.getIndexValue();
    InfoEntry infoEntry = new InfoEntry();
    long heap_max = pb.getOldHeapLimit(infoEntry, 0, 1.0, PropBase.OLD_HEAP_DECRE1, PropBase.OLD_HEAP_DECRE2, 
      PropBase.OLD_HEAP_DECRE3,PropBase.OLD_HEAP_DECRE4);

    System.out.println(iv + "\t" + heap_max);
  }

  /**
   * Returns a fixed 1024-byte array holding the serialized bytes at its start, with zeros after
   * them.
   */
  public byte[] toBytes() throws IOException{
    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    DataOutputStream dos = new DataOutputStream(baos);
    this.write(dos);
    byte[] array = baos.toByteArray();
    byte[] b = new byte[1024];
    Bytes.putBytes(b, 0, baos.toByteArray(), 0, array.length);
    return b;
  }
  /**
   * readFields consumes only what baseEntry needs, so zero padding left by toBytes is never read.
   */
  public void fromBytes(byte[] input) throws IOException{
    ByteArrayInputStream bais = new ByteArrayInputStream(input);
    DataInputStream dis = new DataInputStream(bais);
    this.readFields(dis);
    
  }

  /**
   * Returns 0 unless buckets 0-2, covering ages under 7 days, hold at least 100 fetches. The
   * unweighted mean of their three failure ratios gives 0 to 4, and bucket 3's ratio adds 0 to 3,
   * so the result ranges from 0 to 7. For example, a mean of 0.8 gives 3 and a bucket-3 ratio of
   * 0.6 adds 2, giving 5.
   */
  public int getDeadLevel() {
    int level = 0;
    long fetch_7 =
        this.baseEntry.fetchCntDays[0].get() + this.baseEntry.fetchCntDays[1].get()
            + baseEntry.fetchCntDays[2].get();
    if (fetch_7 < 100) {
      return level;
    }
    double ratio_dead_7 =
        (this.baseEntry.getFailRatioDays(0) + this.baseEntry.getFailRatioDays(1) + this.baseEntry
            .getFailRatioDays(2)) / 3;
    double ratio_dead_14 = this.baseEntry.getFailRatioDays(3);

    if (ratio_dead_7 > 0.95) {
      level = 4;
    } else if (ratio_dead_7 > 0.75) {
      level = 3;
    } else if (ratio_dead_7 > 0.5) {
      level = 2;
    } else if (ratio_dead_7 > 0.25) {
      level = 1;
    }

    if (ratio_dead_14 > 0.75) {
      level += 3;
    } else if (ratio_dead_14 > 0.5) {
      level += 2;
    } else if (ratio_dead_14 > 0.25) {
      level++;
    }
    return level;
  }


  public void addProperty(LaProperty laProperty) {
    if (laProperty == null) {
      return;
    }

    // A URL counts as indexed once, even when both flags are set; the browser rank is truncated to
    // long when added.
    if (laProperty.isNormIndex() || laProperty.isFastIndex()) {
      this.baseEntry.indexNum.incrementAndGet();
    }
    this.baseEntry.prTotal.addAndGet(laProperty.getPageRank());
    this.baseEntry.urTotal.addAndGet(laProperty.getUserRank());
    this.baseEntry.brTotal.addAndGet((long) laProperty.getBrowserRank());
  }


  public void addProperty(UserProperty userProperty) {
    if (userProperty == null) {
      return;
    }

    this.baseEntry.clickNum.addAndGet(userProperty.getClickCnt());
    this.baseEntry.viewNum.addAndGet(userProperty.getViewCnt());
    this.baseEntry.metaNum.addAndGet(userProperty.getMetaCnt());
  }


  public void addProperty(PaProperty paProperty) {
    if (paProperty == null) {
      return;
    }
  }

  /**
   * Maps an age in seconds to a bucket from 0 to 7, and each bound belongs to the next bucket up:
   * 100000 s gives 1, and exactly 86400 also gives 1. Negative ages fall in bucket 0.
   */
  static int GetIntervalIndex(int sec_dist) {
    int interval = 0;
    if (sec_dist < INTERVAL_1_DAY_SEC) {
      interval = 0;
    } else if (sec_dist < INTERVAL_3_DAY_SEC) {
      interval = 1;
    } else if (sec_dist < INTERVAL_7_DAY_SEC) {
      interval = 2;
    } else if (sec_dist < INTERVAL_14_DAY_SEC) {
      interval = 3;
    } else if (sec_dist < INTERVAL_28_DAY_SEC) {
      interval = 4;
    } else if (sec_dist < INTERVAL_84_DAY_SEC) {
      interval = 5;
    } else if (sec_dist < INTERVAL_252_DAY_SEC) {
      interval = 6;
    } else {
      interval = 7;
    }
    return interval;

  }

  /**
   * firstProperty is read without a null check, so callers must pass one. Disallowed errors count
   * as filtered and all other errors as failed; only the latter mark isFail.
   */
  public void addProperty(FetchProperty fetchProperty,
      List<FetchProperty> fetchPropHistory, FirstProperty firstProperty) {

    boolean isFail = false;
    if (fetchProperty == null) {
      return;
    }

    if (fetchProperty.isError()) {
      if (Utils.isDisallowedError(fetchProperty.getFailureReasonGroup(),
          fetchProperty.getFailureReasonCode())) {
        this.baseEntry.oldFiltNum.incrementAndGet();
      } else {
        this.baseEntry.oldFailNum.incrementAndGet();
        isFail = true;
      }
    } else {
      this.baseEntry.oldSuccNum.incrementAndGet();
    }

    boolean isChange = false;
    // A fetch counts as a change when its fetch time equals its last-modified time, or when its
    // last-modified time differs from that of the first history entry.
    if (fetchProperty.getLastFetchTime() == fetchProperty.getLastModifiedTime()) {
      isChange = true;
    } else if (fetchPropHistory != null && fetchPropHistory.size() > 0
        && fetchProperty.getLastModifiedTime() != fetchPropHistory.get(0).getLastModifiedTime()) {
      isChange = true;
    }

    int lastFetchTime = fetchProperty.getLastFetchTime();
    int firstFetchTime = firstProperty.getFirstFetchTime();

    int interval_last_sec = NOW - lastFetchTime;
    int interval_first_sec = NOW - firstFetchTime;

    int interval_last = GetIntervalIndex(interval_last_sec);
    int interval_first = GetIntervalIndex(interval_first_sec);

    // Per-bucket fetch, fail and change counts are kept only for URLs fetched more than once, and
    // a failure is never also counted as a change. The first-seen bucket is counted on every call
    // that gets past the null check.
    if (firstProperty.getFetchCount() > 1) {
      this.baseEntry.fetchCntDays[interval_last].incrementAndGet();
      if (isFail) {
        this.baseEntry.failCntDays[interval_last].incrementAndGet();
      } else if (isChange) {
        this.baseEntry.chgCntDays[interval_last].incrementAndGet();
      }
    }
    this.baseEntry.newCntDays[interval_first].incrementAndGet();
  }

  public void addProperty(FirstProperty firstProperty) {
    if (firstProperty == null) {
      return;
    }

    // Counts a URL as sent only when its send time is positive.
    if (firstProperty.getSendTime() > 0) {
      this.baseEntry.oldSentCnt.incrementAndGet();
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Click: " + this.baseEntry.clickNum.get());
    sb.append("; ");
    sb.append("View: " + this.baseEntry.viewNum.get());
    sb.append("; ");
    sb.append("Index: " + this.baseEntry.indexNum.get());
    sb.append("; ");
    sb.append("Meta: " + this.baseEntry.metaNum.get());
    sb.append("; ");

    sb.append("OldSucc: " + this.baseEntry.oldSuccNum.get());
    sb.append("; ");
    sb.append("OldFail: " + this.baseEntry.oldFailNum.get());
    sb.append("; ");
    sb.append("OldFilt: " + this.baseEntry.oldFiltNum.get());
    sb.append("; ");
    sb.append("OldSent: " + this.baseEntry.oldSentCnt.get());
    sb.append("; ");
    sb.append("IV: " + String.format("%.6f", this.getIndexValue()));
    sb.append("; ");
    // Eight buckets, matching the indices 0 to 7 produced by GetIntervalIndex.
    for (int i = 0; i < 8; i++) {
      sb.append("Fetch-" + i + ": " + this.baseEntry.fetchCntDays[i] + ", "
          + this.baseEntry.failCntDays[i] + ", " + this.baseEntry.chgCntDays[i] + ";");
    }
    sb.append("MatchExact: " + this.baseEntry.matchExact.get());
    sb.append("; ");
    sb.append("MatchNotExact: " + this.baseEntry.matchNotExact.get());
    sb.append("; ");
    sb.append("NormSelectNum: " + this.baseEntry.selectNum.get());
    sb.append("; ");

    return sb.toString();
  }

  /**
   * putIfAbsent settles a race on a new key by adopting whichever entry reached the map first.
   */
  void incRankResult(short type) {
    PropEntry entry = rankResultStats.get(type);
    if (entry == null) {
      entry = new PropEntry();
      PropEntry oriEntry = rankResultStats.putIfAbsent(type, entry);
      if (oriEntry != null) {
        entry = oriEntry;
      }
    }
  }

  public void addRankResult(RankerParam rankerParam) {}

}
