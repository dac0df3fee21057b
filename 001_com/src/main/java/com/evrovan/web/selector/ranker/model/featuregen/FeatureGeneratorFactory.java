/*
 * Hands out one shared generator instance for each feature generator class, from a static map
 * filled once when the class loads. The map is ordered by fully qualified class name, and looking
 * up a class that was not registered throws NullPointerException with that class's name.
 */
package com.evrovan.web.selector.ranker.model.featuregen;

import java.util.Comparator;
import java.util.TreeMap;

public abstract class FeatureGeneratorFactory {
	static TreeMap<Class<? extends IFeatureGenerator>, IFeatureGenerator> ClassMap = null;

	static {
		ClassMap = new TreeMap<Class<? extends IFeatureGenerator>, IFeatureGenerator>(new MyComparator());
		ClassMap.put(CapFeatureGenerator.class, new CapFeatureGenerator());
		ClassMap.put(ContentLengthFeatureGenerator.class,new ContentLengthFeatureGenerator());
		ClassMap.put(PageSizeFeatureGenerator.class,new PageSizeFeatureGenerator());
		ClassMap.put(PlainNumberFeatureGenerator.class,new PlainNumberFeatureGenerator());
		ClassMap.put(TimeFeatureGenerator.class,new TimeFeatureGenerator());
		ClassMap.put(RatioNumberFeatureGenerator.class,new RatioNumberFeatureGenerator());
		
	}

	/**
	 * Class does not implement Comparable, so the TreeMap needs this comparator to order its keys
	 * by name.
	 */
	static class MyComparator implements Comparator<Class<? extends IFeatureGenerator>> {

		@Override
		public int compare(Class<? extends IFeatureGenerator> o1, Class<? extends IFeatureGenerator> o2) {
			return o1.getName().compareTo(o2.getName());
		}

	}

	public static IFeatureGenerator getFeatureGenerator(Class<? extends IFeatureGenerator> c) {
		IFeatureGenerator generator = ClassMap.get(c);
		if (generator == null) {
			throw new NullPointerException("UNKNOWN GENERATOR " + c.getName());
		}
		return generator;
	}

}
