package com.evrovan.web.selector.ranker;

import static org.junit.Assert.assertEquals;

import com.evrovan.web.selector.ranker.operator.OperatorMultiply;
import com.evrovan.web.selector.ranker.operator.OperatorPow;

import org.junit.Test;

public class RankerCompositionTest {
    @Test
    public void appliesOperatorsToTheRanksBeforeThemInOrder() {
        // the default ranker's shape: a * b ^ 10
        RankerComposition c = new RankerComposition();
        c.compositeItems.add(new RankerConstant(3));
        c.compositeItems.add(new RankerConstant(2));
        c.compositeItems.add(new RankerConstant(10));
        c.compositeItems.add(new OperatorPow());
        c.compositeItems.add(new OperatorMultiply());
        assertEquals(3 * 1024.0, c.get_update_rank("a.com", "/", new RankerParam()), 0.0);

        // an operator's left operand is the earlier rank: 2 ^ 3, not 3 ^ 2
        RankerComposition pow = new RankerComposition();
        pow.compositeItems.add(new RankerConstant(2));
        pow.compositeItems.add(new RankerConstant(3));
        pow.compositeItems.add(new OperatorPow());
        assertEquals(8.0, pow.get_update_rank("a.com", "/", new RankerParam()), 0.0);
    }
}
