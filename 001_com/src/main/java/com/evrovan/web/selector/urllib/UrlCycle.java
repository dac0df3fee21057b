package com.evrovan.web.selector.urllib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Which cycle (one of n parts of a run) a URL belongs to. A normal host (type 0) goes with the
 * other hosts of its domain, so a domain is handled in one cycle. The big-site list names the
 * exceptions: a big host (type 1) gets its own cycle, apart from its domain; a huge site (type 2)
 * is spread over all cycles by URL. The list is text, one host a line, optionally followed by a
 * tab and its type (1 when left out); blank lines and lines starting with '#' are skipped.
 */
public class UrlCycle {

	private final Map<String, Integer> bigSites = new HashMap<String, Integer>();

	public static UrlCycle buildFromInputStream(InputStream in) throws IOException {
		UrlCycle cycle = new UrlCycle();
		// UTF-8 so hosts read the same on every platform; in is not closed here.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\t");
			// A later line for the same host replaces the earlier; a type that is not a number
			// throws NumberFormatException. Hosts are stored lowercase, so lookups ignore case.
			cycle.bigSites.put(f[0].trim().toLowerCase(), f.length > 1 ? Integer.parseInt(f[1].trim()) : 1);
		}
		return cycle;
	}

	/** 0 for a normal host, else its type in the big-site list. */
	public int getHostCycleType(String host) {
		Integer type = bigSites.get(host.toLowerCase());
		return type == null ? 0 : type;
	}

	/** The cycle, 0..cycleNum-1, of url on host. */
	public int getUrlCycle(String host, String url, int cycleNum) {
		// The docid comes from url alone; host only picks the type, and so which bytes decide.
		byte[] docid = DocId256.url2docId(url);
		switch (getHostCycleType(host)) {
		case 0:
			// Offset 0 is the domain signature: all hosts of a domain share a cycle.
			return DocId256.cycle(docid, 0, cycleNum);
		case 1:
			// Offset 8 is the host signature: a big host has a cycle of its own.
			return DocId256.cycle(docid, 8, cycleNum);
		default:
			// Every type other than 0 or 1 is spread by the url id, as type 2 is.
			return DocId256.getDocIdCycleByNumber(docid, cycleNum);
		}
	}
}
