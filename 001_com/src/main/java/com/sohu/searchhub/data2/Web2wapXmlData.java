/*
 * Loads XML mapping rules, groups them by host, and rewrites a page URL into its mapped URL
 * through a single shared instance. fillMultiData reads each reader into one string, then
 * xmlWeb2wap parses all the strings with parseXml into a new host-keyed map and publishes it to
 * web2wapData under lock. web2wapRegular looks up rules for the URL's host and its parent domains,
 * filters them with isFit, and returns the first rule whose pattern matches, with ${n}
 * placeholders filled from capture groups. Until a load has run, web2wapData is null, and the
 * resulting exception inside web2wapRegular is caught, so it returns null.
 */
package com.sohu.searchhub.data2;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Web2wapXmlData {

	public class ClassifyInfo {
		String url;
		String type;

		public String getUrl() {
			return url;
		}

		public String getClassify() {
			return type;
		}

		public boolean isRegular() {
			return regular;
		}

		ClassifyInfo(String u, String c, boolean r) {
			url = u;
			type = c;
			regular = r;
		}

		boolean regular = false;
	}

	/**
	 * Eager singleton; the private constructor means getInstance is the only way to reach the
	 * shared rule data.
	 */
	private static final Web2wapXmlData instance = new Web2wapXmlData();

	public static final Web2wapXmlData getInstance() {
		return instance;
	}

	private Web2wapXmlData() {
	}

	HashMap<String, ArrayList<ClassifyInfo>> data = null;
	/**
	 * One concatenated string per reader given to fillMultiData; cleared at the start of each
	 * call.
	 */
	List<String> xml = new ArrayList<String>();
	/**
	 * Maps a host or parent domain to its rules; xmlWeb2wap replaces the whole map at once rather
	 * than editing it.
	 */
	HashMap<String, ArrayList<Web2WapInfo>> web2wapData;

	/**
	 * Returns null when data has not been set or the url has no entry.
	 */
	public ArrayList<ClassifyInfo> lookupClassify(String url) {
		if (data != null) {
			return (data.get(url));
		} else
			return null;
	}

	/**
	 * Rule form used by this class: webUrl is a regex tested against the page URL and wapUrl is a
	 * template with ${n} placeholders. New instances default to version 5 and priority 9, but
	 * parseXml sets version 2.
	 */
	public class Web2WapInfo {
		String webUrl = "";
		String wapUrl = "";
		int version;
		int priority;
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

		public int getPriority() {
			return priority;
		}

		public String getDomain() {
			return domain;
		}

		public void setWebUrl(String m) {
			webUrl = m;
		}

		public void setWapUrl(String m) {
			wapUrl = m;
		}

		public void setVersion(int m) {
			version = m;
		}

		public void setPriority(int m) {
			priority = m;
		}

		public void setDomain(String m) {
			domain = m;
		}

		Web2WapInfo() {
			version = 5;
			priority = 9;
		}
	}

	public String getUrlSite(String url) {
		if (url == null)
			return null;
		try {
			if (!url.startsWith("http"))
				url = "http://".concat(url);
			URL u = new URL(url);
			String site = u.getHost();
			return site;
		} catch (Exception e) {
			return null;
		}
	}

	public void parseXml(String xml,
			HashMap<String, ArrayList<Web2WapInfo>> web2wap) {
		if (xml == null || xml.length() < 1) {
			return;
		}
		int i = 0;
		int u = -1;
		// Each pass handles one <url>...</url> block and then moves i to its closing tag; tags are
		// searched from the block start and must close before q.
		while ((u = xml.indexOf("<url>", i)) != -1) {
			int q = xml.indexOf("</url>", u);
			if (q == -1)
				break;
			int j = xml.indexOf("<loc>", u);
			int k = xml.indexOf("</loc>", u);
			// A block without a well-formed <loc> inside it is skipped whole; <url_pattern> is
			// required the same way.
			if (j > q || k > q || j >= k || j == -1 || k == -1) {
				i = q;
				continue;
			}
			String loc = xml.substring(j + 5, k).trim();
			j = xml.indexOf("<url_pattern>", u);
			k = xml.indexOf("</url_pattern>", u);
			if (j > q || k > q || j >= k || j == -1 || k == -1) {
				i = q;
				continue;
			}
			String wap = xml.substring(j + "<url_pattern>".length(), k).trim();
			if (wap.indexOf("&amp;") != -1) {
				wap = wap.replaceAll("&amp;", "&");
			}
			j = xml.indexOf("<pc_url_pattern>", u);
			k = xml.indexOf("</pc_url_pattern>", u);
			// An optional <pc_url_pattern> becomes the match regex; otherwise loc itself is used
			// as the regex.
			if (j != -1 && k != -1 && j < k && k < q) {
				String pc = xml.substring(j + "<pc_url_pattern>".length(), k)
						.trim();
				if (pc.indexOf("&amp;") != -1) {
					pc = pc.replaceAll("&amp;", "&");
				}
				String site = getUrlSite(loc);
				if (site != null) {
					Web2WapInfo tmpwebwap = new Web2WapInfo();
					tmpwebwap.setDomain(site);
					tmpwebwap.setWapUrl(wap);
					tmpwebwap.setWebUrl(pc);
					tmpwebwap.setVersion(2);
					if (web2wap.containsKey(site)) {
						ArrayList<Web2WapInfo> tmp = web2wap
								.get(site);
						tmp.add(tmpwebwap);
						web2wap.put(site, tmp);
					} else {
						ArrayList<Web2WapInfo> tmp = new ArrayList<Web2WapInfo>();
						tmp.add(tmpwebwap);
						web2wap.put(site, tmp);
					}
				}
			} else {
				String site = getUrlSite(loc);
				if (site != null) {
					Web2WapInfo tmpwebwap = new Web2WapInfo();
					tmpwebwap.setDomain(site);
					tmpwebwap.setWapUrl(wap);
					if (!loc.endsWith("/")) {
						loc = loc + "/$";
					} else
						loc = loc + "$";
					tmpwebwap.setWebUrl(loc);
					tmpwebwap.setVersion(2);
					if (web2wap.containsKey(site)) {
						ArrayList<Web2WapInfo> tmp = web2wap
								.get(site);
						tmp.add(tmpwebwap);
						web2wap.put(site, tmp);
					} else {
						ArrayList<Web2WapInfo> tmp = new ArrayList<Web2WapInfo>();
						tmp.add(tmpwebwap);
						web2wap.put(site, tmp);
					}
				}
			}
			i = q;
		}
	}

	public void xmlWeb2wap() {
		// Rules are built into a fresh local map, so lookups keep using the previous map until the
		// swap below.
		HashMap<String, ArrayList<Web2WapInfo>> web2wap = new HashMap<String, ArrayList<Web2WapInfo>>();
		if (web2wap != null && web2wap.size() > 0) {
			web2wap.clear();
		}
		// With no XML loaded, the previous web2wapData is left in place.
		if (xml != null && xml.size() > 0) {
			Iterator<String> it = xml.iterator();
			while (it.hasNext()) {
				parseXml(it.next(), web2wap);
			}

			synchronized (lock) {
				web2wapData = web2wap;
			}
		}
	}

	private Object lock = new Object();

	/**
	 * Line breaks are dropped while joining, so tags split across lines still match. An
	 * IOException propagates with xml partly refilled and web2wapData unchanged; otherwise the
	 * result is true.
	 */
	public boolean fillMultiData(List<BufferedReader> reader) throws IOException {
		if (xml != null && xml.size() > 0)
			xml.clear();
		
		Iterator<BufferedReader> it = reader.iterator();
		while(it.hasNext()) {
			String line;
			String xmlline = "";
			BufferedReader bf = it.next();
			while ((line = bf.readLine()) != null) {
				xmlline += line;
			}
			xml.add(xmlline);
		}
		if (xml != null && xml.size() > 0) {
			xmlWeb2wap();
		}

		return true;
	}

	/**
	 * Worked cases: resultType 1 with version 2 gives false; resultType 3 with version 2 gives
	 * true; resultType 6 with version 2 and priority 9 gives true through the priority test;
	 * resultType 6 with version 1 and priority 7 gives false.
	 */
	public boolean isFit(int autoVersion, int autoPriority, int resultType) {
		if (resultType < autoVersion) {
			return false;
		}
		if (resultType < 5) {
			if (autoVersion == 2) {
				return true;
			} else if (autoVersion == 1) {
				if (autoPriority >= 7)
					return true;
			}
		}
		if (autoPriority == 9)
			return true;
		else if (autoVersion == 1 && resultType == 1)
			return true;
		return false;
	}

	/**
	 * Overwritten on each successful rewrite with wapUrl, webUrl and version separated by tabs;
	 * not cleared when nothing matches.
	 */
	public StringBuffer hit_rule = new StringBuffer("");

	public String web2wapRegular(String url, int autoVersion) throws Exception {
		if (url == null || url.indexOf("http") == -1) {
			return null;
		}
		try {
			if (!url.startsWith("http://") && !url.startsWith("https://"))
				url = "http://".concat(url);
			String[] entry;
			ArrayList<String> webSite = new ArrayList<String>();

			URL tp = new URL(url);
			String host = tp.getHost();
			// Checks the exact host, then each shorter suffix down to two labels: "a.b.c.com" adds
			// "b.c.com" and then "c.com" when they have rules.
			entry = host.split("[.]");
			int len = entry.length;
			int jstart = 1;
			boolean tag = false;
			if (web2wapData.containsKey(host)) {
				webSite.add(host);
				tag = true;
			}
			while (len > 2) {
				String gh = "";

				for (int j = jstart; j < entry.length; j++) {
					if (j != entry.length - 1)
						gh += entry[j] + ".";
					else
						gh += entry[j];
				}
				if (gh != "" && web2wapData.containsKey(gh)) {
					tag = true;
					host = gh;
					webSite.add(host);
				}
				jstart += 1;
				len -= 1;
			}
			if (tag) {
				Iterator<String> iter = webSite.iterator();
				while (iter.hasNext()) {
					host = iter.next();
					ArrayList<Web2WapInfo> list = web2wapData.get(host);
					if (list != null) {
						Iterator<Web2WapInfo> it = list.iterator();
						while (it.hasNext()) {
							Web2WapInfo listitem = it.next();
							if (isFit(listitem.getVersion(), listitem
									.getPriority(), autoVersion)) {
								Pattern regexUrl = null;
								try {
									regexUrl = Pattern.compile(listitem
											.getWebUrl());
									Matcher matcher = regexUrl.matcher(url);
									// find accepts a match anywhere in the URL, not only a full
									// match.
									if (matcher.find()) {
										String wapurl = listitem.getWapUrl();
										// Group i fills ${i}. The captured text goes in as a
										// replacement string, so a "$" or "\" in it, or an
										// unmatched group, can throw; the catch below then skips
										// this rule.
										for (int i = 1; i <= matcher.groupCount(); i++) {
											String tmp = "${" + String.valueOf(i)
													+ "}";
											String tmpp = "\\$\\{"
													+ String.valueOf(i) + "\\}";
											if (wapurl.indexOf(tmp) != -1) {
												wapurl = wapurl.replaceAll(tmpp,
														matcher.group(i));
											}
										}
										hit_rule.setLength(0);
										hit_rule.append(listitem.getWapUrl() + "\t"
												+ listitem.getWebUrl() + "\t"
												+ listitem.getVersion());
										// The first match wins, by host-suffix order and then by
										// rule order within the host's list.
										return wapurl;
									}
								} catch (Exception e) {
									// a rule that fails to compile or substitute is skipped
								}
							}
						}
					}
				}
				return null;
			} else
				return null;
		}
		catch(Exception e_temp) {
			return null;
		}
	}
}
