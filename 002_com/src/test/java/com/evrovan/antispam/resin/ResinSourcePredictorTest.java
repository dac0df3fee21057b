/*
 * Writes three side files to the temporary folder: a list of 100 topics, word feature weights for
 * "cat" and "stock", and a serialized Weka IBk model. The job's "topic", "feature" and "model"
 * settings point at them. ResinSourcePredictor then runs on two parsed domain lines. Its single
 * part file is sorted, the a.com line is compared whole, and only the class field is checked for
 * b.com.
 */
package com.evrovan.antispam.resin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.lazy.IBk;
import weka.core.Attribute;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;

/**
 * ResinSourcePredictor through ToolRunner: query words to topics (feature file), topic shares
 * classified by a small Weka model (1-nearest neighbour: topic 1 is type 1, topic 2 type 0).
 */
public class ResinSourcePredictorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    String file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /**
     * Builds 100 tab-prefixed weights: 0.9 at index top and 0.001 elsewhere. For example,
     * weights(1) gives "\t0.001\t0.9\t0.001…", which ties "stock" to the second topic.
     */
    static String weights(int top) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            sb.append('\t').append(i == top ? "0.9" : "0.001");
        }
        return sb.toString();
    }

    /**
     * Attributes Topic1 to Topic100 are numeric, and the nominal Type, with values "0" and "1", is
     * the class at index 100.
     */
    String model() throws Exception {
        FastVector atts = new FastVector();
        for (int i = 1; i <= 100; i++) {
            atts.addElement(new Attribute("Topic" + i));
        }
        FastVector type = new FastVector();
        type.addElement("0");
        type.addElement("1");
        atts.addElement(new Attribute("Type", type));
        Instances train = new Instances("AnchorTextClassify", atts, 2);
        train.setClassIndex(100);
        for (int t = 0; t < 2; t++) {
            double[] vals = new double[101];
            vals[t] = 1;
            // vals[100] is an index into the nominal values. The t=0 instance (Topic1 = 1) gets
            // index 1, value "1". The t=1 instance (Topic2 = 1) gets index 0, value "0".
            vals[100] = t == 0 ? 1 : 0;
            train.add(new Instance(1, vals));
        }
        // With one neighbour, a prediction is the class of whichever training instance lies
        // nearer.
        IBk knn = new IBk(1);
        knn.buildClassifier(train);
        File f = tmp.newFile("model");
        // The model is stored with plain Java object serialization.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f));
        out.writeObject(knn);
        out.close();
        return f.getPath();
    }

    @Test
    public void classifiesEachDomainByTheTopicsOfItsQueries() throws Exception {
        StringBuilder topics = new StringBuilder();
        for (int i = 0; i < 100; i++) {
            // Each topic line is its index, a name topicN, and a third field x.
            topics.append(i).append("\ttopic").append(i).append("\tx\n");
        }
        Configuration conf = new Configuration();
        conf.set("topic", file("topic", topics.toString()));
        conf.set("feature", file("feature", "cat" + weights(0) + "\nstock" + weights(1) + "\n"));
        conf.set("model", model());
        // a.com has the hint query "cat", counted 2, and the other query "cat food", counted 1.
        // b.com has only the other query "stock".
        String in = file("parsed", "a.com\t2\t3\t1\tHINTQUERY:\tcat:2:http://www.a.com/\tOTHERQUERY:\tcat food:1:http://www.a.com/p/2.htm\t\n"
                + "b.com\t0\t1\t0\tHINTQUERY:\tOTHERQUERY:\tstock:1:http://b.com/x\t\n");
        File out = new File(tmp.getRoot(), "out");
        assertEquals(0, ToolRunner.run(conf, new ResinSourcePredictor(), new String[] { in, out.getPath(), "1" }));
        List<String> lines = new ArrayList<String>();
        for (String line : new String(Files.readAllBytes(new File(out, "part-r-00000").toPath()), StandardCharsets.UTF_8).split("\n")) {
            lines.add(line);
        }
        // Sorting by domain puts the a.com line first.
        Collections.sort(lines);
        // hint 2 of 3 resin, 1 home; 2 hint queries (home page), 1 other; url depths 1 and 3; class 1.0 (topic 1)
        assertEquals("a.com\t2\t3\t1\t2\t2\t1\t0\t1.0\t3.0\t0.0\t0.0\t3.0\t8.0\t2\t1\t1.0\t", lines.get(0));
        // Field 16, counted from zero, is the class: 0.0 for b.com, whose stock query leans to the
        // second topic. a.com's line has 1.0 in the same place.
        assertEquals("0.0", lines.get(1).split("\t")[16]);
    }
}
