/*
 * Builds per-host URL pattern trees from lists or line streams of URLs, then simplifies and prints
 * them. Each URL's path is normalised through InfoLibrary.PreProcessPath, its host is looked up in
 * two parallel maps (root pattern and root origins node, created together and linked both ways on
 * first sight), and URLPatternBuilder.InsertUrl adds it to both trees. The test drivers then run a
 * fixed sequence per host: reArrangeChildPatFrags, a bottom-up merge, and writeAll. The drivers
 * reuse one UrlPatternUtility, so its maps keep growing until cleared, and patCountMap is static
 * and shared by all instances.
 */
package com.evrovan.web.selector.urlpattern.v3;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.URLUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class UrlPatternUtility {

	/**
	 * Host (port removed) to the root of that host's pattern tree; each key here has a matching
	 * key in hostOriMap.
	 */
	public Map<String, URLPattern> hostPatMap;
	/**
	 * Host to the root of that host's origins tree, whose root node points back at the root
	 * pattern in hostPatMap.
	 */
	public Map<String, OriginsNode> hostOriMap;

	/**
	 * Filled by test3 from INFOCOUNT lines, keyed by the pattern text in the third tab field;
	 * static, so it is never reset between instances.
	 */
	public static Map<String, PatternCount> patCountMap = new TreeMap<String, PatternCount>();

	public UrlPatternUtility() {
		hostPatMap = new TreeMap<String, URLPattern>();
		hostOriMap = new TreeMap<String, OriginsNode>();
	}

	/**
	 * Reads one URL per line and inserts it into its host's trees. A max_urls_count of zero or
	 * less means no limit; otherwise the check runs after insertion, so reading stops once count
	 * exceeds the limit.
	 */
	public void buildPatterns(InputStream is, long max_urls_count)
			throws IOException {
		String line = null;
		int count = 0;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		while ((line = br.readLine()) != null) {
			String url = line;
			if (url.length() < 10)
				continue;
			// Rejects lines with no '/' at or after index 8, i.e. nothing past the scheme's double
			// slash.
			int pos = url.indexOf("/", 8);
			if (pos == -1)
				continue;

			int first_slash = url.indexOf('/', 10);
			if (first_slash < 0)
				continue;
			url = url.substring(0, first_slash + 1)
					+ InfoLibrary.PreProcessPath(url.substring(first_slash + 1));

			String host = URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			OriginsNode rootOri = hostOriMap.get(host);
			// First URL for this host: both roots are created from the same PatternInfo and
			// cross-linked before any insertion.
			if (rootPat == null) {
				PatternInfo patInfo = new PatternInfo(host);

				// 为服务器入口建立pattern节点
				rootPat = new URLPattern(patInfo.getPatFrags(), null);
				hostPatMap.put(host, rootPat);

				// 以服务器为根建立origins树
				rootOri = new OriginsNode(patInfo.getOrigins(), null);
				hostOriMap.put(host, rootOri);

				rootPat.addOrigins(rootOri);
				rootOri.setMatchingPattern(rootPat);
			}
			if (count == 658) {
				rootPat.checkCountOrigins(true);
				System.out.println("CHECKPOINT");
			}

			URLPattern pattern = URLPatternBuilder.InsertUrl(url, rootPat,
					rootOri);
			// URLs that InsertUrl rejects with null are not counted toward progress or the limit.
			if (pattern == null)
				continue;

			count++;

			if (max_urls_count > 0 && count > max_urls_count)
				break;

			if (count % 10000 == 0) {
				System.err.println("Load Progress: " + count);
			}

			// Runs on the host root after every accepted URL, so each insertion is checked before
			// the next one.
			rootPat.checkCountOrigins(true);
		}
	}

	/**
	 * Same normalisation and per-host setup as the stream version, but the InsertUrl result is
	 * ignored and every URL that passes the length and slash checks counts toward progress.
	 */
	public void buildPatterns(List<String> vec) {
		int progress = 0;
		for (String url : vec) {
			if (url.length() < 10)
				continue;
			int pos = url.indexOf("/", 8);
			if (pos == -1)
				continue;

			int first_slash = url.indexOf('/', 10);
			if (first_slash < 0)
				continue;
			url = url.substring(0, first_slash + 1)
					+ InfoLibrary.PreProcessPath(url.substring(first_slash + 1));

			String host = URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			OriginsNode rootOri = hostOriMap.get(host);
			if (rootPat == null) {
				PatternInfo patInfo = new PatternInfo(host);

				// 为服务器入口建立pattern节点
				rootPat = new URLPattern(patInfo.getPatFrags(), null);
				hostPatMap.put(host, rootPat);

				// 以服务器为根建立origins树
				rootOri = new OriginsNode(patInfo.getOrigins(), null);
				hostOriMap.put(host, rootOri);

				rootPat.addOrigins(rootOri);
				rootOri.setMatchingPattern(rootPat);
			}

			URLPatternBuilder.InsertUrl(url, rootPat, rootOri);
			progress++;
			if (progress % 10000 == 0)
				System.err.println("buildPatterns progress: " + progress
						+ ", total " + vec.size());

			rootPat.checkCountOrigins(true);
		}
	}

	/**
	 * Drops every child that reports itself as not significant, printing the decision for each
	 * child. Keys are gathered first and removed afterwards, because removing from children while
	 * iterating its entry set would break the loop.
	 */
	public void mergeChildren(URLPattern pattern) {
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for (Map.Entry<PatFrags, URLPattern> childEntry : pattern.children
				.entrySet()) {
			URLPattern child = childEntry.getValue();
			if (child.isSignificant()) {
				System.out.println("is significant: " + childEntry.getKey());
				continue;
			} else {
				System.out.println("is not significant: "
						+ child.getCountOriginsCached() + ":"
						+ pattern.getCountOriginsCached() + " "
						+ childEntry.getKey() + " of " + pattern.getPath());
			}
			to_be_merged.add(childEntry.getKey());
		}

		for (PatFrags patFrags : to_be_merged) {
			// Subtracts the removed child's origin count first, so countChildrenOrigins stays
			// equal to the sum over the remaining children.
			pattern.countChildrenOrigins -= pattern.children.get(patFrags).countOrigins;
			pattern.children.remove(patFrags);
		}
	}

	/**
	 * Post-order recursion: each subtree is merged before its parent runs mergeChildrenV2, so a
	 * parent always sees already-simplified children. Leaves return at once.
	 */
	public void merge(URLPattern pattern) {
		if (pattern.children.isEmpty())
			return;

		for (URLPattern child : pattern.children.values()) {
			merge(child);
		}

		pattern.mergeChildrenV2();
	}

	static void test1() {
		// If the pattern logger has no level of its own, it is set to ALL, and that level is
		// copied to its handlers and to the anonymous logger's handlers so the messages actually
		// reach output.
		Logger l = URLPatternStatic.logger;
		Level level = l.getLevel();
		if (level == null)
			level = Level.ALL;
		l.setLevel(level);
		for (Handler handler : l.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}

		java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
		String url = "a";
		for (int i = 0; i < 1000; i++) {
			urls.add("http://foo.bar/a1/" + i + "_" + url);
		}

		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(urls);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);
			rootPat.checkCountOrigins(true);
			upu.merge(rootPat);
			rootPat.checkCountOrigins(true);
		}
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}

	static void test2(String filename) throws IOException {
		Logger l = URLPatternStatic.logger;
		Level level = l.getLevel();
		if (level == null)
			level = Level.ALL;
		l.setLevel(level);
		for (Handler handler : l.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}

		// The stream is read with a limit of one million URLs.
		InputStream is = new FileInputStream(filename);
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(is, 1000000);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);
			rootPat.checkCountOrigins(true);
			upu.merge(rootPat);
			rootPat.checkCountOrigins(true);
		}
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}

	static void test3() throws IOException {
		Pattern tabPat = Pattern.compile("\t");
		InputStream is = 
			new FileInputStream("/DATA/jdoe/workspace/patterns/urls.www.tudou.com.albumtop");
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = null;

		long SITE_URL_COUNT = 0L;
		long SITE_REFINE_COUNT = 0L;
		ArrayList<String> refineUrls = new ArrayList<String>();
		// Lines are "key<TAB>payload". Only the payload is examined, and it may be an INFOCOUNT
		// record, a REFINECOUNT record or a plain URL.
		while ((line = br.readLine()) != null) {
			int tabPos = line.indexOf('\t');
			if (tabPos < 0)
				continue;
			String url = line.substring(tabPos + 1);
			if (url.startsWith("INFOCOUNT\t")) {
				String[] splits = tabPat.split(url);
				// INFOCOUNT records need exactly 7 tab fields. Fields 4, 5 and 6 become the three
				// counts, and the exact and non-exact counts are added to the site total.
				if (splits.length != 7)
					continue;

				PatternCount pc = new PatternCount();
				pc.count_exact = Long.parseLong(splits[4]);
				pc.count_not_exact = Long.parseLong(splits[5]);
				pc.count_parent_total_with_sub = Long.parseLong(splits[6]);

				patCountMap.put(splits[2], pc);
				SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
			}

			if (url.startsWith("REFINECOUNT\t")) {
				String[] splits = tabPat.split(url);
				// REFINECOUNT records need exactly 4 fields; the last field is added to the refine
				// total.
				if (splits.length != 4)
					continue;
				SITE_REFINE_COUNT += Long.parseLong(splits[3]);
			}

			if (url.startsWith("http")) {
				refineUrls.add(url);
			}
		}

		long LIMIT = 2000000;
		// Scales every stored count down in proportion when the refine total is over the limit.
		// With a total of 4,000,000, mod is 0.5 and a count_exact of 11 becomes 5, because the
		// compound assignment truncates back to long.
		if (SITE_REFINE_COUNT > LIMIT) {
			double mod = (double) LIMIT / SITE_REFINE_COUNT;
			System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod
					+ ";");
			for (PatternCount pc : patCountMap.values()) {
				pc.count_exact *= mod;
				pc.count_not_exact *= mod;
				pc.count_parent_total_with_sub *= mod;
			}
		}

		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(refineUrls);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);
			upu.merge(rootPat);
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.println(sb.toString());
		}
	}

	static void test4() throws IOException {
		Logger l = URLPatternStatic.logger;
		Level level = l.getLevel();
		if (level == null)
			level = Level.ALL;
		l.setLevel(level);
		for (Handler handler : l.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}

		// Reads URLs from standard input with a limit of one million, then runs the same per-host
		// pipeline as the other drivers.
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(System.in, 1000000);
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);
			rootPat.checkCountOrigins(true);
			upu.merge(rootPat);
			rootPat.checkCountOrigins(true);
		}
		for (URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}

	static void test5() throws IOException {
		Logger l = URLPatternStatic.logger;
		Level level = l.getLevel();
		if (level == null)
			level = Level.ALL;
		l.setLevel(level);
		for (Handler handler : l.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		
		UrlPatternUtility upu = new UrlPatternUtility();
		InputStream urlInputStream = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String inputline = null;
		// Each input line names a site whose URLs are read from a gzip file built from that name.
		while ((inputline = br.readLine()) != null) {
			String filename = "/home/jdoe/workspace/scanner/urls/urls."
					+ inputline + ".gz";
			urlInputStream = new GZIPInputStream(new FileInputStream(filename));
			upu.buildPatterns(urlInputStream, 1000000);
			for (URLPattern rootPat : upu.hostPatMap.values()) {
				rootPat.checkCountOrigins(true);
				URLPatternBuilder.reArrangeChildPatFrags(rootPat);
				rootPat.checkCountOrigins(true);
				upu.merge(rootPat);
				rootPat.checkCountOrigins(true);
			}
			for (URLPattern rootPat : upu.hostPatMap.values()) {
				StringBuilder sb = new StringBuilder();
				rootPat.writeAll(sb, false);
				System.out.print(sb);
			}

			// Clearing both maps after printing keeps each site's output independent of the sites
			// before it.
			upu.hostPatMap.clear();
			upu.hostOriMap.clear();
		}
	}

	public static void main(String[] args) throws IOException {
		test5();
	}

	/**
	 * Three counters for one pattern, filled from an INFOCOUNT record; site and pat are not set
	 * anywhere in this class.
	 */
	static class PatternCount {
		long count_exact = 0;
		long count_not_exact = 0;
		long count_parent_total_with_sub = 0;
		String site = "";
		String pat = "";
	}
}
