/*
 * Classifies domains with a serialized Weka classifier, using normalized topic weights as
 * features. Topic names come from the second column of a GBK file, and their list order fixes each
 * topic's attribute position. A one-instance dataset with 100 numeric attributes plus a binary
 * "Type" class is reused per data line. Each line prints the domain, the predicted class label and
 * the word-count column.
 */
package com.evrovan.antispam.site.video;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weka.classifiers.Classifier;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

public class PredictTopicTrainningData
{
	
	public static void main(String[] args) throws Exception
	{
		if (args.length < 4)
		{
			System.err
					.println("PredictTopicTrainningData.jar <model> <topic> <test> ");
			System.exit(-1);
		}

		List<String> topics = new ArrayList<String>(100);
		String modelPath = args[0];
		String topicPath = args[1];
		String dataSetPath = args[2];
		String outputPath = args[3];
		Map<String, Integer> ne_type_map = new HashMap<String, Integer>();

		System.err.println("read topic........");
		InputStreamReader isr = new InputStreamReader(new FileInputStream(topicPath),  Charset.forName("GBK"));
		BufferedReader br = new BufferedReader(isr);

		String line = null;
		while ((line = br.readLine()) != null)
		{

			String[] lines = line.split("\t");
			// Only lines with more than two columns add a topic. The resulting list order must
			// match the order of the features the model was trained on.
			if (lines.length > 2)
			{
				String topicName = lines[1].trim();
				topics.add(topicName);
			}

		}
		br.close();
		isr.close();
		
		System.err.println("read model........");
		
	    ObjectInputStream ob = new ObjectInputStream(new FileInputStream(
				modelPath)) ;
		Classifier classifier = (Classifier) ob.readObject();

		// 属性
		FastVector atts = new FastVector();
		// The attribute count is fixed at 100, so a topic at list index 100 or beyond makes
		// weights.set throw and sends that data line to the catch.
		for(int i=0;i<100;++i)
			atts.addElement(new Attribute("Topic" + (i+1)));
		FastVector attVals = new FastVector();
		attVals.addElement("0");
		attVals.addElement("1");
		atts.addElement(new Attribute("Type", attVals));

		Instances data = new Instances("AnchorTextClassify", atts, 0);
		data.setClassIndex(data.numAttributes() - 1);

		System.err.println("read data........");
		isr = new InputStreamReader(new FileInputStream(dataSetPath),
				Charset.forName("utf8"));
		br = new BufferedReader(isr);

		line = null;
		while ((line = br.readLine()) != null)
		{
			try
			{
				String[] lines = line.split("\t");
				if (lines.length < 4)
					continue;

				String domain = lines[0].trim();
				String word_count = lines[2].trim();

				List<Double> weights = new ArrayList<Double>(100);
				for(int i=0;i<100;++i)
				  weights.add(.0);
			
				double word_num = 0;
				// Columns from index 3 are colon-separated, with the fourth field holding the
				// topic's unique-word count. A topic not in the list gives indexOf -1, so set
				// throws and the line is printed to stderr.
				for (int i = 3; i < lines.length; i++)
				{
					String[] elements = lines[i].split(":");
					String topic = elements[0];
					double uniq_word_num = Double.valueOf(elements[3]);
					word_num += uniq_word_num;
					
					int index = topics.indexOf(topic);
				
					weights.set(index, uniq_word_num);
					}

				
				double[] vals = new double[data.numAttributes()];
				for(int i=0;i<100;++i)
				{
					// Each weight becomes a share of the summed counts; counts 3 and 1 give 0.75
					// and 0.25. A repeated topic keeps its last count, but every occurrence adds
					// to the total.
					weights.set(i, weights.get(i)/word_num);
					vals[i] = weights.get(i);
				}
					
				//render type
					vals[data.numAttributes()-1] = attVals.indexOf(0);	
				
				
				// The dataset holds this single instance, read back as instance 0 and deleted
				// after use; the catch clears it too, so the next line again lands at index 0.
				data.add(new Instance(1.0, vals));

				double index;
				index = classifier.classifyInstance(data.instance(0));
				
				System.out.println(domain + "\t"
						+ data.classAttribute().value((int) index) + "\t"
						+ word_count);
				data.delete(0);
			}
			catch (Exception e)
			{
				data.delete();
				System.err.println(line);
			}
		}

	}

}
