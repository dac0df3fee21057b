/*
 * Matches URLs against host, domain and regex rules loaded from a tab-separated file in the
 * working directory and reports which rule hit. getHitExpression tries the exact host first, then
 * the domain, then each regex against the whole URL.
 */
package com.evrovan.antispam.expired.util;

import com.evrovan.web.selector.urllib.UrlInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlExtractor {

	private HashMap<String, String> hostSet = new HashMap<String, String>();
	private HashMap<String, String> domainSet = new HashMap<String, String>();
	private HashMap<String, String> regexSet = new HashMap<String, String>();

	public UrlExtractor() {
		String file = "host.dis.list";
		try {
			loadKeywordMap(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadKeywordMap(String file) throws IOException {

		InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		while ((line = br.readLine()) != null) {

			// Each line needs at least a key and a tag. The stored value is the tag itself, so
			// only the keys matter for lookups, and a later duplicate key overwrites an earlier
			// one.
			String[] fields = line.split("\t");
			String url = fields[0].trim();
			if (fields.length < 2)
				continue;
			String tag = fields[1];
			if (tag.equalsIgnoreCase("host")) {
				hostSet.put(url, fields[1]);
			} else if (tag.equalsIgnoreCase("domain")) {
				domainSet.put(url, fields[1]);
			} else if (tag.equalsIgnoreCase("regex")) {
				regexSet.put(url, fields[1]);
			}

		}
		br.close();
		isr.close();

	}

	/**
	 * Returns the matched host, domain or regex string, or null for non-http URLs and misses.
	 * Regexes use matches(), so they must cover the full URL, and when several regexes match,
	 * whichever the HashMap iteration reaches first is returned.
	 */
	public String getHitExpression(String url) {

		if (!url.startsWith("http")) {
			return null;
		}

		UrlInfo ui = new UrlInfo(url);
		String host = url.substring(ui.getHostHead(), ui.getHostTail());
		String domain = url.substring(ui.getDomainHead(), ui.getDomainTail());
		if (hostSet.containsKey(host)) {
			return host;
		} else if (domainSet.containsKey(domain)) {
			return domain;
		} else {

			for (String regex : regexSet.keySet()) {
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(url);
				if (matcher.matches()) {
					return regex;
				}
			}

		}

		return null;
	}

}
