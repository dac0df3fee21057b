/*
 * Combines the two ranks before it by multiplying them, left times right.
 */
package com.evrovan.web.selector.ranker.operator;

public class OperatorMultiply implements IOperator {
	@Override
	public double apply(double left, double right) {
		return left * right;
	}
}
