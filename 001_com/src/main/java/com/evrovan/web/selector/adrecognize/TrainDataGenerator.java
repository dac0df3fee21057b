/*
 * Turns t2.txt into labelled ARFF rows. Each input line is a URL followed by "####"-separated
 * PageFeature text forms. For each element it computes sixteen feature values and a heuristic
 * is_adblock label, then writes the row to train.arff or to test.arff. The attribute headers of
 * both files must match the order in which values are appended, because WekaTester treats the last
 * attribute as the class and drops the first two.
 */
package com.evrovan.web.selector.adrecognize;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

public class TrainDataGenerator {

	public static void main(String[] args) throws IOException, ClassNotFoundException {
		String tmp;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("t2.txt"), "UTF-8"));

		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("train.arff")));

		writer.write("@relation adblock\n");

		writer.write("@attribute url string\n");
		writer.write("@attribute xpath string\n");
		writer.write("@attribute has_keyword_ad {0 1}\n");
		writer.write("@attribute has_keyword_adsite {0 1}\n");
		writer.write("@attribute id_endof_num {0 1}\n");
		writer.write("@attribute src_num integer\n");
		writer.write("@attribute onload_num integer\n");
		writer.write("@attribute src_length integer\n");
		writer.write("@attribute is_end_of_iframe {0 1}\n");
		writer.write("@attribute left integer\n");
		writer.write("@attribute top integer\n");
		writer.write("@attribute width integer\n");
		writer.write("@attribute height integer\n");
		writer.write("@attribute width_height_ratio real\n");
		writer.write("@attribute is_out_domain {0 1 2}\n");
		writer.write("@attribute is_float {0 1 2}\n");
		writer.write("@attribute is_comment {0 1}\n");

		writer.write("@attribute is_adblock {0 1}\n");

		writer.write("@data\n");


		BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("test.arff")));

		writer2.write("@relation adblock\n");

		writer2.write("@attribute url string\n");
		writer2.write("@attribute xpath string\n");
		writer2.write("@attribute has_keyword_ad {0 1}\n");
		writer2.write("@attribute has_keyword_adsite {0 1}\n");
		writer2.write("@attribute id_endof_num {0 1}\n");
		writer2.write("@attribute src_num integer\n");
		writer2.write("@attribute onload_num integer\n");
		writer2.write("@attribute src_length integer\n");
		writer2.write("@attribute is_end_of_iframe {0 1}\n");
		writer2.write("@attribute left integer\n");
		writer2.write("@attribute top integer\n");
		writer2.write("@attribute width integer\n");
		writer2.write("@attribute height integer\n");
		writer2.write("@attribute width_height_ratio real\n");
		writer2.write("@attribute is_out_domain {0 1 2}\n");
		writer2.write("@attribute is_float {0 1 2}\n");
		writer2.write("@attribute is_comment {0 1}\n");

		writer2.write("@attribute is_adblock {0 1}\n");

		writer2.write("@data\n");

		Random random= new Random(5);

		while ((tmp = reader.readLine()) != null) {
			// The PageFeature separators never contain four '#' in a row, so this split only cuts
			// between elements.
			String[] segs = tmp.split("####");
			String url = segs[0];

			String out = url;

			for (int i=1; i<segs.length; i++) {
				StringBuffer feature = new StringBuffer();
				PageFeature p = PageFeature.fromString(segs[i]);

				// s1 covers ids, classes, src and onload, while s2 covers only src and onload.
				// Both are lowercased so the keyword tests ignore case.
				String s1 = "";
				s1 += p.ids.toString();
				s1 += p.classes.toString();

				String s2 = "";
				s1 += p.src.toString();
				s1 += p.onload.toString();

				s2 += p.src.toString();
				s2 += p.onload.toString();

				s1 = s1.toLowerCase();
				s2 = s2.toLowerCase();

				// url
				feature.append("\"" + url + "\"");
				feature.append(",");

				// xpath
				feature.append("\"" + p.xpath + "\"");
				feature.append(",");

				// has_keyword_ad
				if ( !(s1.matches(".*ad[-_/0-9].*") || s1.matches(".*[-_/]ad.*")) ) {
					boolean flag = false;
					for (int t=0; t<p.ids.size(); t++) {
						if (p.ids.get(t).equalsIgnoreCase("ad")) {
							feature.append(1);
							p.is_ad = 1;
							flag = true;
							break;
						}
					}
					if (flag == false) {
						for (int t=0; t<p.classes.size(); t++) {
							if (p.classes.get(t).equalsIgnoreCase("ad")) {
								feature.append(1);
								p.is_ad = 1;
								flag = true;
								break;
							}
						}
					}
					if (flag == false) {
						feature.append(0);
					}
				} else {
					feature.append(1);
					p.is_ad = 1;
				}
				feature.append(",");

				// has_keyword_adsite
				if (url.indexOf("sogou") >= 0 || url.indexOf("baidu") >= 0 || url.indexOf("google") >= 0 || url.indexOf("taobao") >= 0) {

					if ( p.src.size() > 0
							&& (s2.length() / p.src.size()) > 150
							&& (s2.indexOf("sogou") >= 0 || s2.indexOf("baidu") >= 0 || s2.indexOf("google") >= 0 || s2.indexOf("taobao") >= 0) ) {
						feature.append(1);
						p.is_ad = 1;
					} else {
						feature.append(0);
					}
				} else {
					if (s2.indexOf("sogou") >= 0 || s2.indexOf("baidu") >= 0 || s2.indexOf("google") >= 0 || s2.indexOf("taobao") >= 0) {
						feature.append(1);
						p.is_ad = 1;
					} else {
						feature.append(0);
					}
				}
				feature.append(",");

				// id_endof_num {0 1}
				int j=0;
				// Gives 1 for an id ending in four digits, such as "box_1234", or in six digits or
				// underscores. j reaches ids.size() only when no id breaks the loop, and that
				// includes an empty list, so 0 is written then.
				for (j=0; j<p.ids.size(); j++) {
					if (p.ids.get(j).matches(".*[0-9]{4}$")) {
						feature.append(1);
						p.is_ad = 1;
						break;
					}
					if (p.ids.get(j).matches(".*[0-9_]{6}$")) {
						feature.append(1);
						p.is_ad = 1;
						break;
					}
				}
				if (j >= p.ids.size()) feature.append(0);
				feature.append(",");

				// src_num integer
				feature.append(p.src.size());
				feature.append(",");

				// onload_num integer
				feature.append(p.onload.size());
				feature.append(",");

				// src_length
				int src_len = 0;
				for (int k=0; k<p.src.size(); k++) {
					if (src_len < p.src.get(k).length()) src_len = p.src.get(k).length();
				}
				feature.append(src_len);
				feature.append(",");

				// is_end_of_iframe
				String xpath = p.xpath.toLowerCase();
				if (xpath.endsWith("iframe")) {
					feature.append(1);
				} else {
					feature.append(0);
				}
				feature.append(",");

				// left
				int tt = p.left;
				// Coordinates are clamped to the range -1..10000. For example, -35 becomes -1 and
				// 12000 becomes 10000.
				if (tt < 0) tt = -1;
				if (tt > 10000) tt = 10000;
				feature.append(tt);
				feature.append(",");

				// top
				tt = p.top;
				if (tt < 0) tt = -1;
				if (tt > 10000) tt = 10000;
				feature.append(tt);
				feature.append(",");

				// width
				tt = p.width;
				if (tt < 0) tt = -1;
				if (tt > 10000) tt = 10000;
				feature.append(tt);
				feature.append(",");

				// height
				tt = p.height;
				if (tt < 0) tt = -1;
				if (tt > 10000) tt = 10000;
				feature.append(tt);
				feature.append(",");

				// width_height_ratio
				if (p.height > 0 && p.width > 0) {
					double temp1 = p.width * 10.0 / p.height;
					long temp = Math.round(temp1);
					if (temp > 100) temp = 100;
					feature.append(temp / 10.0);
				} else {
					feature.append(0);
				}
				feature.append(",");

				// is_out_domain
				if (p.src.size() <= 0) {
					feature.append(2);
				} else {
					String domain = URLUtils.getMainDomain(url);
					String domain2 = URLUtils.getMainDomain(p.src.get(0));
					if (domain == null || domain2 == null) {
						feature.append(2);
					} else {
						if (domain.equalsIgnoreCase(domain2) == true) feature.append(1);
						else feature.append(0);
					}
				}
				feature.append(",");

				// is_float
				if (p.style.toString().indexOf("z-index") >= 0 && p.style.toString().indexOf("fixed") >= 0 ) {
					feature.append(1);
				}
				else {
					feature.append(0);
				}
				feature.append(",");

				// is_comment
				if (s1.indexOf("comment") >= 0) {
					feature.append(1);
				} else {
					feature.append(0);
				}
				feature.append(",");

				// is_adblock
				if (p.top >= 0 && p.left >= 0 && p.width > 10 && p.height > 10
						&& p.src.size() > 0 && p.src.toString().length() > p.src.size() * 250) {
					p.is_ad = 1;
				}

				String domain = URLUtils.getMainDomain(url);
				String domain2 = domain;
				// With no src, domain2 equals the page domain, so the domain-mismatch tests below
				// cannot fire.
				if (p.src.size() > 0) domain2 = URLUtils.getMainDomain(p.src.get(0));

				// Banner shape: the rounded ratio is above 3, height is at most 150 and width at
				// least 600, plus an off-domain first src or more than one src. For example,
				// 728x90 has a ratio of 8.09, which rounds to 8.
				if (p.top >= 0 && p.left >= 0 && p.height > 10 && p.width > 10) {
					double temp12 = p.width * 1.0 / p.height;
					long temp1 = Math.round(temp12);
					if ( temp1 > 3 && p.height <= 150 && p.width >= 600
							&& ((domain != null && domain2 != null && domain.equalsIgnoreCase(domain2) == false) || p.src.size() > 1) ) {
						p.is_ad = 1;
					}
				}

				if (p.top >= 0 && p.left >= 0 && p.width > 10 && p.height > 10
						&& p.style.toString().indexOf("fixed") >= 0
						&& p.style.toString().indexOf("z-index") >= 0
						&& domain != null && domain2 != null && domain.equalsIgnoreCase(domain2) == false ) {
					p.is_ad = 1;
				}

				// do/while(false) lets break skip the rest. It flags a tall, narrow box near the
				// top at the left or right edge. For example, 160x400 at left 1100, top 100
				// qualifies because 405 > 320.
				do {
					if (p.is_ad != 0 || p.top < 0 || p.left < 0 || p.height <= 10 || p.width <= 10 ) break;

					if (p.top < 300 && (p.left < 300 || p.left > 1000) && p.height + 5 > p.width*2 && p.height < 500) {
						p.is_ad = 1;
						break;
					}
				} while (false);

				// It flags a near-square box under 400 wide whose bottom-right corner falls in x
				// 1350–1500, y 850–950. For example, left 1100, width 300, top 600, height 300
				// gives a corner at 1400,900 and a ratio of 1.0.
				do {
					if (p.is_ad != 0 || p.top < 0 || p.left < 0 || p.height <= 10 || p.width <= 10 ) break;
					int right = p.left + p.width;
					int bottom = p.top + p.height;
					double ratio = p.width * 1.0 / p.height;
					if (right > 1350 && right < 1500 && bottom > 850 && bottom < 950 && p.width < 400 && ratio > 0.7 && ratio < 1.4) {
						p.is_ad = 1;
						break;
					}
				} while (false);

				// A "comment" keyword overrides every earlier rule and forces the label to 0.
				if (s1.indexOf("comment") >= 0) {
					p.is_ad = 0;
				}

				if (p.is_ad == 1) {
					feature.append(1);
				} else {
					feature.append(0);
				}

				// roughly a third of the samples go to the test set
				int random_num = random.nextInt();
				if (random_num % 3 == 0)
					writer2.write(feature.toString() + "\n");
				else
					writer.write(feature.toString() + "\n");


				out += " #### " + p.is_ad + "__" + p.xpath + " " + p.left + " " + p.top + " " + p.width + " " + p.height;
			}
		}

		reader.close();

		writer.flush();
		writer.close();

		writer2.flush();
		writer2.close();

	}



}
