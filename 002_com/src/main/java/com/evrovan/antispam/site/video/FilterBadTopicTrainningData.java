/*
 * Builds a labelled topic-share training set for domains and writes it as a text file and, on
 * stdout, as a Weka dataset. main reads three inputs in order. First comes an ordered topic list,
 * whose positions become attribute indexes. Next comes a labelled URL file that maps each domain
 * to a boolean. Last comes a per-domain topic feature file, where only lines whose domain has a
 * label become rows. Each row holds 100 topic counts divided by the line's total count, plus a
 * nominal 0/1 class.
 */
package com.evrovan.antispam.site.video;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class FilterBadTopicTrainningData {

  public static void main(String[] args) throws IOException {

    // All four paths are positional, and fewer than four exits with status -1 before any file is
    // opened.
    if (args.length < 4) {
      System.err.println("FilterBadTopicTrainningData.jar <topics> <features> <trainSet> <validateSet>");
      System.exit(-1);
    }
    List<String> topics = new ArrayList<String>(100);

    String topicPath = args[0];
    String featurePath = args[1];
    String trainPath = args[2];
    String outputPath = args[3];

    HashMap<String, Boolean> trainData = new HashMap<String, Boolean>(); 
    
    System.err.println("read topic........");
    InputStreamReader isr = new InputStreamReader(new FileInputStream(topicPath),
        Charset.forName("GBK"));
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      // Only lines with at least three tab fields count; the trimmed second field is the topic
      // name, and its list position is its attribute index, so the file order decides which TopicN
      // each topic fills.
      if (lines.length > 2) {
        String topicName = lines[1].trim();
        topics.add(topicName);
      }
    }
    br.close();
    isr.close();

    /****
     * read train data
     ****/
    FastVector atts = new FastVector();
    // 100 numeric attributes come first, then the nominal class, which therefore sits at index
    // 100.
    for (int i = 0; i < 100; i++) {
      atts.addElement(new Attribute("Topic" + (i + 1)));
    }

    FastVector attVals = new FastVector();
    attVals.addElement("0");
    attVals.addElement("1");
    atts.addElement(new Attribute("Type", attVals));

    Instances data = new Instances("AnchorTextClassify", atts, 0);
    
    System.err.println("read train data..................");
    isr = new InputStreamReader(new FileInputStream(
        trainPath), Charset.forName("utf8"));
    br = new BufferedReader(isr);
    line = null;
    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      if (lines.length > 7) {
        String url = lines[2].trim();
        int type = Integer.valueOf(lines[6]);
        String domain = WebUtils.domainOf(url);
        // A type above 1 labels the domain false (class 0, N) and anything else true (class 1, Y);
        // a domain on several lines keeps the label of the last one.
        if(type>1) trainData.put(domain, false);
        else trainData.put(domain, true);
      }else{
        System.err.println("Wrong data : "+line);
      }
    }
    br.close();
    isr.close();

    /*****
     * read features
     *****/
    System.err.println("read feature.........");

    isr = new InputStreamReader(new FileInputStream(featurePath),
        Charset.forName("utf8"));
    br = new BufferedReader(isr);
    OutputStreamWriter osw = new OutputStreamWriter(
        new FileOutputStream(outputPath), Charset.forName("UTF8"));
    BufferedWriter bw = new BufferedWriter(osw);
    line = null;

    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      if (lines.length < 4) {
        continue;
      }

      String domain = lines[0].trim();

      // Unlabelled domains are dropped; a labelled domain on several feature lines yields one row
      // per line.
      if (trainData.containsKey(domain)) {

        StringBuilder sb = new StringBuilder();
        sb.append(domain + "\n");
        List<Double> weights = new ArrayList<Double>(100);
        for (int i = 0; i < 100; i++) {
          weights.add(0.0);
        }

        double word_num = 0.0;
        for (int i = 3; i < lines.length; i++) {
          String[] elements = lines[i].split(":");
          String topic = elements[0];
          // Topic fields start at index 3, are colon-separated, and carry the topic name first and
          // the count in the fourth part.
          double uniq_word_num = Double.valueOf(elements[3]);
          // A topic missing from the topic file gives index -1 and is skipped.
          int index = topics.indexOf(topic);
          if (index < 0) {
            continue;
          }
          // Worked example: two known topics with counts 3 and 1 give word_num 4, and after the
          // division below their shares are 0.75 and 0.25.
          word_num += uniq_word_num;
          weights.set(index, uniq_word_num);
        }

        double[] vals = new double[data.numAttributes()];

        for (int i = 0; i < 100; i++) {
          // If no field named a known topic, word_num is 0 and every share becomes NaN from
          // 0.0/0.0.
          weights.set(i, weights.get(i) / word_num);
          vals[i] = weights.get(i);
          sb.append(weights.get(i) + ",");
        }

        if (trainData.get(domain)) {
          // attVals.indexOf gives the value's position, so the class is stored as 1.0 for true and
          // 0.0 for false.
          vals[data.numAttributes() - 1] = attVals.indexOf("1");
          sb.append("Y\n");
        } else {
          vals[data.numAttributes() - 1] = attVals.indexOf("0");
          sb.append("N\n");
        }

        data.add(new Instance(1.0, vals));
        // Each row is two text lines: the domain, then the comma-terminated shares followed by Y
        // or N.
        bw.write(sb.toString());
      }
    }
    bw.close();
    br.close();
    osw.close();
    isr.close();

    // Instances.toString renders the collected rows in ARFF form.
    System.out.println(data);

  }

}
