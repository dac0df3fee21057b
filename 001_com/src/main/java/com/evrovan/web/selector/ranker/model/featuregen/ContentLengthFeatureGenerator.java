package com.evrovan.web.selector.ranker.model.featuregen;

/** Text lengths in characters: one bucket per 100 characters, up to cap. */
public class ContentLengthFeatureGenerator implements IFeatureGenerator {
	ContentLengthFeatureGenerator() {
	}

	@Override
	public int getFeature(long value, int cap) {
		// e.g. 250 characters give 2; with cap 99, 9900 or more give 99.
		return (int) Math.max(0, Math.min(value / 100, cap));
	}
}
