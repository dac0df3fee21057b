/*
 * Stand-in for the THU text classifier library, which no package registry serves (see README,
 * "Stand-ins"): a linear classifier over the character bigrams of a text (multinomial logistic
 * regression trained by stochastic gradient descent). The model is a UTF-8 text file
 * "bigram_model" in the model folder: the category count, the biases, then one line per bigram
 * with its weights. main trains one from a file of "category<TAB>text" lines.
 */
package org.thunlp.text.classifiers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LinearBigramChineseTextClassifier {
	public static final String MODEL_FILE = "bigram_model";

	private final int numCategories;
	private double[] bias;
	private Map<String, double[]> weights = new HashMap<String, double[]>();

	public LinearBigramChineseTextClassifier(int numCategories) {
		this.numCategories = numCategories;
		this.bias = new double[numCategories];
	}

	/** The features of a text: each pair of neighbouring characters, white space dropped. */
	static List<String> bigrams(String text) {
		String s = text.replaceAll("\\s+", "");
		List<String> grams = new ArrayList<String>();
		for (int i = 0; i + 1 < s.length(); i++) {
			grams.add(s.substring(i, i + 2));
		}
		if (s.length() == 1) {
			grams.add(s);
		}
		return grams;
	}

	/** The probability of each category for text (softmax over the linear scores). */
	public double[] probabilities(String text) {
		double[] scores = bias.clone();
		for (String g : bigrams(text)) {
			double[] w = weights.get(g);
			if (w != null) {
				for (int c = 0; c < numCategories; c++) {
					scores[c] += w[c];
				}
			}
		}
		double max = Double.NEGATIVE_INFINITY;
		for (double s : scores) {
			max = Math.max(max, s);
		}
		double sum = 0;
		for (int c = 0; c < numCategories; c++) {
			scores[c] = Math.exp(scores[c] - max);
			sum += scores[c];
		}
		for (int c = 0; c < numCategories; c++) {
			scores[c] /= sum;
		}
		return scores;
	}

	/** Fits the weights to the labelled texts, passing over them epochs times. */
	public void train(List<String> texts, List<Integer> labels, int epochs, double rate) {
		for (int e = 0; e < epochs; e++) {
			for (int i = 0; i < texts.size(); i++) {
				double[] p = probabilities(texts.get(i));
				for (int c = 0; c < numCategories; c++) {
					double grad = (c == labels.get(i) ? 1.0 : 0.0) - p[c];
					bias[c] += rate * grad;
					for (String g : bigrams(texts.get(i))) {
						double[] w = weights.get(g);
						if (w == null) {
							w = new double[numCategories];
							weights.put(g, w);
						}
						w[c] += rate * grad;
					}
				}
			}
		}
	}

	/** Loads the model file from dir; fails when it is missing or has another category count. */
	public boolean loadModel(String dir) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(new File(dir, MODEL_FILE)), StandardCharsets.UTF_8));
		try {
			int n = Integer.parseInt(reader.readLine().trim());
			if (n != numCategories) {
				throw new IOException("model has " + n + " categories, expected " + numCategories);
			}
			bias = parse(reader.readLine());
			weights = new HashMap<String, double[]>();
			String line;
			while ((line = reader.readLine()) != null) {
				int tab = line.indexOf('\t');
				if (tab > 0) {
					weights.put(line.substring(0, tab), parse(line.substring(tab + 1)));
				}
			}
		} finally {
			reader.close();
		}
		return true;
	}

	private double[] parse(String line) {
		String[] items = line.trim().split(" ");
		double[] values = new double[numCategories];
		for (int c = 0; c < numCategories; c++) {
			values[c] = Double.parseDouble(items[c]);
		}
		return values;
	}

	public boolean saveModel(String dir) throws IOException {
		PrintWriter out = new PrintWriter(new OutputStreamWriter(
				new FileOutputStream(new File(dir, MODEL_FILE)), StandardCharsets.UTF_8));
		try {
			out.println(numCategories);
			out.println(format(bias));
			for (Map.Entry<String, double[]> e : new TreeMap<String, double[]>(weights).entrySet()) {
				out.println(e.getKey() + "\t" + format(e.getValue()));
			}
		} finally {
			out.close();
		}
		return true;
	}

	private static String format(double[] values) {
		StringBuilder sb = new StringBuilder();
		for (double v : values) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%.4f", v));
		}
		return sb.toString();
	}

	/** Trains a model: args are the category file, the "category TAB text" file, the model dir. */
	public static void main(String[] args) throws IOException {
		List<String> names = new ArrayList<String>();
		BufferedReader cats = new BufferedReader(new InputStreamReader(
				new FileInputStream(args[0]), StandardCharsets.UTF_8));
		for (String line; (line = cats.readLine()) != null;) {
			if (line.trim().length() > 0) {
				names.add(line.trim());
			}
		}
		cats.close();
		List<String> texts = new ArrayList<String>();
		List<Integer> labels = new ArrayList<Integer>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(args[1]), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			String[] items = line.split("\t", 2);
			if (items.length == 2 && names.contains(items[0])) {
				labels.add(names.indexOf(items[0]));
				texts.add(items[1]);
			}
		}
		reader.close();
		LinearBigramChineseTextClassifier classifier =
				new LinearBigramChineseTextClassifier(names.size());
		classifier.train(texts, labels, 30, 0.1);
		classifier.saveModel(args[2]);
		System.out.println("trained on " + texts.size() + " texts, " + classifier.weights.size()
				+ " bigrams");
	}
}
