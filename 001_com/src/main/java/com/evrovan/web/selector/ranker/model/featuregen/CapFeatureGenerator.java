package com.evrovan.web.selector.ranker.model.featuregen;

/** Small counts and levels: the value itself, 0 below zero and cap above it. */
public class CapFeatureGenerator implements IFeatureGenerator {
	CapFeatureGenerator() {
	}

	@Override
	public int getFeature(long value, int cap) {
		// e.g. 5 stays 5, -3 gives 0, 150 gives cap.
		return (int) Math.max(0, Math.min(value, cap));
	}
}
