package com.evrovan.antispam.languagemodel;

/** A word and its score, ordered by the score in {@link MinHeap}. */
public class Pair {
	/**
	 * first is the word; second is the score the heap orders by.
	 */
	public String first;
	public double second;

	public Pair(String first, double second) {
		this.first = first;
		this.second = second;
	}
}
