/*
 * Checks four adrecognize mains against a hand-made ARFF data set and a J48 model trained here.
 * writeDataAndModel writes train.arff and test.arff with one shared header and saves the model as
 * adblock.model, the names the tools open from the working folder. runInFolder then starts a tool
 * in a child JVM there and returns its standard output. The painter test instead calls two mains
 * in-process and captures System.out.
 */
package com.evrovan.web.selector.adrecognize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.classifiers.trees.J48;
import weka.core.Instances;
import weka.core.SerializationHelper;
import weka.core.converters.ConverterUtils;
import weka.filters.Filter;
import weka.filters.unsupervised.attribute.Remove;

/** The adrecognize tools read their side files from the working folder, so they run in a child JVM there. */
public class AdRecognizeToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * There are eighteen attributes. The first two are strings, which is why 1,2 are removed
     * before training, and the last one, is_adblock, becomes the class.
     */
    static final String HEADER = "@relation adblock\n@attribute url string\n@attribute xpath string\n"
            + "@attribute has_keyword_ad {0 1}\n@attribute has_keyword_adsite {0 1}\n@attribute id_endof_num {0 1}\n"
            + "@attribute src_num integer\n@attribute onload_num integer\n@attribute src_length integer\n"
            + "@attribute is_end_of_iframe {0 1}\n@attribute left integer\n@attribute top integer\n"
            + "@attribute width integer\n@attribute height integer\n@attribute width_height_ratio real\n"
            + "@attribute is_out_domain {0 1 2}\n@attribute is_float {0 1 2}\n@attribute is_comment {0 1}\n"
            + "@attribute is_adblock {0 1}\n@data\n";

    /**
     * Only has_keyword_ad and the label vary between rows; every other value is fixed, so the tree
     * can split on that attribute alone.
     */
    static String row(int i, int keyword, int label) {
        return "\"http://www.s" + i + ".com/\",\"/html/body/div\"," + keyword + ",0,0,1,0,20,0,10,50,160,600,0.3,0,0,0,"
                + label + "\n";
    }

    /** A J48 model that calls a block an ad when an id or class names "ad", as the tools load it. */
    void writeDataAndModel() throws Exception {
        StringBuilder train = new StringBuilder(HEADER);
        // Six pairs, each an ad with the keyword and a non-ad without it, teach a keyword-only
        // rule.
        for (int i = 0; i < 6; i++) {
            train.append(row(i, 1, 1)).append(row(i, 0, 0));
        }
        Files.write(new File(tmp.getRoot(), "train.arff").toPath(), train.toString().getBytes(StandardCharsets.UTF_8));
        // the second block is an ad without the keyword: the model misses it
        Files.write(new File(tmp.getRoot(), "test.arff").toPath(),
                (HEADER + row(7, 1, 1) + row(8, 0, 1) + row(9, 0, 0)).getBytes(StandardCharsets.UTF_8));
        Instances data = ConverterUtils.DataSource.read(new File(tmp.getRoot(), "train.arff").getPath());
        Remove remove = new Remove();
        remove.setAttributeIndices("1,2");
        remove.setInputFormat(data);
        data = Filter.useFilter(data, remove);
        data.setClassIndex(data.numAttributes() - 1);
        J48 j48 = new J48();
        j48.buildClassifier(data);
        SerializationHelper.write(new File(tmp.getRoot(), "adblock.model").getPath(), j48);
    }

    /**
     * Stdout goes to a file and stderr to the test log; the tool must exit with 0.
     */
    String runInFolder(Class<?> tool) throws Exception {
        File out = new File(tmp.getRoot(), "stdout.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), tool.getName())
                .directory(tmp.getRoot()).redirectOutput(out).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        assertEquals(0, p.waitFor());
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void wekaTesterWritesTheAdsTheModelMisses() throws Exception {
        writeDataAndModel();
        // Standard output is only the header line of the prediction listing.
        assertEquals("# - actual - predicted - error - distribution\n", runInFolder(WekaTester.class));
        // debug.txt receives the misclassified s8 row, written without quotes around url and
        // xpath.
        assertEquals("http://www.s8.com/,/html/body/div,0,0,0,1,0,20,0,10,50,160,600,0.3,0,0,0,1\n",
                new String(Files.readAllBytes(new File(tmp.getRoot(), "debug.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void extractorMainPrintsTheAdBlocksOfItsTwoPages() throws Exception {
        writeDataAndModel();
        // t.html holds an ad-like div with a position, a size and a script from another host;
        // t2.html holds no such block.
        Files.write(new File(tmp.getRoot(), "t.html").toPath(), ("<html><body><div id=content><p>Story</p></div>"
                + "<div id='ad_2013' style='position:absolute; left:900px; top:100px; width:160px; height:600px'>"
                + "<script src='http://cdn.a.com/a.js'></script></div></body></html>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(tmp.getRoot(), "t2.html").toPath(),
                "<html><body><div class='x'><p>nothing</p></div></body></html>".getBytes(StandardCharsets.UTF_8));
        // Each page's URL is followed by ####, then its blocks, each prefixed 1__ and given as
        // xpath left top width height. The second page has no blocks, so its URL stands alone.
        assertEquals("http://www.56.com/u71/v_NTc4NjE4MjA.html #### 1__/html/body/div 900 100 160 600\n"
                + "http://www.wanmeishijie8.com/tuku/5179.html\n", runInFolder(AdBlockExtractor.class));
    }

    @Test
    public void painterV2PrintsTheBlocksOfItsOnePage() throws Exception {
        String s = "#@#@#@#";
        // Fields follow the order the tool splits on #@#@#@#: xpath, left, top, width, height, id,
        // two placeholders, src, one more placeholder.
        String block = "/html/body/div" + s + "900" + s + "100" + s + "160" + s + "600" + s + "ad_1" + s + "..." + s + "..."
                + s + "http://cdn.a.com/a.js" + s + "...";
        Files.write(new File(tmp.getRoot(), "t2.txt").toPath(), ("http://www.other.com/####" + block + "\n"
                + "http://www.letv.com/ptv/vplay/1280970.html?ref=rising####" + block + "\n").getBytes(StandardCharsets.UTF_8));
        // Both lines carry the same block but it is printed once, so the tool selects its page by
        // URL. Empty attributes print as [].
        assertEquals("/html/body/div 900 100 160 600\nid: [ad_1]\nclass: []\nstyle: []\nsrc: [http://cdn.a.com/a.js]\n"
                + "onload: []\n\n", runInFolder(AdBlockPainterV2.class));
    }

    @Test
    public void painterDrawsItsBlocksAndSumsTheirArea() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Both mains print to System.out, captured as UTF-8 and restored in finally.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            AdBlockPainter.main(new String[0]);
            Tester22.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String out = bytes.toString("UTF-8");
        // 210*252 + 210*220 + 210*220 + 450*160 + 308*-1000000, over 1296000
        assertTrue(out, out.startsWith("area ratio: " + (210 * 252 + 2 * 210 * 220 + 450 * 160 - 308000000) / 1.296E06 + "\n"));
        assertTrue(out.contains(" document.getElementById(\"demo\").innerHTML+=drawRectangle(884,582,308,-1000000,\"red\");\n"));
        // These last lines come from Tester22, which runs second.
        assertTrue(out.endsWith("URL: http://blog.example/s/blog_0000000000000001.html \nasd-0\n"));
    }
}
