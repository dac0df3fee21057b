/*
 * Holds one shared map from the first tab column of a data file to the second. fillData fills it,
 * and findByCate reads it but throws until fillData has run.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LashouCateData {
	private static final LashouCateData instance = new LashouCateData();

	public static final LashouCateData getInstance() {
		return instance;
	}

	Map<String, String> cate2wap;

	private LashouCateData() {

	}

	public String findByCate(String cate) throws Exception {
		if (cate == null) {
			return null;
		}
		if (cate2wap == null) {
			throw new Exception("cate2wap data not loaded!");
		}

		if (cate2wap.containsKey(cate)) {
			return cate2wap.get(cate);
		} else {
			return null;
		}
	}

	public boolean fillData(BufferedReader reader) throws IOException {
		// A new map is made on every load. Rows with fewer than two fields are skipped, and for a
		// repeated key the first row wins, so "k\tx" followed by "k\ty" keeps x.
		cate2wap = new HashMap<String, String>();

		if (cate2wap.size() > 0) {
			cate2wap.clear();
		}

		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line == null || line.equals("")) {
				continue;
			}

			try {
				line = line.trim();
				String[] strs = line.split("\t");
				if (strs.length < 2) {
					continue;
				}
				if (cate2wap.containsKey(strs[0])) {
					continue;
				}
				cate2wap.put(strs[0], strs[1]);
			} catch (Exception ex) {
				continue;
			}
		}
		return true;
	}

}
