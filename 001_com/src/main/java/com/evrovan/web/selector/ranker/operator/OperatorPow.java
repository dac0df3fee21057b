package com.evrovan.web.selector.ranker.operator;

/** left raised to the power right. */
public class OperatorPow implements IOperator {
	@Override
	public double apply(double left, double right) {
		// e.g. left 10, right 2 gives 100; right 0 gives 1 for any left.
		return Math.pow(left, right);
	}
}
