package com.evrovan.web.selector.ranker.model.featuregen;

/** Page sizes in bytes: one bucket per KB, up to cap. */
public class PageSizeFeatureGenerator implements IFeatureGenerator {
	PageSizeFeatureGenerator() {
	}

	@Override
	public int getFeature(long value, int cap) {
		// e.g. 3000 bytes give 2; with cap 99, 101376 or more give 99.
		return (int) Math.max(0, Math.min(value / 1024, cap));
	}
}
