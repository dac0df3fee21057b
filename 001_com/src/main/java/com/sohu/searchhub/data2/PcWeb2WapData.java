/*
 * Maps desktop URLs to mobile URLs by exact lookup in a rule table keyed by site prefix. fillData
 * parses lines of web URL, wap URL, domain and version, groups them by domain in file order and
 * publishes the map in one assignment. web2wapRegular then takes the first rule in the URL's group
 * whose version admits the request and records it in hit_rule.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class PcWeb2WapData {
	/**
	 * Holds the last hit as "wapUrl\twebUrl\tversion". One buffer serves every caller of the
	 * single instance.
	 */
	public StringBuffer hit_rule = new StringBuffer("");

	private static final PcWeb2WapData instance = new PcWeb2WapData();

	public static final PcWeb2WapData getInstance() {
		return instance;
	}

	HashMap<String, ArrayList<Web2WapInfo>> web2wapData;
	private Object lock = new Object();

	private PcWeb2WapData() {

	}

	public class Web2WapInfo {
		int version;
		String webUrl = "";
		String wapUrl = "";
		String domain = "";

		public String getWebUrl() {
			return webUrl;
		}

		public String getWapUrl() {
			return wapUrl;
		}

		public int getVersion() {
			return version;
		}

		public String getDomain() {
			return domain;
		}

		public void setWebUrl(String url) {
			webUrl = url;
		}

		public void setWapUrl(String url) {
			wapUrl = url;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		Web2WapInfo() {
			version = 5;
		}
	}

	public Web2WapInfo parseLine(String line) throws Exception {
		if (line == null || line.equals("") || line.startsWith("#")) {
			return null;
		}

		// Extra fields are ignored. A non-numeric version makes parseInt throw, and fillData then
		// skips the line.
		String strs[] = line.split("\t");

		if (strs.length < 4) {
			throw new Exception("ERR:pcweb2wap info:"
					+ "Number of data field not match: " + strs.length
					+ " expect: " + 3);
		}

		Web2WapInfo mr = new Web2WapInfo();
		mr.setWebUrl(strs[0].trim().toLowerCase());
		mr.setWapUrl(strs[1].trim().toLowerCase());
		mr.setDomain(strs[2].trim().toLowerCase());
		mr.setVersion(Integer.parseInt(strs[3].trim()));

		return mr;
	}

	public String web2wapRegular(String url, int version) throws Exception {
		if (url == null || url.indexOf("http") == -1) {
			return null;
		}
		String site = null;
		try {
			int pos = url.indexOf("/", 8);
			if (pos == -1) {
				site = url.concat("/");
			} else {
				site = url.substring(0, pos + 1);
			}

			site = site.toLowerCase();
			if (web2wapData.containsKey(site)) {
				ArrayList<Web2WapInfo> list = web2wapData.get(site);
				if (list != null) {
					for (Web2WapInfo listitem : list) {
						// A rule applies when the request version is at most its own. A version-5
						// rule serves requests up to 5, and a version-6 rule is further narrowed
						// to requests of exactly 5.
						if (version <= listitem.getVersion()) {
							// 版本6的规则只对版本5的请求生效
							if (!(listitem.getVersion() == 6 && version != 5)) {
								if (url.equalsIgnoreCase(listitem.getWebUrl())) {
									// 此url命中规则
									hit_rule.setLength(0);
									hit_rule.append(listitem.wapUrl
											+ "\t"
											+ listitem.webUrl
											+ "\t"
											+ listitem.version);
									return listitem.getWapUrl();
								}
							}
						}
					}
				}
				return null;
			} else {
				return null;
			}
		} catch (Exception ex) {
			// Any runtime failure, including a lookup before fillData has set the map, yields
			// null.
			return null;
		}

	}

	public boolean fillData(BufferedReader reader) throws IOException {
		String line = "";

		// Built locally, so an IOException from readLine leaves the previously published table in
		// place.
		HashMap<String, ArrayList<Web2WapInfo>> web2wap = new HashMap<String, ArrayList<Web2WapInfo>>();

		if (web2wap.size() > 0) {
			web2wap.clear();
		}

		while ((line = reader.readLine()) != null) {

			Web2WapInfo item = null;
			try {
				line = line.trim();
				item = parseLine(line);
				if (item == null) {
					continue;
				}
				ArrayList<Web2WapInfo> mrl = null;
				if (!web2wap.containsKey(item.getDomain())) {
					mrl = new ArrayList<Web2WapInfo>();
					web2wap.put(item.getDomain(), mrl);
					mrl.add(item);
				} else {
					mrl = web2wap.get(item.getDomain());
					mrl.add(item);
				}
			} catch (Exception ex) {
				continue;
			}
		}
		synchronized (lock) {
			web2wapData = web2wap;
		}

		return true;
	}
}
