/*
 * Reads sample_urls2.txt and, for each pattern without a redirect error, maps every sample URL
 * through its redirect rule when one applies. URLs that carry invalid parameters are grouped by
 * parameter name. Each parameter seen in at least ten URLs of one pattern is written to
 * check_crawl_invalid_parms.txt as pattern, second column, parameter, count and URLs.
 */
package com.evrovan.web.selector.wapcoverage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// 检查不同sample中的invalid parm 是否存在
public class CheckCrawlOfInvalidParms {
	public static void main(String[] args) throws IOException {
		RedirectUrlGenerator redirect_generator = new RedirectUrlGenerator(
				"redirect_rule.txt", "redirect_err.txt");

		BufferedReader reader = new BufferedReader(new FileReader(new File(
				"sample_urls2.txt")));

		BufferedWriter writer = new BufferedWriter(new FileWriter(new File(
				"check_crawl_invalid_parms.txt")));

		String line;
		while ((line = reader.readLine()) != null) {
			String[] segs = line.split("\t");
			// Both the error and redirect checks are looked up by the pattern in column 0, not by
			// the URL.
			if (redirect_generator.isRedirectError(segs[0])) {
				continue;
			}

			// Both maps are rebuilt for every input line, so counts are per pattern.
			HashMap<String, ArrayList<String>> parms = new HashMap<String, ArrayList<String>>();
			HashMap<String, HashMap<String, String>> sample_urls = new HashMap<String, HashMap<String, String>>();
			for (int i = 2; i < segs.length; i++) {
				String url = segs[i];
				if (redirect_generator.isRedirect(segs[0])) {
					url = redirect_generator.getRedirectUrl(segs[0], url);
				}

				if (InvalidParmsUtils.hasInvalidParms(url)) {
					HashMap<String, String> tmp = InvalidParmsUtils
							.getSampleUrl(url);
					sample_urls.put(url, tmp);

					// parm ==> url
					Iterator iter = tmp.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry) iter.next();
						String parm = (String) entry.getKey();
						// A URL is added once under each parameter key returned by getSampleUrl.
						if (parms.containsKey(parm)) {
							ArrayList<String> urls = parms.get(parm);
							urls.add(url);
							parms.put(parm, urls);
						} else {
							ArrayList<String> urls = new ArrayList<String>();
							urls.add(url);
							parms.put(parm, urls);
						}
					}

				}
			}

			Iterator iter = parms.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String parm = (String) entry.getKey();
				ArrayList<String> urls = (ArrayList<String>) entry.getValue();
				// Parameters found in fewer than 10 URLs of this pattern are not written.
				if (urls.size() >= 10) {
					String out_str = "";
					for (int i = 0; i < urls.size(); i++) {
						out_str += "\t" + urls.get(i);
					}
					out_str = segs[0] + "\t" + segs[1] + "\t" + parm + "\t"
							+ urls.size() + out_str;

					writer.write(out_str + "\n");
				}
			}

		}

		writer.close();
	}
}
