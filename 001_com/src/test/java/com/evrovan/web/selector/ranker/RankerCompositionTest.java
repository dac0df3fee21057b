/*
 * Evaluates the items of a RankerComposition in order as postfix: constants push ranks and each
 * operator takes the last rank as its left operand.
 */
package com.evrovan.web.selector.ranker;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.ranker.operator.OperatorMultiply;
import com.evrovan.web.selector.ranker.operator.OperatorPow;

import org.junit.Test;

public class RankerCompositionTest {
    @Test
    public void operatorTakesTheLastRankAsLeftOperand() {
        // the default ranker's shape: a * 10 ^ b
        RankerComposition c = new RankerComposition();
        c.compositeItems.add(new RankerConstant(3));
        c.compositeItems.add(new RankerConstant(2));
        c.compositeItems.add(new RankerConstant(10));
        c.compositeItems.add(new OperatorPow());
        c.compositeItems.add(new OperatorMultiply());
        // Trace: the ranks are 3, 2, 10; Pow takes 10 as its left operand and 2 as its right,
        // giving 100; Multiply then gives 3 * 100 = 300.
        assertEquals(300.0, c.get_update_rank("a.com", "/", new RankerParam()), 1e-9);

        // b = 0 (update model not applicable) keeps a
        c.compositeItems.set(1, new RankerConstant(0));
        // With b = 0, Pow gives 10 ^ 0 = 1, so the product is exactly 3.
        assertEquals(3.0, c.get_update_rank("a.com", "/", new RankerParam()), 0.0);
    }
}
