/*
 * Reads a tab-separated file of pages and, for each page, sums width × height from the inline
 * style of every ad entry. It writes the first field of each page whose second field is at most 2
 * and whose summed area exceeds 0.15 of 1,440,000.
 */
package com.evrovan.antispam.page.taganalysis;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class AD_Area_Calculator {
	static double Area_Calculator(String input) {
		int top = 0;
		int left = 0;
		int width = 0;
		int area = 0;
		int height = 0;

		String[] items = input.split("\t");
		System.out.println(items[0]);
		for (int i = 2; i < items.length; i++) {
			if (items[i].startsWith("http://") == true) {
				String[] single_ads = items[i].split(" ");
				if (single_ads.length < 3) {
					;
				} else {

					if (single_ads[single_ads.length - 1].startsWith("position:") == true) {
						String[] elements = single_ads[single_ads.length - 1].split(";");
						if (elements[1].startsWith("top:")) {
							top = Integer.parseInt(elements[1].split(":")[1].substring(0,
									elements[1].split(":")[1].length() - 2));
						}
						if (elements[2].startsWith("left:")) {
							left = Integer.parseInt(elements[2]
									.split(":")[1]
									.substring(0, elements[2].split(":")[1].length() - 2));
						}
						if (elements[3].startsWith("width:")) {
							width = Integer.parseInt(elements[3].split(":")[1].substring(0,
									elements[3].split(":")[1].length() - 2));
						}
						if (elements[4].startsWith("height:")) {
							height = Integer.parseInt(elements[4].split(":")[1].substring(0,
									elements[4].split(":")[1].length() - 2));
						}
						area += width * height;
					}

				}

			}
		}

		return (double) area / (1440 * 1000);
	}

	public static void main(String[] args) throws Exception, FileNotFoundException {
		InputStreamReader isr = new InputStreamReader(new FileInputStream(args[0]), "utf-8");
		BufferedReader reader = new BufferedReader(isr);
		FileOutputStream fos = new FileOutputStream(args[1]);
		OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
		String inString = "";
		while ((inString = reader.readLine()) != null) {
			String[] items = inString.split("\t");
			// Because && stops early, Area_Calculator, which also prints the first field, runs
			// only for lines whose count field is at most 2.
			if (Integer.parseInt(items[1]) <= 2 && Area_Calculator(inString) > 0.15) {
				out.write(items[0] + "\n");
			}
		}
		out.flush();
		out.close();
	}
}
