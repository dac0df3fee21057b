/*
 * Loads a tab-separated table into three lookup maps on one shared instance and answers lookups by
 * the second column. fillData must run before findByPinyin, which throws while the map is still
 * unset. Each row needs columns 0, 1 and 2, and the first row seen for a key wins over later
 * duplicates.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CityPinyinData {
	private static final CityPinyinData instance = new CityPinyinData();

	public static final CityPinyinData getInstance() {
		return instance;
	}

	Map<String, String> pinyinMap;
	Map<String, String> chineseMap;
	Map<String, String> encodeMap;

	private CityPinyinData() {

	}

	/**
	 * Returns null both for a null key and for an unknown key, so a caller cannot tell the two
	 * apart.
	 */
	public String findByPinyin(String city) throws Exception {
		if (city == null) {
			return null;
		}
		if (pinyinMap == null) {
			throw new Exception("pinyinMap data not loaded!");
		}

		if (pinyinMap.containsKey(city)) {
			return pinyinMap.get(city);
		} else {
			return null;
		}
	}

	public boolean fillData(BufferedReader reader) throws IOException {
		// Each call swaps in fresh maps, so reloading drops all earlier rows. For example, the row
		// "a\tb\tc" gives pinyinMap b→c, chineseMap a→c and encodeMap b→a.
		pinyinMap = new HashMap<String, String>();
		chineseMap = new HashMap<String, String>();
		encodeMap = new HashMap<String, String>();

		if (pinyinMap.size() > 0) {
			pinyinMap.clear();
		}
		if (chineseMap.size() > 0) {
			chineseMap.clear();
		}
		if (encodeMap.size() > 0) {
			encodeMap.clear();
		}

		String line = null;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line == null || line.equals("")) {
				continue;
			}

			try {
				line = line.trim();
				String[] strs = line.split("\t");
				if (strs.length < 3) {
					continue;
				}

				if (!pinyinMap.containsKey(strs[1])) {
					pinyinMap.put(strs[1], strs[2]);
				}

				if (!chineseMap.containsKey(strs[0])) {
					chineseMap.put(strs[0], strs[2]);
				}

				if (!encodeMap.containsKey(strs[1])) {
					encodeMap.put(strs[1], strs[0]);
				}

			} catch (Exception ex) {
				continue;
			}
		}

		return true;
	}
}
