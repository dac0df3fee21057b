/*
 * Runs a Hadoop MapReduce job that checks guessed mobile URLs against the desktop pages they were
 * guessed from. The mapper reads stored crawled pages and keeps only URLs listed in
 * guessed_urls.txt. It inflates and decodes each body, then parses it with TagSoup through
 * OutlinkHandler. It emits records keyed by desktop URL: "pc" records for pages fetched with the
 * desktop user agent, and "wap" records, which also carry the final URL, for pages judged mobile.
 * The reducer joins both kinds per desktop URL and writes each mobile URL whose tag-string score
 * from PageSimilarityCalculator.minEditDistance reaches 0.1.
 */
package com.evrovan.web.selector.wapdig;

import com.evrovan.antispam.mapreduce.fileformat.GBKOutputFormat;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageInputFormatV3;
import com.evrovan.antispam.mapreduce.fileformat.OriginPageWritable;
import com.evrovan.web.selector.wapcoverage.PageSimilarityCalculator;

import info.monitorenter.cpdetector.io.ByteOrderMarkDetector;
import info.monitorenter.cpdetector.io.CodepageDetectorProxy;
import info.monitorenter.cpdetector.io.JChardetFacade;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.Inflater;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GuessedWapSiteMiner extends Configured implements Tool {

  private static class ScanMapper extends
      Mapper<ImmutableBytesWritable, OriginPageWritable, Text, Text> {
    /**
     * Reused across map calls; map reassigns it to value.url or the redirect target, and isWapPage
     * reads it, so it must be set before isWapPage runs.
     */
    Text url = new Text();
    Text val = new Text();
    Text title = new Text();
    /**
     * Holds the trimmed parsed title of the current page, and isWapPage reads it.
     */
    Text title_parser = new Text();
    /**
     * Set by getHtmlPage from the Original-Size attribute, or to "0" when that attribute is
     * absent.
     */
    Text page_size = new Text();
    private CodepageDetectorProxy codepageDetectorProxy = CodepageDetectorProxy
        .getInstance();
    private Parser parser = new Parser();
    private OutlinkHandler htmlContentHandler = new OutlinkHandler();
    SimpleDateFormat format = new SimpleDateFormat(
        "EEE MMM dd HH:mm:ss yyyy", Locale.US);
    /**
     * Maps a guessed wap URL to every pc URL that guessed it, so one mobile page can fan out into
     * several records in map.
     */
    HashMap<String, ArrayList<String>> wap2pc = new HashMap<String, ArrayList<String>>();
    HashSet<String> pcurls = new HashSet<String>();

    @Override
    protected void setup(Context context) throws IOException,
        InterruptedException {
      System.out.println(((FileSplit) context.getInputSplit()).getPath());

      // cpdetector
      codepageDetectorProxy.add(new ByteOrderMarkDetector());
      codepageDetectorProxy.add(JChardetFacade.getInstance());
      parser.setContentHandler(htmlContentHandler);

      // load guessed url pairs: pc url, then guessed wap url
      BufferedReader reader = new BufferedReader(new FileReader(new File(
          "guessed_urls.txt")));
      String line;
      while ((line = reader.readLine()) != null) {
        String[] segs = line.split("\t");
        pcurls.add(segs[0]);
        if (wap2pc.containsKey(segs[1])) {
          wap2pc.get(segs[1]).add(segs[0]);
        } else {
          ArrayList<String> v = new ArrayList<String>();
          v.add(segs[0]);
          wap2pc.put(segs[1], v);
        }
      }
      reader.close();
    }

    public boolean isMobileUrl(String url) {
      url = url.toLowerCase();
      if (url.indexOf("wap") >= 0 || url.indexOf("mobile") >= 0
          || url.indexOf("shouji") >= 0 || url.indexOf("3g") >= 0
          || url.indexOf("/m/") >= 0 || url.indexOf("/m.") >= 0
          || url.indexOf(".m.") >= 0 || url.indexOf("android") >= 0
          || url.indexOf("touch") >= 0 || url.indexOf("/i.") >= 0
          || url.indexOf("phone") >= 0 || url.indexOf("mobi") >= 0
          || url.endsWith("/m")) {
        return true;
      }
      return false;

    }

    /**
     * Returns null for an empty body, a missing Original-Size, a declared size above 1<<22
     * (4194304 bytes), a short inflate, or any other exception.
     */
    public String getHtmlPage(OriginPageWritable value) {
      if (value.body.getLength() > 0) {
        int rc = 0;
        try {
          Inflater decompresser = new Inflater();
          OriginPageWritable.Attribute originSizeAttr = value
              .getAttribute("Original-Size");
          if (originSizeAttr == null) {
            page_size.set("0");
            throw new IOException("NULL Original-Size");
          }
          page_size.set(originSizeAttr.val.toString());
          int originalSize = Integer.parseInt(originSizeAttr.val.toString());

          // make sure the page is valid
          if (originalSize > (1 << 22)) {
            rc = 1;
            throw new Exception("error");
          }
          decompresser.setInput(value.body.get(), value.body.getOffset(),
              value.body.getLength());
          // The buffer is exactly the declared size, so one inflate call must fill it; any shorter
          // result counts as failure.
          byte[] output = new byte[originalSize];
          int resultLength = decompresser.inflate(output);
          if (resultLength != originalSize) {
            rc = 2;
            throw new Exception("error");
          }
          decompresser.end();

          // parse charset and convert string by charset detector
          ByteArrayInputStream in = new ByteArrayInputStream(output);
          // The detector examines at most the first 50000 bytes of the inflated page.
          Charset charset = codepageDetectorProxy.detectCodepage(in, 50000);
          String htmlPage = new String(output, 0, resultLength, charset);
          return htmlPage;

        } catch (Exception e) {
          return null;
        }
      }
      return null;
    }

    public String getWapBasicPrefix(String url) {
      // get invariant prefix of url
      int site_end;
      String path;
      String site;
      String pure_site;
      int begin = 0;
      String head = "";
      if (url.startsWith("http://")) {
        begin = 7;
      } else if (url.startsWith("https://")) {
        begin = 8;
      } else if (url.startsWith("ftp://")) {
        begin = 6;
      }

      site_end = url.indexOf("/", begin);
      // A URL without a path gets a trailing slash, and site_end becomes its full length, so site
      // keeps that slash.
      if (site_end < 0) {
        url = url + "/";
        site_end = url.length();
      }

      site = url.substring(0, site_end);
      int path_end = url.length() - 1;
      // /xxx/show?202.html,remove /202.html
      while (path_end > site_end && url.charAt(path_end) != '/')
        path_end--;

      path = url.substring(0, path_end);
      pure_site = site.substring(begin);

      // full site is wap
      if (pure_site.startsWith("m.") || pure_site.startsWith("wap.")
          || pure_site.startsWith("3g.") || pure_site.startsWith("mobile.")
          || pure_site.startsWith("touch.")) {
        path = site;
      }
      else if (url.endsWith("wap.asp")) {
        path = url;
      }
      return path;
    }

    /**
     * Clears and refills wap_links with the current page's out-links that look mobile, then
     * decides whether the page is mobile. It depends on the parser having just run on this page.
     * If the URL has mobile=yes or mobile=2, links must carry the same parameter; otherwise they
     * must start with getWapBasicPrefix of the URL.
     */
    public boolean isWapPage(ArrayList<String> wap_links) {
      int wap_link = 0;
      int all_link = 0;
      wap_links.clear();
      String wap_url = url.toString();
      String prefix = getWapBasicPrefix(wap_url);
      for (String link : htmlContentHandler.out_links) {
        all_link++;
        if (wap_url.indexOf("mobile=yes") >= 0) {
          if (link.indexOf("mobile=yes") >= 0) {
            wap_link++;
            wap_links.add(link);
          }
          continue;
        }
        if (wap_url.indexOf("mobile=2") >= 0) {
          if (link.indexOf("mobile=2") >= 0) {
            wap_link++;
            wap_links.add(link);
          }
          continue;
        }
        if (link.startsWith(prefix)) {
          wap_link++;
          wap_links.add(link);
        }
      }
      // At least two matching links are required before the title and meta checks.
      if (wap_link < 2) {
        return false;
      }

      String title = title_parser.toString();
      title = title.toLowerCase();
      // The title is lowercased first, so "WAP" also matches; the Chinese keywords are mobile-site
      // and touchscreen-version terms.
      if (title.indexOf("手机网") >= 0 || title.indexOf("手机版") >= 0
          || title.matches(".*手机.*网.*") || title.indexOf("wap") >= 0
          || title.indexOf("触屏") >= 0) {
        return true;
      } else {
        HashMap<String, String> meta_map = htmlContentHandler.meta_map;
        // Any viewport meta counts as mobile, whatever its content.
        if (meta_map.containsKey("viewport")) {
          return true;
        }
        if (meta_map.containsKey("description")) {
          String desc = meta_map.get("description").toLowerCase();
          if (desc.indexOf("手机版") >= 0 || desc.indexOf("触屏版") >= 0
              || desc.indexOf("wap版") >= 0)
            return true;
        }
      }
      return false;
    }

    @Override
    protected void map(ImmutableBytesWritable key, OriginPageWritable value,
        Context context) throws IOException, InterruptedException {
      // These fields persist across records, so they are cleared before the early returns below.
      title.clear();
      title_parser.clear();

      if (key == null) {
        context.getCounter("SCANNER", "NullKey").increment(1l);
        return;
      }

      if (value == null) {
        context.getCounter("SCANNER", "NullValue").increment(1l);
        return;
      }

      String err_reason = "";

      // Pages with an Error-Reason attribute are dropped without output.
      OriginPageWritable.Attribute errorCodeAttr = value
          .getAttribute("Error-Reason");
      if (errorCodeAttr != null) {
        err_reason = "Error-Reason: " + errorCodeAttr.val;
        return;
      }

      url = value.url;
      // the user agent is given by the input directory name
      String path = ((FileSplit) context.getInputSplit()).getPath().getParent()
          .toString();
      String ua = "";
      if (path.endsWith("pcua")) {
        ua = "pcua";
      } else {
        ua = "wapua";
      }

      // get the original pc url for guessed wap url
      String original_pc_url = "";
      ArrayList<String> original_pc_urls = new ArrayList<String>();

      // The lookup uses the requested URL before any redirect: desktop pages must be listed pc
      // URLs, and mobile pages must be listed guessed wap URLs.
      if (ua.equals("pcua")) {
        if (!pcurls.contains(url.toString())) {
          return;
        }
        original_pc_url = url.toString();
      } else {
        if (!wap2pc.containsKey(url.toString())) {
          return;
        }
        original_pc_urls = wap2pc.get(url.toString());
      }

      // get redirected url
      OriginPageWritable.Attribute redirected_url = value
          .getAttribute("Final-Redirect");
      // The redirect replaces url after the lookup, so wap records carry the landing URL, and a
      // mobile fetch whose landing URL has no mobile marker is dropped.
      if (redirected_url != null && redirected_url.val.toString().length() > 0) {
        url = redirected_url.val;
      }
      if (ua.equals("wapua") && !isMobileUrl(url.toString())) {
        return;
      }

      String htmlPage = getHtmlPage(value);
      if (htmlPage == null || htmlPage.length() == 0) {
        return;
      }
      // parser
      htmlContentHandler.setUrl(url.toString());
      try {
        parser.parse(new InputSource(new StringReader(htmlPage)));
      } catch (SAXException e) {
        e.printStackTrace();
        return;
      }
      if (htmlPage != null && htmlPage.length() > 0) {
        String title;
        title_parser.set(htmlContentHandler.title.toString().trim());
        if (title_parser == null || title_parser.toString().length() == 0) {
          title_parser.set("NULL");
        }
        title = title_parser.toString();
        // Strips tabs, newlines, underscores, pipes, hyphens and spaces from the title, so it
        // cannot add tab-separated fields to the record.
        title = title.replaceAll("[\t\n_|\\- ]", "");
        if (ua.equals("pcua")) {
          String tags = htmlContentHandler.tags.toString();
          // A "NULL" placeholder keeps the field present, because String.split in the reducer
          // drops trailing empty strings.
          if (tags.length() == 0) {
            tags = "NULL";
          }
          String metas = htmlContentHandler.metas.toString();
          if (metas.length() == 0) {
            metas = "NULL";
          }
          // Record layout is "pc\ttitle\ttags\tmetas", keyed by the desktop URL.
          context.write(new Text(original_pc_url), new Text("pc\t" + title
              + "\t" + tags + "\t" + metas));
        } else {
          // filter out pages that have no real mobile version
          // 猜错了
          if (htmlPage.indexOf("您访问的页面无手机页面") >= 0
              || htmlPage.indexOf("Your phone to access the page without the page") >= 0) {
            context.getCounter("Monitor", "no mobile version").increment(1l);
            return;
          }
          ArrayList<String> wap_links = new ArrayList<String>();
          if (isWapPage(wap_links)) {
            StringBuffer wap_links_str = new StringBuffer();
            for (String link : wap_links) {
              wap_links_str.append(link + " ");
            }
            // set tags and metas
            String tags = htmlContentHandler.tags.toString();
            if (tags.length() == 0) {
              tags = "NULL";
            }
            String metas = htmlContentHandler.metas.toString();
            if (metas.length() == 0) {
              metas = "NULL";
            }
            // Writes one "wap\ttitle\ttags\tmetas\tfinalUrl" record per desktop URL that guessed
            // this mobile URL.
            for (String pc_url : original_pc_urls) {
              context.write(new Text(pc_url), new Text("wap\t" + title + "\t"
                  + tags + "\t" + metas + "\t" + url.toString()));
            }
            return;
          }
        }
      }
    }
  }

  /**
   * For each desktop URL, the last "pc" record seen wins. "wap" records are deduplicated by final
   * URL (field 4), and the first one seen is kept.
   */
  private static class ScanReducer extends Reducer<Text, Text, Text, Text> {
    @Override
    public void reduce(Text key, Iterable<Text> values, Context context)
        throws IOException, InterruptedException {
      ArrayList<String> wap_ua_vals = new ArrayList<String>();
      HashSet<String> wap_urls = new HashSet<String>();
      String pc_ua_val = "";
      for (Text val : values) {

        String[] segs = val.toString().split("\t");
        String ua = segs[0];
        if (ua.equals("pc")) {
          pc_ua_val = val.toString();
          continue;
        }
        // make sure no multi wap urls for one pc page
        if (!wap_urls.contains(segs[4])) {
          wap_ua_vals.add(val.toString());
          wap_urls.add(segs[4]);
        }
      }

      // there is a pc page and wap version pages
      if (pc_ua_val.length() == 0 || wap_ua_vals.size() == 0)
        return;

      String[] segs = pc_ua_val.split("\t");
      String pc_tags = segs[2];
      String pc_metas = segs[3];
      String pc_title = segs[1];

      // for each wap page
      for (String wap_ua_val : wap_ua_vals) {
        String wap_tags = "";
        String wap_metas = "";
        String wap_url = "";
        String wap_title = "";

        String[] segs2 = wap_ua_val.split("\t");
        wap_tags = segs2[2];
        wap_metas = segs2[3];
        wap_url = segs2[4];
        wap_title = segs2[1];

        // calc similar between pc and wap
        Double d1 = PageSimilarityCalculator.minEditDistance(pc_tags, wap_tags);
        if (d1 >= 0.1) {
          context.write(new Text(wap_url), new Text(wap_title + "\t"
              + key.toString()));
        }
      }
    }
  }

  /**
   * Input records arrive as (ImmutableBytesWritable, OriginPageWritable) through
   * OriginPageInputFormatV3, and GBKOutputFormat writes the result. Returns 0 when the job
   * succeeds and 1 otherwise.
   */
  public int run(String[] args) throws Exception {
    Job job = new Job(getConf(), "GuessedWapSiteMiner");
    job.setJarByClass(getClass());
    job.setMapperClass(ScanMapper.class);
    job.setReducerClass(ScanReducer.class);
    job.setMapOutputKeyClass(Text.class);
    job.setMapOutputValueClass(Text.class);

    job.setInputFormatClass(OriginPageInputFormatV3.class);
    job.setOutputFormatClass(GBKOutputFormat.class);

    return job.waitForCompletion(true) ? 0 : 1;
  }

  /**
   * ToolRunner applies generic Hadoop options to the configuration before calling run.
   */
  public static void main(String[] args) throws Exception {
    Tool tool = new GuessedWapSiteMiner();
    System.exit(ToolRunner.run(tool, args));
  }
}
