package com.evrovan.web.selector.lib;

/**
 * A bit set that stores only the blocks that hold set bits, so a few bits spread over a large
 * range stay small; serializable. The work is done by com.zaxxer's SparseBitSet.
 */
public class SparseBitSet extends com.zaxxer.sparsebits.SparseBitSet {
	private static final long serialVersionUID = 1L;
}
