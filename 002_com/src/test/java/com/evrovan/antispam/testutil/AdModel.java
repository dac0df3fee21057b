/*
 * Builds a J48 decision-tree model file for ad-block tests and a page for it to judge. make writes
 * twelve synthetic lines to t2.txt in dir, runs TrainDataGenerator in a child JVM with dir as its
 * working folder, then reads the train.arff found there. It removes attributes 1 and 2, uses the
 * last attribute as the class, and serializes the tree to target. fiveAdsPage gives its ad divs
 * the same left, width and height as the training ad blocks.
 */
package com.evrovan.antispam.testutil;

import com.evrovan.web.selector.adrecognize.TrainDataGenerator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import weka.classifiers.trees.J48;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.converters.ConverterUtils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

/**
 * Makes an ad block model (adblock.model) the way the README says: TrainDataGenerator on a small
 * t2.txt in its own working folder, then J48 on its train.arff without the first two attributes.
 */
public class AdModel {

	/**
	 * Joins ten fields with the "#@#@#@#" separator, and fields 7, 8 and 10 are fixed "..."
	 * fillers.
	 */
	static String feature(String xpath, int left, int top, int width, int height, String id, String src) {
		String s = "#@#@#@#";
		return xpath + s + left + s + top + s + width + s + height + s + id + s + "..." + s + "..." + s + src + s + "...";
	}

	/** Trains in dir and writes the model to target. */
	public static void make(File dir, File target) throws Exception {
		StringBuilder t2 = new StringBuilder();
		// Each line is a page url and three "####"-separated blocks: a tall block at left 900 with
		// an ad_ id and script src, a wide content block, and a small menu span.
		for (int i = 0; i < 12; i++) {
			t2.append("http://www.site" + i + ".com/p.html")
					.append("####").append(feature("/html/body/div/div", 900, 100, 160, 600, "ad_" + i, "http://cdn.site" + i + ".com/a.js"))
					.append("####").append(feature("/html/body/div", 10, 300, 600, 800, "content", "..."))
					.append("####").append(feature("/html/body/div/span", 10, 10, 100, 20, "menu", "...")).append("\n");
		}
		dir.mkdirs();
		Files.write(new File(dir, "t2.txt").toPath(), t2.toString().getBytes(StandardCharsets.UTF_8));
		// The child uses this JVM's java binary and class path, and inheritIO sends its output to
		// the test console.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), TrainDataGenerator.class.getName()).directory(dir).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("TrainDataGenerator failed");
		}
		Instances train = ConverterUtils.DataSource.read(new File(dir, "train.arff").getPath());
		Remove remove = new Remove();
		// Remove counts attributes from 1.
		remove.setAttributeIndices("1,2");
		remove.setInputFormat(train);
		Instances data = Filter.useFilter(train, remove);
		data.setClassIndex(data.numAttributes() - 1);
		J48 j48 = new J48();
		j48.buildClassifier(data);
		SerializationHelper.write(target.getPath(), j48);
	}

	/** A page with five blocks the model takes for ads. */
	public static String fiveAdsPage() {
		StringBuilder html = new StringBuilder("<html><body><div id=content><p>Story text.</p></div>");
		for (int i = 0; i < 5; i++) {
			// Tops are 100, 800, 1500, 2200 and 2900, so the 600-high blocks never overlap.
			html.append("<div id=\"ad_").append(i).append("\" style=\"position:absolute; left:900px; top:").append(100 + i * 700)
					.append("px; width:160px; height:600px\"><script src=\"http://cdn.a.com/a").append(i).append(".js\"></script></div>");
		}
		return html.append("</body></html>").toString();
	}
}
