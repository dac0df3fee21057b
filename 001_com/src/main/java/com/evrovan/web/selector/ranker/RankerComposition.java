package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.ranker.operator.IOperator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Rankers and operators in postfix order: each ranker's rank is pushed, each operator takes the
 * last value as its left operand and the one before it as its right, and pushes its result; the
 * rank is the value left on top. The default ranker (time-based, update model, 10, pow, multiply)
 * so gives time-based * 10 ^ update-model: an update model of 0 (not applicable) leaves the
 * time-based rank as it is.
 */
public class RankerComposition implements IRanker {
	public ArrayList<Object> compositeItems = new ArrayList<Object>();

	@Override
	public double get_update_rank(String host, String path, RankerParam param) {
		Deque<Double> stack = new ArrayDeque<Double>();
		for (Object item : compositeItems) {
			if (item instanceof IOperator) {
				// The top is the left operand, so pushing a, b, then pow gives b ^ a.
				double left = stack.pop();
				double right = stack.pop();
				stack.push(((IOperator) item).apply(left, right));
			} else {
				// An item that is neither operator nor ranker throws ClassCastException.
				stack.push(((IRanker) item).get_update_rank(host, path, param));
			}
		}
		// An empty list, or too few ranks for an operator, throws NoSuchElementException; ranks
		// left below the top are ignored.
		return stack.pop();
	}
}
