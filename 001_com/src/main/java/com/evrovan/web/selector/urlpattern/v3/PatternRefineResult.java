package com.evrovan.web.selector.urlpattern.v3;

import java.util.ArrayList;

/**
 * What refineCompactPatterns made of one pattern: the origin fragments, the target with each run
 * of wildcards folded into one PatFull fragment, and the folded ranges in the order they were
 * applied, so that an origin can be folded the same way (Origins.mergeRange).
 */
class PatternRefineResult {
	/** Half-open range [begin, end) of fragments folded into one. */
	static class MergeEntry {
		/**
		 * -1 marks an unset bound; the constructor always sets both.
		 */
		int begin = -1;
		int end = -1;

		MergeEntry(int begin, int end) {
			this.begin = begin;
			this.end = end;
		}
	}

	PatFrags origin = null;
	PatFrags target = null;
	/**
	 * Replayed in list order with Origins.mergeRange; each later range indexes the parts left by
	 * the earlier merges.
	 */
	ArrayList<MergeEntry> mergeList = new ArrayList<MergeEntry>(1);

	@Override
	public String toString() {
		// Only the folded target is printed, not the origin.
		return target.toString();
	}
}
