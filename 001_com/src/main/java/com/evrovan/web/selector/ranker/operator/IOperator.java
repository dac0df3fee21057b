package com.evrovan.web.selector.ranker.operator;

/**
 * An operator of a RankerComposition: combines the two ranks before it.
 */
public interface IOperator {
	/**
	 * left is the rank on top of the stack, right the one below.
	 */
	double apply(double left, double right);
}
