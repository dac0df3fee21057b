/*
 * Builds a tree of URL patterns for each host from URLs, then rearranges, merges and prints each
 * tree. Each URL has its path passed through InfoLibrary.PreProcessPath. Its host then selects a
 * root URLPattern and a root OriginsNode from two maps; the pair is created together and linked
 * the first time a host is seen. The URL is then inserted with URLPatternBuilder.InsertUrl. The
 * static test methods set log levels and build trees, then run reArrangeChildPatFrags, merge and
 * writeAll on every root, and main runs the one that reads URLs from standard input.
 */
package com.evrovan.web.selector.urlpattern.v4;

import com.evrovan.web.selector.infolib.InfoLibrary;
import com.evrovan.web.selector.urllib.URLUtils;
import com.evrovan.web.selector.urllib.UrlLibrary;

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
	 * Keyed by host without port. Entries are written in pairs with hostOriMap by buildPatterns
	 * and cleared together in test5, so both maps hold the same hosts.
	 */
	public Map<String, URLPattern> hostPatMap = new TreeMap<String, URLPattern>();
	public Map<String, OriginsNode> hostOriMap = new TreeMap<String, OriginsNode>();

	/**
	 * Reads one URL per line and does not close the reader, so the caller owns the stream. count
	 * grows only when InsertUrl returns non-null, and the break fires once count exceeds the
	 * limit, so max_urls_count+1 URLs get inserted; e.g. a limit of 1000000 stops after 1000001. A
	 * limit of zero or less means no limit.
	 */
	public void buildPatterns(InputStream is, long max_urls_count) throws IOException {
		int count=0;
		String line=null;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		while( (line=br.readLine())!=null ) {
			String url = line;
			if(url.length()<10)
				continue;
			int pos=url.indexOf("/", 8);	//then get index of next "/"
			if(pos == -1)
				continue;
			int first_slash = url.indexOf('/',10);
			if(first_slash<0)
				continue;
			String pre_part=url.substring(0,first_slash+1);
			// Only the path is preprocessed; the prefix is kept as is, and the host is read from
			// the rejoined string.
			String tail_part=InfoLibrary.PreProcessPath(url.substring(first_slash+1));
			url = pre_part+tail_part;

			String host=URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			OriginsNode rootOri= hostOriMap.get(host);
			// On a host's first URL, the root pattern (no parent) and the root origin node are
			// built from the same PatternInfo. They are registered in both maps and linked to each
			// other, because InsertUrl needs both.
			if(rootPat==null) {
				PatternInfo patInfo = new PatternInfo(host);

				rootPat = new URLPattern(patInfo.getPatFrags(), null, true);
				//After constructing rootPat. set it to patMap
				hostPatMap.put(host, rootPat);
				rootOri = new OriginsNode(patInfo.getOrigins().getOriginAt(0), patInfo.getOrigins(), null);
				hostOriMap.put(host, rootOri);
				rootPat.addOrigins(rootOri);
				rootOri.setMatchingPattern(rootPat);
			}
			// Runs when 658 URLs have already been counted, before the next insert, and checks
			// only this URL's host root.
			if(count==658) {
				rootPat.checkCountOrigins(true);
				System.out.println("CHECKPOINT");
			}

			URLPattern pattern = URLPatternBuilder.InsertUrl(url, rootPat, rootOri);
			// A null result skips the URL without counting it toward the limit or progress.
			if(pattern==null)
				continue;
			count++;
			if(max_urls_count>0 && count>max_urls_count)
				break;
			// Progress goes to stderr, leaving stdout for the pattern text printed by the tests.
			if(count%10000==0)
				System.err.println(UrlLibrary.getCurTS()+" buildPatterns Load Progress: "+count);
		}
	}
	
	/**
	 * Uses the same normalization and root creation as the stream version, with no limit. Every
	 * URL that reaches InsertUrl counts toward progress whatever it returns, and
	 * checkCountOrigins(true) runs on the host root after each URL.
	 */
	public void buildPatterns(List<String> vec) {
		int progress=0;
		for(String url : vec) {
			if(url.length()<10) {
				continue;
			}
			int pos=url.indexOf("/", 8);	//then get index of next "/"
			if(pos == -1)
				continue;
			int first_slash = url.indexOf('/',10);
			if(first_slash < 0)
				continue;
			String pre_part=url.substring(0,first_slash+1);
			String tail_part=InfoLibrary.PreProcessPath(url.substring(first_slash+1));
			url = pre_part+tail_part;
			
			String host=URLUtils.getDomainWithoutPort(url);
			URLPattern rootPat = hostPatMap.get(host);
			OriginsNode rootOri= hostOriMap.get(host);
			if(rootPat==null) {
				PatternInfo patInfo = new PatternInfo(host);

				rootPat = new URLPattern(patInfo.getPatFrags(), null, true);
				//After constructing rootPat. set it to patMap
				hostPatMap.put(host, rootPat);
				rootOri = new OriginsNode(patInfo.getOrigins().getOriginAt(0), patInfo.getOrigins(), null);
				hostOriMap.put(host, rootOri);
				rootPat.addOrigins(rootOri);
				rootOri.setMatchingPattern(rootPat);
			}
			URLPatternBuilder.InsertUrl(url, rootPat, rootOri);
			progress++;
			if(progress%10000==0)
				System.err.println(UrlLibrary.getCurTS()+" buildPatterns progress: "+progress +", total "+ vec.size());
	
			rootPat.checkCountOrigins(true);
		}
	}
	
	/**
	 * Drops each direct child whose isSignificant() is false. It also subtracts that child's
	 * countOrigins from pattern.countChildrenOrigins so the parent's children total matches what
	 * remains. The dropped subtrees are not reattached anywhere.
	 */
	public void mergeChildren(URLPattern pattern) {
		if(!pattern.hasChildren())
			return;
		// Keys are collected first and removed in a second loop, because removing from
		// getChildren() while iterating its entrySet fails on the standard fail-fast map
		// iterators. The TreeSet needs PatFrags to be Comparable.
		TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
		for(Map.Entry<PatFrags, URLPattern> childEntry : pattern.getChildren().entrySet()) {
			URLPattern child = childEntry.getValue();
			if(child.isSignificant()) {
				System.out.println("is significant: "+ childEntry.getKey());
			} else {
				System.out.println("is not significant: " +child.getCountOriginsCached() + ":"+pattern.getCountOriginsCached()+ " " + childEntry.getKey()+" of " + pattern.getPath());			
				to_be_merged.add(childEntry.getKey());
			}
		}
		for(PatFrags patFrags : to_be_merged) {
			pattern.countChildrenOrigins -= pattern.getChildren().get(patFrags).countOrigins;
			pattern.getChildren().remove(patFrags);
		}
	}
	
	/**
	 * Counts parsed from one INFOCOUNT record in test3. toString shortens them to CE, CNE and
	 * CPTWS for log lines.
	 */
	static class PatternCount 
	{
		long count_exact=0;
		long count_not_exact=0;
		long count_parent_total_with_sub=0;
		String site="";
		String pat="";
		
		public String toString() {
			return new StringBuilder().append("CE:").append(count_exact).append(";")
			          .append("CNE:").append(count_not_exact).append(";")
			          .append("CPTWS:").append(count_parent_total_with_sub).toString();
		}
	}
	
	/**
	 * Static and keyed by pattern text, so a later record for the same pattern replaces the
	 * earlier one, and entries outlive a single test3 call.
	 */
	public static Map<String, PatternCount> patCountMap = new TreeMap<String, PatternCount>();
	static void test1()
	{
		// With no level set on the logger, ALL is used. The same level goes to the logger and to
		// every handler of it and of the anonymous logger, so no handler filters out what the
		// logger passes.
		Level level = URLPatternStatic.logger.getLevel();
		if(level==null)
			level=Level.ALL;
		URLPatternStatic.logger.setLevel(level);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		ArrayList<String> urls = new ArrayList<String>();
		for(int i=0;i<1000;i++) {
			urls.add("http://foo.bar/a1/"+i+"_"+"a");
		}
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(urls);
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);		
			rootPat.checkCountOrigins(true);
			rootPat.merge();
			rootPat.checkCountOrigins(true);
		}
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}
	
	/**
	 * Same pipeline as test1 over a file, stopping after 1000001 counted URLs; the file stream is
	 * left open.
	 */
	static void test2(String filename) throws IOException
	{
		Level level = URLPatternStatic.logger.getLevel();
		if(level==null)
			level=Level.ALL;
		URLPatternStatic.logger.setLevel(level);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		
		InputStream is = new FileInputStream(filename);
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(is, 1000000);
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);		
			rootPat.checkCountOrigins(true);
			rootPat.merge();
			rootPat.checkCountOrigins(true);
		}
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}
	
	/**
	 * Each line's text after the first tab is either an INFOCOUNT record, a REFINECOUNT record or
	 * a URL starting with "http"; lines without a tab are skipped. With no logger level, WARNING
	 * ends up set, since it overwrites FINE.
	 */
	static void test3() throws IOException {
		Level level = URLPatternStatic.logger.getLevel();
		if(level==null) {
			level=Level.FINE;
			level=Level.WARNING;
		}
		URLPatternStatic.logger.setLevel(level);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		
		Pattern tabPat = Pattern.compile("\t");
		
		String filename = "/DATA/user/workspace/patterns/urls.www.tudou.com";
		InputStream is = new FileInputStream(filename);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line=null;
		long SITE_URL_COUNT=0;
		long SITE_REFINE_COUNT=0;
		ArrayList<String> refineUrls = new ArrayList<String>();
		while ((line=br.readLine())!=null) {
			int tabPos = line.indexOf('\t');
			if(tabPos<0)
				continue;
			String url = line.substring(tabPos+1);
			if(url.startsWith("INFOCOUNT\t")) {
				// INFOCOUNT, site, pattern, subDY, DY, SY, DY_TTL_SUBSITE
				String[] splits = tabPat.split(url);
				// Only records with exactly seven tab fields are used; field 3 is not read.
				if(splits.length!=7)
					continue;
				PatternCount pc = new PatternCount();
				pc.site = splits[1];
				pc.pat = splits[2];
				pc.count_exact = Long.parseLong(splits[4]);
				pc.count_not_exact = Long.parseLong(splits[5]);
				pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
				patCountMap.put(splits[2], pc);
				URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("putCountMap: ").append(splits[2]).append("\t").append(pc.toString()).toString());
				SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
			}
			if(url.startsWith("REFINECOUNT\t")) {
				// REFINECOUNT, site, pattern_refine, pattern_cnt
			    String[] splits = tabPat.split(url);
			    // Sums field 3 of every four-field REFINECOUNT record into the refine total.
			    if(splits.length!=4)
			    	continue;
			    SITE_REFINE_COUNT += Long.parseLong(splits[3]);
			}
			if(url.startsWith("http"))
				refineUrls.add(url);			
		}
		long LIMIT = 2000000;
		// When the refine total exceeds 2000000, every PatternCount is scaled by LIMIT/total and
		// truncated; e.g. a total of 5000000 gives mod 0.4, so a count_exact of 7 becomes 2.
		if(SITE_REFINE_COUNT > LIMIT) {
			double mod = (double)LIMIT/(double)SITE_REFINE_COUNT;
			URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("EXCEEDING LIMIT=").append(LIMIT).append("; MOD=").append(mod).append(";").toString());
			for(PatternCount pc :patCountMap.values()) {
				pc.count_exact = (long) (pc.count_exact * mod);
				pc.count_not_exact=(long) (pc.count_not_exact* mod);
				pc.count_parent_total_with_sub=(long) (pc.count_parent_total_with_sub* mod);
				URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append("tweakPatternCount: ").append(pc.pat).append("\t").append(pc.toString()).toString());
			}
		}
					
		URLPatternStatic.logger.log(Level.FINER, new StringBuilder().append(UrlLibrary.getCurTS()).append(" AFTER loaded urls into refineUrls").toString());
		UrlPatternUtility upu = new UrlPatternUtility();
		// Only the collected http lines are built, with no cap.
		upu.buildPatterns(refineUrls);
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);		
			rootPat.merge();
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.println(sb.toString());
		}		
	}
	
	// read from System.in, output to System.out
	static void test4() throws IOException {
		// With no logger level, INFO ends up set. This is the test main runs: it reads up to
		// 2000001 counted URLs from standard input and prints every host's tree to standard
		// output.
		Level level = URLPatternStatic.logger.getLevel();
		if(level==null) {
			level=Level.FINE;
			level=Level.INFO;
		}
		URLPatternStatic.logger.setLevel(level);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		UrlPatternUtility upu = new UrlPatternUtility();
		upu.buildPatterns(System.in, 2000000);
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			rootPat.checkCountOrigins(true);
			URLPatternBuilder.reArrangeChildPatFrags(rootPat);		
			rootPat.checkCountOrigins(true);
			rootPat.merge();
			rootPat.checkCountOrigins(true);
		}
		for(URLPattern rootPat : upu.hostPatMap.values()) {
			StringBuilder sb = new StringBuilder();
			rootPat.writeAll(sb, false);
			System.out.print(sb);
		}
	}	
	
	/**
	 * The level is always CONFIG, whatever the logger had. Each stdin line up to end of input or
	 * "END" names a gzip URL file, which is built, rearranged, merged and printed in turn.
	 */
	static void test5() throws IOException {
		Level level = URLPatternStatic.logger.getLevel();
		if(level==null)
			level=Level.ALL;
		level=Level.CONFIG;
		URLPatternStatic.logger.setLevel(level);
		for (Handler handler : URLPatternStatic.logger.getHandlers()) {
			handler.setLevel(level);
		}
		for (Handler handler : Logger.getAnonymousLogger().getHandlers()) {
			handler.setLevel(level);
		}
		UrlPatternUtility upu = new UrlPatternUtility();
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String inputline=null;
		while( (inputline=br.readLine())!=null && !inputline.equals("END") ) {
				String filename = "/home/user/workspace/scanner/urls/urls."+inputline+".gz";
				InputStream urlInputStream = new GZIPInputStream(new FileInputStream(filename));
				upu.buildPatterns(urlInputStream, 1000000);
				for(URLPattern rootPat : upu.hostPatMap.values()) {
					rootPat.checkCountOrigins(true);
					URLPatternBuilder.reArrangeChildPatFrags(rootPat);		
					rootPat.checkCountOrigins(true);
					rootPat.merge();
					rootPat.checkCountOrigins(true);
				}
				for(URLPattern rootPat : upu.hostPatMap.values()) {
					StringBuilder sb = new StringBuilder();
					rootPat.writeAll(sb, false);
					System.out.print(sb);
				}
				// Clearing both maps together starts the next file with fresh roots for every host
				// and keeps the maps paired.
				upu.hostOriMap.clear();
				upu.hostPatMap.clear();
		}
	}
	
	/**
	 * Runs test4 only.
	 */
	public static void main(String[] args) throws IOException {
		test4();
	}
	
}
