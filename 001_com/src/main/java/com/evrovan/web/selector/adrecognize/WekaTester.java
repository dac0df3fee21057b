/*
 * Lists the test rows that a saved Weka classifier gets wrong in one direction. It loads
 * train.arff and test.arff with the last attribute as the class and checks that their headers
 * agree. It then drops the url and xpath attributes from both and shuffles the training set with
 * seed 42. Finally, it loads adblock.model and writes to debug.txt each test row predicted below
 * its actual class.
 */
package com.evrovan.web.selector.adrecognize;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import weka.classifiers.Classifier;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.Utils;
import weka.core.converters.ConverterUtils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;
import weka.filters.unsupervised.instance.Randomize;

public class WekaTester {

	public static void main(String[] args) throws Exception {
		    Instances train = ConverterUtils.DataSource.read("train.arff");
		    train.setClassIndex(train.numAttributes() - 1);
		    
		    Instances test = ConverterUtils.DataSource.read("test.arff");
		    test.setClassIndex(test.numAttributes() - 1);
		    if (train.equalHeaders(test) == false) {
		      throw new IllegalArgumentException("Train and test set are not compatible!");
		    }
		    
		    // drop the url and xpath attributes
		    Remove remove = new Remove();
		    String[] filter_options = Utils.splitOptions("-R 1,2");
		    remove.setOptions(filter_options);
		    // The input format is fixed from train, so the same Remove instance gives the test set
		    // an identical layout, which the model needs.
		    remove.setInputFormat(train);
		    Instances new_train_temp = Filter.useFilter(train, remove);	// setAttributeIndices specified in setOptions
		    Instances new_test = Filter.useFilter(test, remove);	// do filter on test set also
		    
			Randomize randomize = new Randomize();
			String[] filter_options2 = Utils.splitOptions("-S 42");
			randomize.setOptions(filter_options2);
			randomize.setInputFormat(new_train_temp);
			Instances new_train = Filter.useFilter(new_train_temp, randomize);
		    
		    Classifier cls = (Classifier) SerializationHelper.read("./adblock.model");
		    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("debug.txt")));
		    
		    System.out.println("# - actual - predicted - error - distribution");
		    // dump test instances whose predicted class is below the actual one
		    for (int i = 0; i < new_test.numInstances(); i++) {
		    	// For the {0 1} class, classifyInstance returns 0.0 or 1.0, so a difference below
		    	// -0.1 means the actual class is 1 and the prediction is 0.
		    	double pred = cls.classifyInstance(new_test.instance(i));
		    	if ( (pred - new_test.instance(i).classValue()) < -0.1 ) {
		    		// Remove keeps row order and count, so index i selects the unfiltered row with
		    		// url and xpath still present.
		    		writer.write(test.instance(i).toString());
		    		writer.write("\n");
		    	}
		    }
		    writer.flush();
		    writer.close();
	}
	
}
