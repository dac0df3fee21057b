/*
 * Builds a pattern tree per host from lists or streams of URLs, and holds pattern counts shared
 * with the refine job. Each URL has its path preprocessed and its host looked up in hostPatMap,
 * where a root pattern is created on first sight, and is then inserted under that root. Callers
 * then run URLPatternBuilder.reArrangeChildPatFrags and merge on each root and dump it with
 * writeAll, as the test methods and the refine job do. The static patCountMap is shared by every
 * instance in the JVM, so its contents belong to whichever site last filled it.
 */
package com.evrovan.web.selector.urlpattern.v2;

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

public class UrlPatternUtility {

  /**
   * Counts for one pattern, read from INFOCOUNT records and scaled down in place when a site is
   * sampled.
   */
  static class PatternCount {
    long count_exact = 0;
    long count_not_exact = 0;
    long count_parent_total_with_sub = 0;
    String site = "";
    String pat = "";
  }

  /**
   * Root pattern per host, sorted by host; one instance collects every host it sees.
   */
  public Map<String, URLPattern> hostPatMap = new TreeMap<String, URLPattern>();

  /**
   * Static and keyed by pattern; the refine reducer clears it at each new site and fills it before
   * building patterns.
   */
  public static Map<String, PatternCount> patCountMap = new TreeMap<String, PatternCount>();

  /**
   * Reads one URL per line; a max_urls_count of zero or less means no limit.
   */
  public void buildPatterns(InputStream is, long max_urls_count)
      throws IOException {

    String line = null;
    int count = 0;
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    while ((line = br.readLine()) != null) {
      String url = line;

      // "http://".length == 7
      if (url.length() < 10)
        continue;
      // skip urls without a slash after the scheme
      int pos = url.indexOf("/", 8);
      if (pos == -1)
        continue;
      int first_slash = url.indexOf('/', 10);
      if (first_slash < 0) {
        continue;
      }
      url = url.substring(0, first_slash + 1)
          + InfoLibrary.PreProcessPath(url.substring(first_slash + 1));
      String host = URLUtils.getDomainWithoutPort(url);

      URLPattern rootPat = hostPatMap.get(host);
      if (rootPat == null) {
        PatternInfo patInfo = new PatternInfo(host);
        rootPat = new URLPattern(patInfo, null);
        hostPatMap.put(host, rootPat);
      }

      // A null result means the URL was not inserted, so it is not counted.
      URLPattern pattern = URLPattern.insertUrl(url, rootPat);
      if (pattern == null)
        continue;
      count++;

      // The check runs after the insert, so with a limit of 1,000,000 the loop ends once 1,000,001
      // URLs have been inserted.
      if (max_urls_count > 0 && count > max_urls_count) {
        break;
      }
      if (count % 10000 == 0) {
        System.err.println("Load Progress: " + count);
      }
    }
  }

  /**
   * Same steps as the stream version but with no limit. Every URL that passes the length and slash
   * checks counts toward progress, whether or not insertUrl took it.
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
      if (rootPat == null) {
        PatternInfo patInfo = new PatternInfo(host);
        rootPat = new URLPattern(patInfo, null);
        hostPatMap.put(host, rootPat);
      }

      URLPattern.insertUrl(url, rootPat);

      progress++;
      if (progress % 10000 == 0) {
        System.err.println("buildPatterns progress: " + progress + ", total "
            + vec.size());
      }

      // Runs the root's origin-count check after each insert rather than once at the end.
      rootPat.checkCountOrigins(true);
    }
  }

  /**
   * Removes the insignificant direct children of pattern and subtracts their origin counts from
   * countChildrenOrigins.
   */
  public void mergeChildren(URLPattern pattern) {
    // drop children that are not significant
    TreeSet<PatFrags> to_be_merged = new TreeSet<PatFrags>();
    for (Map.Entry<PatFrags, URLPattern> childEntry : pattern.children.entrySet()) {
      URLPattern child = childEntry.getValue();
      if (child.isSignificant()) {
        System.out.println("is significant: " + childEntry.getKey());
        continue;
      }

      System.out.println("is not significant: "
          + child.getCountOriginsCached() + ":"
          + pattern.getCountOriginsCached() + " " + childEntry.getKey()
          + " of " + pattern.getPath());
      to_be_merged.add(childEntry.getKey());
    }

    for (PatFrags patFrags : to_be_merged) {
      pattern.countChildrenOrigins -= pattern.children.get(patFrags).countOrigins;
      pattern.children.remove(patFrags);
    }
  }
  
  /**
   * Post-order: every subtree is merged before its parent's own children are merged, so a parent
   * sees children that are already reduced; a leaf returns at once.
   */
  public void merge(URLPattern pattern) {

    if (pattern.children.isEmpty())
      return;

    for (URLPattern child : pattern.children.values()) {
      merge(child);
    }

    // Calls URLPattern's own mergeChildren, not the method above.
    pattern.mergeChildren();
  }

  static void test1() {
    Level level = URLPatternStatic.logger.getLevel();
    // A logger with no level of its own gets ALL, and that level is also set on its handlers and
    // on the anonymous logger's handlers.
    if (level == null) {
      level = Level.ALL;
    }
    URLPatternStatic.logger.setLevel(level);
    Handler[] logger_handlers = URLPatternStatic.logger.getHandlers();
    for (Handler handler : logger_handlers) {
      handler.setLevel(level);
    }
    Handler[] handlers = Logger.getAnonymousLogger().getHandlers();
    for (Handler handler : handlers) {
      handler.setLevel(level);
    }

    ArrayList<String> urls = new ArrayList<String>();

    for (int i = 0; i < 1000; i++) {
      urls.add("http://foo.bar/a1/" + i + "_" + 'a');
    }

    UrlPatternUtility upu = new UrlPatternUtility();

    upu.buildPatterns(urls);

    // Origin counts are checked before and after both rearranging and merging.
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
    Level level = URLPatternStatic.logger.getLevel();
    if (level == null) {
      level = Level.ALL;
    }

    URLPatternStatic.logger.setLevel(level);
    Handler[] logger_handlers = URLPatternStatic.logger.getHandlers();
    for (Handler handler : logger_handlers) {
      handler.setLevel(level);
    }

    Handler[] handlers = Logger.getAnonymousLogger().getHandlers();
    for (Handler handler : handlers) {
      handler.setLevel(level);
    }
    InputStream is = new FileInputStream(filename);

    UrlPatternUtility upu = new UrlPatternUtility();

    // Reads at most about 1,000,000 URLs from the file.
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

  /**
   * Replays the refine reducer for one site from a local file. It parses count records and URLs,
   * scales patCountMap when the refine count passes 2,000,000, then builds, rearranges, merges and
   * prints the patterns. Unlike the reducer, it keeps every URL and sums REFINECOUNT values
   * without keeping one per id.
   */
  static void test3() throws IOException {
    Pattern tabPat = Pattern.compile("\t");
    String filename = "/DATA/user/workspace/patterns/urls.www.tudou.com.albumtop";
    InputStream is = new FileInputStream(filename);
    BufferedReader br = new BufferedReader(new InputStreamReader(is));
    String line = null;

    long SITE_URL_COUNT = 0;
    long SITE_REFINE_COUNT = 0;

    ArrayList<String> refineUrls = new ArrayList<String>();

    while ((line = br.readLine()) != null) {
      int tabPos = line.indexOf('\t');
      if (tabPos < 0)
        continue;
      String url = line.substring(tabPos + 1);
      if (url.startsWith("INFOCOUNT\t")) {
        String[] splits = tabPat.split(url);
        if (splits.length != 7)
          continue;
        PatternCount pc = new PatternCount();
        pc.count_exact = Long.parseLong(splits[4]);
        pc.count_not_exact = Long.parseLong(splits[5]);
        pc.count_parent_total_with_sub = Long.parseLong(splits[6]);
        patCountMap.put(splits[2], pc);
        // Summed as each record is read, so a repeated pattern key adds twice here while the map
        // keeps only one entry.
        SITE_URL_COUNT += pc.count_exact + pc.count_not_exact;
      }

      if (url.startsWith("REFINECOUNT\t")) {
        String[] splits = tabPat.split(url);
        if (splits.length != 4)
          continue;
        SITE_REFINE_COUNT += Long.parseLong(splits[3]);
      }

      if (url.startsWith("http")) {
        refineUrls.add(url);
      }
    }

    long LIMIT = 2000000;

    if (SITE_REFINE_COUNT > LIMIT) {
      double mod = (double) LIMIT / SITE_REFINE_COUNT;
      System.out.println("EXCEEDING LIMIT=" + LIMIT + "; MOD=" + mod + ";");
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

  public static void main(String[] args) throws IOException {
    // Only test1 runs, and it needs no input file.
    test1();

  }

}
