package com.evrovan.web.selector.urlpattern;

import java.util.ArrayList;
import java.util.List;

/**
 * The concrete text that each fragment of a pattern matched in one URL segment, kept position by
 * position beside the fragments of its PatFrags. Ordered like PatFrags: fewer parts first, then
 * part by part. Each version package has its own Origins built on this one.
 */
public class Origins implements Comparable<Origins> {
	/**
	 * Part i is the text matched by fragment i of the paired PatFrags.
	 */
	private ArrayList<String> origins = new ArrayList<String>(1);

	public Origins() {
	}

	/** One part holding the whole literal. */
	public Origins(String literal) {
		origins.add(literal);
	}

	public Origins(Origins other) {
		origins.addAll(other.origins);
	}

	public void appendOrigin(String origin) {
		origins.add(origin);
	}

	public void insertOrigin(int index, String origin) {
		origins.add(index, origin);
	}

	public String getOriginAt(int index) {
		return origins.get(index);
	}

	public int getSize() {
		return origins.size();
	}

	/** Removes the parts in [beginIndex, endIndex). */
	public void removeRange(int beginIndex, int endIndex) {
		// endIndex is exclusive; equal indexes remove nothing.
		origins.subList(beginIndex, endIndex).clear();
	}

	/**
	 * Joins the parts in [beginIndex, endIndex) into one part at beginIndex, the way
	 * refineCompactPatterns folds the same range of fragments into one.
	 */
	public void mergeRange(int beginIndex, int endIndex) {
		// Parts [a, 12, b] with mergeRange(1, 3) become [a, 12b]; an empty range inserts an empty
		// part and so adds one part.
		StringBuilder sb = new StringBuilder();
		for (String origin : origins.subList(beginIndex, endIndex)) {
			sb.append(origin);
		}
		removeRange(beginIndex, endIndex);
		origins.add(beginIndex, sb.toString());
	}

	public void clear() {
		origins.clear();
	}

	public void copyTo(List<String> dest) {
		dest.addAll(origins);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String origin : origins) {
			sb.append(origin);
		}
		return sb.toString();
	}

	/**
	 * Parts [a, 12] give "a;12;", each part followed by ';'.
	 */
	public String toStringDecomposed() {
		StringBuilder sb = new StringBuilder();
		for (String origin : origins) {
			sb.append(origin).append(';');
		}
		return sb.toString();
	}

	@Override
	public int compareTo(Origins o) {
		// Sizes are never negative, so their difference cannot overflow.
		int comp = origins.size() - o.origins.size();
		if (comp != 0)
			return comp;
		for (int i = 0; i < origins.size(); i++) {
			comp = origins.get(i).compareTo(o.origins.get(i));
			if (comp != 0)
				return comp;
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when compareTo returns 0: the same parts in the same order.
		return o instanceof Origins && origins.equals(((Origins) o).origins);
	}

	@Override
	public int hashCode() {
		return origins.hashCode();
	}
}
