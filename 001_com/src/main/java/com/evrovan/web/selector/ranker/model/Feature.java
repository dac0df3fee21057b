package com.evrovan.web.selector.ranker.model;

import com.evrovan.web.selector.ranker.model.featuregen.CapFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.ContentLengthFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.FeatureGeneratorFactory;
import com.evrovan.web.selector.ranker.model.featuregen.IFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.PageSizeFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.PlainNumberFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.RatioNumberFeatureGenerator;
import com.evrovan.web.selector.ranker.model.featuregen.TimeFeatureGenerator;

/**
 * One feature of the dead-link model: its raw value falls into a bucket (0..CAP), and each bucket
 * has a learned weight (0 until one is set).
 */
public class Feature {
	/**
	 * Buckets run 0..CAP, so weights holds CAP + 1 entries, and every generator clamps to CAP to
	 * keep getPos a valid index.
	 */
	public static final int CAP = 99;

	public final MLBase.FeatureName name;
	final IFeatureGenerator generator;
	public final double[] weights = new double[CAP + 1];

	public Feature(MLBase.FeatureName name) {
		this.name = name;
		String n = name.name();
		Class<? extends IFeatureGenerator> c = PlainNumberFeatureGenerator.class;
		// The first matching rule wins, and only the name decides; e.g. PatOldFailRatio1Day is a
		// ratio and UrlClickPos is capped.
		if (n.contains("Ratio"))
			c = RatioNumberFeatureGenerator.class;
		else if (n.endsWith("Time"))
			c = TimeFeatureGenerator.class;
		else if (n.endsWith("ContentLength"))
			c = ContentLengthFeatureGenerator.class;
		else if (n.endsWith("PageSize"))
			c = PageSizeFeatureGenerator.class;
		else if (n.endsWith("Lvl") || n.endsWith("Pos"))
			c = CapFeatureGenerator.class;
		generator = FeatureGeneratorFactory.getFeatureGenerator(c);
	}

	public int getPos(long value) {
		// The bucket 0..CAP of a raw value, an index into weights.
		return generator.getFeature(value, CAP);
	}

	public double getValue(int pos) {
		// A pos outside 0..CAP throws ArrayIndexOutOfBoundsException.
		return weights[pos];
	}
}
