/*
 * Builds a Weka training set of per-domain topic distributions from local files. Topic names from
 * topic.lst fix the position of each of 100 numeric attributes. Labels from labeled2.txt map each
 * domain to a boolean class, and feature.lst rows for labeled domains become normalized topic
 * weight vectors. Each vector is written both to a plain text file and, with its nominal class, to
 * an ARFF file.
 */
package com.evrovan.antispam.extensive.domain;

import com.evrovan.antispam.util.WebUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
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
import weka.core.converters.ArffSaver;

public class TrainningDataPrepare {

	public static void main(String[] args) throws IOException {
		List<String> topics = new ArrayList<String>(100);
		//代表一百个分类
		String topicPath = "D://edomain/topic.lst";
		String featurePath = "D://edomain/feature.lst";
		String trainPath = "D://edomain/labeled2.txt";
		String outputPath = "D://edomain/output.txt";
		File f = new File("D://edomain/trainset.arff");
		HashMap<String, Boolean> trainData = new HashMap<String, Boolean>();

		System.err.println("read topic........");
		InputStreamReader isr = new InputStreamReader(
				new FileInputStream(topicPath), Charset.forName("GBK"));
		BufferedReader br = new BufferedReader(isr);
		String line = null;
		while ((line = br.readLine()) != null) {
			String[] lines = line.split("	");
			// Only lines with more than two tab-separated fields count, and the second field is
			// the topic name. Its position in topics becomes its attribute index, so topic.lst
			// must hold at most 100 names to fit the 100-slot weight list.
			if (lines.length > 2) {
				String topicName = lines[1].trim();
				topics.add(topicName);
			}
		}
		System.err.println("topic num........" + topics.size());
		br.close();
		isr.close();
		// Declare the feature vector
		FastVector atts;

		atts = new FastVector(); // vector声明为atts

		for (int i = 0; i < 100; i++)// 设置每一个属性，一个属性就是一个topic
		{
			atts.addElement(new Attribute("Topic" + (i + 1)));
		}

		FastVector attVals; // 定义类别属性，(1)work 非未work；(2)属性取值特征
		attVals = new FastVector();
		attVals.addElement("0");
		attVals.addElement("1");

		// The class attribute comes last, after Topic1 to Topic100, with nominal value "0" at
		// index 0 and "1" at index 1.
		atts.addElement(new Attribute("Type", attVals));

		Instances data = new Instances("AnchorTextClassify",	atts, 0);

		System.err.println("read train data..................");
		isr = new InputStreamReader(
				new FileInputStream(trainPath), Charset.forName("utf8"));
		br = new BufferedReader(isr);
		line = null;
		while ((line = br.readLine()) != null) {
			String[] lines = line.split("	");
			// Field 3 is the URL and field 7 an integer type; types above 1 label the domain false
			// and the rest true. A later line for the same domain overwrites the earlier label,
			// and a non-integer type throws NumberFormatException.
			if (lines.length >= 7) {
				String url = lines[2].trim();
				int type = Integer.valueOf(lines[6]);
				String domain = WebUtils.getDomain(url);
				System.err.println("domain:" + domain);
				if (type > 1) {
					trainData.put(domain, false);
				} else {
					trainData.put(domain, true);
				}
			} else {
				System.err.println("Wrong data : " + line);
			}
		}
		System.err.println("trainData num........" + trainData.size());
		for(String s: trainData.keySet()){
			System.err.println("kk:" + s);
		}
		br.close();
		isr.close();

		System.err.println("read feature.........");
		isr = new InputStreamReader(
				new FileInputStream(featurePath), Charset.forName("utf8"));
		br = new BufferedReader(isr);
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(
				outputPath), Charset.forName("UTF8"));
		BufferedWriter bw = new BufferedWriter(osw);
		line = null;
		while ((line = br.readLine()) != null) {
			String[] lines = line.split("	");
			// Rows must start with the domain and have at least four fields; domains without a
			// label are skipped.
			if(lines.length < 4) continue;
			String domain = lines[0].trim();
			if (trainData.containsKey(domain)) {
				StringBuilder sb = new StringBuilder();
				sb.append(domain + "\n");
				List<Double> weights = new ArrayList<Double>(100);
				for (int i = 0; i < 100; i++)
					weights.add(0.0);
				double word_num = 0;
				// Fields from the fourth on are topic:?:?:count. A topic not in topics.lst gives
				// index -1 and is skipped.
				for (int i = 3; i < lines.length; i++) {
					String[] elements = lines[i].split(":");
					String topic = elements[0];
					// Each topic field needs at least four colon-separated parts; otherwise
					// reading the fourth throws ArrayIndexOutOfBoundsException.
					double uniq_word_num = Double.valueOf(elements[3]);
					int index = topics.indexOf(topic);
					if (index < 0) continue;
					word_num += uniq_word_num;
					weights.set(index, uniq_word_num);
				}
				// Weights are divided by the summed counts of the known topics, so counts 3 and 1
				// give 0.75 and 0.25. If no field names a known topic, word_num stays 0 and every
				// weight becomes NaN.
				double[] vals = new double[data.numAttributes()];
				for (int i = 0; i < 100; i++) {
					weights.set(i, weights.get(i) / word_num);
					vals[i] = weights.get(i);
					sb.append(weights.get(i) + ",");
				}

				if (trainData.get(domain)) {
					// A nominal value is stored as its index in attVals, so true becomes 1.0 with
					// Y in the text file, and false becomes 0.0 with N.
					vals[data.numAttributes() - 1] = attVals.indexOf("1");
					sb.append("Y\n");
				} else {
					vals[data.numAttributes() - 1] = attVals.indexOf("0");
					sb.append("N\n");
				}

				data.add(new Instance(1.0, vals));
				bw.write(sb.toString());
			}
		}
		bw.close();
		br.close();
		osw.close();
		isr.close();
	    System.out.println(data);

	      // ArffSaver writes the collected header and all instances to trainset.arff in one batch,
	      // after the text output has been closed.
	      ArffSaver s = new ArffSaver();
	      s.setInstances(data);
	      s.setFile(f);
	      s.writeBatch();

	}
}
