/*
 * Holds domain-keyed web-to-wap URL rewrite rules in one shared instance. fillData parses " ### "
 * lines into Web2WapInfo entries grouped by domain and then swaps the whole map in. web2wapRegular
 * looks up rules for the URL's host and each parent domain, keeps those that isFit accepts for the
 * requested version, and applies the first regex that matches, substituting its groups. It also
 * records that rule in hit_rule. Until fillData has run, web2wapData is null, and each lookup
 * fails inside its catch and returns null.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SosoWeb2wap {
	/**
	 * Holds "wapUrl\twebUrl\tversion" of the last rule that matched; it is overwritten only on a
	 * hit.
	 */
	public StringBuffer hit_rule = new StringBuffer("");

	private static final SosoWeb2wap instance = new SosoWeb2wap();

	/**
	 * Key is the rule's domain field; each list keeps rules in file order.
	 */
	HashMap<String, ArrayList<Web2WapInfo>> web2wapData;
	/**
	 * Used only around the map assignment in fillData.
	 */
	private Object lock = new Object();

	private SosoWeb2wap() {
	}

	public static final SosoWeb2wap getInstance() {
		return instance;
	}

	public class Web2WapInfo {
		int version;
		String webUrl = "";
		String wapUrl = "";
		String domain = "";
		int priority;

		public String getWebUrl() {
			return webUrl;
		}

		public String getWapUrl() {
			return wapUrl;
		}

		public int getVersion() {
			return version;
		}

		public int getPriority() {
			return priority;
		}

		public String getDomain() {
			return domain;
		}

		public void setWebUrl(String url) {
			this.webUrl = url;
		}

		public void setWapUrl(String url) {
			this.wapUrl = url;
		}

		public void setVersion(int version) {
			this.version = version;
		}

		public void setPriority(int priority) {
			this.priority = priority;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}

		/**
		 * Defaults apply only to entries not built by parseLine, which always sets both fields.
		 */
		Web2WapInfo() {
			this.version = 5;
			this.priority = 9;
		}
	}

	/**
	 * Returns null for null, empty or "#" lines. Otherwise it needs exactly 7 " ### " fields: 0
	 * web regex, 1 wap template, 2 domain, 3 priority, 5 version; fields 4 and 6 are unused. A bad
	 * number throws.
	 */
	public Web2WapInfo parseLine(String line) throws Exception {
		Web2WapInfo mr;
		if (line == null || line.equals("") || (line.startsWith("#"))) {
			return null;
		}

		String strs[] = line.split(" ### ");
		if (strs.length != 7) {
			throw new Exception("ERR:sosoweb2wap info:Number of data field not match: "
					+ strs.length + " expect: 7");
		}

		mr = new Web2WapInfo();

		mr.setWebUrl(strs[0].trim());
		mr.setWapUrl(strs[1].trim());

		mr.setDomain(strs[2].trim());

		mr.setPriority(Integer.parseInt(strs[3].trim()));
		mr.setVersion(Integer.parseInt(strs[5].trim()));
		return mr;
	}

	/**
	 * Worked cases: version 2, priority 3, outtype 3 gives true; the same rule with outtype 5
	 * gives false. Version 5, priority 9, outtype 5 gives true; with outtype 4 it gives false.
	 */
	public boolean isFit(int version, int priority, int outtype) {
		if (outtype >= version) {
			if (outtype < 5) {
				if ((version == 2)
						|| (version == 1 && priority >= 7))
					return true;
			}
			// 优先级为9的规则总是适用
			if (priority == 9){
				return true;
			}
		}
		if(version == 1 && outtype == 1){
			return true;
		}
		return false;
	}

	public String web2wapRegular(String url, int version) throws Exception {

		Pattern regexUrl;
		String wapurl;
		Matcher matcher;
		boolean isHit = false;
		// Any URL without "http" anywhere returns null without a lookup.
		if (url != null && url.indexOf("http") != -1) {
			try {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://".concat(url);
				}

				ArrayList<String> urlSite = new ArrayList<String>();
				URL urlObj = new URL(url);
				String host = urlObj.getHost();
				String[] hostElem = host.split("[.]");
				String sHost;
				int elemLen;
				int pos;
				elemLen = hostElem.length;
				pos = 1;

				// The exact host is added first, so its rules are tried before parent domains.
				if (web2wapData.containsKey(host)) {
					urlSite.add(host);
					isHit = true;
				}

				// 静态规则(去除二级域名后的域名进行匹配)
				while (elemLen > 2) {
					// Drops leading labels one at a time, keeping at least two: "a.b.example.com"
					// adds "b.example.com", then "example.com", if present in the map.
					sHost = "";
					for (int i = pos; i < hostElem.length; i++) {
						if (i != hostElem.length - 1) {
							sHost = sHost + hostElem[i] + ".";
						} else {
							sHost = sHost + hostElem[i];
						}
					}

					if (sHost != "" && web2wapData.containsKey(sHost)) {
						isHit = true;
						host = sHost;
						urlSite.add(host);
					}

					pos++;
					elemLen--;
				}

				if (isHit) {
					// Domains are tried in urlSite order, and within a domain rules in file order;
					// the first match returns.
					for (String listSite : urlSite) {
						ArrayList<Web2WapInfo> list = web2wapData
								.get(listSite);

						if (list != null) {
							for (Web2WapInfo listitem : list) {
								if (isFit(listitem.getVersion(),
										listitem.getPriority(), version)) {
									regexUrl = null;
									// Each candidate regex is compiled per call; an invalid one
									// throws, and the catch returns null for the whole lookup.
									regexUrl = Pattern.compile(listitem
											.getWebUrl());
									// find() lets an unanchored rule match anywhere in the URL.
									matcher = regexUrl.matcher(url);

									if (matcher.find()) {
										wapurl = listitem.getWapUrl();

										for (int i = 1; i <= matcher
												.groupCount(); i++) {
											String tmp = "$"
													+ String.valueOf(i);

											if (wapurl.indexOf(tmp) != -1)
												wapurl = wapurl
														.replaceAll("\\" + tmp,
																matcher.group(i));
										}
										hit_rule.setLength(0);
										hit_rule.append(listitem.wapUrl
												+ "\t"
												+ listitem.webUrl
												+ "\t"
												+ listitem.version);

										return wapurl;
									}
								}
							}
						}
					}
				}
				// Reached when no candidate domain exists or no fitting rule matched.
				return null;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Unparseable lines are skipped silently; an IOException from the reader propagates and leaves
	 * the old table in place.
	 */
	public boolean fillData(BufferedReader reader) throws IOException {
		HashMap<String, ArrayList<Web2WapInfo>> web2wap = new HashMap<String, ArrayList<Web2WapInfo>>();
		Web2WapInfo item;
		String line;
		if (web2wap.size() > 0) {
			web2wap.clear();
		}

		while ((line = reader.readLine()) != null) // 读取到的内容给line变量
		{
			item = null;
			try {
				line = line.trim();
				ArrayList<Web2WapInfo> mrl = null;
				item = parseLine(line);
				if (item == null) {
					continue;
				}
				if (!web2wap.containsKey(item.getDomain())) {
					mrl = new ArrayList<Web2WapInfo>();
					web2wap.put(item.getDomain(), mrl);
					mrl.add(item);
					continue;
				} else {
					mrl = web2wap.get(item.getDomain());
					mrl.add(item);
				}
			} catch (Exception e) {
				continue;
			}
		}
		// The new map replaces the old one in one assignment, so a reload swaps in a whole table
		// rather than merging.
		synchronized (lock) {
			web2wapData = web2wap;
		}
		return true;
	}
	
}
