package com.evrovan.web.selector.ranker.model.featuregen;

/**
 * Buckets a feature's raw value into 0..cap.
 */
public interface IFeatureGenerator {
	/**
	 * Implementations return 0..cap, since the result indexes Feature.weights.
	 */
	int getFeature(long value, int cap);
}
