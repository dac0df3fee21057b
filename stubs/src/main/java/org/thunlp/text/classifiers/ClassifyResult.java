/*
 * Stand-in for the THU text classifier library, which no package registry serves (see README,
 * "Stand-ins"): one label of a classification and its probability.
 */
package org.thunlp.text.classifiers;

public class ClassifyResult {
	public int label;
	public double prob;

	public ClassifyResult(int label, double prob) {
		this.label = label;
		this.prob = prob;
	}
}
