/*
 * Builds one tree of URL patterns per host from URLs given as a list or as lines of a stream, then
 * folds weak branches into their parents. Each accepted URL gets its path normalized by
 * InfoLibrary.PreProcessPath and is sent to its host's root pattern, which is created on first
 * sight. It is then added with URLPattern.insertUrl, and the returned pattern has count_
 * incremented. The test methods show the order the steps need: build patterns, then call
 * reArrangeChildPatFrags and merge on each root, then call writeAll to print.
 */
package com.evrovan.web.selector.urlpattern.v1;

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
import java.util.regex.Pattern;

import org.apache.commons.lang.mutable.MutableLong;

public class UrlPatternUtility {
    /**
     * Root pattern per host without port. As a TreeMap it yields roots in sorted host order, and
     * it keeps growing across buildPatterns calls on one instance.
     */
    public Map<String, URLPattern> hostPatMap = new TreeMap<String, URLPattern>();
    static class PatternCount
    {
	long count_exact = 0;
	long count_not_exact = 0;
	long count_parent_total_with_sub = 0;
	String site = "";
	String pat = "";
    }
    /**
     * Static, so it is shared by all instances and kept between calls; it is keyed by the third
     * tab field of an INFOCOUNT record.
     */
    public static Map<String, PatternCount> patCountMap = new TreeMap<String, PatternCount>();

    /** build patterns from urls read one per line
     * 
     */
    public void buildPatterns(InputStream in, long max_urls_count) throws IOException {
	String line = null;
	int count = 0;
	BufferedReader br = new BufferedReader(new InputStreamReader(in));
	while((line = br.readLine()) != null) {
	    String url = line;
	    if(url.length()<10)
		continue;
	    int pos = url.indexOf("/", 8);
	    if(pos==-1)
		continue;
	    int first_slash = url.indexOf('/', 10);
	    if(first_slash<0)
		continue;

	    url = url.substring(0, first_slash+1) + InfoLibrary.PreProcessPath(url.substring(first_slash+1));
	    String host = URLUtils.getDomainWithoutPort(url);
	    URLPattern rootPat = hostPatMap.get(host);
	    if(rootPat==null) {
		PatternInfo patInfo = new PatternInfo(host);
		rootPat = new URLPattern(patInfo, null);
		hostPatMap.put(host, rootPat);
	    }
	    URLPattern pattern = URLPattern.insertUrl(url, rootPat);
	    if(pattern==null)
		continue;
	    pattern.count_ ++;
	    ++count;
	    // A limit of zero or less reads the whole stream.
	    if(max_urls_count>0 && count>max_urls_count)
		break;
	    if(count%10000 == 0)
		System.err.println("Load Progress: "+count);
	}
    }
    /**
     * build patterns from normal url, vector format
     * @param vec the urls
     */
    public void buildPatterns(List<String> vec) {
	int progress = 0;
	for(String url: vec) {
	    if(url.length()<10)
		continue;
	    int pos = url.indexOf("/", 8);
	    if(pos==-1)
		continue;
	    int first_slash = url.indexOf('/', 10);
	    if(first_slash<0)
		continue;

	    url = url.substring(0, first_slash+1) + InfoLibrary.PreProcessPath(url.substring(first_slash+1));
	    String host = URLUtils.getDomainWithoutPort(url);
	    URLPattern rootPat = hostPatMap.get(host);
	    if(rootPat == null)
	    {
		PatternInfo patInfo = new PatternInfo(host);
		rootPat = new URLPattern(patInfo, null);
		hostPatMap.put(host, rootPat);
	    }
	    URLPattern pattern = URLPattern.insertUrl(url, rootPat);
	    pattern.count_++;
	    progress ++;
	    if(progress%10000 == 0)
		System.err.println("buildPatterns progress: "+progress+", total "+vec.size());
	}
    }
    /**
     * Folds every child that isSignificant rejects into this pattern's count_ and then drops that
     * child. Keys are gathered first and removed in a second loop, because removing from children
     * during its own iteration would throw ConcurrentModificationException.
     */
    public void mergeChildren(URLPattern pattern) {
	pattern.updateChildrenCount();

	TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
	for(Map.Entry<PatFrags, URLPattern> childEntry: pattern.children.entrySet()) {
	    URLPattern child = childEntry.getValue();
	    child.updateChildrenCount();
	    if(child.isSignificant()) {
		System.out.println("is significant: "+childEntry.getKey());
		continue;
	    }
	    System.out.println("is not significant: "+
		    child.getCountWithChildren()+":"+
		    pattern.getCountWithChildren()+" "+
		    childEntry.getKey()+" of "+pattern.getPath());
	    to_be_merged.add(childEntry.getKey());
	}
	for(PatFrags patFrags: to_be_merged) {
	    merge2Patterns(pattern, pattern.children.get(patFrags));
	    pattern.children.remove(patFrags);
	}
    }
    /**
     * addTotalTo sums src's totals into the zeroed counter, which is then added to dst.count_.
     * Removing src is the caller's job.
     */
    void merge2Patterns(URLPattern dst, URLPattern src) {
	MutableLong tmp_count = new MutableLong(0);
	src.addTotalTo(tmp_count);
	dst.count_ += tmp_count.toLong();
    }
    /**
     * Works post-order: each child subtree is merged before the pattern itself, so parents see
     * children that are already reduced. The last step is URLPattern's own mergeChildren, not the
     * method of this class.
     */
    public void merge(URLPattern pattern) {

	if(pattern.children.isEmpty())
	    return;
	for(URLPattern child: pattern.children.values())
	    merge(child);

	pattern.mergeChildren();
    }
    static void test1() {
	ArrayList<String> urls = new ArrayList<String>();
	for(int i=0;i<1000;++i) {
	    urls.add("http://foo.bar/a1/" + i + "_" + "a");
	}

	UrlPatternUtility upu = new UrlPatternUtility();
	upu.buildPatterns(urls);
	for(URLPattern rootPat: upu.hostPatMap.values()) {
	    rootPat.reArrangeChildPatFrags();
	    upu.merge(rootPat);
	}

	for(URLPattern rootPat: upu.hostPatMap.values()) {
	    StringBuilder sb = new StringBuilder();
	    rootPat.writeAll(sb);
	    System.out.print(sb);
	}
    }
    static void test2(String filename) throws IOException {
	InputStream is = new FileInputStream(filename);
	UrlPatternUtility upu = new UrlPatternUtility();
	upu.buildPatterns(is, 1000000);
	for(URLPattern rootPat: upu.hostPatMap.values()) {
	    rootPat.reArrangeChildPatFrags();
	    upu.merge(rootPat);
	}

	for(URLPattern rootPat: upu.hostPatMap.values()) {
	    StringBuilder sb = new StringBuilder();
	    rootPat.writeAll(sb);
	    System.out.print(sb);
	}
    }
    /**
     * Uses only the text after each line's first tab. INFOCOUNT records with seven fields fill
     * patCountMap, REFINECOUNT records with four fields add their last field to SITE_REFINE_COUNT,
     * and lines starting with http become the URLs to build from.
     */
    static void test3() throws IOException {
	Pattern tabPat = Pattern.compile("\t");
	InputStream is = new FileInputStream( "/DATA/sampleuser/workspace/patterns/urls.www.tudou.com.albumtop");
	BufferedReader br = new BufferedReader(new InputStreamReader(is));
	String line = null;
	long SITE_URL_COUNT = 0;
	long SITE_REFINE_COUNT = 0;
	ArrayList<String> refineUrls = new ArrayList<String>();
	while((line = br.readLine()) != null) {
	    int tabPos = line.indexOf('\t');
	    if(tabPos < 0)
		continue;
	    String url = line.substring(tabPos + 1);
	    if(url.startsWith("INFOCOUNT\t")) {
		String [] splits = tabPat.split(url);
		if(splits.length != 7)
		    continue;
		PatternCount pc = new PatternCount();
		pc.count_exact = Long.parseLong(splits[4]);
		pc.count_not_exact = Long.parseLong(splits[5]);
		pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
		patCountMap.put(splits[2], pc);
		SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
	    }
	    if(url.startsWith("REFINECOUNT\t")) {
		String [] splits = tabPat.split(url);
		if(splits.length != 4)
		    continue;
		SITE_REFINE_COUNT += Long.parseLong(splits[3]);
	    }
	    if(url.startsWith("http")) {
		refineUrls.add(url);
	    }
	}
	final long LIMIT = 2000000;
	// Above 2000000, every stored count is scaled by LIMIT/SITE_REFINE_COUNT. With a total of
	// 4000000, mod is 0.5 and a count_exact of 7 becomes 3, because the compound assignment
	// truncates back to long.
	if(SITE_REFINE_COUNT>LIMIT) {
	    double mod = (double)LIMIT/(double)SITE_REFINE_COUNT;
	    System.out.println("EXCEEDING LIMIT="+LIMIT+"; MOD="+mod+";");
	    for(PatternCount pc: patCountMap.values()) {
		pc.count_exact *= mod;
		pc.count_not_exact *= mod;
		pc.count_parent_total_with_sub *= mod;
	    }
	}
	UrlPatternUtility upu = new UrlPatternUtility();
	upu.buildPatterns(refineUrls);
	for(URLPattern rootPat: upu.hostPatMap.values()) {
	    rootPat.reArrangeChildPatFrags();
	    upu.merge(rootPat);

	    StringBuilder sb = new StringBuilder();
	    rootPat.writeAll(sb);
	    System.out.println(sb.toString());
	}
    }
    /**
     * Takes the URL file path as its first argument.
     */
    public static void main(String [] args) throws IOException {
	test2(args[0]);
    }
}
