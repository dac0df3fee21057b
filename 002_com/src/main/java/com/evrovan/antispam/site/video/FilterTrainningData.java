/*
 * Builds a labelled training set of per-domain topic weights and writes it as a text file and, on
 * stdout, as a Weka dataset. main first loads the ordered topic list. It then turns each
 * qualifying feature line into a 100-slot weight vector, keyed by domain. Finally it walks the
 * labelled URL file and emits one row for each labelled URL whose domain got a vector.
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

public class FilterTrainningData {

  public static void main(String[] args) throws IOException {

    List<String> topics = new ArrayList<String>(100);
    HashMap<String, List<Double>> features = new HashMap<String, List<Double>>();

    // Five positional arguments are read with no count check: topics, features, labelled URLs,
    // output path and the anchor-count floor.
    String topicPath = args[0];
    String featurePath = args[1];
    String trainPath = args[2];
    String outputPath = args[3];
    int maxAnchorNum = Integer.valueOf(args[4]);

    System.err.println("read topic........");
    InputStreamReader isr = new InputStreamReader(new FileInputStream(topicPath),
        Charset.forName("GBK"));
    BufferedReader br = new BufferedReader(isr);
    String line = null;
    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      // Only lines with at least three tab fields count; the trimmed second field is the topic
      // name, and its list position is its attribute index.
      if (lines.length > 2) {
        String topicName = lines[1].trim();
        topics.add(topicName);
      }
    }
    br.close();

    /*****
     * read features
     *****/
    System.err.println("read feature.........");

    isr = new InputStreamReader(new FileInputStream(featurePath),
        Charset.forName("utf8"));
    br = new BufferedReader(isr);
    line = null;
    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      if (lines.length > 2) {
        String domain = lines[0].trim();
        List<Double> weights = new ArrayList<Double>(100);
        for (int i = 0; i < 100; i++) {
          weights.add(0.0);
        }

        // Field 1 is the anchor count, which both filters the domain and divides every feature;
        // only domains above maxAnchorNum get a vector, so the rest never produce rows.
        int anchor_num = Integer.valueOf(lines[1]);
        // Reads exactly fields 2 to 11, so a shorter line is skipped.
        if (anchor_num > maxAnchorNum && lines.length >= 12) {
          for (int i = 2; i < 12; i++) {
            String[] elements = lines[i].split(":");
            String topic = elements[0];
            String feature = elements[1];
            int index = topics.indexOf(topic);
            // A topic missing from the topic file gives index -1 and is skipped.
            if (index < 0) {
              continue;
            }
            // Worked example: anchor_num 50 and field "t:10" give weight 0.2 at t's index, and
            // topics not among the ten fields stay 0.
            weights.set(index, Double.valueOf(feature) / anchor_num);
          }
          // A domain on several qualifying lines keeps the vector of the last one.
          features.put(domain, weights);
        }
      }
    }
    br.close();
    isr.close();

    /****
     * read train data
     ****/
    FastVector atts = new FastVector();
    for (int i = 0; i < 100; i++) {
      atts.addElement(new Attribute("Topic" + (i + 1)));
    }

    FastVector attVals = new FastVector();
    attVals.addElement("0");
    attVals.addElement("1");
    atts.addElement(new Attribute("Type", attVals));

    Instances data = new Instances("VideoCollection", atts, 0);
    
    System.err.println("read train data..................");
    isr = new InputStreamReader(new FileInputStream(
        trainPath), Charset.forName("utf8"));
    br = new BufferedReader(isr);
    OutputStreamWriter osw = new OutputStreamWriter(
        new FileOutputStream(outputPath), Charset.forName("UTF8"));
    BufferedWriter bw = new BufferedWriter(osw);
    line = null;
    while ((line = br.readLine()) != null) {
      String[] lines = line.split("\t");
      if (lines.length > 7) {
        String url = lines[2].trim();
        int type = Integer.valueOf(lines[6]);
        String domain = WebUtils.domainOf(url);
       
        StringBuilder sb = new StringBuilder();
        sb.append(domain + "\t");
        
        List<Double> weights = features.get(domain);
        // Labelled URLs whose domain has no vector are skipped, while a domain that recurs in the
        // labelled file yields a row each time.
        if ( weights == null ) {
          continue;
        }
        
        double[] vals = new double[data.numAttributes()];

        for (int i = 0; i < 100; i++) {
          vals[i] = weights.get(i);
          sb.append(weights.get(i)+",");
        }

        // A type above 1 is class 0 and anything else class 1; the text line keeps the raw type
        // number, not the class.
        if(type>1){
          vals[data.numAttributes() - 1] = attVals.indexOf("0");
          sb.append(type+"\n");
        } else {
          vals[data.numAttributes() - 1] = attVals.indexOf("1");
          sb.append(type+"\n");
        }

        data.add(new Instance(1.0, vals));
        // Text line format: domain, a tab, the 100 weights each followed by a comma, then the
        // type.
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
