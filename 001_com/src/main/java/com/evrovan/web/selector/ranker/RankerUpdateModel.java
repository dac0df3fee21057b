/*
 * Scores refetch priority for errored URLs with a trained model instead of time rules.
 * get_update_rank first calls isValid, which rejects a URL unless it has both properties, is in
 * error, has failed for some hours and is not flagged by both host features. A rejected URL scores
 * 0. For a valid URL, genFeatureNodes builds a sparse vector of 21 features from host, site and
 * fetch state, and the Model given to setModel predicts the score. setModel must be called before
 * ranking, since get_update_rank calls predict on the field directly.
 */
package com.evrovan.web.selector.ranker;

import java.util.ArrayList;

import com.evrovan.web.selector.urllib.property.FetchProperty;
import com.evrovan.web.selector.urllib.property.FirstProperty;

import unnamed.FeatureNode;
import unnamed.Model;

public class RankerUpdateModel extends RankerDeadModel {
	private Model model;

	public RankerUpdateModel() {
		super();
	}

	@Override
	public double get_update_rank(String host, String path, RankerParam param) {
	  if (!isValid(host, path, param)) {
	    return 0;
	  }

    return getModel().predict(RankerUpdateModel.genFeatureNodes(param));
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return this.model;
	}

	// CAUTION
	//   you SHOULD always check it has been failures for a few hosts to use UPDATEMODEL
	@SuppressWarnings({ "serial", "unchecked" })
  public static FeatureNode[] genFeatureNodes(RankerParam param) {
		// The platform halt ratio defaults to 0 when the site has no platform entry, so that
		// feature is then left out of the vector.
		float first_host_halt = param.siteProp.platformEntry != null ? param.siteProp
			.platformEntry.getHaltRatioFirstHost() : 0;
		// There are two fixed-order lists. The first holds 12 host and site statistics (indices
		// 1-12), the second 9 fetch-error flags (indices 13-21). Their order defines the feature
		// indices the model was trained on.
		ArrayList[] features = new ArrayList[] { new ArrayList<Float>() {
			{
				add((float) param.siteProp.hostEntry.getFailRatioDaysSpan(2));
				add((float) param.siteProp.hostEntry.getFetchCntDaysSpan(2));
				add(param.siteProp.baseEntry.getFailFetchRatio(500));
				add(param.siteProp.baseEntry.getHaltFetchRatio(200));
				add(param.siteProp.hostEntry.getHaltRatioFirstHost());
				add(param.siteProp.hostEntry.getHaltFetchCntFirstHost());
				add(first_host_halt);
				add(param.siteProp.hostEntry.getHaltRatioLastHost());
				add(param.siteProp.hostEntry.getHaltFetchCntLastHost());
				add((float) param.siteProp.baseEntry.getFailRatioDaysSpan(2));
				add((float) param.siteProp.baseEntry.getFetchCntDaysSpan(2));
				// Age since the first fetch uses the wall clock, not param.rank_time.
				add(com.evrovan.web.selector.Utils.daydiff(System.currentTimeMillis(), param.urlRecord.firstProperty.getFirstFetchTime()));
			}
		}, new ArrayList<Float>() {
			{
				float value;
				FetchProperty p = param.urlRecord.fetchProperty;
				value = p.isError() ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 2) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 4) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 6) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 3) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 0) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 8) ? 1.0f : 0.0f;
				add(value);
				value = (p.getFailureReasonGroup() == 7) ? 1.0f : 0.0f;
				add(value);
				// Index 21 is 1 when byte 6 of PC1 is below 4, and 0 when there is no PA property.
				if (param.urlRecord.paProperty != null) {
					value = (param.urlRecord.paProperty.getPC1()[6] < 4) ? 1.0f
							: 0.0f;
					add(value);
				} else {
					add(0.0f);
				}
			}
		} };
		ArrayList<FeatureNode> nodes = new ArrayList<FeatureNode>();
		int index = 0;
		for (ArrayList<Float> list : features) {
			for (float item : list) {
				// The index advances before the zero test, so dropping zeros keeps each feature at
				// its 1-based position. Feature 12 stays index 12 even if earlier features are 0.
				index++;
				if (item != 0) {
					nodes.add(new FeatureNode(index, item));
				}
			}
		}
		return nodes.toArray(new FeatureNode[0]);
	}

  private boolean isValid(String host, String path, RankerParam param) {
    if (param.urlRecord.fetchProperty == null || param.urlRecord.firstProperty == null) {
      return false;
    }

    // unimportant and not_classic is meaningless to us
    {
      FeatureNode[] nodes = RankerUpdateModel.genFeatureNodes(param);
      boolean h_unimportant = false;
      boolean h_not_classic = false;
      for (FeatureNode n : nodes) {
        // Index 8 is getHaltRatioLastHost on hostEntry and index 11 is getFetchCntDaysSpan(2) on baseEntry.
        // Both are matched only when exactly 1.0.
        if (n.getIndex() == 8 && n.getValue() == 1.0f) {
          h_unimportant = true;
        }
        if (n.getIndex() == 11 && n.getValue() == 1.0f) {
          h_not_classic = true;
        }
      }
      // A URL is rejected only when both flags hold; either one alone passes.
      if (h_unimportant && h_not_classic) {
        return false;
      }
    }

    // already error and last error is most dominant feature
    if (param.urlRecord.fetchProperty == null || param.urlRecord.fetchProperty.isError() == false) {
      return false;
    }

    int now = (int)(System.currentTimeMillis() / 1000);

    FirstProperty fp = param.urlRecord.firstProperty;
    if (fp != null) {
      int first_failure = fp.getFirstFailureTime();

      if (first_failure > 0) { // has been error for one hour
        // Integer division by 3600 gives whole hours since the first failure. 7199 seconds gives 1
        // and rejects; 7200 gives 2 and passes. A first failure time of 0 or less skips this wait.
        int days_to_first_failure = (now - first_failure) / 3600;
        if (days_to_first_failure <= 1) {
          return false;
        }
      }
    }

    return true;
  }
}
