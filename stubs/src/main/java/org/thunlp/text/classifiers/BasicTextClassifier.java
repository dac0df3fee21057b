/*
 * Stand-in for the THU text classifier library, which no package registry serves (see README,
 * "Stand-ins"): holds the category list and ranks a text's categories with the text classifier
 * set on it.
 */
package org.thunlp.text.classifiers;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BasicTextClassifier {
	private final List<String> categories = new ArrayList<String>();
	private LinearBigramChineseTextClassifier textClassifier;

	/** Reads the category names, one a line (UTF-8); the line number is the label. */
	public void loadCategoryListFromFile(String file) throws IOException {
		categories.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					categories.add(line.trim());
				}
			}
		} finally {
			reader.close();
		}
	}

	public int getCategorySize() {
		return categories.size();
	}

	public void setTextClassifier(LinearBigramChineseTextClassifier textClassifier) {
		this.textClassifier = textClassifier;
	}

	public LinearBigramChineseTextClassifier getTextClassifier() {
		return textClassifier;
	}

	/** The topN most probable labels of text, most probable first. */
	public ClassifyResult[] classifyText(String text, int topN) {
		final double[] probs = textClassifier.probabilities(text);
		Integer[] labels = new Integer[probs.length];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = i;
		}
		Arrays.sort(labels, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				return Double.compare(probs[b], probs[a]);
			}
		});
		ClassifyResult[] results = new ClassifyResult[Math.min(topN, labels.length)];
		for (int i = 0; i < results.length; i++) {
			results[i] = new ClassifyResult(labels[i], probs[labels[i]]);
		}
		return results;
	}
}
