package com.evrovan.web.selector.ranker.model.featuregen;

/**
 * Times in epoch seconds: the whole days from then to now; 0 for no time (0 or less) and for times
 * in the future, cap for cap days or more.
 */
public class TimeFeatureGenerator implements IFeatureGenerator {
	TimeFeatureGenerator() {
	}

	@Override
	public int getFeature(long value, int cap) {
		if (value <= 0)
			return 0;
		// Read from the clock, so the same time moves up a bucket each day; e.g. 36 hours ago
		// gives 1.
		long days = (System.currentTimeMillis() / 1000 - value) / 86400;
		return (int) Math.max(0, Math.min(days, cap));
	}
}
