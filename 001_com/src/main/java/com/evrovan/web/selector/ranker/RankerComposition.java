package com.evrovan.web.selector.ranker;

import com.evrovan.web.selector.ranker.operator.IOperator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

/**
 * Rankers and operators in postfix order: each ranker's rank is pushed, each operator takes the
 * two last values and pushes its result; the rank is the value left on top.
 */
public class RankerComposition implements IRanker {
	public ArrayList<Object> compositeItems = new ArrayList<Object>();

	@Override
	public double get_update_rank(String host, String path, RankerParam param) {
		Deque<Double> stack = new ArrayDeque<Double>();
		for (Object item : compositeItems) {
			if (item instanceof IOperator) {
				double right = stack.pop();
				double left = stack.pop();
				stack.push(((IOperator) item).apply(left, right));
			} else {
				stack.push(((IRanker) item).get_update_rank(host, path, param));
			}
		}
		return stack.pop();
	}
}
