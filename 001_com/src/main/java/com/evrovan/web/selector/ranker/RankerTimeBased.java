/*
 * Scores how due a URL is for refetch from the time since its last fetch, its fetch and change
 * counts and its error state. get_update_rank_time_based first applies gates that return 0.0
 * during a cool-down. It then dispatches by error state and minor URL type to the list, final,
 * regular or error scorer. Each scorer takes "now" as param.rank_time when that is positive, else
 * wall-clock epoch seconds, and works from the days since the last fetch. All scorers except the
 * error scorer pass those days through param.reweighter before dividing by an interval chosen by
 * tier. Larger results mean the URL is more due.
 */
package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.Utils;
import com.evrovan.web.selector.infolib.InfoEntry;
import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;
import com.evrovan.web.selector.urllib.property.PaProperty;

public class RankerTimeBased implements IRanker {
  public RankerTimeBased() {
  }

  @Override
  public double get_update_rank(String host, String path, RankerParam param) {
    double rank = get_update_rank_time_based(host, path, param);
    return rank;
  }

  protected double get_update_rank_time_based(String host, String path, RankerParam param) {
    FetchProperty fetch_property = param.urlRecord.fetchProperty;
    FirstProperty first_property = param.urlRecord.firstProperty;
    PaProperty pa_property = param.urlRecord.paProperty;

    if (pa_property != null) {
      byte[] pc2 = pa_property.getPC2();
      // The URL scores 0.0 when byte 7 of the PC2 array equals 8 and the URL has never been
      // fetched. Arrays shorter than 8 bytes skip this gate.
      if (pc2 != null && pc2.length >= 8 && pc2[7] == 8) {
        if (first_property.getFetchCount() == 0) {
          return 0.0;
        }
      }
    }

    double weight = 0.0;
    
    int now = 0;
    // A positive rank_time pins the clock, so the same data always yields the same scores.
    // Otherwise now is epoch seconds from the wall clock. Every scorer below repeats this rule.
    if (param.rank_time > 0) {
      now = param.rank_time;
    } else {
      now = (int)(System.currentTimeMillis()/1000);
    }
    
    InfoEntry.UrlTypeMinor url_type_minor = InfoEntry.UrlTypeMinor.REGULAR;
    if (param.infoEntry != null) {
      url_type_minor = param.infoEntry.url_type_minor;
    }

    // Errored URLs get a cool-down before any error score. LIST pages failing with a disallowed
    // error wait one day (86400 s) and then have their error score quadrupled. Every other error
    // waits five days.
    if (fetch_property.isError()) {
      if (url_type_minor == InfoEntry.UrlTypeMinor.LIST
        && Utils.isDisallowedError(fetch_property.getFailureReasonGroup(), 
            fetch_property.getFailureReasonCode())) {
        if (fetch_property.getLastFetchTime() + 86400 > now) {
          return 0.0;
        }
        weight = get_update_rank_error(host, path, param) * 4;
      } else {
        if (fetch_property.getLastFetchTime() + 86400 * 5 > now) {
          return 0.0;
        }
        weight = get_update_rank_error(host, path, param);
      }
    } else {
      // Cool-downs by type: FINAL, TRASH and REGULAR wait a day, LIST waits an hour, and SPT has
      // none.
      switch (url_type_minor) {
      case FINAL:
      case TRASH:
        if (fetch_property.getLastFetchTime() + 86400 > now) {
          return 0.0;
        }
        weight = get_update_rank_final(host, path, param);
        break;
      case LIST:
        if (fetch_property.getLastFetchTime() + 3600 > now) {
          return 0.0;
        }
        weight = get_update_rank_list(host, path, param);
        break;
      case SPT:
        // SPT pages are scored like lists while young (fewer than 5 fetches) or when unfetched for
        // over 30 days, and like final pages otherwise.
        if (fetch_property.getLastFetchTime() + 86400 * 30 < now
          || first_property.getFetchCount() < 5) {
          weight = get_update_rank_list(host, path, param); 
        } else {
          weight = get_update_rank_final(host, path, param);
        }
        break;
      case REGULAR:
        if (fetch_property.getLastFetchTime() + 86400 > now) {
          return 0.0;
        }
        weight = get_update_rank_regular(host, path, param);
        break;	
      default:
        // Double.MIN_VALUE is the smallest positive double, so unmatched types still rank just
        // above the 0.0 of a cool-down.
        weight = Double.MIN_VALUE;
      }
    }
    
    return weight;
  }

  protected double get_update_rank_list(String host, String path, RankerParam param) {
    FetchProperty fetch_property = param.urlRecord.fetchProperty;
    FirstProperty first_property = param.urlRecord.firstProperty;

    // Adding 1 to both counts smooths the change rate. A never-fetched URL gets 1.0, and 9 changes
    // in 10 fetches gives 10/11 = 0.909, which lands in the top band.
    double mod_ratio = (first_property.getModifiedCount() + 1.0D) / (first_property.getFetchCount() + 1.0D);
    
    int now = 0;
    if (param.rank_time > 0) {
      now = param.rank_time;
    } else {
      now = (int)(System.currentTimeMillis()/1000);
    }
    double day_to_now = (now - fetch_property.getLastFetchTime()) / 86400.0D;
    // Unlike get_update_rank_regular, the thresholds below compare the reweighted days, so a
    // reweighter that boosts days can push a page past a threshold.
    day_to_now = param.reweighter.ReweightDay(day_to_now, param);
    
    // More fetches allow finer bands. Days at or past a band's threshold give days/divisor; below
    // it the score is cut by 0.1 and the threshold. Example: 12 fetches with 8 changes gives 9/13
    // = 0.69, the 0.5 band. There 3 days scores 3/7 = 0.43 and 1.5 days scores 1.5*0.1/2 = 0.075.
    if (first_property.getFetchCount() >= 10) {
      if (mod_ratio >= 0.9) {
        if (day_to_now >= 1) {
          return day_to_now;
        } else {
          return day_to_now * 0.1D;
        }
      } else if (mod_ratio >= 0.75) {
        if (day_to_now >= 1) {
          return day_to_now / 3;
        } else {
          return day_to_now * 0.1D;
        }
      } else if (mod_ratio >= 0.5) {
        if (day_to_now >= 2) {
          return day_to_now / 7;
        } else {
          return day_to_now * 0.1D / 2;
        }
      } else if (mod_ratio >= 0.25) {
        if (day_to_now >= 3) {
          return day_to_now / 14;
        } else {
          return day_to_now * 0.1D / 3;
        }
      } else {
        if (day_to_now >= 7) {
          return day_to_now / 28;
        } else {
          return day_to_now * 0.1D / 7;
        }
      }
    } else if (first_property.getFetchCount() >= 5) {
      if (mod_ratio >= 0.7) {
        if (day_to_now >= 1) {
          return day_to_now / 3;
        } else {
          return day_to_now * 0.1D;
        }
      } else if (mod_ratio >= 0.4) {
        if (day_to_now >= 2) {
          return day_to_now / 7;
        } else {
          return day_to_now * 0.1D / 2;
        }
      } else {
        if (day_to_now >= 7) {
          return day_to_now / 14;
        } else {
          return day_to_now * 0.1D / 7;
        }
      }
    } else {
      if (mod_ratio >= 0.5) {
        if (day_to_now >= 2) {
          return day_to_now / 4;
        } else {
          return day_to_now * 0.1D / 2;
        }
      } else {
        if (day_to_now >= 4) {
          return day_to_now / 7;
        } else {
          return day_to_now * 0.1D / 4;
        }
      }
    }
  }

  protected double get_update_rank_final(String host, String path, RankerParam param) {
    FetchProperty fetch_property = param.urlRecord.fetchProperty;
    FirstProperty first_property = param.urlRecord.firstProperty;

    int now = 0;
    if (param.rank_time > 0) {
      now = param.rank_time;
    } else {
      now = (int)(System.currentTimeMillis()/1000);
    }
    double day_to_now = (now - fetch_property.getLastFetchTime()) / 86400.0D;
    day_to_now = param.reweighter.ReweightDay(day_to_now, param);
    
    // Pages fetched more often get longer intervals: 10 days with 4 fetches scores 10/60 = 0.167.
    // A fetch count of 0 falls into the <= 3 tier.
    if (first_property.getFetchCount() == 1) {
      return day_to_now / 10;
    } else if (first_property.getFetchCount() <= 3) {
      return day_to_now / 30;
    } else if (first_property.getFetchCount() <= 5) {
      return day_to_now / 60;
    } else {
      return day_to_now / 90;
    }
  }

  protected double get_update_rank_regular(String host, String path, RankerParam param) {
    FetchProperty fetch_property = param.urlRecord.fetchProperty;
    FirstProperty first_property = param.urlRecord.firstProperty;

    double mod_ratio = (first_property.getModifiedCount() + 1.0D) / (first_property.getFetchCount() + 1.0D);

    int now = 0;
    if (param.rank_time > 0) {
      now = param.rank_time;
    } else {
      now = (int)(System.currentTimeMillis()/1000);
    }
    double day_to_now_base = (now - fetch_property.getLastFetchTime()) / 86400.0D;
    // The base days choose the branch while the reweighted days set the value, so reweighting
    // scales the score without moving thresholds.
    double day_to_now_reweight = param.reweighter.ReweightDay(day_to_now_base, param);
    
    if (first_property.getFetchCount() >= 10) {
      if (mod_ratio >= 0.9) {
        if (day_to_now_base >= 3) {
          return day_to_now_reweight / 7;
        } else {
          return day_to_now_reweight * 0.1D / 3;
        }
      } else if (mod_ratio >= 0.75) {
        if (day_to_now_base >= 5) {
          return day_to_now_reweight / 14;
        } else {
          return day_to_now_reweight * 0.1D / 5;
        }
      } else if (mod_ratio >= 0.5) {
        if (day_to_now_base >= 7) {
          return day_to_now_reweight / 28;
        } else {
          return day_to_now_reweight * 0.1D / 7;
        }
      } else if (mod_ratio >= 0.25) {
        if (day_to_now_base >= 14) {
          return day_to_now_reweight / 49;
        } else {
          return day_to_now_reweight * 0.1D / 14;
        }
      } else {
        if (day_to_now_base >= 28) {
          return day_to_now_reweight / 98;
        } else {
          return day_to_now_reweight * 0.1D / 28;
        }
      }
    } else if (first_property.getFetchCount() >= 5) {
      if (mod_ratio >= 0.7) {
        if (day_to_now_base >= 7) {
          return day_to_now_reweight / 28;
        } else {
          return day_to_now_reweight * 0.1D / 7;
        }
      } else if (mod_ratio >= 0.4) {
        if (day_to_now_base >= 14) {
          return day_to_now_reweight / 49;
        } else {
          return day_to_now_reweight * 0.1D / 14;
        }	
      } else {
        if (day_to_now_base >= 21) {
          return day_to_now_reweight / 70;
        } else {
          return day_to_now_reweight * 0.1D / 21;
        }
      }
    } else if (first_property.getFetchCount() >= 3) { 
      if (mod_ratio >= 0.5) {
        if (day_to_now_base >= 3) {
          return day_to_now_reweight / 7;
        } else {
          return day_to_now_reweight * 0.1D / 5;
        }
      } else {
        if (day_to_now_base >= 7) {
          return day_to_now_reweight / 14;
        } else {
          return day_to_now_reweight * 0.1D / 14;
        }
      }
    } else {
      // Below 3 fetches the wait is 3 days per fetch, and past it the score grows with the square
      // of the days. With the reweighter returning days unchanged, 2 fetches and 8 days gives
      // 64/14 = 4.57. With 0 fetches the wait is 0.
      if (day_to_now_base >= 3 * first_property.getFetchCount()) {
        return day_to_now_reweight * day_to_now_reweight / 14;
      } else {
        return day_to_now_reweight * 0.1D / 14;
      }
    }
  }

  protected double get_update_rank_error(String host, String path, RankerParam param) {
    FetchProperty fetch_property = param.urlRecord.fetchProperty;

    int now = 0;
    if (param.rank_time > 0) {
      now = param.rank_time;
    } else {
      now = (int)(System.currentTimeMillis()/1000);
    }
    // Error scores are never passed through the reweighter.
    double day_to_now = (now - fetch_property.getLastFetchTime()) / 86400.0D;

    int last_fetch_time = param.urlRecord.fetchProperty.getLastFetchTime();
    // For last fetch times strictly inside this fixed window with failure group 5, code 15, the
    // elapsed days are multiplied by 3650 before the branches below.
    if (last_fetch_time > 1325156400 && last_fetch_time < 1325217600) {
      if (param.urlRecord.fetchProperty.getFailureReasonGroup() == 5
          && param.urlRecord.fetchProperty.getFailureReasonCode() == 15 ) {
        day_to_now = day_to_now * 3650;
      }
    }

    double weight = 0;
    // Each error class has its own spacing. Permanent errors score 0 once the retry count exceeds
    // param.permanent_error_retry_count; otherwise the wait is 30 days per retry. Example: 2
    // retries at 45 days gives 45/90/2 = 0.25, and at 75 days gives 75/30 = 2.5.
    if (Utils.isPermanentError(fetch_property.getFailureReasonGroup(), 
        fetch_property.getFailureReasonCode())) {
      if (fetch_property.getFailureRetryCount() > param.permanent_error_retry_count) {
        weight = 0.0D;
      } else if (day_to_now >= fetch_property.getFailureRetryCount() * 30) {
        weight = day_to_now / 30.0D;
      } else {
        weight = (day_to_now / 90.0D / fetch_property.getFailureRetryCount());
      }
    } else if (Utils.isDisallowedError(fetch_property.getFailureReasonGroup(), 
        fetch_property.getFailureReasonCode())) {
      if (day_to_now >= 14) {
        weight = day_to_now / 42.0D;
      } else {
        weight = day_to_now * 0.1D / 14.0D;
      }
    } else if (Utils.isServerDnsError(fetch_property.getFailureReasonGroup(), 
        fetch_property.getFailureReasonCode())) {
      // Server and DNS errors have no retry cap and wait 7 days per retry.
      if (day_to_now >= fetch_property.getFailureRetryCount() * 7) {
        weight = day_to_now / 7.0D;
      } else {
        weight = (day_to_now / 7.0D / fetch_property.getFailureRetryCount());
      }
    } else {
      // Other errors score 0 past param.temporary_error_retry_count retries and otherwise wait 15
      // days per retry.
      if (fetch_property.getFailureRetryCount() > param.temporary_error_retry_count) {
        weight = 0.0D;
      } else if (day_to_now >= fetch_property.getFailureRetryCount() * 15) {
        weight = day_to_now / 15.0D;
      } else {
        weight = (day_to_now / 45.0D / fetch_property.getFailureRetryCount());
      }
    }
    
    // When the site's base entry shows more than 10 fetches over span 2 and a failure ratio above
    // 0.9, weights above 1 are squashed to w/(w+1), which is below 1. For example, 3 becomes 0.75.
    if (param.siteProp.baseEntry.getFetchCntDaysSpan(2) > 10) {
      double dead_ratio = param.siteProp.baseEntry.getFailRatioDaysSpan(2);
      if (dead_ratio > 0.9 && weight > 1) {
        weight = weight / (weight + 1);
      }
    }

    return weight;
  }
}
