package com.evrovan.web.selector.ranker;

/**
 * A ranker that gives every url the same value: an operand of a RankerComposition.
 */
public class RankerConstant implements IRanker {
	final double value;

	public RankerConstant(double value) {
		this.value = value;
	}

	@Override
	public double get_update_rank(String host, String path, RankerParam param) {
		// host, path and param are ignored, e.g. for the 10 of the default composition.
		return value;
	}
}
