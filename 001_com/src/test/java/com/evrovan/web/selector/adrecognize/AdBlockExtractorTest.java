/*
 * Trains a real J48 model end to end and checks that AdBlockExtractor finds ad blocks with it.
 * TrainDataGenerator runs in a child JVM in the temp folder and turns t2.txt page lines into
 * train.arff and test.arff. The test then drops the first two attributes, builds the tree, saves
 * it, and feeds one HTML page to the extractor.
 */
package com.evrovan.web.selector.adrecognize;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.trees.J48;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.converters.ConverterUtils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

public class AdBlockExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds one block record with fields joined by #@#@#@#, in this order: xpath, left, top,
     * width, height, id, two placeholders, src, one more placeholder.
     */
    static String feature(String xpath, int left, int top, int width, int height, String id, String src) {
        String s = "#@#@#@#";
        return xpath + s + left + s + top + s + width + s + height + s + id + s + "..." + s + "..." + s + src + s + "...";
    }

    @Test
    public void modelTrainedOnGeneratedDataFindsTheAdBlocksOfAPage() throws Exception {
        // TrainDataGenerator reads t2.txt from its working folder and labels each block by its rules
        StringBuilder t2 = new StringBuilder();
        // Each of the 12 pages carries three blocks, giving 36 instances. One is a tall side div
        // with id ad_i and a script from another host, one is a large content div, and one is a
        // small menu span.
        for (int i = 0; i < 12; i++) {
            t2.append("http://www.site" + i + ".com/p.html")
                    .append("####").append(feature("/html/body/div/div", 900, 100, 160, 600, "ad_" + i, "http://cdn.site" + i + ".com/a.js"))
                    .append("####").append(feature("/html/body/div", 10, 300, 600, 800, "content", "..."))
                    .append("####").append(feature("/html/body/div/span", 10, 10, 100, 20, "menu", "...")).append("\n");
        }
        Files.write(new File(tmp.getRoot(), "t2.txt").toPath(), t2.toString().getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), TrainDataGenerator.class.getName())
                .directory(tmp.getRoot()).inheritIO().start();
        assertEquals(0, p.waitFor());

        Instances train = ConverterUtils.DataSource.read(new File(tmp.getRoot(), "train.arff").getPath());
        Instances test = ConverterUtils.DataSource.read(new File(tmp.getRoot(), "test.arff").getPath());
        // The generator splits the 36 blocks between train and test; only their total is fixed.
        assertEquals(36, train.numInstances() + test.numInstances());
        Remove remove = new Remove();
        // Weka attribute indices are 1-based, so this removes the first two attributes; the class
        // is then the last one.
        remove.setAttributeIndices("1,2");
        remove.setInputFormat(train);
        Instances data = Filter.useFilter(train, remove);
        data.setClassIndex(data.numAttributes() - 1);
        J48 j48 = new J48();
        j48.buildClassifier(data);
        File model = new File(tmp.getRoot(), "adblock.model");
        SerializationHelper.write(model.getPath(), j48);

        String html = "<html><body><div id=content><p>Story text.</p></div>"
                + "<div id='ad_2013' style='position:absolute; left:900px; top:100px; width:160px; height:600px'>"
                + "<script src='http://cdn.a.com/a.js'></script></div>"
                + "<iframe id=frame src='http://a.com/show' width=300 height=250></iframe>"
                + "<div class='top_ad'><img src='http://b.net/x.png' style='left:5px;top:7px;width:20px;height:30px'></div>"
                + "</body></html>";
        List<Block> ads = new AdBlockExtractor(model.getPath()).extractAdBlock("http://www.a.com/1.html", html);
        // the iframe names no ad; the div without a size takes the size of the box around its image
        assertEquals("[/html/body/div 900 100 160 600, /html/body/div 0 0 20 30]", ads.toString());
        // A model path that does not exist yields an empty list rather than an exception.
        assertEquals(0, new AdBlockExtractor(new File(tmp.getRoot(), "missing.model").getPath())
                .extractAdBlock("http://www.a.com/1.html", html).size());
    }
}
