/*
 * Classifies candidate blocks of an HTML page as ads with a serialized Weka classifier. The
 * constructor loads the model and connects a TagSoup parser to an HtmlContentHandler. It also
 * builds an empty dataset header of sixteen attributes, the last of which is the class.
 * extractAdBlock parses the page and reads the candidates the handler collected. It turns each
 * PageFeature into a feature vector through getAttributes, adds it to the shared dataset, and
 * keeps as Blocks those the model labels 1. The parser, handler and dataset are fields reused
 * across calls, so successive calls share their state.
 */
package com.evrovan.web.selector.adrecognize;

import com.evrovan.web.selector.urllib.URLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class AdBlockExtractor {
  /**
   * Holds the attribute header and, during one extraction, the vectors of the current page; it is
   * emptied at the start of each call.
   */
  Instances data_set_;
  private Classifier cls_;
  private HtmlContentHandler htmlContentHandler_;
  private Parser parser_;

  /**
   * On any failure the classifier is set to null, which makes extractAdBlock return an empty list
   * instead of throwing.
   */
  public AdBlockExtractor(String model_path) {
    try {
      // load ad classification model
      cls_ = (Classifier) SerializationHelper.read(model_path);

      htmlContentHandler_ = new HtmlContentHandler();
      parser_ = new Parser();
      parser_.setContentHandler(htmlContentHandler_);

      // Nominal values shared by the binary attributes; values[] stores the index of a nominal
      // value, so 1.0 selects "1".
      FastVector fvNominalVal01 = new FastVector();
      fvNominalVal01.addElement("0");
      fvNominalVal01.addElement("1");
      Attribute has_keyword_ad = new Attribute("has_keyword_ad", fvNominalVal01);
      Attribute has_keyword_adsite = new Attribute("has_keyword_adsite", fvNominalVal01);
      Attribute id_endof_num = new Attribute("id_endof_num", fvNominalVal01);
      Attribute src_num = new Attribute("src_num");
      Attribute onload_num = new Attribute("onload_num");
      Attribute src_length = new Attribute("src_length");
      Attribute is_end_of_iframe = new Attribute("is_end_of_iframe", fvNominalVal01);
      Attribute left = new Attribute("left");
      Attribute top = new Attribute("top");
      Attribute width = new Attribute("width");
      Attribute height = new Attribute("height");
      Attribute width_height_ratio = new Attribute("width_height_ratio");
      FastVector fvNominalVal012 = new FastVector();
      fvNominalVal012.addElement("0");
      fvNominalVal012.addElement("1");
      fvNominalVal012.addElement("2");
      Attribute is_out_domain = new Attribute("is_out_domain", fvNominalVal012);
      Attribute is_float = new Attribute("is_float", fvNominalVal012);
      Attribute is_comment = new Attribute("is_comment", fvNominalVal01);
      Attribute is_adblock = new Attribute("is_adblock", fvNominalVal01);

      // The order here must match the order in which getAttributes fills its array, since vectors
      // are read by position.
      FastVector features = new FastVector();
      features.addElement(has_keyword_ad);
      features.addElement(has_keyword_adsite);
      features.addElement(id_endof_num);
      features.addElement(src_num);
      features.addElement(onload_num);
      features.addElement(src_length);
      features.addElement(is_end_of_iframe);
      features.addElement(left);
      features.addElement(top);
      features.addElement(width);
      features.addElement(height);
      features.addElement(width_height_ratio);
      features.addElement(is_out_domain);
      features.addElement(is_float);
      features.addElement(is_comment);
      features.addElement(is_adblock);

      data_set_ = new Instances("dataset", features, 0);
      // The last attribute, is_adblock, is the class the model predicts.
      data_set_.setClassIndex(data_set_.numAttributes() - 1);
    } catch (Exception e) {
      cls_ = null;
      System.err.println("Init model fail.");
      e.printStackTrace();
    }
  }

  /**
   * Returns an empty list when the model failed to load or parsing throws; a candidate whose
   * classification throws is printed and skipped.
   */
  public List<Block> extractAdBlock(String url, String html) {
    List<Block> ads = new ArrayList<Block>();
    if (cls_ == null) {
      System.err.println("model is null.");
      return ads;
    }
    // Drops the previous page's instances so that the running index i lines up with this page's
    // candidates.
    data_set_.delete();
    try {
      parser_.parse(new InputSource(new StringReader(html)));
      Vector<Element> adcandidates = htmlContentHandler_.ads;
      int i = 0;
      for (Element e : adcandidates) {
        PageFeature f = e.feature;
        // A candidate with no positive size falls back to the extent of its children, e.g.
        // child_left 100 and child_right 400 give width 300.
        if (f.width <= 0)
          f.width = f.child_right - f.child_left;
        if (f.height <= 0)
          f.height = f.child_bottom - f.child_top;
        double[] values = getAttributes(f, url);
        // The instance is added to the dataset before classifying so that it carries the attribute
        // header.
        Instance inst = new Instance(1.0, values);
        data_set_.add(inst);

        double result = 0.0;
        try {
          result = cls_.classifyInstance(data_set_.instance(i++));
          // The model returns the index of the predicted class value, so a result of about 1.0
          // means "1", an ad.
          if (Math.abs(result - 1.0) < 0.001) {
            Block ad = new Block();
            ad.xpath = f.xpath;
            ad.left = f.left;
            ad.top = f.top;
            ad.width = f.width;
            ad.height = f.height;
            ads.add(ad);
          }
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (SAXException e) {
      e.printStackTrace();
    }
    return ads;
  }

  /**
   * Builds the sixteen values in attribute order and sets p.is_ad to 1 whenever a keyword or id
   * check fires. attrText joins ids, classes, src and onload; srcText joins only src and onload.
   * Both are lower-cased.
   */
  private double[] getAttributes(PageFeature p, String url) {
    double[] values = new double[data_set_.numAttributes()];

    String attrText = "";
    attrText += p.ids.toString();
    attrText += p.classes.toString();

    String srcText = "";
    attrText += p.src.toString();
    attrText += p.onload.toString();

    srcText += p.src.toString();
    srcText += p.onload.toString();

    attrText = attrText.toLowerCase();
    srcText = srcText.toLowerCase();


    // 1 has_keyword_ad
    int index = 0;
    // Matches "ad" followed by a dash, underscore, slash or digit, or preceded by a dash,
    // underscore or slash. For example, "ad_top" and "left-ad" give 1, while "header" gives 0
    // unless an id or class equals "ad" exactly.
    if (attrText.matches(".*ad[-_/0-9].*") || attrText.matches(".*[-_/]ad.*")) {
      values[index] = 1.0;
      p.is_ad = 1;
    } else {
      boolean flag = false;
      for (int t = 0; t < p.ids.size(); t++) {
        if (p.ids.get(t).equalsIgnoreCase("ad")) {
          values[index] = 1.0;
          p.is_ad = 1;
          flag = true;
          break;
        }
      }
      if (!flag) {
        for (int t = 0; t < p.classes.size(); t++) {
          if (p.classes.get(t).equalsIgnoreCase("ad")) {
            values[index] = 1.0;
            p.is_ad = 1;
            flag = true;
            break;
          }
        }
      }

      if (!flag)
        values[index] = 0.0;
    }
    index++;
    // 2 has_keyword_adsite
    if (url.indexOf("sogou") >= 0 || url.indexOf("baidu") >= 0 || url.indexOf("google") >= 0
        || url.indexOf("taobao") >= 0 || url.indexOf("70e") >= 0) {
      // When the page URL already contains a site keyword, the sources count only if srcText
      // length divided by the number of src entries exceeds 150. For example, 2 entries totalling
      // 400 characters give 200. Otherwise any of the five keywords in srcText counts.
      if (p.src.size() > 0 && srcText.length() / p.src.size() > 150
          && (srcText.indexOf("sogou") >= 0 || srcText.indexOf("baidu") >= 0
              || srcText.indexOf("google") >= 0 || srcText.indexOf("taobao") >= 0)) {
        values[index] = 1.0;
        p.is_ad = 1;
      } else {
        values[index] = 0.0;
      }
    } else if (srcText.indexOf("sogou") >= 0 || srcText.indexOf("baidu") >= 0
        || srcText.indexOf("google") >= 0 || srcText.indexOf("taobao") >= 0
        || srcText.indexOf("70e") >= 0) {
      values[index] = 1.0;
      p.is_ad = 1;
    } else {
      values[index] = 0.0;
    }
    index++;
    // 3 id_endof_num
    int j = 0;
    // j reaches ids.size() only when no id matched, which the check after the loop relies on. For
    // example, "banner2014" ends in four digits and "box_12_34" ends in six digits or underscores.
    for (j = 0; j < p.ids.size(); j++) {
      // id ends with 4 digits, or with 6 digits/underscores
      if (p.ids.get(j).matches(".*[0-9]{4}$")) {
        values[index] = 1.0;
        p.is_ad = 1;
        break;
      } else if (p.ids.get(j).matches(".*[0-9_]{6}$")) {
        values[index] = 1.0;
        p.is_ad = 1;
        break;
      }
    }
    if (j >= p.ids.size())
      values[index] = 0.0;
    index++;
    // 4 src_num
    values[index] = p.src.size();
    index++;
    // 5 onload_num
    values[index] = p.onload.size();
    index++;
    // 6 src_length maximum
    int src_len = 0;
    // Keeps the longest single src string; the value is 0 when there is none.
    for (int k = 0; k < p.src.size(); k++) {
      if (src_len < p.src.get(k).length())
        src_len = p.src.get(k).length();
    }
    values[index] = src_len;
    index++;
    // 7 endof_iframe
    String xpath = p.xpath.toLowerCase();
    if (xpath.endsWith("iframe"))
      values[index] = 1.0;
    else
      values[index] = 0.0;
    index++;
    // 8 left
    int tt = p.left;
    if (tt < 0)
      tt = -1;
    if (tt > 10000)
      tt = 10000;
    values[index] = tt;
    index++;
    // 9 top
    tt = p.top;
    if (tt < 0)
      tt = -1;
    if (tt > 10000)
      tt = 10000;
    values[index] = tt;
    index++;
    // 10 width
    tt = p.width;
    if (tt < 0)
      tt = -1;
    if (tt > 10000)
      tt = 10000;
    values[index] = tt;
    index++;
    // 11 height
    tt = p.height;
    if (tt < 0)
      tt = -1;
    if (tt > 10000)
      tt = 10000;
    values[index] = tt;
    index++;
    // 12 width / height (long / wide)
    if (p.height > 0 && p.width > 0) {
      // Ratio to one decimal, capped at 10, computed from the unclamped sizes. Width 300 and
      // height 250 give round(12) = 12, so 1.2. Width 1000 and height 50 give 200, capped to 100,
      // so 10.0.
      long temp = Math.round((double) p.width * 10.0 / (double) p.height);
      if (temp > 100)
        temp = 100;
      values[index] = (double) temp / 10.0;
    } else
      values[index] = 0.0;
    index++;
    // 13 is_out_domain
    if (p.src.size() > 0) {
      // Compares the main domain of the page with that of the first src: 1 when they match, 0 when
      // they differ, and 2 when either is null or there is no src.
      String domain = URLUtils.getMainDomain(url);
      String domain2 = URLUtils.getMainDomain(p.src.get(0));
      if (domain != null && domain2 != null) {
        if (domain.equalsIgnoreCase(domain2)) {
          values[index] = 1.0;
        } else {
          values[index] = 0.0;
        }

      } else {
        values[index] = 2.0;
      }
    } else {
      values[index] = 2.0;
    }
    index++;
    // 14 is_float
    if (p.style.toString().indexOf("z-index") >= 0 && p.style.toString().indexOf("fixed") >= 0) {
      // Set only when the style text contains both "z-index" and "fixed".
      values[index] = 1.0;
    } else {
      values[index] = 0.0;
    }
    index++;
    // 15 is_comment
    if (attrText.indexOf("comment") >= 0)
      values[index] = 1.0;
    else
      values[index] = 0.0;
    index++;

    // 16 is_adblock / not modify
    values[index] = 0.0;

    // The class slot is left 0 because the model supplies the label.
    return values;
  }

  /**
   * Runs the extractor on two local HTML files with fixed page URLs. For each file it prints the
   * URL, then " #### 1__" followed by xpath, left, top, width and height for every ad.
   */
  public static void main(String[] args) throws IOException {
    FileInputStream f_stream = new FileInputStream(new File("t.html"));
    byte[] bs = new byte[4194304];
    // Makes a single read into a 4 MiB buffer; only the bytes it returns are decoded as UTF-8.
    int len = f_stream.read(bs);
    String s = new String(bs, 0, len, "UTF-8");

    // Load model and init ad extractor
    AdBlockExtractor ad_extractor = new AdBlockExtractor("adblock.model");

    String url = "http://www.56.com/u71/v_NTc4NjE4MjA.html";
    List<Block> ads = ad_extractor.extractAdBlock(url, s);
    String out = url;
    for (int i = 0; i < ads.size(); i++) {
      Block p = ads.get(i);
      out += " #### 1__" + p.xpath + " " + p.left + " " + p.top + " " + p.width + " " + p.height;
    }
    System.out.println(out);

    f_stream = new FileInputStream(new File("t2.html"));
    bs = new byte[4194304];
    len = f_stream.read(bs);
    s = new String(bs, 0, len, "UTF-8");
    url = "http://www.wanmeishijie8.com/tuku/5179.html";
    ads = ad_extractor.extractAdBlock(url, s);
    out = url;
    for (int i = 0; i < ads.size(); i++) {
      Block p = ads.get(i);
      out += " #### 1__" + p.xpath + " " + p.left + " " + p.top + " " + p.width + " " + p.height;
    }
    System.out.println(out);
  }
}
