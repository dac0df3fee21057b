package com.evrovan.web.selector.ranker.model.featuregen;

/** Ratios in whole percent (0..100) spread over 0..cap. */
public class RatioNumberFeatureGenerator implements IFeatureGenerator {
	RatioNumberFeatureGenerator() {
	}

	@Override
	public int getFeature(long value, int cap) {
		long percent = Math.max(0, Math.min(value, 100));
		// e.g. 50 percent with cap 99 gives 49, truncated; 100 gives 99.
		return (int) (percent * cap / 100);
	}
}
